/*
 * Exercises the capture screen end to end under Robolectric. Each test starts the activity, puts a
 * generated picture where the camera will read it, and presses the shutter or sends keys. It then
 * checks the views, toasts, saved files, intents and camera parameters that follow. OCR results
 * can also be injected straight into the result handler with showResult. Static flags on the
 * activity survive between tests, so they are reset before each one.
 */
package com.talvaren.talvarenParkingEnforcer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StartApp.idleUntil;
import static standin.StartApp.pressShutter;
import static standin.StartApp.startCapture;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.ExifInterface;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import app.camera.OcrResult;

@RunWith(RobolectricTestRunner.class)
public class CaptureScreenTest {

	/**
	 * Gives each test its own folder for pictures and saved images, deleted afterwards.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void resetStatics() {
		// Both flags are static, so without this a prompt shown in one test would be skipped in
		// the next.
		TalvarenParkingEnforcer.permissionRequested = false;
		TalvarenParkingEnforcer.gpsPromptShown = false;
	}

	/** Names the camera's next picture: white, with the text (if any) inside the framing rectangle. */
	private void picture(String text) throws IOException {
		// An 800 by 600 frame; the text's baseline is drawn at x 60, y 400 in a 60 point bold
		// font.
		BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, 800, 600);
		if (text != null) {
			graphics.setColor(Color.BLACK);
			graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 60));
			graphics.drawString(text, 60, 400);
		}
		File file = folder.newFile();
		ImageIO.write(image, "jpg", file);
		// The picture is named through the camera.picture system property, so each call replaces
		// the previous one.
		System.setProperty("camera.picture", file.getPath());
	}

	/** Shows a result as the OCR task hands it to the result handler. */
	static void showResult(TalvarenParkingEnforcer activity, String plate) {
		OcrResult result = new OcrResult();
		result.text = plate;
		result.confidence = 90;
		// Sent to captureHandler with the success id, and the main looper is then idled, so the
		// result view is updated before this returns.
		Message.obtain(activity.captureHandler, R.id.ocr_decode_succeeded, result).sendToTarget();
		shadowOf(getMainLooper()).idle();
	}

	private static Intent nextStarted(TalvarenParkingEnforcer activity) {
		// Pops the next intent the activity started, so successive calls see starts in the order
		// they happened.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void launcherShowsTheCaptureScreen() {
		TalvarenParkingEnforcer activity = startCapture();
		int[] shown = {R.id.preview_view, R.id.viewfinder_view, R.id.shutter_button, R.id.managelists_button,
				R.id.torch_button, R.id.settings_button};
		for (int id : shown) {
			// isShown also requires every ancestor to be visible.
			assertTrue(activity.findViewById(id).isShown());
		}
		assertFalse(activity.resultView.isShown());
	}

	@Test
	public void shutterReadsThePlateAndOffersTheActions() throws Exception {
		TalvarenParkingEnforcer activity = startCapture();
		picture("ABC 123");
		pressShutter(activity);
		// The space in "ABC 123" is dropped, so the plate reads ABC123.
		assertEquals("ABC123", activity.resultText.getText().toString());
		assertTrue(activity.result.confidence > 50);
		for (int id : new int[] {R.id.enforce_button, R.id.whitelist_button, R.id.upload_button}) {
			assertTrue(activity.findViewById(id).isShown());
		}
		// With a result on screen the shutter button is hidden.
		assertFalse(activity.shutterButton.isShown());
	}

	@Test
	public void blankPictureKeepsTheCaptureView() throws Exception {
		TalvarenParkingEnforcer activity = startCapture();
		picture(null);
		// A blank white picture gives no text, so a toast asks for another try and the capture
		// view stays.
		pressShutter(activity);
		assertEquals("No text recognised. Please try again.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.resultView.isShown());
		assertTrue(activity.shutterButton.isShown());
	}

	@Test
	public void bytesThatAreNoImageFailTheOcr() throws Exception {
		final TalvarenParkingEnforcer activity = startCapture();
		// Waits until the decode thread's handler exists before using it below.
		activity.captureHandler.decodeThread.handlerReady.await();
		// The picture callback is pointed at the decode handler by hand and then fed three bytes
		// that are not an image.
		activity.cameraManager.pictureCallback.handler = activity.captureHandler.decodeThread.handler;
		activity.cameraManager.pictureCallback.messageWhat = R.id.ocr_decode;
		activity.cameraManager.pictureCallback.onPictureTaken(new byte[] {1, 2, 3}, activity.cameraManager.camera);
		idleUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("OCR failed. Please try again.", ShadowToast.getTextOfLatestToast());
		// state is back to 1, the value also seen after the failed read in
		// keysRequestADecodeAndGoBack.
		assertEquals(1, activity.captureHandler.state);
	}

	@Test
	public void savedPictureAndResultCarryTheDeviceLocation() throws Exception {
		File saved = folder.newFolder();
		// Saving is switched on and aimed at a temporary folder before the activity starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("preferences_saveimages", true)
				.putString("preferences_saveimages_path", saved.getPath()).commit();
		TalvarenParkingEnforcer activity = startCapture();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(-33.5);
		location.setLongitude(151.25);
		location.setTime(System.currentTimeMillis());
		// The simulated GPS fix at -33.5, 151.25 must reach both the result and the saved file's
		// EXIF.
		shadowOf(activity.locationManager).simulateLocation(location);
		picture("ABC 123");
		pressShutter(activity);

		assertEquals(-33.5, activity.result.location.getLatitude(), 1e-9);
		File[] files = saved.listFiles();
		assertEquals(1, files.length);
		// Saved file names start with the plate and an underscore.
		assertTrue(files[0].getName().startsWith("ABC123_"));
		ExifInterface exif = new ExifInterface(files[0].getPath());
		// EXIF stores degrees, minutes and seconds as rationals. 33.5 is 33 degrees 30 minutes 0
		// seconds, with S because the latitude is negative. 151.25 is 151 degrees 15 minutes, with
		// E.
		assertEquals("33/1,30/1,0/1000", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
		assertEquals("S", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
		assertEquals("151/1,15/1,0/1000", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
		assertEquals("E", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
	}

	@Test
	public void keysRequestADecodeAndGoBack() throws Exception {
		final TalvarenParkingEnforcer activity = startCapture();
		picture(null);
		activity.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
		// The camera key moves state to 2 while the blank picture is read; state is 1 again once
		// the no-text toast appears.
		assertEquals(2, activity.captureHandler.state);
		idleUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals(1, activity.captureHandler.state);

		showResult(activity, "XYZ789");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press leaves the result and returns to the viewfinder without finishing;
		// the second one finishes the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(activity.resultView.isShown());
		assertTrue(activity.viewfinder.isShown());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menusAndButtonsOpenTheirScreens() {
		TalvarenParkingEnforcer activity = startCapture();
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		// Each menu item and button must start exactly the screen checked right after it.
		assertEquals(AboutTalvarenParkingEnforcer.class.getName(), nextStarted(activity).getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.menu_managelists);
		assertEquals(ManageLists.class.getName(), nextStarted(activity).getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		assertEquals(PreferencesActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		activity.manageListsButton.performClick();
		assertEquals(ManageLists.class.getName(), nextStarted(activity).getComponent().getClassName());
		activity.settingsButton.performClick();
		assertEquals(PreferencesActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

		showResult(activity, "XYZ789");
		// A long press on the plate copies it to the clipboard.
		activity.resultText.performLongClick();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("XYZ789", clipboard.getText().toString());
	}

	@Test
	public void torchFlipsTheFlashAndThePreference() {
		TalvarenParkingEnforcer activity = startCapture();
		Camera camera = activity.cameraManager.camera;
		// The flash starts off because preference_toggle_light is unset and defaults to false.
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		activity.torchButton.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		assertTrue(activity.torchButton.isChecked());
		// Each click flips the flash mode, the button's checked state and the saved preference
		// together; the second click undoes all three.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("preference_toggle_light", false));
		activity.torchButton.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		assertFalse(activity.torchButton.isChecked());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("preference_toggle_light", true));
	}

	@Test
	public void viewfinderDrawsMaskFrameAndCorners() {
		TalvarenParkingEnforcer activity = startCapture();
		Rect frame = activity.cameraManager.getFramingRect();
		CustomViewfinder viewfinder = activity.viewfinder;
		Canvas canvas = new Canvas(Bitmap.createBitmap(viewfinder.getWidth(), viewfinder.getHeight(),
				Bitmap.Config.ARGB_8888));
		viewfinder.onDraw(canvas);
		// Four mask strips, four border strips, two bars at each of the four corners.
		ShadowCanvas drawn = shadowOf(canvas);
		assertEquals(16, drawn.getRectPaintHistoryCount());
		// Rect 0 is the top mask strip, full width, from 0 down to frame.top.
		assertEquals(new RectF(0, 0, viewfinder.getWidth(), frame.top), drawn.getDrawnRect(0).rect);
		assertEquals(viewfinder.maskColor, drawn.getDrawnRect(0).paint.getColor());
		// Rect 4 is the top border, two pixels tall and reaching one pixel past frame.right.
		assertEquals(new RectF(frame.left, frame.top, frame.right + 1, frame.top + 2), drawn.getDrawnRect(4).rect);
		assertEquals(viewfinder.frameColor, drawn.getDrawnRect(4).paint.getColor());
		// Rect 8 is a corner bar 24 wide and 12 tall, centred on frame.left and sitting above the
		// frame. With frame.left 100 and frame.top 80 it spans x 88 to 112 and y 68 to 80.
		assertEquals(new RectF(frame.left - 12, frame.top - 12, frame.left + 12, frame.top), drawn.getDrawnRect(8).rect);
		assertEquals(viewfinder.cornerColor, drawn.getDrawnRect(8).paint.getColor());
	}

	@Test
	public void dragNearTheRightEdgeMovesOnlyTheRightSide() {
		TalvarenParkingEnforcer activity = startCapture();
		// frame is compared after the drag, so the test relies on getFramingRect returning the
		// rectangle that the drag changes.
		Rect frame = activity.cameraManager.getFramingRect();
		Rect before = new Rect(frame);
		int y = frame.centerY();
		// The press lands on the right edge at the vertical centre and moves 20 pixels right;
		// left, top and bottom must stay put.
		int[][] moves = {{MotionEvent.ACTION_DOWN, frame.right}, {MotionEvent.ACTION_MOVE, frame.right},
				{MotionEvent.ACTION_MOVE, frame.right + 20}, {MotionEvent.ACTION_UP, frame.right + 20}};
		for (int[] move : moves) {
			activity.viewfinder.dispatchTouchEvent(MotionEvent.obtain(0, 0, move[0], move[1], y, 0));
		}
		assertEquals(new Rect(before.left, before.top, before.right + 20, before.bottom), frame);
	}

	@Test
	public void gpsPromptAppearsOnceAndItsButtonsWork() {
		// The location preference set to 2 and GPS disabled make the screen prompt for GPS on
		// setup.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("preference_uselocation", "2").commit();
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ActivityController<TalvarenParkingEnforcer> controller =
				Robolectric.buildActivity(TalvarenParkingEnforcer.class).setup();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Would you like to enable GPS?", shadowOf(prompt).getMessage());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		// The positive button opens the system location settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(controller.get()).getAction());

		ShadowAlertDialog.reset();
		// gpsPromptShown is still true, so resuming shows no prompt.
		controller.pause().resume();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Clearing the flag lets the next resume prompt again; this time its negative button only
		// closes the dialog.
		TalvarenParkingEnforcer.gpsPromptShown = false;
		controller.pause().resume();
		prompt = ShadowAlertDialog.getLatestAlertDialog();
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertFalse(prompt.isShowing());
	}

	@Test
	public void providerOutOfServiceRemovesTheUpdates() {
		TalvarenParkingEnforcer activity = startCapture();
		assertNotNull(activity.locationTracker.provider);
		assertTrue(shadowOf(activity.locationManager).getLocationUpdateListeners()
				.contains(activity.locationTracker.listener));
		// An OUT_OF_SERVICE status for the tracked provider must unregister the tracker's
		// listener.
		activity.locationTracker.listener.onStatusChanged(activity.locationTracker.provider,
				LocationProvider.OUT_OF_SERVICE, null);
		assertFalse(shadowOf(activity.locationManager).getLocationUpdateListeners()
				.contains(activity.locationTracker.listener));
	}
}
