/*
 * Shows the camera preview inside a single SurfaceView child, sized to keep the preview's aspect
 * ratio. The caller hands in a Camera with setCamera, but nothing starts until the surface exists.
 * At that point surfaceCreated applies the orientation, picks preview and picture sizes that fit
 * the parent view, starts the preview and then notifies the PreviewCallback. Rotation changes
 * restart the preview with a new display orientation, and onLayout letterboxes the child using the
 * chosen preview size.
 */
package com.seltetec.tvsyncapi.utilities.avprocessor;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.seltetec.tvsyncapi.TVSYNCService;

import java.io.IOException;
import java.util.List;

// the class controlling the Camera preview on current application
@SuppressWarnings("deprecation")
public final class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
    // size of the preview
    public final int getPreviewWidth() {
        return previewWidth;
    }

    public final int getPreviewHeight() {
        return previewHeight;
    }

    // size of the picture to be saved
    public final int getPictureWidth() {
        return pictureWidth;
    }

    public final int getPictureHeight() {
        return pictureHeight;
    }

    // Camera instance
    private Camera camera;

    // callback to notify when preview starts
    private PreviewCallback callback;

    // the surface view and its holder
    private SurfaceView surfaceView;
    private SurfaceHolder holder;

    // preview and picture dimension
    private int previewWidth = 0;
    private int previewHeight = 0;
    private int pictureWidth = 0;
    private int pictureHeight = 0;

    // constructor
    public CameraPreview(PreviewCallback callback) {
        // Both this view and its SurfaceView take their Context from the shared TVSYNCService, so
        // that service must be set up before construction.
        super(TVSYNCService.sharedService().getContext());

        this.callback = callback;
        surfaceView = new SurfaceView(TVSYNCService.sharedService().getContext());
        addView(surfaceView);

        holder = surfaceView.getHolder();
        holder.addCallback(this);
        // Push buffers is the surface type camera previews needed on older platform versions;
        // newer ones ignore it.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    // set the camera and notify a camera preview is now ready to start
    public final void setCamera(Camera camera) {
        // Only stores the camera and asks for a layout, because the preview is set up in
        // surfaceCreated; a camera set after the surface exists is not started here.
        this.camera = camera;
        if (this.camera != null) {
            requestLayout();
        }
    }

    /**
     * Sets zoom to 1 and turns the preview to match the display rotation; it runs on surface
     * creation and on each configuration change.
     */
    private void configureCamera() {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setZoom(1);
        camera.setParameters(parameters);

        Display display = ((WindowManager) TVSYNCService.sharedService().getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // A display at its natural rotation gets the preview turned 90 degrees, and any rotation
        // not listed, such as 180, leaves the previous display orientation in place.
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                camera.setDisplayOrientation(90);
                break;
            case Surface.ROTATION_90:
                camera.setDisplayOrientation(0);
                break;
            case Surface.ROTATION_270:
                camera.setDisplayOrientation(180);
                break;
        }
    }

    public final void surfaceCreated(SurfaceHolder holder) {
        try {
            if (camera != null) {
                configureCamera();

                Camera.Parameters parameters;
                // Needs a View parent that is already laid out. In either orientation, longSide is
                // the parent's long side when the parent is taller than wide in portrait.
                int longSide = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                        ? ((View) this.getParent()).getHeight() : ((View) this.getParent()).getWidth();
                int shortSide = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                        ? ((View) this.getParent()).getWidth() : ((View) this.getParent()).getHeight();

                // get parameters and support settings
                parameters = camera.getParameters();

                // set preview size
                List<Camera.Size> supported = parameters.getSupportedPreviewSizes();
                // Keeps the last listed size that is no smaller on either side than the current
                // pick and still fits the parent, so the result depends on list order. With
                // 640x480, 1280x720, 1920x1080 and a 1920x1080 parent, all three pass in turn and
                // 1920x1080 wins, while in reverse order only the first passes. The fields are not
                // reset, and with one supported size nothing is set.
                if (supported.size() > 1) {
                    for(Camera.Size item : supported) {
                        if (item.width >= this.previewWidth && item.height >= this.previewHeight && item.width <= longSide && item.height <= shortSide) {
                            this.previewWidth = item.width;
                            this.previewHeight = item.height;
                        }
                    }

                    // When no size fits, the parent's own long and short sides are used.
                    if (this.previewWidth == 0 || this.previewHeight == 0) {
                        this.previewWidth = longSide;
                        this.previewHeight = shortSide;
                    }

                    parameters.setPreviewSize(this.previewWidth, this.previewHeight);
                }

                // set picture size
                int smallestPictureWidth = 1024;
                int smallestPictureHeight = 1024;
                supported = parameters.getSupportedPictureSizes();
                if (supported.size() > 1) {
                    for(Camera.Size item : supported) {
                        if (item.width <= smallestPictureWidth && item.height <= smallestPictureHeight) {
                            smallestPictureWidth = item.width;
                            smallestPictureHeight = item.height;
                        }

                        if (item.width >= this.pictureWidth && item.height >= this.pictureHeight && item.width <= this.previewWidth && item.height <= this.previewHeight) {
                            this.pictureWidth = item.width;
                            this.pictureHeight = item.height;
                        }
                    }

                    // If no size fits the preview, the fallback is used, which stays 1024x1024
                    // when no listed size is that small.
                    if (this.pictureWidth == 0 || this.pictureHeight == 0) {
                        this.pictureWidth = smallestPictureWidth;
                        this.pictureHeight = smallestPictureHeight;
                    }

                    parameters.setPictureSize(this.pictureWidth, this.pictureHeight);
                }

                // set picture format
                List<Integer> formats = parameters.getSupportedPictureFormats();
                // JPEG is set only when listed; otherwise the camera keeps its current picture
                // format.
                if (formats.size() > 0) {
                    for (Integer item : formats) {
                        if (item == ImageFormat.JPEG) {
                            parameters.setPictureFormat(item);
                            break;
                        }
                    }
                }

                // Parameters are applied before the display is attached and the preview started,
                // since startPreview needs a surface to draw on.
                camera.setParameters(parameters);
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
        } catch (IOException e) {}

        // The callback fires even when no camera is set or setup threw IOException.
        callback.onPreviewStarted();
    }

    /**
     * Only stops the preview; the camera is not released here.
     */
    public final void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    public final void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (camera != null) {
            camera.stopPreview();
            configureCamera();
            camera.startPreview();
        }
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed && getChildCount() > 0) {
            final View child = getChildAt(0);

            final int width = r - l;
            final int height = b - t;
            // The preview as shown keeps its aspect ratio: turned a quarter in portrait, as
            // configureCamera turns it, and the parent's own size until surfaceCreated chose one.
            final boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            final int shownWidth = previewWidth == 0 ? width : portrait ? previewHeight : previewWidth;
            final int shownHeight = previewHeight == 0 ? height : portrait ? previewWidth : previewHeight;

            // Compares aspect ratios by cross-multiplying. For a 1080x1600 view and a 1280x720
            // preview shown as 720x1280 in portrait, 1080*1280 exceeds 1600*720, so the child is
            // 720*1600/1280 = 900 wide and spans 90 to 990 at full height.
            if (width * shownHeight > height * shownWidth) {
                final int scaledChildWidth = shownWidth * height / shownHeight;
                child.layout((width - scaledChildWidth) / 2, 0, (width + scaledChildWidth) / 2, height);
            } else {
                final int scaledChildHeight = shownHeight * width / shownWidth;
                child.layout(0, (height - scaledChildHeight) / 2, width, (height + scaledChildHeight) / 2);
            }
        }
    }
}
