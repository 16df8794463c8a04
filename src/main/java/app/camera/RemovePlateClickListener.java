/*
 * Deletes a confirmed plate from the current map, and from the whitelist map in whitelist mode. It
 * then removes the row at the stored position from the shown items, redraws the adapter and
 * rewrites the file for the active list.
 */
package app.camera;

import android.content.DialogInterface;

import com.talvaren.talvarenParkingEnforcer.TalvarenParkingEnforcer;
import com.talvaren.talvarenParkingEnforcer.ManageLists;

import java.io.IOException;

/**
*  Removes a plate from the current list once the user confirms.
*/
public final class RemovePlateClickListener implements DialogInterface.OnClickListener {

    public final ManageLists manageLists;
    public final PlateRecord plateRecord;
    public final int position;

    public RemovePlateClickListener(final ManageLists manageLists, final PlateRecord plateRecord, final int position) {

        this.manageLists = manageLists;
        this.plateRecord = plateRecord;
        this.position = position;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        this.manageLists.currentEntries.remove(plateRecord.plate);

        if (this.manageLists.whitelistMode) {
            this.manageLists.whitelistEntries.remove(plateRecord.plate);
        }

        // The row is removed by index, so position must still match the row picked; a stale index
        // removes another row or throws.
        this.manageLists.items.remove(position);
        this.manageLists.updateAdapter(this.manageLists.whitelistMode);
        // The path follows the mode, while the map written is currentEntries in either mode.
        final String path = this.manageLists.whitelistMode ? this.manageLists.whitelistpath :
                this.manageLists.parkinglistpath;

        try {
            TalvarenParkingEnforcer.writeLogFile(path, 
                                               this.manageLists.currentEntries,
                                               this.manageLists.cutoff, 
                                               this.manageLists.whitelistMode);
        } catch (final IOException e) {
            // A failed write is only reported; the in-memory removal stands.
            this.manageLists.showDialog("Error", "Could not save the list: " + e.getMessage());
        }
    }
}
