/*
 * Turns at most one preview frame per request into an uploaded sample. A frame is taken only while
 * the query is QUERYING and sampleRequested is set. It is encoded from the preview format to JPEG,
 * cropped and scaled, encoded again and submitted with an UploadResultCallback, which decides when
 * the next frame is wanted.
 */
package com.seltetec.tvsyncapi.query;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;

import com.seltetec.tvsyncapi.query2.ServiceSessionManager;
import com.seltetec.tvsyncapi.query2.SampleSubmitter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

final class PreviewFrameCallback implements Camera.PreviewCallback {

    final PreviewAutoFocusCallback autoFocusCallback;

    PreviewFrameCallback(PreviewAutoFocusCallback autoFocusCallback) {
        this.autoFocusCallback = autoFocusCallback;
    }
    
    @Override public void onPreviewFrame(byte[] data, Camera camera) {
        if (!autoFocusCallback.previewQuery.sampleRequested) return;
        if (autoFocusCallback.previewQuery.queryStatus != BaseQuery.QueryStatus.QUERYING) return;
        // The flag is cleared before the slow encoding so the frames that follow are skipped.
        // lastSampleTime lets UploadResultCallback keep samples at least one second apart.
        autoFocusCallback.previewQuery.sampleRequested = false;
        autoFocusCallback.previewQuery.lastSampleTime = new Date();

        // Convert preview data to image with JPEG format
        ByteArrayOutputStream outstr = new ByteArrayOutputStream();
        Camera.Parameters parameters = camera.getParameters();
        int fmt = parameters.getPreviewFormat();
        int width = parameters.getPreviewSize().width;
        int height = parameters.getPreviewSize().height;
        YuvImage image = new YuvImage(data, fmt, width, height, null);
        image.compressToJpeg(new Rect(0, 0, width, height), 50, outstr);

        // Area of the frame to upload
        Rect partialRect = autoFocusCallback.previewQuery.callbacks.partialAreaForQuery(autoFocusCallback.previewQuery);
        // A copy is passed on, leaving the caller's Rect as it was; no scaling is needed because
        // the frame already has the preview size.
        if (partialRect != null) partialRect = new Rect(partialRect);

        // Create bitmap and upload
        Bitmap bitmap = ServiceSessionManager.SessionStorage.decodeScaledBitmap(outstr.toByteArray(), partialRect, 320, 320);

        if (bitmap != null) {
            ByteArrayOutputStream tmpJpegStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, tmpJpegStream);
            byte[] jpeg = tmpJpegStream.toByteArray();
            try {
                tmpJpegStream.flush();
                tmpJpegStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Created once and reused for later frames.
            if (autoFocusCallback.previewQuery.sampleUploader == null)
                autoFocusCallback.previewQuery.sampleUploader = new SampleSubmitter();
            autoFocusCallback.previewQuery.sampleUploader.submit(jpeg, autoFocusCallback.previewQuery.requestID, autoFocusCallback.previewQuery.configuration, new Date(), new UploadResultCallback(this));
        } else {
            // Without a bitmap nothing is submitted, so UploadResultCallback does not run for this
            // frame.
            try {
                outstr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}
