/*
 * takePicture calls the shutter, raw and JPEG callbacks in turn, and passes the JPEG callback
 * face.jpg stretched to the picture size.
 */
package stubs.camera;

import android.hardware.Camera;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stands in for the camera device's picture: Robolectric's ShadowCamera hands the JPEG callback an
 * empty array, this shadow hands it a real JPEG of the picture size set in the camera's parameters,
 * made from the picture file face.jpg beside it (a plain portrait: light background, dark hair over
 * the upper part, a skin-coloured face below it). Use with @Config(shadows = JpegCamera.class).
 */
@Implements(Camera.class)
public class JpegCamera extends ShadowCamera {
    @RealObject private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // All callbacks run before takePicture returns, unlike Android's Camera, which captures
        // asynchronously.
        if (shutter != null) shutter.onShutter();
        if (raw != null) raw.onPictureTaken(null, camera);
        Camera.Size size = camera.getParameters().getPictureSize();
        if (jpeg != null) jpeg.onPictureTaken(picture(size.width, size.height), camera);
    }

    public static byte[] picture(int width, int height) {
        try {
            BufferedImage face = ImageIO.read(new File("stubs/host/stubs/camera/face.jpg"));
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.drawImage(face, 0, 0, width, height, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
