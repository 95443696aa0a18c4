package com.seltetec.tvsyncapi;

import com.seltetec.tvsyncapi.query.BaseQuery;
import com.seltetec.tvsyncapi.utilities.config.QueryConfig;

/**
 * This abstract class represents a single query
 *
 */

public abstract class TVSYNCQuery extends BaseQuery {

    // Query parameters
    public enum TVSYNCQueryParameterKey {
        /**
         * Keys for the parameter map given to createQuery. Values come from
         * TVSYNCQueryParameterValue.
         */
        TVSYNCQueryParameterKeyQueryTimeout,
        TVSYNCQueryParameterKeyLiveQuery
    }

    public enum TVSYNCQueryParameterValue {
        Yes,
        No,
        Non_Stop,
        Seconds_10,
        Seconds_15,
        Seconds_20
    }


    /**
     * Return the type of this query
     * @return type of the query
     */
    @Override
    public TVSYNCQueryType getQueryType() {
        // This and the lifecycle overrides below only delegate to BaseQuery, which holds the
        // behaviour.
        return super.getQueryType();
    }

    /**
     * Do some initialization work before the query can begin.
     * Possible initialization tasks: start camera preview,
     * turn on auto-meter, etc...
     */
    public abstract void initialize();

    /**
     * Capture an image
     */
    @Override
    public void captureImage() {
        super.captureImage();
    }

    /**
     * Start the query
     */
    @Override
    public void startQuery() {
        super.startQuery();
    }

    /**
     * Stop the query
     */
    @Override
    public void stopQuery() {
        super.stopQuery();
    }

    /**
     * Pause the query
     */
    @Override
    public void pauseQuery() {
        super.pauseQuery();
    }

    /**
     * Resume the query
     */
    @Override
    public void resumeQuery() {
        super.resumeQuery();
    }

    /**
     * Protected, so instances come only from subclasses such as AudioQuery. Those subclasses must
     * also implement initialize.
     */
    protected TVSYNCQuery(String requestId, QueryConfig theConfiguration, TVSYNCQueryActivityCallbacks callbacks) {
        super(requestId, theConfiguration, callbacks);
    }
}
