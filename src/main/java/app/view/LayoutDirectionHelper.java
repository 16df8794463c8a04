/*
 * Returns the view's resolved layout direction, left-to-right or right-to-left.
 */
package app.view;

import android.view.View;

public final class LayoutDirectionHelper {
  public static int getLayoutDirection(View view) {
    return view.getLayoutDirection();
  }
}
