/*
 * Only the two decode message ids start work; every other message is dropped. The dialog is stored
 * on enforcer.progressDialog before task.execute runs. OcrProgressRunnable reads that field, so it
 * finds the dialog already showing.
 */
package com.talvaren.talvarenParkingEnforcer;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

/**
 * Runs on the camera thread's looper: a taken picture starts the OCR task, whose progress dialog
 * and start belong to the UI thread.
 */
public final class CaptureHandler extends Handler {

	public final TalvarenParkingEnforcer enforcer;

	public CaptureHandler(TalvarenParkingEnforcer enforcer) {
		this.enforcer = enforcer;
	}

	@Override
	public final void handleMessage(Message message) {
		if (message.what != R.id.ocr_decode && message.what != R.id.ocr_continuous_decode) {
			return;
		}
		final TalvarenOCRTask task = new TalvarenOCRTask();
		task.enforcer = enforcer;
		// message.obj must be a byte array; anything else except null fails the cast here.
		task.imageData = (byte[]) message.obj;
		enforcer.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ProgressDialog dialog = new ProgressDialog(enforcer);
				dialog.setTitle("Please wait");
				dialog.setMessage("Reading the plate...");
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialog.setCancelable(false);
				enforcer.progressDialog = dialog;
				dialog.show();
				task.execute();
			}
		});
	}
}
