/*
 * Handles the confirm button of an add-plate dialog. In whitelist mode, it stores the typed text
 * as an upper-cased record with one observation stamped now, provided the text has at least three
 * characters and the whitelist holds fewer than 500 entries. The record goes into the current map,
 * the whitelist map and the shown items, and then the adapter is redrawn and the whitelist file
 * rewritten. Any other input gets an explanatory dialog.
 */
package app.camera;

import android.content.DialogInterface;
import android.widget.EditText;

import com.talvaren.talvarenParkingEnforcer.TalvarenParkingEnforcer;
import com.talvaren.talvarenParkingEnforcer.ManageLists;

import java.io.IOException;

/**
*  Adds the plate entered in the dialog to the whitelist.
*/
public final class AddPlateClickListener implements DialogInterface.OnClickListener {

    public final ManageLists manageLists;
    public final EditText plateInput;

    public AddPlateClickListener(final ManageLists manageLists, final EditText plateInput) {
        this.manageLists = manageLists;
        this.plateInput = plateInput;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {

        // Outside whitelist mode the click does nothing, not even a dialog.
        if (!manageLists.whitelistMode) {
            return;
        }

        String message = "Plate string must be upper case and consist of at least 3 letters or numbers.";
        String title = "Invalid plate";
        String plateString = this.plateInput.getText().toString();

        if(plateString != null && plateString.length() > 2) {

            // The cap counts existing whitelist entries before any duplicate check, so at 500
            // entries even re-adding a listed plate is refused.
            if(manageLists.whitelistEntries.size() < 500) {

                // Upper-casing happens after the length check, so "ab1" is stored under "AB1" in
                // both maps.
                plateString = plateString.toUpperCase();
                final PlateRecord plateRecord = new PlateRecord();
                plateRecord.plate = plateString;
                plateRecord.observations.add(new Observation());
                // The map, the whitelist, the displayed items and the file are updated together so
                // the screen and the saved file agree.
                // A plate already listed loses its old row, so it is not shown twice.
                manageLists.items.remove(manageLists.currentEntries.get(plateString));
                manageLists.currentEntries.put(plateString, plateRecord);
                manageLists.whitelistEntries.put(plateString, plateRecord);
                manageLists.items.add(plateRecord);
                manageLists.updateAdapter(manageLists.whitelistMode);
                try {
                    TalvarenParkingEnforcer.writeLogFile(manageLists.whitelistpath,
                            manageLists.currentEntries,
                            manageLists.cutoff,
                            manageLists.whitelistMode);
                } catch (final IOException e) {
                    // A failed write leaves the in-memory lists already changed; only the dialog
                    // reports it.
                    manageLists.showDialog("Error", "Could not save the list: " + e.getMessage());
                }

                return;

            } else {
                message = "This software version does not support more than 500 plates. Excess plates will be discarded. Please consider upgrading.";

                title = "Too many plates";
            }
        }

        // Reached with the default message when the text is shorter than three characters, or with
        // the replaced one when the cap is hit.
        manageLists.showDialog(title, message);
    }
}
