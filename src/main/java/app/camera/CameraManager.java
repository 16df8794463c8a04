package app.camera;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.talvaren.talvarenParkingEnforcer.CaptureHandler;
import com.talvaren.talvarenParkingEnforcer.TalvarenParkingEnforcer;

import java.io.IOException;

/**
 * Owns the single Camera instance; every method touching it is synchronized on this object.
 */
@SuppressWarnings("deprecation") // camera APIs
public final class CameraManager {

    public final Context context;
    public final CameraConfig configManager;
    public Camera camera;
    /**
     * True once configManager has read the camera's parameters; reset on close so a reopened
     * camera is read again.
     */
    public boolean initialized = false;
    public boolean previewing;
    public Rect framingRect;
    public final PictureTakenCallback pictureCallback;
    public final TalvarenParkingEnforcer enforcer;

    public CameraManager(Application context, final TalvarenParkingEnforcer enforcer) {
    	this.enforcer = enforcer;
        this.context = context;
        this.configManager = new CameraConfig(context);
        pictureCallback = new PictureTakenCallback(configManager);
        initialized = false;
    }

    /**
     * Reuses an open camera, otherwise opens the default one. Camera.open returns null when there
     * is no back-facing camera, which is reported as IOException.
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        Camera theCamera = camera;
        if (theCamera == null) {
            theCamera = Camera.open();
            if (theCamera == null) {
                throw new IOException();
            }
            camera = theCamera;
        }
        
        // The preview surface is set on every call, so a recreated holder is picked up.
        theCamera.setPreviewDisplay(holder);

        if (!initialized) {
            initialized = true;
            configManager.initFromCameraParameters(theCamera);
        }

        // Desired parameters are applied on every open, after the one-time read.
        configManager.setDesiredParameters(theCamera);
    }

    /**
     * Closes the camera driver if it is open.
     */
    public synchronized void close() {
        if (camera != null) {
            try {
            	// Failures here are ignored so that release still runs.
            	camera.stopPreview();
            	camera.setPreviewCallback(null);
            } catch(Exception ee) {}
            camera.release();
            camera = null;
            // Clear these each time the camera closes, so the framing rect is computed again.
            initialized = false;
            framingRect = null;
        }
    }

    /**
     * Takes a picture while the preview is running.
     *
     * @param handler    The handler that receives the result.
     * @param message    The message id passed on with the result.
     */
    public synchronized void takePicture(CaptureHandler handler, int message) {
        if (camera != null && previewing) {
            try {
				pictureCallback.handler = handler;
				pictureCallback.messageWhat = message;
				// One callback receives both raw and JPEG data; handler and message are set first
				// so the result reaches this caller. Errors are dropped.
				camera.takePicture(null, pictureCallback, null, pictureCallback);
            } catch(Exception ee) {}
        }
    }

    /**
     * Asks the camera hardware to begin drawing preview frames to the screen.
     */
    public synchronized void startPreview() {
        Camera theCamera = camera;
        // The previewing flag keeps repeated start or stop calls from reaching the camera twice.
        if (theCamera != null && !previewing) {
        	theCamera.startPreview();
            previewing = true;
        }
    }

    /**
     * Tells the camera to stop drawing preview frames.
     */
    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * Calculates the framing rect: half the screen width and a quarter of its height,
     * centred horizontally and placed two thirds of the way down.
     *
     * @return The rectangle in screen coordinates, or null if the camera or the screen size is not known.
     */
    public synchronized Rect getFramingRect() {
        // Cached until close clears it; null results are not cached, so a later call tries again.
        if (framingRect == null) {
            if (camera == null) {
                return null;
            }
            Point screenResolution = configManager.screenResolution;
            if (screenResolution == null) {
                return null;
            }

            // On 1080x1920: width 540, height 480, left 270, top (1920 - 480) * 2 / 3 = 960,
            // giving Rect(270, 960, 810, 1440).
            int width = screenResolution.x / 2;
            if (width < 180) {
                width = 180;
            } else if (width > 1600) {
                width = 1600;
            }
            
            int height = screenResolution.y / 4;
            if (height < 50) {
                height = 50;
            } else if (height > 1200) {
                height = 1200;
            }
            
            int leftOffset = (screenResolution.x - width) / 2;
            // Two thirds of the free vertical space, not of the screen height; multiplying first
            // keeps integer precision.
            int topOffset = (screenResolution.y - height) * 2 / 3;
            framingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
        }
        return framingRect;
    }
}
