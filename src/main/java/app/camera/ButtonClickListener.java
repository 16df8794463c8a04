/*
 * Handles two button kinds for whichever activity owns it. Kind 3 sends a view intent for the
 * site_url string. Kind 5 shows a dialog with a text box, and its Add button passes the typed
 * plate to AddPlateClickListener. Any other kind does nothing on click.
 */
package app.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.talvaren.talvarenParkingEnforcer.ManageLists;
import com.talvaren.talvarenParkingEnforcer.R;

/**
 * Kind 3 opens the site from About; kind 5 asks ManageLists for a plate to whitelist.
 */
public final class ButtonClickListener implements View.OnClickListener {
	public final int kind;
	public final Activity owner;

	public ButtonClickListener(int kind, Activity owner) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {
		switch (kind) {
		case 3:
			owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(owner.getString(R.string.site_url))));
			break;
		case 5:
			EditText plateInput = new EditText(owner);
			// Kind 5 casts the owner to ManageLists, so it works only when the owner is a
			// ManageLists activity; any other owner throws ClassCastException on click.
			new AlertDialog.Builder(owner)
				.setTitle("Add to whitelist")
				.setMessage("Plate")
				.setView(plateInput)
				.setPositiveButton("Add", new AddPlateClickListener((ManageLists) owner, plateInput))
				.setNegativeButton("Cancel", new DialogClickListener(0))
				.show();
			break;
		}
	}
}
