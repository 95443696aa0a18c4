package com.seltetec.tvsyncapi;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.FrameLayout;

import org.json.JSONObject;

/**
 * This abstract class defines a set of callbacks methods.
 * All the methods in this abstract class will be called while the query instance is used.
 *
 */
public abstract class TVSYNCQueryActivityCallbacks {

    /**
     * Called when the query starts
     * @param query the query that started running
     */
    public void didStartQuery(TVSYNCQuery query) {
    }

    /**
     * Called when the camera has been initialized
     * @param query the target query
     */
    public void didInitializeCamera(TVSYNCQuery query) {
    }

    /**
     * Get a layout which can show the default camera preview
     * To show the default camera preview, return a non-null FrameLayout.
     * To hide it, return null
     * @param query the target query
     * @return if need the default camera preview, return a non-null
     *
     */
    public FrameLayout cameraPreviewFrame(TVSYNCQuery query) {
        // Returning null means no default camera preview is shown. The non-abstract callbacks do
        // nothing or return null by default. Subclasses must implement the four abstract ones.
        return null;
    }

    /**
     * Called when the audio recording is ready
     * @param query the target query
     */
    public void didInitializeAudioWithQuery(TVSYNCQuery query) {
    }

    /**
     *
     * @param query
     * @param capturedImage an image has been captured by the device
     */
    public void didCaptureImage(TVSYNCQuery query, Bitmap capturedImage) {
    }

    /**
     * Called when audio meter needs update
     * @param query the target query
     * @param normalizedVolume a normalized volume
     */
    public void didUpdateAudioMetering(TVSYNCQuery query, float normalizedVolume) {
    }

    /**
     *
     * @param query
     * @param result a JSONObject which stores the query result
     */
    public abstract void didReceiveQueryResult(TVSYNCQuery query, JSONObject result);

    /**
     *
     * @param query
     */
    public abstract void queryDidTimeout(TVSYNCQuery query);

    /**
     * Called when the client uploads some data
     * @param query the target query
     * @param index the number of the data has been uploaded
     */
    public void clientProgress(TVSYNCQuery query, int index) {
    }

    /**
     * Called when the server gets some data
     * @param query the target query
     * @param index the number of the data has been processed
     */
    public void serverProgress(TVSYNCQuery query, int index) {
    }

    /**
     * Get a partial area to use for the query
     * @param query the target query
     * @return the area, or null for none
     */
    public Rect partialAreaForQuery(TVSYNCQuery query) {
        // By default no partial area is used.
        return null;
    }

    /**
     * Called when the query ends
     * @param query
     * @param duration duration of the query
     */
    public abstract void didEndQuery(TVSYNCQuery query, long duration);

    /**
     * Called when the query fails to process
     * @param query
     * @param error error information
     */
    public abstract void didFailWithError(TVSYNCQuery query, TVSYNCError error);

}
