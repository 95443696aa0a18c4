/*
 * Once a focus run ends, whether or not it succeeded, installs a PreviewFrameCallback so the
 * camera starts delivering frames for sampling.
 */
package com.seltetec.tvsyncapi.query;

import android.hardware.Camera;

/**
 * Starts receiving preview frames once auto-focus has finished.
 */
final class PreviewAutoFocusCallback implements Camera.AutoFocusCallback {

    final PreviewQuery previewQuery;

    PreviewAutoFocusCallback(PreviewQuery previewQuery) {
        this.previewQuery = previewQuery;
    }

    @Override public void onAutoFocus(boolean success, Camera camera) {
        camera.setPreviewCallback(new PreviewFrameCallback(this));
    }
}
