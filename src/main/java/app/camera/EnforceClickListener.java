/*
 * Logs the plate on the result screen as a parking observation when the enforce button is pressed.
 * Each press reloads both the parking log and the whitelist from their files, passing the expunge
 * age. A whitelisted plate is only reported. Any other plate gets an observation with the capture
 * location, added to a new or existing record, and the parking log is rewritten. Any exception
 * swaps the status text for an error, and only a handled click disables and hides the button.
 */
package app.camera;

import android.location.Location;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talvaren.talvarenParkingEnforcer.TalvarenParkingEnforcer;
import com.talvaren.talvarenParkingEnforcer.R;

import java.util.concurrent.ConcurrentHashMap;

public final class EnforceClickListener implements View.OnClickListener {
    public final TalvarenParkingEnforcer activity;
    /**
     * Location of the capture this listener was made for, attached to each observation it adds; it
     * may be null, which Observation formats as no location.
     */
    public final Location location;

    public EnforceClickListener(final TalvarenParkingEnforcer activity, final Location location) {
        this.activity = activity;
        this.location = location;
    }

    @Override
    public final void onClick(final View v) {
        final EditText editText = (EditText) activity.findViewById(R.id.ocr_result_text_view);
        final String plate = editText.getText().toString();
        // Text under three characters is ignored silently and the button stays active.
        if (plate.length() <= 2) return;

        try {
            final EditText infoView = (EditText) activity.findViewById(R.id.parking_plate_message);
            infoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            infoView.setVisibility(View.VISIBLE);

            // Both lists are reread on every click rather than cached; the third argument is false
            // here and true for the whitelist, the same flag passed to writeLogFile for each file.
            final ConcurrentHashMap<String, PlateRecord> plateList = TalvarenParkingEnforcer.loadPlates( TalvarenParkingEnforcer.getLogFilePath(activity), 
                                                                                                       TalvarenParkingEnforcer.getExpungeMillis(activity), 
                                                                                                       false, 
                                                                                                       this.activity, 
                                                                                                       null);
            final ConcurrentHashMap<String, PlateRecord> whiteList = TalvarenParkingEnforcer.loadPlates(TalvarenParkingEnforcer.getWhitelistFilePath(activity), 
                                                                                                      TalvarenParkingEnforcer.getExpungeMillis(activity), 
                                                                                                      true, 
                                                                                                      this.activity, 
                                                                                                      null);
            
            final PlateRecord whiteRecord = whiteList.get(plate);

            // A whitelisted plate is never logged and the parking file is not written, yet the
            // button is still hidden afterwards.
            if (whiteRecord != null) {
                infoView.setText("Plate is white listed");

            } else {
                final Observation observation = new Observation();
                observation.location = this.location;
                PlateRecord record = plateList.get(plate);

                if (record == null) {
                    // The 500 cap blocks only new plates; a known plate still gets its
                    // observation. Returning here skips the hide step, so the button stays.
                    if(plateList.size() >= 500) {
                        activity.showAlert("Too many plates", "This software version does not support more than 500 plates. Excess plates will be discarded. Please consider upgrading.");
                        return;
                    }

                    infoView.setText("New plate added to list");
                    record = new PlateRecord();
                    record.plate = plate;

                } else {
                    // The description is built before the new observation is added, so it covers
                    // earlier sightings only; a plate first seen 2 hours 5 minutes ago reads
                    // "First seen 2h, 5min ago".
                    final String allTimes = record.describeObservations();
                    infoView.setText("First seen " + PlateRecord.formatDuration(record.timeSinceFirstSeen()) +
                            " ago (" + allTimes + "). Added new observation.");
                }

                // The observation is appended after older ones, which keeps the first entry the
                // earliest for timeSinceFirstSeen.
                record.observations.add(observation);
                plateList.put(plate, record);
                // The whole map, other plates included, is written back with the expunge age; a
                // write failure lands in the catch below.
                TalvarenParkingEnforcer.writeLogFile(TalvarenParkingEnforcer.getLogFilePath(activity), 
                                                   plateList, 
                                                   TalvarenParkingEnforcer.getExpungeMillis(activity), 
                                                   false);
            }

        } catch(final Exception e) {
            // The message replaces any success text set above, and the button stays for another try.
            ((EditText) activity.findViewById(R.id.parking_plate_message)).setText("Could not save the plate: " + e.getMessage());
            return;
        }

        // Hiding the button after a handled click stops the same capture being logged twice.
        final Button enforceButton = (Button) activity.findViewById(R.id.enforce_button);
        enforceButton.setEnabled(false);
        enforceButton.setVisibility(View.INVISIBLE);
    }
}
