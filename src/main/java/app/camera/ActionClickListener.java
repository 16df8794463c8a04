/*
 * Click handler whose action code picks the response: 0 adds the recognised plate text to the
 * whitelist file, 1 opens a search URL for that text in a viewing activity, 2 opens ManageLists, 3
 * flips the camera torch and stores the choice, and any other code opens PreferencesActivity. Both
 * plate actions read the text field's current contents and do nothing when it holds two characters
 * or fewer.
 */
package app.camera;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talvaren.talvarenParkingEnforcer.TalvarenParkingEnforcer;
import com.talvaren.talvarenParkingEnforcer.ManageLists;
import com.talvaren.talvarenParkingEnforcer.PreferencesActivity;
import com.talvaren.talvarenParkingEnforcer.R;

import java.util.concurrent.ConcurrentHashMap;

public final class ActionClickListener implements View.OnClickListener {
    public final TalvarenParkingEnforcer enforcer;
    public final int action;

    public ActionClickListener(TalvarenParkingEnforcer enforcer, int action) {
    	this.action = action;
        this.enforcer = enforcer;
    }

    public final void onClick(View v) {
    	String url;
		switch(action) {
		case 0:
	        String plate = ((EditText) enforcer.findViewById(R.id.ocr_result_text_view)).getText().toString();
	        // Length guard example: "AB" is ignored, while "ABC" goes on to the whitelist steps.
	        if(plate.length() > 2) {
		        	try {
		        		EditText msg = (EditText) enforcer.findViewById(R.id.parking_plate_message);
		        		msg.setVisibility(View.VISIBLE);
			        	// The whole whitelist is read from its file on each click, and after an
			        	// add it is rewritten in full, so this listener keeps no plate state
			        	// between clicks.
			        	ConcurrentHashMap<String, PlateRecord> plates = TalvarenParkingEnforcer.loadPlates(
								TalvarenParkingEnforcer.getWhitelistFilePath(enforcer),
								TalvarenParkingEnforcer.getExpungeMillis(enforcer),
								true, enforcer, null);
		        		PlateRecord pr = plates.get(plate);
		        		// A plate that is already present leaves the file untouched but still
		        		// reaches the button hiding below.
		        		if(pr != null) {
		        			msg.setText("Already in whitelist");
		        		} else {
		        			// The limit is checked before adding. With 499 records the 500th is
		        			// added. With 500 records the alert shows, and the return skips the
		        			// button hiding.
		        			if(plates.size() >= 500) {
		        				enforcer.showAlert("Too many plates", "This software version does not support more than 500 plates. Excess plates will be discarded. Please consider upgrading.");
		        				return;
		        			}
		        			msg.setText("Added to whitelist");
		        			pr = new PlateRecord();
		        			pr.plate = plate;
				        	// Each new record starts with one fresh Observation, so code reading
				        	// its first or last observation finds one.
				        	Observation ob = new Observation();
				        	pr.observations.add(ob);
				        	plates.put(plate, pr);
		        			TalvarenParkingEnforcer.writeLogFile(
		        					TalvarenParkingEnforcer.getWhitelistFilePath(enforcer),
		        					plates, TalvarenParkingEnforcer.getExpungeMillis(enforcer), true);
		        		}
		        	} catch(Exception ee) {
		        		// The buttons stay enabled, so the user can try again.
		        		((EditText) enforcer.findViewById(R.id.parking_plate_message)).setText("Could not save the plate: " + ee.getMessage());
		        		return;
		        	}
	            // Both action buttons are disabled and hidden after a whitelist attempt that did
	            // not fail.
	            final Button enforceButton = (Button) enforcer.findViewById(R.id.enforce_button);
	            enforceButton.setEnabled(false);
	            enforceButton.setVisibility(View.INVISIBLE);
	            final Button whitelistButton = (Button) enforcer.findViewById(R.id.whitelist_button);
	            whitelistButton.setEnabled(false);
	            whitelistButton.setVisibility(View.INVISIBLE);
	        }
			break;
		case 1:
	        // plate was declared in case 0, and switch cases share one scope, so here it is only
	        // reassigned.
	        plate = ((EditText) enforcer.findViewById(R.id.ocr_result_text_view)).getText().toString();
	        if(plate.length() > 2) {
	        	try {
	        		url = TalvarenParkingEnforcer.buildSearchUrl(enforcer, plate);
		            if(url != null && url.length() > 0) {
			            final Intent intent = new Intent(Intent.ACTION_VIEW);
			            intent.setData(Uri.parse(url));
			            enforcer.startActivity(intent);
		            } else {
						enforcer.showAlert("Invalid URL", "URL for upload server is empty or invalid. Please edit settings.");
		            }
	        	} catch(Exception ee) {
	        		// This catches failures from building the URL and from startActivity, such as
	        		// no installed activity accepting the URL.
	        		enforcer.showAlert("Invalid URL", "Could not open the upload server: " + ee.getMessage());
	        	}
	        }
	        break;
		case 2:
			enforcer.startActivity(new Intent(enforcer, ManageLists.class));
			break;
		case 3:
			// Toggle the torch and remember the choice in the preferences.
			CameraManager cameraManager = enforcer.cameraManager;
			// If there is no camera manager, no open camera or no parameters, the click ends
			// silently with nothing changed.
			if(cameraManager != null) {
				try {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cameraManager.context);
					Camera camera = cameraManager.camera;
					if(camera == null) {
						return;
					}
					Camera.Parameters parameters = camera.getParameters();
					if(parameters == null) {
						return;
					}
					// getFlashMode returns null when the hardware has no flash support. The equals
					// call then throws, the catch below swallows it, and the torch state stays as
					// it was.
					boolean lightOff = parameters.getFlashMode().equals("off");
					TalvarenParkingEnforcer owner = cameraManager.enforcer;
					if(lightOff) {
						// The checked state is set only when it differs, which keeps the torch
						// button in step with the new flash state.
						if(!owner.torchButton.isChecked()) {
							owner.setTorchChecked(true);
						}
						prefs.edit().putBoolean("preference_toggle_light", true).commit();
						CameraConfig.setTorch(parameters, true);
					} else {
						if(owner.torchButton.isChecked()) {
							owner.setTorchChecked(false);
						}
						prefs.edit().putBoolean("preference_toggle_light", false).commit();
						CameraConfig.setTorch(parameters, false);
					}
					// Edits to the parameters object take effect only once they are handed back to
					// the camera here.
					cameraManager.camera.setParameters(parameters);
				} catch(Exception ee) {}
			}
			break;
		default:
			enforcer.startActivity(new Intent(enforcer, PreferencesActivity.class));
		}
    }
}
