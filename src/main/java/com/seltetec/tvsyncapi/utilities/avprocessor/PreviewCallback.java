/*
 * Notified by CameraPreview after its surface is created and setup ran.
 */
package com.seltetec.tvsyncapi.utilities.avprocessor;

public interface PreviewCallback {
    public void onPreviewStarted();
}
