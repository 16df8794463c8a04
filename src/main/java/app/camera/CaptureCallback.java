/*
 * Lets the shutter button start a capture through the screen's key handling.
 */
package app.camera;

import android.view.KeyEvent;

/**
 * What the shutter button asks of the capture screen: the same as a press of the camera key.
 */
public interface CaptureCallback {
    boolean onKeyDown(int keyCode, KeyEvent event);
}
