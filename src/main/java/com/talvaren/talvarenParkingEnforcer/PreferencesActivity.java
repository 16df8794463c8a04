/*
 * Loads the preference screen from XML and attaches a DirectoryPickerClickListener to the
 * save-path entry. The picked folder comes back through onActivityResult and is written under that
 * same preference key.
 */
package com.talvaren.talvarenParkingEnforcer;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import app.camera.DirectoryPickerClickListener;

/**
 * The settings screen; the folder for saved pictures is chosen with DirectoryPicker.
 */
public class PreferencesActivity extends PreferenceActivity {

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		findPreference("preferences_saveimages_path").setOnPreferenceClickListener(
				new DirectoryPickerClickListener(this, "Folder for saved pictures"));
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code matches the one DirectoryItemClickListener uses; a cancelled pick
		// leaves the stored path unchanged.
		if (requestCode == 7784421 && resultCode == RESULT_OK) {
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putString("preferences_saveimages_path", data.getStringExtra("chosenDir")).commit();
		}
	}
}
