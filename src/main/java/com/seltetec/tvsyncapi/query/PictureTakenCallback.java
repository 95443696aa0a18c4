/*
 * Receives the JPEG data of a picture taken after auto-focus, crops it to the area the app asks
 * for, scales it and stores it on the ImageQuery, then posts message 11 so the handler calls
 * didCaptureImage. A failed decode posts error message 0 instead. The query is reached through the
 * ImageAutoFocusCallback that created this callback.
 */
package com.seltetec.tvsyncapi.query;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;

import com.seltetec.tvsyncapi.TVSYNCError;
import com.seltetec.tvsyncapi.TVSYNCErrorCode;
import com.seltetec.tvsyncapi.query2.ServiceSessionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class PictureTakenCallback implements Camera.PictureCallback {

    private ImageAutoFocusCallback autoFocusCallback;

    PictureTakenCallback(ImageAutoFocusCallback autoFocusCallback) {
        this.autoFocusCallback = autoFocusCallback;
    }

    @Override public void onPictureTaken(byte[] data, Camera camera) {
        // Map the preview-based area onto the picture's size
        Rect partialRect = autoFocusCallback.imageQuery.callbacks.partialAreaForQuery(autoFocusCallback.imageQuery);
        if (partialRect != null) {
            // The area is given in preview coordinates, so each axis is scaled by picture size
            // over preview size. E.g. a 640-wide preview and a 1920-wide picture give a ratio of
            // 3.0, which maps left 100 to 300. The float cast keeps fractional ratios such as 1.5,
            // and set changes the Rect that partialAreaForQuery returned.
            float ratio = (float) autoFocusCallback.imageQuery.previewView.getPictureWidth() / autoFocusCallback.imageQuery.previewView.getPreviewWidth();
            int left = (int) (partialRect.left * ratio);
            int right = (int) (partialRect.right * ratio);

            ratio = (float) autoFocusCallback.imageQuery.previewView.getPictureHeight() / autoFocusCallback.imageQuery.previewView.getPreviewHeight();
            int top = (int) (partialRect.top * ratio);
            int bottom = (int) (partialRect.bottom * ratio);

            partialRect.set(left, top, right, bottom);
        }

        Bitmap bitmap = ServiceSessionManager.SessionStorage.decodeScaledBitmap(data, partialRect, 320, 320);

        if (bitmap != null) {
            // A copy is also written to a temp file when external storage is mounted. If the file
            // cannot be written the error is only logged and the capture still succeeds.
            File tempFile = ServiceSessionManager.SessionStorage.getExternalTempFile("tmp.jpg");
            if (tempFile != null) {
                try {
                    FileOutputStream out = new FileOutputStream(tempFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Stored before message 11 is sent, so the handler passes the new bitmap;
            // ImageQuery.startQuery refuses to run while it is null.
            autoFocusCallback.imageQuery.capturedImage = bitmap;
            autoFocusCallback.imageQuery.handler.sendEmptyMessage(11);
        } else {
            autoFocusCallback.imageQuery.handler.sendMessage(autoFocusCallback.imageQuery.handler.obtainMessage(0, new TVSYNCError(TVSYNCErrorCode.TVSYNCQueryImageNotTaken, "Image capture failed.")));
        }
    }
}
