/*
 * Handler bound to the looper of the thread that builds it, driving the capture screen around
 * recognition. The constructor starts the preview and a decode thread and then calls restartOcr.
 * handleMessage reacts to restart, success and failure messages, and every path restarts the
 * preview and refreshes buttons. A non-empty success stores the OcrResult on the activity and
 * swaps the camera views for the result view, showing the image, coloured text and action buttons;
 * an empty success or a failure shows only a toast.
 */
package app.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvaren.talvarenParkingEnforcer.TalvarenParkingEnforcer;
import com.talvaren.talvarenParkingEnforcer.R;

public final class OcrResultHandler extends Handler {

    public final CameraManager controller;
    public final CameraThread decodeThread;
    /**
     * Capture state: the constructor and success set 5, failure sets 1, and restartOcr moves 5 to
     * 1; no other values are used here.
     */
    public int state;
    public final TalvarenParkingEnforcer activity;

    public OcrResultHandler(final TalvarenParkingEnforcer activity, final CameraManager camera) {
        this.activity = activity;
        this.controller = camera;

        // Start capturing previews.
        camera.startPreview();

        this.decodeThread = new CameraThread(activity);
        this.decodeThread.start();
        // Setting 5 before restartOcr lets that call move the state to 1 and redraw the
        // viewfinder.
        this.state = 5;

        activity.updateButtonVisibility();

        restartOcr();
    }

    public final void restartOcr() {
        this.activity.updateButtonVisibility();
        // Only the move from 5 to 1 redraws the viewfinder; button visibility is refreshed on
        // every call.
        if (this.state == 5) {
            this.state = 1;
            this.activity.viewfinder.invalidate();
        }
    }

    @Override
    public final void handleMessage(final Message message) {
        int messageId = message.what;
        switch(messageId) {
            case R.id.restart_preview:
            {
                restartOcr();
                break;
            }
            case R.id.ocr_decode_succeeded:
            {
                // The shutter is re-enabled and the preview restarted before the result is read,
                // so a new capture is possible even when the text turns out empty.
                this.state = 5;
                this.activity.shutterButton.setClickable(true);
                this.controller.stopPreview();
                this.controller.startPreview();
                restartOcr();

                // Process the result
                activity.result = (OcrResult) message.obj;

                final String textResult = activity.result.text;

                // An empty result keeps the camera views and shows only a toast at the top.
                if (textResult == null || textResult.equals("")) {
                    final Toast toast = Toast.makeText(activity, "No text recognised. Please try again.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 0);
                    toast.show();

                } else {

                    if(activity.shutterButton != null) activity.shutterButton.setVisibility(View.GONE);
                    if(activity.manageListsButton != null) activity.manageListsButton.setVisibility(View.GONE);
                    activity.cameraButtonView.setVisibility(View.GONE);
                    activity.viewfinder.setVisibility(View.GONE);
                    activity.resultView.setVisibility(View.VISIBLE);

                    // Pick up the image (or placeholder)
                    final ImageView iv = (ImageView) activity.findViewById(R.id.image_view);
                    Bitmap bitmap = activity.result.image;

                    // Without a captured bitmap the app icon is shown instead.
                    if (bitmap == null) {
                        bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon);
                    }

                    iv.setImageBitmap(bitmap);

                    // Show the recognised text
                    final TextView editText = (EditText) activity.findViewById(R.id.ocr_result_text_view);
                    editText.setText(activity.result.text);

                    // Font shrinks 1sp per 4 characters from 32, with a floor of 22: 8 characters
                    // give 30sp, and 40 or more give 22sp.
                    final int size = Math.max(22, 32 - activity.result.text.length() / 4);
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

                    Toast.makeText(activity,
                                   "Press the 'back' button to take a new image.",
                                   Toast.LENGTH_SHORT).show();

                    final int confidence = activity.result.confidence;
                    final int color;

                    // Confidence below 50 is red, 50 to 77 yellow, and 78 or more green.
                    if(confidence < 50) {
                        color = Color.RED;

                    } else if(confidence < 78) {
                        color = Color.YELLOW;

                    } else {
                        color = Color.GREEN;
                    }

                    editText.setTextColor(color);

                    final String logFile = TalvarenParkingEnforcer.getLogFilePath(activity);

                    // Enforce and whitelist are offered only when a log path is set and the text
                    // has at least three characters, the same length EnforceClickListener
                    // requires; otherwise both are hidden and disabled.
                    if(logFile != null && !logFile.equals("") &&
                       activity.result.text.length() > 2) {
                        final Location location = activity.result.location;

                        Button enforceButton = (Button) activity.findViewById(R.id.enforce_button);
                        enforceButton.setEnabled(true);
                        enforceButton.setVisibility(View.VISIBLE);
                        // Each result gets a fresh listener holding that result's location.
                        enforceButton.setOnClickListener(new EnforceClickListener(activity, location));

                        Button whiteListButton = (Button) activity.findViewById(R.id.whitelist_button);
                        whiteListButton.setEnabled(true);
                        whiteListButton.setVisibility(View.VISIBLE);
                        whiteListButton.setOnClickListener(new ActionClickListener(activity, 0));

                    } else {
                        Button enforceButton = (Button) activity.findViewById(R.id.enforce_button);
                        enforceButton.setEnabled(false);
                        enforceButton.setVisibility(View.INVISIBLE);

                        Button whiteListButton = (Button) activity.findViewById(R.id.whitelist_button);
                        whiteListButton.setEnabled(false);
                        whiteListButton.setVisibility(View.INVISIBLE);
                    }

                    // Upload is offered for every non-empty result, whatever the log path or text
                    // length; its ActionClickListener gets 1 where the whitelist button's gets 0.
                    Button uploadButton = (Button) activity.findViewById(R.id.upload_button);
                    uploadButton.setEnabled(true);
                    uploadButton.setVisibility(View.VISIBLE);
                    uploadButton.setOnClickListener(new ActionClickListener(activity, 1));
                }

                break;
            }

            case R.id.ocr_decode_failed:
            {
                // Setting 1 directly means restartOcr below skips the viewfinder redraw and only
                // refreshes buttons.
                this.state = 1;
                this.activity.shutterButton.setClickable(true);
                this.controller.stopPreview();
                this.controller.startPreview();
                restartOcr();

                final Toast toast = Toast.makeText(this.activity.getBaseContext(), "OCR failed. Please try again.", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
                break;
            }
        }
    }
}
