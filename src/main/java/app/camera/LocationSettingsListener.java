/*
 * Dialog button listener that opens the system location source settings through the enforcer
 * activity. It does this for every button, since it ignores the dialog and the id.
 */
package app.camera;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.talvaren.talvarenParkingEnforcer.TalvarenParkingEnforcer;

public final class LocationSettingsListener implements DialogInterface.OnClickListener {
    public final TalvarenParkingEnforcer enforcer;
    public LocationSettingsListener(final TalvarenParkingEnforcer enforcer) {
    	this.enforcer = enforcer;
    }
    public final void onClick(final DialogInterface dialog, final int id) {
         final Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
         enforcer.startActivity(i);
    }
  }
