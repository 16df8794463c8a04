/*
 * Tapping the preference opens the DirectoryPicker activity for a result with request code
 * 7784421, which the activity's result handling must match. Returning true marks the click as
 * consumed.
 */
package app.camera;

import android.content.Intent;
import android.preference.Preference;

import com.talvaren.talvarenParkingEnforcer.DirectoryPicker;
import com.talvaren.talvarenParkingEnforcer.PreferencesActivity;

public final class DirectoryPickerClickListener implements Preference.OnPreferenceClickListener {
    public final PreferencesActivity activity;

    public DirectoryPickerClickListener(final PreferencesActivity activity, final String title) {
        this.activity = activity;
    }

    @Override
    public final boolean onPreferenceClick(final Preference preference) {
        this.activity.startActivityForResult(new Intent(activity, DirectoryPicker.class),
                7784421);

        return true;
    }
}
