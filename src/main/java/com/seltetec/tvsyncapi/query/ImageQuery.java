package com.seltetec.tvsyncapi.query;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.seltetec.tvsyncapi.TVSYNCError;
import com.seltetec.tvsyncapi.TVSYNCErrorCode;
import com.seltetec.tvsyncapi.TVSYNCQuery;
import com.seltetec.tvsyncapi.TVSYNCQueryActivityCallbacks;
import com.seltetec.tvsyncapi.TVSYNCQueryType;
import com.seltetec.tvsyncapi.query2.QueryResultFetcher;
import com.seltetec.tvsyncapi.query2.SampleSubmitter;
import com.seltetec.tvsyncapi.utilities.avprocessor.CameraPreview;
import com.seltetec.tvsyncapi.utilities.avprocessor.PreviewCallback;
import com.seltetec.tvsyncapi.utilities.config.QueryConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;

/**
 * Query of type TVSYNCQueryTypeImage: captures a single picture from the camera and uploads it.
 */
public final class ImageQuery extends TVSYNCQuery implements PreviewCallback {

    /**
     * Set by PictureTakenCallback and cleared at the start of each captureImage, so startQuery can
     * tell whether a new picture is ready.
     */
    Bitmap capturedImage;
    private Camera camera;
    CameraPreview previewView;

    public ImageQuery(String requestID, QueryConfig config, TVSYNCQueryActivityCallbacks callbacks) {
        super(requestID, config, callbacks);
    }

    /**
     * Opens the camera and attaches its preview to the frame from the callbacks. The query becomes
     * IDLE only when onPreviewStarted reports that the preview is running.
     */
    @Override public final void initialize() {
        FrameLayout frame =callbacks.cameraPreviewFrame(this);
        if (frame != null) {
            try {
                // Camera.open throws RuntimeException when the camera is unavailable. This is
                // reported as TVSYNCQueryNotReady and the query stays NOT_INITIALIZED.
                camera = Camera.open(this.configuration.getCameraId());
            } catch (RuntimeException e) {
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
     * Start uploading the image.
     */
    @Override public final void startQuery() {
        // super.startQuery reports a query that is not IDLE, and it then goes no further.
        boolean idle = queryStatus == QueryStatus.IDLE;
        super.startQuery();
        if (!idle) return;

        // An image must have been captured before querying
        if (capturedImage == null) {
            handler.sendMessage(handler.obtainMessage(0, new TVSYNCError(TVSYNCErrorCode.TVSYNCQueryImageNotTaken, "TVSYNCQueryTypeImage requires to take an image before query.")));
            // super.startQuery already set QUERYING, so the status goes back to IDLE to let the
            // caller capture and start again.
            queryStatus = QueryStatus.IDLE;
            return;
        }

        // The camera is no longer needed once the image is held. The preview view is detached
        // before the camera is released.
        if (camera != null) {
            ((ViewGroup) previewView.getParent()).removeAllViews();
            previewView.setCamera(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The stored bitmap is encoded again as a quality-50 JPEG for upload.
        capturedImage.compress(Bitmap.CompressFormat.JPEG, 50, stream);
        byte[] jpeg = stream.toByteArray();
        try {
            stream.flush();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Upload sample
        sampleUploader = new SampleSubmitter();
        // Only upload failures are reported here. The result itself arrives through
        // listenQueryResult.
        sampleUploader.submit(jpeg, requestID, configuration, new Date(), new SampleSubmitter.SubmitCallback() {
            @Override
            public void onResult(int totalNumber, Exception error) {
                if (error != null) {
                    handler.sendMessage(handler.obtainMessage(0, new TVSYNCError(TVSYNCErrorCode.TVSYNCQueryUploadFailed, error.getMessage())));
                }
            }
        });

        // Listen for result
        listenQueryResult();

        // Message 1 makes QueryHandler call didStartQuery.
        handler.sendEmptyMessage(1);
    }

    /**
     * Takes a new photo pending for identifying. This operation needs an initialized query whose
     * camera is still open (startQuery releases it), and it is only meaningful if the query type
     * is TVSYNCQueryTypeImage.
     */
    @Override public final void captureImage() {
        // Unlike BaseQuery.captureImage, a wrong query type is ignored here without reporting an
        // error.
        if (getQueryType() != TVSYNCQueryType.TVSYNCQueryTypeImage) return;

        // Refocus and take picture
        if (hasInitialized() && camera != null) {
            // Cleared first so that a startQuery before the new picture arrives fails with
            // TVSYNCQueryImageNotTaken instead of uploading the previous image.
            capturedImage = null;
            camera.autoFocus(new ImageAutoFocusCallback(this));
        }
    }

    @Override protected final void clearResources() {
        if (camera != null) {
            ((ViewGroup) previewView.getParent()).removeAllViews();
            // A focus run still under way is cancelled, so that no ImageAutoFocusCallback fires
            // while the camera is torn down.
            camera.cancelAutoFocus();
            previewView.setCamera(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }

        if (this.sampleUploader != null) {
            this.sampleUploader.cancel();
            this.sampleUploader = null;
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

                // QueryHandler has already handled the shared codes. Code 12 means the camera
                // preview is ready and 11 means an image was captured.
                switch (msg.what) {
                    case 12:
                        callbacks.didInitializeCamera(ImageQuery.this);
                        break;
                    case 11:
                        callbacks.didCaptureImage(ImageQuery.this, capturedImage);
                        break;
                }
            }
        };
    }

    /**
     * Unlike the base version, this makes a single fetch with no QUERYING check and no 41 re-poll.
     * A null result becomes message 2, which times out and stops the query; a fetch error is
     * reported first.
     */
    @Override protected final void listenQueryResult() {
        resultFetcher = new QueryResultFetcher();
        resultFetcher.fetchQueryResult(requestID, new QueryResultFetcher.QueryResultCallback() {
            @Override public void onResult(JSONObject result, Exception error) {
                if (result != null) {
                    handler.sendMessage(handler.obtainMessage(3, result));
                } else {
                    if (error != null) {
                        handler.sendMessage(handler.obtainMessage(0, new TVSYNCError(TVSYNCErrorCode.TVSYNCQueryNetworkError, error.getMessage())));
                    }
                    handler.sendEmptyMessage(2);
                }
            }
        });
    }

    /**
     * The query becomes IDLE, and so ready to capture, only once the preview is running.
     */
    @Override public final void onPreviewStarted() {
        queryStatus = QueryStatus.IDLE;
        handler.sendEmptyMessage(12);
    }
}
