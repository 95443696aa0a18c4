/*
 * Runs a continuous camera query. initialize opens the camera and adds a CameraPreview to the
 * app's frame. When the preview starts, onPreviewStarted makes the query IDLE and posts message 12
 * for didInitializeCamera. startQuery then focuses and starts the chain PreviewAutoFocusCallback,
 * PreviewFrameCallback, UploadResultCallback, which uploads one frame per request while
 * listenQueryResult polls for results. Pause and resume switch the status that this chain checks,
 * and stopping calls clearResources to release the camera.
 */
package com.seltetec.tvsyncapi.query;

import android.hardware.Camera;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.seltetec.tvsyncapi.TVSYNCError;
import com.seltetec.tvsyncapi.TVSYNCErrorCode;
import com.seltetec.tvsyncapi.TVSYNCQuery;
import com.seltetec.tvsyncapi.TVSYNCQueryActivityCallbacks;
import com.seltetec.tvsyncapi.utilities.avprocessor.CameraPreview;
import com.seltetec.tvsyncapi.utilities.avprocessor.PreviewCallback;
import com.seltetec.tvsyncapi.utilities.config.QueryConfig;

import java.util.Date;

/**
 * Continuous query that uploads camera preview frames as samples.
 */
public final class PreviewQuery extends TVSYNCQuery implements PreviewCallback {

    private Camera camera;
    private CameraPreview previewView;

    Date lastSampleTime;
    /**
     * One-shot request for a frame. startQuery, resumeQuery, message 42 and UploadResultCallback
     * set it, and PreviewFrameCallback clears it when it takes a frame.
     */
    boolean sampleRequested;

    public PreviewQuery(String requestID, QueryConfig config, TVSYNCQueryActivityCallbacks callbacks) {
        super(requestID, config, callbacks);
    }

    @Override public final void initialize() {
        FrameLayout frame =callbacks.cameraPreviewFrame(this);
        if (frame != null) {
            try {
                camera = Camera.open(this.configuration.getCameraId());
            } catch (RuntimeException e) {
                // A failed open leaves the status NOT_INITIALIZED, so a later startQuery reports
                // not-ready.
                handler.sendMessage(handler.obtainMessage(0, new TVSYNCError(TVSYNCErrorCode.TVSYNCQueryNotReady, e.getMessage())));
                return;
            }

            previewView = new CameraPreview(this);
            if (camera != null) previewView.setCamera(camera);

            frame.addView(previewView);

        } else {
            handler.sendMessage(handler.obtainMessage(0, new TVSYNCError(TVSYNCErrorCode.TVSYNCQueryNotReady, "No camera frame provided.")));
        }
    }

    /**
     * Starts sampling preview frames.
     */
    @Override public final void startQuery() {
        // super.startQuery reports a query that is not IDLE, and it then goes no further.
        boolean idle = queryStatus == QueryStatus.IDLE;
        super.startQuery();
        if (!idle) return;

        sampleIndex = 0;
        sampleRequested = true;
        // camera is non-null here, because only a successful initialize leads to the IDLE state
        // checked above.
        camera.autoFocus(new PreviewAutoFocusCallback(this));

        // Listen for result
        listenQueryResult();

        handler.sendEmptyMessage(1);
    }

    /**
     * Pauses sampling and result listening.
     */
    @Override public final void pauseQuery() {
        if (queryStatus == QueryStatus.QUERYING) {
            queryStatus = QueryStatus.PAUSED;
            // The fetcher is cancelled but kept, so the listenQueryResult in resumeQuery reuses
            // it. Frames and upload results get no follow-up while the status is not QUERYING.
            if (resultFetcher != null) resultFetcher.cancel();
        }
    }

    @Override public final void resumeQuery() {
        if (queryStatus == QueryStatus.PAUSED) {
            queryStatus = QueryStatus.QUERYING;
            // Set again, because upload results that arrived while paused requested no next frame.
            sampleRequested = true;
            listenQueryResult();
        }
    }

    @Override protected final void clearResources() {
        if (camera != null) {
            ((ViewGroup) previewView.getParent()).removeAllViews();
            // The frame callback is removed before release, so no frame reaches
            // PreviewFrameCallback afterwards.
            camera.setPreviewCallback(null);
            previewView.setCamera(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }

        if (this.resultFetcher != null) {
            resultFetcher.cancel();
            resultFetcher = null;
        }
    }

    @Override protected final void createMessageHandler() {
        handler = new QueryHandler(this) {
            @Override public final void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case 12:
                        callbacks.didInitializeCamera(PreviewQuery.this);
                        break;
                    // Delayed next-frame request from UploadResultCallback. It only sets the flag,
                    // and PreviewFrameCallback still checks the status.
                    case 42:
                        sampleRequested = true;
                        break;
                }
            }
        };
    }

    @Override public final void onPreviewStarted() {
        queryStatus = QueryStatus.IDLE;
        handler.sendEmptyMessage(12);
    }
}
