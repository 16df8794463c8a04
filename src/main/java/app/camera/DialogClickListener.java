/*
 * Dialog button listener. With kind 0 a click cancels the dialog, and with any other kind it does
 * nothing.
 */
package app.camera;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
	public final int kind;
	public DialogClickListener(final int kind) {
		this.kind = kind;
	}
    public final  void onClick(final DialogInterface dialog, final int id) {
    	switch(kind) {
    	case 0:
			dialog.cancel();
			return;
    	default:
    		return;
    	}
    }
}
