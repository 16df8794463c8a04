/*
 * Reads the dialog once from task.enforcer, so the dialog must be set before the runnable starts.
 */
package com.talvaren.talvarenParkingEnforcer;

import android.app.ProgressDialog;
import android.os.SystemClock;

/**
 * Moves the task's progress dialog on while the native OCR call blocks the task's thread.
 */
final class OcrProgressRunnable implements Runnable {

	public final TalvarenOCRTask task;

	public OcrProgressRunnable(TalvarenOCRTask task) {
		this.task = task;
	}

	@Override
	public final void run() {
		ProgressDialog dialog = task.enforcer.progressDialog;
		// The dialog is dismissed when the task posts its result; progress stops short of the end.
		while (dialog.isShowing() && dialog.getProgress() < 90) {
			SystemClock.sleep(200);
			// Starting from 0, eighteen steps of 5, one every 200 ms, reach 90 after about 3.6
			// seconds; the loop stops there unless the dialog closes sooner.
			dialog.incrementProgressBy(5);
		}
	}
}
