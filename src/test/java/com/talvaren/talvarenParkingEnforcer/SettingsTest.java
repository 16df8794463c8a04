/*
 * Tests the settings screen's folder choice, the folder picker's error toast, the about screen's
 * site button, and the camera-permission request at start. The folder test walks the picker by
 * hand. Settings starts a DirectoryPicker for a result, and that picker starts a second one for
 * the chosen subfolder. The results are then fed back up in reverse order until the settings store
 * the chosen path. The permission test removes CAMERA from the package info and checks that the
 * capture screen waits for the grant before building its viewfinder and camera manager.
 */
package com.talvaren.talvarenParkingEnforcer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void folderChosenInTheDirectoryPickerIsWhereImagesAreSaved() {
		// Created before the picker opens, so "plates" appears in its listing.
		File pictures = new File(Environment.getExternalStorageDirectory(), "plates");
		pictures.mkdirs();
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		Preference folder = settings.findPreference("preferences_saveimages_path");
		folder.getOnPreferenceClickListener().onPreferenceClick(folder);
		ShadowActivity.IntentForResult openPicker = shadowOf(settings).getNextStartedActivityForResult();
		// The test pins the exact request code the settings use to start the picker.
		assertEquals(7784421, openPicker.requestCode);

		DirectoryPicker top = Robolectric.buildActivity(DirectoryPicker.class, openPicker.intent).setup().get();
		ListAdapter folders = top.getListAdapter();
		int position = 0;
		// The loop relies on "plates" being listed; it was created above.
		while (!"plates".equals(folders.getItem(position))) {
			position++;
		}
		shadowOf(top.getListView()).performItemClick(position);
		ShadowActivity.IntentForResult descend = shadowOf(top).getNextStartedActivityForResult();
		DirectoryPicker inner = Robolectric.buildActivity(DirectoryPicker.class, descend.intent).setup().get();
		inner.findViewById(R.id.btnChoose).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(inner).getResultCode());

		// The inner picker's result is delivered first. Only after that is the top picker's result
		// read and handed to the settings, which is the order the test expects those results to be
		// set.
		shadowOf(top).receiveResult(descend.intent, Activity.RESULT_OK, shadowOf(inner).getResultIntent());
		shadowOf(settings).receiveResult(openPicker.intent, Activity.RESULT_OK, shadowOf(top).getResultIntent());
		assertEquals(pictures.getAbsolutePath(), PreferenceManager.getDefaultSharedPreferences(settings)
				.getString("preferences_saveimages_path", null));
	}

	@Test
	public void directoryPickerSaysWhenStorageCannotBeListed() throws Exception {
		File notAFolder = File.createTempFile("storage", null);
		// External storage now points at a plain file, so listing its contents fails;
		// File.listFiles returns null for a non-directory.
		ShadowEnvironment.setExternalStorageDirectory(notAFolder.toPath());
		Robolectric.buildActivity(DirectoryPicker.class).setup();
		assertEquals("Could not read folder contents.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void visitSiteOpensTheSite() {
		AboutTalvarenParkingEnforcer about = Robolectric.buildActivity(AboutTalvarenParkingEnforcer.class).setup().get();
		about.findViewById(R.id.VisitSite).performClick();
		Intent intent = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The data must equal the site_url string resource exactly.
		assertEquals(about.getString(R.string.site_url), intent.getDataString());
	}

	/** The app's package info: Robolectric grants each permission listed in it. */
	private static PackageInfo packageInfo() {
		Application application = RuntimeEnvironment.getApplication();
		return shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName());
	}

	@Test
	public void missingPermissionIsAskedForThenTheScreenStarts() {
		// Cleared so that the activity asks for the missing permission.
		TalvarenParkingEnforcer.permissionRequested = false;
		String[] permissions = packageInfo().requestedPermissions;
		// CAMERA is left out of the granted list, so it is missing at start.
		packageInfo().requestedPermissions = Arrays.stream(permissions)
				.filter(permission -> !permission.equals(Manifest.permission.CAMERA)).toArray(String[]::new);
		ActivityController<TalvarenParkingEnforcer> controller =
				Robolectric.buildActivity(TalvarenParkingEnforcer.class).setup();
		TalvarenParkingEnforcer activity = controller.get();
		// No viewfinder is built while the permission is still missing.
		assertNull(activity.viewfinder);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(activity.requiredPermissions, request.requestedPermissions);

		// The full list is restored before the result is delivered, so CAMERA counts as granted
		// from then on.
		packageInfo().requestedPermissions = permissions;
		// One PERMISSION_GRANTED for each requested permission.
		int[] granted = new int[request.requestedPermissions.length];
		Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
		// Runs whatever the permission result posted to the main looper before the checks.
		shadowOf(getMainLooper()).idle();
		assertNotNull(controller.get().viewfinder);
		assertNotNull(controller.get().cameraManager);
	}
}
