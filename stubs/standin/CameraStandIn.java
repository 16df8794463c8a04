/*
 * Stand-in for the device's camera (a device is not rebuilt here): a Robolectric shadow of
 * android.hardware.Camera. Its four-argument takePicture hands the jpeg callback the JPEG file
 * named by the system property camera.picture, scaled to the picture size set on the camera's
 * parameters. Everything else is Robolectric's own camera shadow.
 */
package standin;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

@SuppressWarnings("deprecation")
@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {

    @RealObject private Camera camera;

    /**
     * Unlike android.hardware.Camera, which also calls the shutter, raw and postview callbacks,
     * this stub ignores them. It calls only jpeg, and does so before returning.
     */
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback postview, Camera.PictureCallback jpeg) throws IOException {
        Camera.Size size = camera.getParameters().getPictureSize();
        BufferedImage picture = ImageIO.read(new File(System.getProperty("camera.picture")));
        BufferedImage scaled = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.drawImage(picture, 0, 0, size.width, size.height, null);
        graphics.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(scaled, "jpg", bytes);
        jpeg.onPictureTaken(bytes.toByteArray(), camera);
    }
}
