/*
 * A MenuPopupBase that takes its menu in the constructor, so show can be called without a separate
 * addMenu call.
 */
package app.popup;

import android.content.Context;
import android.view.View;

/**
 * The menu's items in one list.
 */
public final class SingleMenuPopup extends MenuPopupBase {
  public SingleMenuPopup(int popupStyleAttr, int popupStyleRes, Context context, View anchorView,
                         MenuModel menu, boolean overflowOnly) {
    super(context, anchorView, popupStyleAttr, popupStyleRes, overflowOnly);
    addMenu(menu);
  }
}
