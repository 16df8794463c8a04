/*
 * Tests the ManageLists screen under Robolectric against two list files written before each test:
 * a parking list of five plates and a whitelist with one plate that is also on the parking list.
 * seen builds PlateRecords whose observations lie a set number of minutes in the past, and
 * writeLists saves them through TalvarenParkingEnforcer.writeLogFile. Each test opens a fresh
 * activity, reads the adapter through shown or firstRow, and checks the result against the times
 * set up here. A delete or add is also checked by reading the saved file back through loadPlates,
 * so the tests cover both the screen and the file.
 */
package com.talvaren.talvarenParkingEnforcer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import app.camera.Observation;
import app.camera.PlateListAdapter;
import app.camera.PlateRecord;

@RunWith(RobolectricTestRunner.class)
public class ManageListsTest {

	/**
	 * Milliseconds in a minute, used to turn "minutes ago" into a Date offset.
	 */
	private static final long MINUTE = 60000L;

	private String parkingList;
	private String whitelist;

	/** Adds a plate seen the given numbers of minutes ago. */
	private static void seen(ConcurrentHashMap<String, PlateRecord> plates, String plate, long... minutesAgo)
			throws Exception {
		PlateRecord record = new PlateRecord();
		record.plate = plate;
		for (long minutes : minutesAgo) {
			// Example: 120 gives a time two hours before now. Both strings are formatted from this
			// one Date, so a sighting just before midnight keeps its date and time consistent.
			// Observations are added in the order the minutes are given.
			Date time = new Date(System.currentTimeMillis() - minutes * MINUTE);
			record.observations.add(new Observation(new SimpleDateFormat("yyyy_MM_dd").format(time),
					new SimpleDateFormat("HH:mm:ss").format(time), null));
		}
		// put replaces any record already stored under the plate, so calling seen twice for one
		// plate keeps only the second call's sightings.
		plates.put(plate, record);
	}

	@Before
	public void writeLists() throws Exception {
		// The launcher sets the settings' defaults, the list files' names among them.
		PreferenceManager.setDefaultValues(RuntimeEnvironment.getApplication(), R.xml.preferences, false);
		parkingList = TalvarenParkingEnforcer.getLogFilePath(RuntimeEnvironment.getApplication());
		whitelist = TalvarenParkingEnforcer.getWhitelistFilePath(RuntimeEnvironment.getApplication());
		ConcurrentHashMap<String, PlateRecord> parked = new ConcurrentHashMap<String, PlateRecord>();
		// Earliest and latest sightings are AAA111 120 and 10 minutes ago, BBB222 300 and 30,
		// CCC333 180 and 5. The ordering asserts below are traced from these values.
		seen(parked, "AAA111", 120, 10);
		seen(parked, "BBB222", 300, 30);
		seen(parked, "CCC333", 180, 5);
		// WWW999 is also put on the whitelist below, so the parking view must leave it out. OLD000
		// was seen 60 × 60 = 3600 minutes, or 60 hours, ago and is expected to be dropped as too
		// old.
		seen(parked, "WWW999", 60);
		seen(parked, "OLD000", 60 * 60);
		TalvarenParkingEnforcer.writeLogFile(parkingList, parked, 0, true);
		ConcurrentHashMap<String, PlateRecord> white = new ConcurrentHashMap<String, PlateRecord>();
		seen(white, "WWW999", 1);
		TalvarenParkingEnforcer.writeLogFile(whitelist, white, 0, true);
	}

	/**
	 * Joins the plate of every adapter item with single spaces, so the asserts check both which
	 * plates are shown and their order. An empty list gives "".
	 */
	private static String shown(ManageLists lists) {
		ListAdapter adapter = lists.getListAdapter();
		StringBuilder plates = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			plates.append(plates.length() > 0 ? " " : "").append(((PlateRecord) adapter.getItem(i)).plate);
		}
		return plates.toString();
	}

	/** The top line of the first row on the screen. */
	private static String firstRow(ManageLists lists) {
		// Builds row 0 fresh, with no recycled view, using the list view as parent, so it shows
		// what the adapter would draw.
		View row = lists.getListAdapter().getView(0, null, lists.getListView());
		return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
	}

	private static ManageLists open() {
		return Robolectric.buildActivity(ManageLists.class).setup().get();
	}

	@Test
	public void parkingListHidesWhitelistedAndOldPlatesInTheChosenOrder() {
		ManageLists lists = open();
		// The default order is oldest first sighting first: BBB222 at 300 minutes, then CCC333 at
		// 180, then AAA111 at 120.
		assertEquals("BBB222 CCC333 AAA111", shown(lists));
		assertTrue(((PlateListAdapter) lists.getListAdapter()).showFirstSeen);
		// The row text is also the failure message, so a mismatch prints what the row actually
		// showed.
		assertTrue(firstRow(lists), firstRow(lists).startsWith("BBB222 [first seen "));
		Spinner order = lists.findViewById(R.id.sort_option_spinner);
		order.setSelection(1);
		// Lets any work that the selection posted to the main looper run before the adapter is
		// read.
		shadowOf(getMainLooper()).idle();
		// Choice 1 orders by most recent sighting: CCC333 at 5 minutes, AAA111 at 10, BBB222 at
		// 30.
		assertEquals("CCC333 AAA111 BBB222", shown(lists));
		order.setSelection(2);
		shadowOf(getMainLooper()).idle();
		// Choice 2 gives the plates in alphabetical order.
		assertEquals("AAA111 BBB222 CCC333", shown(lists));
	}

	@Test
	public void radioButtonsSwitchLists() {
		ManageLists lists = open();
		lists.findViewById(R.id.radio_whitelist).performClick();
		assertEquals("WWW999", shown(lists));
		// Whitelist rows show the bare plate, without the first-seen text.
		assertEquals("WWW999", firstRow(lists));
		// The order spinner and its label are hidden on the whitelist, and the add button shows
		// only there.
		assertFalse(lists.findViewById(R.id.sort_option_spinner).isShown());
		assertFalse(lists.findViewById(R.id.sorting_txt).isShown());
		assertTrue(lists.findViewById(R.id.addtowhitelist_button).isShown());
		lists.findViewById(R.id.radio_parking).performClick();
		assertEquals("BBB222 CCC333 AAA111", shown(lists));
		assertTrue(lists.findViewById(R.id.sort_option_spinner).isShown());
		assertFalse(lists.findViewById(R.id.addtowhitelist_button).isShown());
	}

	@Test
	public void deleteConfirmedRemovesTheEntryFromListAndFile() {
		ManageLists lists = open();
		// Position 1 in the default order is CCC333, which explains the dialog title checked
		// below.
		shadowOf(lists.getListView()).performItemClick(1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete CCC333?", shadowOf(confirm).getTitle());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals("BBB222 AAA111", shown(lists));
		// Reads the file back with the screen's own cutoff, so the check is against the saved list
		// and not only the adapter.
		assertFalse(TalvarenParkingEnforcer.loadPlates(parkingList, lists.cutoff, false, null, lists)
				.containsKey("CCC333"));
	}

	@Test
	public void addDialogWhitelistsAnUpperCasedPlateAndRefusesShortOnes() {
		ManageLists lists = open();
		lists.findViewById(R.id.radio_whitelist).performClick();
		lists.findViewById(R.id.addtowhitelist_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("xyz789");
		// The text was typed in lower case; the asserts expect it stored as XYZ789.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(shown(lists).contains("XYZ789"));
		assertTrue(TalvarenParkingEnforcer.loadPlates(whitelist, 0, true, null, lists).containsKey("XYZ789"));

		lists.findViewById(R.id.addtowhitelist_button).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("ab");
		// A two-character plate is expected to be refused with an "Invalid plate" dialog.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals("Invalid plate", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
