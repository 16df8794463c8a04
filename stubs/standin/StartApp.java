/*
 * The app's start command (see README): runs TalvarenParkingEnforcer under Robolectric with the
 * camera stand-in, does the window system's part (the preview surface is created, so the camera
 * opens and the handlers start), presses the shutter when -Dcamera.picture names a JPEG, and
 * prints what the screen then shows. Not a test: the test command does not run it.
 */
package standin;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.talvaren.talvarenParkingEnforcer.R;
import com.talvaren.talvarenParkingEnforcer.TalvarenParkingEnforcer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Launches the capture screen and creates its preview surface. */
    public static TalvarenParkingEnforcer startCapture() {
        TalvarenParkingEnforcer activity = Robolectric.buildActivity(TalvarenParkingEnforcer.class).setup().get();
        SurfaceView preview = activity.findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Robolectric's fake holder never calls its callbacks itself, whereas a real SurfaceView's
        // holder calls surfaceCreated once the window shows it, followed by surfaceChanged. Here
        // only surfaceCreated is called, by this loop; surfaceChanged is never called.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return activity;
    }

    /** Runs the main looper until done holds (the camera thread and the OCR task run on their own). */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        shadowOf(getMainLooper()).idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Presses the shutter and waits until the result handler makes it clickable again. */
    public static void pressShutter(final TalvarenParkingEnforcer activity) throws InterruptedException {
        activity.shutterButton.performClick();
        idleUntil(() -> activity.shutterButton.isClickable());
    }

    @Test
    public void start() throws InterruptedException {
        TalvarenParkingEnforcer activity = startCapture();
        if (System.getProperty("camera.picture") != null) {
            pressShutter(activity);
        }
        StringBuilder screen = new StringBuilder("Screen: " + activity.getTitle() + "\n");
        if (activity.resultView.getVisibility() == View.VISIBLE) {
            screen.append("Plate: ").append(activity.resultText.getText())
                    .append(" (confidence ").append(activity.result.confidence).append(")\n");
        }
        int[] buttons = {R.id.shutter_button, R.id.managelists_button, R.id.torch_button, R.id.settings_button,
                R.id.enforce_button, R.id.whitelist_button, R.id.upload_button};
        screen.append("Buttons shown:");
        for (int id : buttons) {
            View button = activity.findViewById(id);
            if (button.isShown()) {
                screen.append(" [").append(((TextView) button).getText()).append("]");
            }
        }
        if (ShadowToast.getLatestToast() != null) {
            screen.append("\nToast: ").append(ShadowToast.getTextOfLatestToast());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            screen.append("\nMessage: ").append(shadowOf(dialog).getMessage());
        }
        System.out.println(screen);
    }
}
