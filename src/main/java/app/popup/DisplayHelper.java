/*
 * Fills the given point with the display's size in pixels.
 */
package app.popup;

import android.graphics.Point;
import android.view.Display;

public final class DisplayHelper {
  public static void getSize(Display display, Point size) {
    display.getSize(size);
  }
}
