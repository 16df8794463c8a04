/*
 * Drives a PopupMenuHelper through one full cycle on a Robolectric activity. It shows the popup
 * with offsets, checks the listed items and clicks one. It then confirms that the choice and the
 * dismissal were reported and that a new popup is made for the next use.
 */
package app.popup;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopupMenuHelperTest {

  @Test
  public void popupListsTheItemsReportsTheChoiceAndIsRebuiltAfterDismissal() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    View anchor = new View(activity);
    activity.setContentView(anchor);
    // Runs pending main-looper work so the anchor is attached before the popup is shown against
    // it.
    shadowOf(getMainLooper()).idle();
    MenuModel menu = new MenuModel();
    menu.items.add("Copy");
    menu.items.add("Share");
    final int[] chosen = {-1};
    final boolean[] dismissed = {false};
    PopupMenuHelper helper = new PopupMenuHelper(0, 0, activity, anchor, menu, false);
    helper.presenterCallback = (model, position) -> chosen[0] = position;
    helper.onDismissListener = () -> dismissed[0] = true;

    helper.showAt(30, 40, true, false);
    shadowOf(getMainLooper()).idle();
    assertTrue(helper.isShowing());
    MenuPopupBase shown = helper.popup;
    assertEquals(30, shown.window.getHorizontalOffset());
    ListView list = shown.window.getListView();
    assertEquals(2, list.getAdapter().getCount());
    assertEquals("Share", list.getAdapter().getItem(1));

    // Clicking position 1 should report 1, fire the dismiss listener and clear helper.popup.
    list.performItemClick(list.getChildAt(1), 1, 1);
    shadowOf(getMainLooper()).idle();
    assertEquals(1, chosen[0]);
    assertTrue(dismissed[0]);
    assertNull(helper.popup);
    // getPopup returns a different object from the one shown, so dismissed popups are not reused.
    assertNotSame(shown, helper.getPopup());
  }
}
