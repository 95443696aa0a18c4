/*
 * Device stand-in for the camera, registered as a Robolectric shadow: Robolectric's own camera
 * never finishes autofocus by itself, takes pictures of 0 bytes and sends no preview frames.
 * This one finishes autofocus at once (and refuses it, as a real camera does, when not
 * previewing), takes a JPEG picture of the scene the caller set, at the
 * parameters' picture size, and while previewing with a frame callback sends NV21 preview frames
 * of the scene at the current preview size, ten a second. Callbacks come on the main looper, as a
 * camera opened there gives them.
 */
package stubs;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
    private static volatile int scene = 0x808080;

    @RealObject
    private Camera camera;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Camera.PreviewCallback frames;

    /** What the camera sees: one colour, 0xRRGGBB. */
    public static void setScene(int rgb) {
        scene = rgb;
    }

    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        if (!isPreviewing()) throw new RuntimeException("autoFocus failed");
        super.autoFocus(callback);
        if (callback != null) {
            main.post(() -> {
                // a real camera drops the callback once autofocus was cancelled or it was released
                if (hasRequestedAutoFocus() && !isReleased()) invokeAutoFocusCallback(true, camera);
            });
        }
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        Camera.Size size = getParameters().getPictureSize();
        byte[] picture = jpeg(size.width, size.height);
        main.post(() -> {
            if (isReleased()) return;
            if (shutter != null) shutter.onShutter();
            if (jpeg != null) jpeg.onPictureTaken(picture, camera);
        });
    }

    @Implementation
    protected void setPreviewCallback(Camera.PreviewCallback callback) {
        super.setPreviewCallback(callback);
        boolean pumping = frames != null;
        frames = callback;
        if (!pumping && callback != null) {
            main.post(this::nextFrame);
        }
    }

    private void nextFrame() {
        if (frames == null || isReleased()) {
            frames = null;
            return;
        }
        if (isPreviewing()) {
            Camera.Size size = getParameters().getPreviewSize();
            frames.onPreviewFrame(nv21(size.width, size.height), camera);
        }
        // Frames come every 100 ms regardless of the preview frame rate set in the parameters,
        // whereas a real camera follows the configured rate.
        main.postDelayed(this::nextFrame, 100);
    }

    private static byte[] jpeg(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) image.setRGB(x, y, scene);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** The scene as NV21: a full plane of Y, then interleaved V and U for each 2x2 block. */
    private static byte[] nv21(int width, int height) {
        int r = (scene >> 16) & 0xff, g = (scene >> 8) & 0xff, b = scene & 0xff;
        int y = clamp((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
        int u = clamp((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
        int v = clamp((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
        byte[] frame = new byte[width * height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8];
        java.util.Arrays.fill(frame, 0, width * height, (byte) y);
        for (int i = width * height; i + 1 < frame.length; i += 2) {
            frame[i] = (byte) v;
            frame[i + 1] = (byte) u;
        }
        return frame;
    }

    private static int clamp(int c) {
        return Math.max(0, Math.min(255, c));
    }
}
