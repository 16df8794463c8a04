/*
 * Wraps a modal ListPopupWindow that registers itself as the item listener. Setters either forward
 * straight to the window or store a value for later. show builds a fresh adapter from the menu's
 * current items, so items added after show appear only on the next show. A click reports the menu
 * and position to the callback, if one is set, and then dismisses, which fires any dismiss
 * listener given to the window.
 */
package app.popup;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;

/**
 * A menu's items listed in a popup window at an anchor view; choosing one reports it and closes
 * the popup.
 */
public abstract class MenuPopupBase implements AdapterView.OnItemClickListener {
  public final Context context;
  public final ListPopupWindow window;
  public MenuModel menu;
  public PresenterCallback callback;
  public boolean forceShowIcon;
  public boolean overflowOnly;
  /**
   * Null unless a caller sets it; show passes it to the window as it is.
   */
  public Rect epicenterBounds;

  public MenuPopupBase(Context context, View anchorView, int popupStyleAttr, int popupStyleRes,
                       boolean overflowOnly) {
    this.context = context;
    this.overflowOnly = overflowOnly;
    window = new ListPopupWindow(context, null, popupStyleAttr, popupStyleRes);
    window.setAnchorView(anchorView);
    window.setModal(true);
    window.setOnItemClickListener(this);
  }

  public void addMenu(MenuModel menu) {
    this.menu = menu;
  }

  public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
    window.setOnDismissListener(listener);
  }

  public void setAnchorView(View anchorView) {
    window.setAnchorView(anchorView);
  }

  public void setCallback(PresenterCallback callback) {
    this.callback = callback;
  }

  public void setForceShowIcon(boolean forceShowIcon) {
    this.forceShowIcon = forceShowIcon;
  }

  public void setGravity(int gravity) {
    window.setDropDownGravity(gravity);
  }

  public boolean isShowing() {
    return window.isShowing();
  }

  public void setOverflowOnly(boolean overflowOnly) {
    this.overflowOnly = overflowOnly;
  }

  public void setHorizontalOffset(int x) {
    window.setHorizontalOffset(x);
  }

  public void setVerticalOffset(int y) {
    window.setVerticalOffset(y);
  }

  /**
   * menu must be set, by addMenu or by SingleMenuPopup's constructor, before show, or reading its
   * items throws.
   */
  public void show() {
    window.setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1, menu.items));
    window.setEpicenterBounds(epicenterBounds);
    window.show();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Reporting comes before dismissing, so the callback runs while the popup is still up.
    if (callback != null) {
      callback.onItemChosen(menu, position);
    }
    window.dismiss();
  }
}
