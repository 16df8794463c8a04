/*
 * Holds the sizes chosen for one camera and applies them. initFromCameraParameters reads the
 * display size and picks the first supported preview and picture sizes after sorting.
 * setDesiredParameters writes those sizes and the torch preference back to the camera.
 * initFromCameraParameters must run first, since setDesiredParameters reads the points it fills.
 */
package app.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import java.util.Collections;
import java.util.List;

/**
 * Reads the camera's sizes once and applies them, with the torch, to the camera.
 */
@SuppressWarnings("deprecation") // camera APIs
public final class CameraConfig {

    public static String deviceName = Build.MODEL;

    public final Context context;
    public Point screenResolution;
    public Point cameraResolution;
    public Point pictureSize;
    /** The size of the JPEG that the camera delivers. */
    public Point realResolution;

    public CameraConfig(Context context) {
        this.context = context;
    }

    /** Takes the largest preview and picture sizes that the camera supports. */
    public void initFromCameraParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        screenResolution = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screenResolution);

        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        // The sort reorders the list in place and get(0) takes its head, so the chosen size is
        // whatever OrderingComparator(0) ranks first; an empty list makes get(0) throw.
        Collections.sort(previewSizes, new OrderingComparator(0));
        cameraResolution = new Point(previewSizes.get(0).width, previewSizes.get(0).height);

        List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
        Collections.sort(pictureSizes, new OrderingComparator(1));
        pictureSize = new Point(pictureSizes.get(0).width, pictureSizes.get(0).height);
        // A separate Point, so later changes to realResolution leave pictureSize as it is.
        realResolution = new Point(pictureSize);
    }

    public void setDesiredParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
        parameters.setPictureSize(pictureSize.x, pictureSize.y);
        // The torch follows the saved preference and is off when it was never set; every change
        // reaches the camera only through the single setParameters call below.
        setTorch(parameters, PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("preference_toggle_light", false));
        camera.setParameters(parameters);
    }

    public static void setTorch(Camera.Parameters parameters, boolean on) {
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
    }
}
