package app.popup;

import android.widget.PopupWindow;

/**
 * Tells the helper that its popup was dismissed.
 */
public final class PopupTouchListener implements PopupWindow.OnDismissListener {
  public final PopupMenuHelper helper;

  public PopupTouchListener(PopupMenuHelper helper) {
    this.helper = helper;
  }

  @Override
  public void onDismiss() {
    helper.onDismiss();
  }
}
