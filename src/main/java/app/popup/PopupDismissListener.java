/*
 * Forwards a popup window's dismissal to PopupMenuHelper.onDismiss, so the helper can react when
 * its popup closes.
 */
package app.popup;

import android.widget.PopupWindow;

/**
 * Tells the helper that its popup was dismissed.
 */
public final class PopupDismissListener implements PopupWindow.OnDismissListener {
  public final PopupMenuHelper helper;

  public PopupDismissListener(PopupMenuHelper helper) {
    this.helper = helper;
  }

  @Override
  public void onDismiss() {
    helper.onDismiss();
  }
}
