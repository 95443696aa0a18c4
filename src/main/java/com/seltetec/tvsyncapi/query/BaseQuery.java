/*
 * Keeps the shared state of a query and reports every outcome as a numbered message on handler,
 * which the subclass builds in createMessageHandler and which forwards to the callbacks. The
 * status moves from NOT_INITIALIZED to IDLE when a subclass has its input ready. startQuery moves
 * it to QUERYING, and stopQuery moves it to STOPPED after clearResources. While the query is
 * QUERYING, listenQueryResult polls for results again every 500 ms through message 41, and
 * observers are notified when the query stops.
 */
package com.seltetec.tvsyncapi.query;

import com.seltetec.tvsyncapi.TVSYNCError;
import com.seltetec.tvsyncapi.TVSYNCErrorCode;
import com.seltetec.tvsyncapi.TVSYNCQueryActivityCallbacks;
import com.seltetec.tvsyncapi.TVSYNCQueryType;
import com.seltetec.tvsyncapi.query2.QueryResultFetcher;
import com.seltetec.tvsyncapi.query2.SampleSubmitter;
import com.seltetec.tvsyncapi.utilities.config.QueryConfig;

import java.util.Date;
import java.util.Observable;

import org.json.JSONObject;

/**
 * Common state and lifecycle of a TVSYNC query.
 */
public abstract class BaseQuery extends Observable {

    // Message Handler
    protected QueryHandler handler;

    // Result listening
    protected QueryResultFetcher resultFetcher;

    // Sample uploading
    protected SampleSubmitter sampleUploader;
    /**
     * Count of uploaded samples: PreviewQuery resets it to 0 in startQuery, and
     * UploadResultCallback adds one per successful upload.
     */
    protected int sampleIndex;

    // Query Status
    public enum QueryStatus {
        NOT_INITIALIZED,
        /**
         * Reached only when a subclass sets it, as the camera queries do once their preview has
         * started; startQuery accepts no other state.
         */
        IDLE,

        QUERYING,
        PAUSED,
        STOPPED
    }
    /**
     * Volatile, so a status change made on one thread is seen by callbacks that check it on
     * another, such as the result fetch callback.
     */
    protected volatile QueryStatus queryStatus;

    // Stats
    private Date startTime;

    // Request configuration
    protected QueryConfig configuration;

    // Query ID
    protected String requestID;

    // Parent activity interface for callbacks
    protected TVSYNCQueryActivityCallbacks callbacks;

    /**
     * createMessageHandler runs here, before the subclass constructor body and its field
     * initializers, so handler exists before any method can post a message.
     */
    protected BaseQuery(String requestID, QueryConfig config, TVSYNCQueryActivityCallbacks callbacks) {
        this.requestID = requestID;
        this.callbacks = callbacks;
        this.configuration = config;

        this.queryStatus = QueryStatus.NOT_INITIALIZED;
        createMessageHandler();
    }

    public TVSYNCQueryType getQueryType() {
        return configuration.getQueryType();
    }

    /**
     * Only reports an incorrect-type error for non-image queries; for image queries it does
     * nothing unless a subclass overrides it.
     */
    public void captureImage() {
        if (getQueryType() != TVSYNCQueryType.TVSYNCQueryTypeImage) {
            TVSYNCError error = new TVSYNCError(TVSYNCErrorCode.TVSYNCQueryIncorrectTypeInvocation, "This method only applies when query type is TVSYNCQueryTypeImage.");
            handler.sendMessage(handler.obtainMessage(0, error));
        }
    }

    /**
     * Starts the query. If the query is not idle, a TVSYNCQueryNotReady error is reported
     * through the callbacks.
     */
    public void startQuery() {
        // Any state but IDLE, including a second start while QUERYING or a start after STOPPED,
        // posts error message 0 and leaves the status unchanged.
        if (queryStatus != QueryStatus.IDLE) {
            handler.sendMessage(handler.obtainMessage(0, new TVSYNCError(TVSYNCErrorCode.TVSYNCQueryNotReady, "TVSYNCQuery is not ready to start.")));
            return;
        }
        queryStatus = QueryStatus.QUERYING;
        startTime = new Date();
    }

    /**
     * Aborts the query at any stage.
     */
    public void stopQuery() {
        // The guard turns repeated stops into no-ops, so message 4 and the observer notification
        // happen once. A query that never started reports a duration of 0.
        if (queryStatus != QueryStatus.STOPPED) {
            long duration = 0;
            if (startTime != null) {
                // E.g. a start at 10,000 ms and a stop at 12,500 ms give 2,500.
                duration = System.currentTimeMillis() - startTime.getTime();
            }
            startTime = null;

            clearResources();
            queryStatus = QueryStatus.STOPPED;

            // Report the query duration through the callbacks
            handler.sendMessage(handler.obtainMessage(4, duration));

            // Observable delivers notifyObservers only after setChanged.
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Puts the TVSYNCQuery on hold until resumeQuery() is called. This applies only to TVSYNCQueryTypeAudio and TVSYNCQueryTypeVideo.
     */
    public void pauseQuery() {
        // Only rejects non-continuous types; for audio and video it does nothing unless a subclass
        // overrides it.
        if ((getQueryType() != TVSYNCQueryType.TVSYNCQueryTypeAudio) && (getQueryType() != TVSYNCQueryType.TVSYNCQueryTypeVideo)) {
            TVSYNCError error = new TVSYNCError(TVSYNCErrorCode.TVSYNCQueryIncorrectTypeInvocation, "This method only applies in continuous types of queries.");
            handler.sendMessage(handler.obtainMessage(0, error));
        }
    }

    /**
     * Resumes a paused query. This applies only to TVSYNCQueryTypeAudio and TVSYNCQueryTypeVideo.
     */
    public void resumeQuery() {
        if ((getQueryType() != TVSYNCQueryType.TVSYNCQueryTypeAudio) && (getQueryType() != TVSYNCQueryType.TVSYNCQueryTypeVideo)) {
            TVSYNCError error = new TVSYNCError(TVSYNCErrorCode.TVSYNCQueryIncorrectTypeInvocation, "This method only applies in continuous types of queries.");
            handler.sendMessage(handler.obtainMessage(0, error));
        }
    }

    /**
     * Each call makes one fetch and reuses an existing fetcher. A result is forwarded as message
     * 3, and a null result is retried. Either way, message 41 comes back to this method after 500
     * ms, and the loop ends only at the QUERYING check.
     */
    protected void listenQueryResult() {
        if (this.queryStatus != QueryStatus.QUERYING) return;
        if (this.resultFetcher == null) this.resultFetcher = new QueryResultFetcher();
        this.resultFetcher.fetchQueryResult(this.requestID, new QueryResultFetcher.QueryResultCallback() {
            @Override public void onResult(JSONObject result, Exception error) {
                if (result != null) {
                    // A result that arrives after a pause or stop is dropped, and no new poll is
                    // scheduled.
                    if (queryStatus == QueryStatus.QUERYING) {
                        handler.sendMessage(handler.obtainMessage(3, result));
                        handler.sendEmptyMessageDelayed(41, 500);
                    }
                } else {
                    if (error != null) {
                        handler.sendMessage(handler.obtainMessage(0, new TVSYNCError(TVSYNCErrorCode.TVSYNCQueryNetworkError, error.getMessage())));
                    }
                    handler.sendEmptyMessageDelayed(41, 500);
                }
            }
        });
    }

    protected boolean hasInitialized() {
        return (queryStatus != QueryStatus.NOT_INITIALIZED && queryStatus != QueryStatus.STOPPED);
    }

    protected abstract void clearResources();
    protected abstract void createMessageHandler();
}
