/*
 * Tests the result panel's enforce, whitelist and upload buttons after a plate has been
 * recognised. The outcome is checked through the message field, dialogs, started intents and the
 * lines of the list files. Before each test, the capture screen is started through
 * StartApp.startCapture and "ABC123" is shown through CaptureScreenTest.showResult. showResult is
 * called again before each repeated click, because a successful click leaves that button hidden.
 */
package com.talvaren.talvarenParkingEnforcer;

import static com.talvaren.talvarenParkingEnforcer.CaptureScreenTest.showResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StartApp.startCapture;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import app.camera.Observation;
import app.camera.PlateRecord;

@RunWith(RobolectricTestRunner.class)
public class ResultActionsTest {

	private TalvarenParkingEnforcer activity;

	@Before
	public void showAPlate() {
		// Cleared so that every test starts the activity with this static flag false.
		TalvarenParkingEnforcer.permissionRequested = false;
		activity = startCapture();
		showResult(activity, "ABC123");
	}

	private String message() {
		return ((EditText) activity.findViewById(R.id.parking_plate_message)).getText().toString();
	}

	/**
	 * Re-reads the whole file on each call, so counts reflect the latest click. The first line is
	 * not a plate: one saved plate gives two lines.
	 */
	private static List<String> lines(String path) throws Exception {
		return Files.readAllLines(new File(path).toPath());
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	@Test
	public void enforceLogsSightingsOfPlatesNotWhitelisted() throws Exception {
		String parkingList = TalvarenParkingEnforcer.getLogFilePath(activity);
		// The list file must not exist yet, so this first enforce is what creates it.
		assertFalse(new File(parkingList).exists());
		click(R.id.enforce_button);
		assertEquals("New plate added to list", message());
		assertEquals(2, lines(parkingList).size());
		// Expects a date, a time, the plate and three empty fields, each quoted and separated by
		// commas.
		assertTrue(lines(parkingList).get(1).matches("\"\\d{4}_\\d\\d_\\d\\d\",\"\\d\\d:\\d\\d:\\d\\d\",\"ABC123\",\"\",\"\",\"\""));
		assertFalse(activity.findViewById(R.id.enforce_button).isShown());

		showResult(activity, "ABC123");
		click(R.id.enforce_button);
		// A repeat sighting adds an observation line rather than a new plate, so the file grows
		// from 2 to 3 lines.
		assertTrue(message(), message().matches("First seen .* ago \\(added .*\\)\\. Added new observation\\."));
		assertEquals(3, lines(parkingList).size());

		showResult(activity, "WHT777");
		click(R.id.whitelist_button);
		showResult(activity, "WHT777");
		click(R.id.enforce_button);
		assertEquals("Plate is white listed", message());
		// A whitelisted plate is not logged, so the count stays at 3.
		assertEquals(3, lines(parkingList).size());
	}

	@Test
	public void enforceAndWhitelistSayWhenTheListCannotBeSaved() {
		// Directories created at both list paths make writing those files fail. The buttons are
		// then expected to stay shown.
		new File(TalvarenParkingEnforcer.getLogFilePath(activity)).mkdirs();
		new File(TalvarenParkingEnforcer.getWhitelistFilePath(activity)).mkdirs();
		click(R.id.enforce_button);
		assertTrue(message(), message().startsWith("Could not save the plate: "));
		assertTrue(activity.findViewById(R.id.enforce_button).isShown());
		click(R.id.whitelist_button);
		assertTrue(message(), message().startsWith("Could not save the plate: "));
		assertTrue(activity.findViewById(R.id.whitelist_button).isShown());
	}

	@Test
	public void enforceRefusesANewPlateBeyond500() throws Exception {
		ConcurrentHashMap<String, PlateRecord> plates = new ConcurrentHashMap<String, PlateRecord>();
		// 500 plates, each with one default Observation. With the first line that gives 501 lines,
		// and that count staying 501 after the click shows ABC123 was not written.
		for (int i = 0; i < 500; i++) {
			PlateRecord record = new PlateRecord();
			record.plate = "P" + i;
			record.observations.add(new Observation());
			plates.put(record.plate, record);
		}
		String parkingList = TalvarenParkingEnforcer.getLogFilePath(activity);
		TalvarenParkingEnforcer.writeLogFile(parkingList, plates, 0, true);
		click(R.id.enforce_button);
		assertEquals("Too many plates", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(501, lines(parkingList).size());
	}

	@Test
	public void whitelistAddsThePlateOnce() throws Exception {
		click(R.id.whitelist_button);
		assertEquals("Added to whitelist", message());
		assertFalse(activity.findViewById(R.id.whitelist_button).isShown());
		showResult(activity, "ABC123");
		click(R.id.whitelist_button);
		assertEquals("Already in whitelist", message());
		List<String> whitelist = lines(TalvarenParkingEnforcer.getWhitelistFilePath(activity));
		// The second click writes nothing: the file holds the first line plus one ABC123 line.
		assertEquals(2, whitelist.size());
		assertTrue(whitelist.get(1).contains("\"ABC123\""));
	}

	@Test
	public void uploadOpensTheLookupAddressWithUserAndLabel() {
		click(R.id.upload_button);
		// With the settings as they start, upload is expected to refuse and show "Invalid URL".
		assertEquals("Invalid URL", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// commit writes synchronously, so the next click reads these values.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString("preferences_server_url", "https://lookup.example/plates")
				.putString("preferences_server_username", "warden 7")
				.putString("preferences_server_label", "zone-b").commit();
		click(R.id.upload_button);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The space in "warden 7" arrives as "+". The parameters come as q, uid and lbl, in that
		// order.
		assertEquals("https://lookup.example/plates?q=ABC123&uid=warden+7&lbl=zone-b", intent.getDataString());
	}
}
