package app.popup;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.talvaren.talvarenParkingEnforcer.R;

import app.view.LayoutDirectionHelper;

/**
 * A helper class for menus that are shown as popups.
 */
public class PopupMenuHelper {
  public int gravity;
  public final Context context;
  public final MenuModel menu;
  public View anchorView;
  public final boolean overflowOnly;
  public final int popupStyleAttr;
  public final int popupStyleRes;

  public MenuPopupBase popup;

  public PopupWindow.OnDismissListener onDismissListener;

  public final PopupDismissListener dismissListener;

  public boolean forceShowIcon;
  public PresenterCallback presenterCallback;

  {
    // Gravity is copied into the popup only when getPopup builds it; a later change still affects
    // the right-edge offset in showAt but not an already built popup.
    this.gravity = Gravity.START;
    dismissListener = new PopupDismissListener(this);
  }

  public PopupMenuHelper(int popupStyleAttr, int popupStyleRes, Context context, View anchorView,
                         MenuModel menu, boolean overflowOnly) {
    this.context = context;
    this.menu = menu;
    this.anchorView = anchorView;
    this.overflowOnly = overflowOnly;

    this.popupStyleAttr = popupStyleAttr;
    this.popupStyleRes = popupStyleRes;
  }

  /**
   * Builds the popup lazily and caches it until onDismiss clears it. Anchor, callback,
   * forceShowIcon and gravity are read only at build time.
   */
  public final MenuPopupBase getPopup() {
    if (popup == null) {
      final Display display =
          ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      final Point displaySize = new Point();
      DisplayHelper.getSize(display, displaySize);

      final MenuPopupBase popup;
      // Use the cascading popup only when the smaller screen side is wide enough.
      if (Math.min(displaySize.x, displaySize.y)
          >= context.getResources().getDimensionPixelSize(R.dimen.abc_cascading_menus_min_smallest_width)) {
        popup = new CascadingPopup(context, anchorView, popupStyleAttr, popupStyleRes, overflowOnly);
      } else {
        popup = new SingleMenuPopup(popupStyleAttr, popupStyleRes, context, anchorView, menu, overflowOnly);
      }

      popup.addMenu(menu);
      popup.setOnDismissListener(dismissListener);
      popup.setAnchorView(anchorView);
      popup.setCallback(presenterCallback);
      popup.setForceShowIcon(forceShowIcon);
      popup.setGravity(gravity);
      this.popup = popup;
    }
    return popup;
  }

  public final boolean isShowing() {
    return popup != null && popup.isShowing();
  }

  /**
   * Drops the cached popup so the next getPopup builds a fresh one, then notifies the outside
   * listener if one is set.
   */
  public void onDismiss() {
    popup = null;

    if (onDismissListener != null) {
      onDismissListener.onDismiss();
    }
  }

  /**
   * Shows this popup, optionally at the given offsets.
   *
   * @param x X offset to place the popup at
   * @param y Y offset to place the popup at
   * @param useOffsets Whether to position the popup according to the specified x,y offsets
   * @param usePrepopulatedMenu Value handed to the popup before it is shown
   */
  public final void showAt(int x, int y, boolean useOffsets, boolean usePrepopulatedMenu) {
    final MenuPopupBase popup = this.getPopup();

    // Passes usePrepopulatedMenu through setOverflowOnly on every show, not the constructor's
    // overflowOnly.
    popup.setOverflowOnly(usePrepopulatedMenu);

    if (useOffsets) {
      // With right gravity the offset marks the popup's right edge.
      if ((Gravity.getAbsoluteGravity(gravity,
          LayoutDirectionHelper.getLayoutDirection(anchorView)) & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
        // With right gravity, x = 300 and a 100 px wide anchor, the horizontal offset becomes 200.
        x -= anchorView.getWidth();
      }
      popup.setHorizontalOffset(x);
      popup.setVerticalOffset(y);

      // Epicenter bounds: a square the size of a 48dp touch target around the offset.
      final float density = context.getResources().getDisplayMetrics().density;
      // At density 2.0 halfSize is 48 px, giving a 96 px square centred on the offset after any
      // right-gravity shift.
      final int halfSize = (int) (48f * density / 2f);
      final Rect epicenter = new Rect(x - halfSize, y - halfSize, x + halfSize, y + halfSize);
      popup.epicenterBounds = epicenter;
    }

    popup.show();
  }

}
