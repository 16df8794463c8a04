/*
 * Passes the bytes of a taken picture to a handler as one message, with arg1 and arg2 set to the
 * owner's picture size x and y. The handler is cleared after sending, so each time it is set at
 * most one picture is delivered. A missing size, handler or data drops the picture.
 */
package app.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

public final class PictureTakenCallback implements Camera.PictureCallback {

    public Handler handler;
    public final CameraConfig owner;

    public int messageWhat;

    public PictureTakenCallback(final CameraConfig owner) {
        this.owner = owner;
    }

    @Override
    public final void onPictureTaken(final byte[] data, final Camera camera) {
        final Point point = owner.pictureSize;

        if(point == null || handler == null || data == null || data.length <= 0) return;

        // Send the image data and picture size to the handler, once only.
        final Message message = handler.obtainMessage(this.messageWhat, point.x, point.y, data);
        message.sendToTarget();
        this.handler = null;
    }
}
