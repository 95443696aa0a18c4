package com.seltetec.tvsyncapi.query;

import android.hardware.Camera;

/**
 * Takes a picture once auto-focus has finished.
 */
final class ImageAutoFocusCallback implements Camera.AutoFocusCallback {

    final ImageQuery imageQuery;

    /**
     * Keeps the query so that PictureTakenCallback can reach its callbacks, preview view and
     * handler.
     */
    ImageAutoFocusCallback(ImageQuery imageQuery) {
        this.imageQuery = imageQuery;
    }

    @Override public void onAutoFocus(boolean success, Camera camera) {
        // Take the picture whether or not focusing succeeded
        camera.takePicture(new Camera.ShutterCallback() {
            @Override public void onShutter() {
            }
        }, null, new PictureTakenCallback(this));
    }
}
