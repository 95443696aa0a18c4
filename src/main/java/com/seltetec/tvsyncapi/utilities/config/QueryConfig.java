/*
 * Holds the settings for one kind of query: type, live mode, camera id and duration. createDefault
 * supplies the starting values, and ConfigParser fills fields directly through package access.
 * fromParameters builds a config for a request by starting from a given default, or from fresh
 * defaults, and then applying the live-mode and timeout parameters. copy and clone return a new
 * instance with the same four field values.
 */
package com.seltetec.tvsyncapi.utilities.config;

import com.seltetec.tvsyncapi.TVSYNCQuery.TVSYNCQueryParameterKey;
import com.seltetec.tvsyncapi.TVSYNCQuery.TVSYNCQueryParameterValue;
import com.seltetec.tvsyncapi.TVSYNCQueryType;

import java.util.Map;

public final class QueryConfig implements Cloneable {
    public enum QueryTimeout {
        Seconds_10,
        Seconds_15,
        Seconds_20;
    }

    TVSYNCQueryType queryType;
    boolean liveMode;
    int cameraId;
    int duration;

    public final int getDuration() { return duration; }

    public final int getCameraId() { return cameraId; }

    public final TVSYNCQueryType getQueryType() { return queryType; }

    public final boolean isLiveMode() { return liveMode; }

    static QueryConfig createDefault() {
        QueryConfig query = new QueryConfig();
        query.queryType = TVSYNCQueryType.TVSYNCQueryTypeNotDefined;
        query.liveMode = false;
        query.cameraId = 0;
        // Ten seconds, matching the fallback branch for unknown timeout values in fromParameters.
        query.duration = 10;
        return query;
    }
    
    public static QueryConfig fromParameters(TVSYNCQueryType queryType, Map<TVSYNCQueryParameterKey, TVSYNCQueryParameterValue> parameters,
            QueryConfig defaultValue) {
        QueryConfig config;

        // The queryType argument is used only when there is no default. fromParameters(Audio, p,
        // imageDefault) keeps the Image type of the default.
        if (defaultValue == null) {
            config = createDefault();
            config.queryType = queryType;
        }
        else
        {
            config = defaultValue.copy();
        }

        if (parameters != null) {
            TVSYNCQueryParameterValue value;

            if ((value = parameters.get(TVSYNCQueryParameterKey.TVSYNCQueryParameterKeyLiveQuery)) != null) {
                // Any value other than Yes turns live mode off, even if the default had it on.
                config.liveMode = value.equals(TVSYNCQueryParameterValue.Yes);
            }

            if ((value = parameters.get(TVSYNCQueryParameterKey.TVSYNCQueryParameterKeyQueryTimeout)) != null) {
                // Non_Stop maps to 0, Seconds_15 to 15, Seconds_20 to 20, and any other value to
                // 10.
                if (value.equals(TVSYNCQueryParameterValue.Non_Stop)) {
                    config.duration = 0;
                }
                else if (value.equals(TVSYNCQueryParameterValue.Seconds_15)){
                    config.duration = 15;
                }
                else if (value.equals(TVSYNCQueryParameterValue.Seconds_20)){
                    config.duration = 20;
                }
                else {
                    config.duration = 10;
                }
            }
        }

        return config;
    }

    public final String toString() {
        return String.format("QueryConfiguration -> type:%s livemode:%s cameraID:%d duration:%d", queryType, liveMode, cameraId, duration);
    }

    /**
     * Starts from createDefault and then overwrites all four fields, so the result matches this
     * instance field for field.
     */
    private QueryConfig copy() {
        QueryConfig config = QueryConfig.createDefault();
        config.queryType = queryType;
        config.liveMode = liveMode;
        config.cameraId = cameraId;
        config.duration = duration;
        return config;
    }

    /**
     * Returns copy() without calling super.clone, so it never throws CloneNotSupportedException.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        return this.copy();
    }
}
