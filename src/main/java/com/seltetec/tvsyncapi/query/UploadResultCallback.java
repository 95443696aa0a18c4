/*
 * Handles the outcome of each sample upload and decides when PreviewFrameCallback takes the next
 * frame. A failed upload reports message 0 and requests no further frame. A successful one adds to
 * sampleIndex and, while the query is QUERYING, reports progress and then either asks for another
 * frame or ends sampling once the configured count is reached.
 */
package com.seltetec.tvsyncapi.query;

import com.seltetec.tvsyncapi.TVSYNCError;
import com.seltetec.tvsyncapi.TVSYNCErrorCode;
import com.seltetec.tvsyncapi.query2.SampleSubmitter;

import java.util.Date;

final class UploadResultCallback implements SampleSubmitter.SubmitCallback {

    private PreviewFrameCallback frameCallback;

    UploadResultCallback(PreviewFrameCallback frameCallback) {
        this.frameCallback = frameCallback;
    }

    @Override public void onResult(int totalNumber, Exception error) {
        if (error != null) {
            frameCallback.autoFocusCallback.previewQuery.handler.sendMessage(frameCallback.autoFocusCallback.previewQuery.handler.obtainMessage(0, new TVSYNCError(TVSYNCErrorCode.TVSYNCQueryUploadFailed, error.getMessage())));
            return;
        }
        // Counted even when the status is not QUERYING, so uploads that finish during a pause
        // still count.
        frameCallback.autoFocusCallback.previewQuery.sampleIndex++;
        if (frameCallback.autoFocusCallback.previewQuery.queryStatus == BaseQuery.QueryStatus.QUERYING) {
            // Message 32 carries the number of samples uploaded, and message 31 carries the total
            // number returned by the submit.
            frameCallback.autoFocusCallback.previewQuery.handler.sendMessage(frameCallback.autoFocusCallback.previewQuery.handler.obtainMessage(32, frameCallback.autoFocusCallback.previewQuery.sampleIndex));
        }
        if (frameCallback.autoFocusCallback.previewQuery.queryStatus == BaseQuery.QueryStatus.QUERYING) {
            frameCallback.autoFocusCallback.previewQuery.handler.sendMessage(frameCallback.autoFocusCallback.previewQuery.handler.obtainMessage(31, totalNumber));

            // getDuration() is compared with the number of uploaded samples, and 0 means no limit.
            // E.g. with 5, uploads one to four ask for another frame, and the fifth reaches the
            // branch below, whose message 2 reports a timeout and stops the query. With 0 that
            // branch is never reached, and sampling runs until the query is stopped.
            if (frameCallback.autoFocusCallback.previewQuery.sampleIndex < frameCallback.autoFocusCallback.previewQuery.configuration.getDuration() || frameCallback.autoFocusCallback.previewQuery.configuration.getDuration() == 0) {
                // Request the next sample no sooner than one second after the last one
                long elapsed = new Date().getTime() - frameCallback.autoFocusCallback.previewQuery.lastSampleTime.getTime();
                if (elapsed >= 1000) {
                    frameCallback.autoFocusCallback.previewQuery.sampleRequested = true;
                } else {
                    // E.g. a frame taken 300 ms ago gives message 42 in 700 ms.
                    frameCallback.autoFocusCallback.previewQuery.handler.sendEmptyMessageDelayed(42, 1000 - elapsed);
                }
            } else if (frameCallback.autoFocusCallback.previewQuery.sampleIndex == frameCallback.autoFocusCallback.previewQuery.configuration.getDuration() && frameCallback.autoFocusCallback.previewQuery.sampleIndex != 0) {
                // All samples uploaded: report a timeout
                frameCallback.autoFocusCallback.previewQuery.handler.sendEmptyMessage(2);
            }
        }
    }
}
