/*
 * Adds nothing to MenuPopupBase; its constructor passes every argument straight through, and the
 * menu stays null until addMenu is called.
 */
package app.popup;

import android.content.Context;
import android.view.View;

/**
 * The popup for wide screens; the menu comes with addMenu.
 */
public final class CascadingPopup extends MenuPopupBase {
  public CascadingPopup(Context context, View anchorView, int popupStyleAttr, int popupStyleRes,
                        boolean overflowOnly) {
    super(context, anchorView, popupStyleAttr, popupStyleRes, overflowOnly);
  }
}
