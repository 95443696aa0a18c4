/*
 * Turns numbered messages into callback calls: 0 error, 1 started, 2 timeout then stop, 3 result,
 * 4 end with duration, 31 and 32 progress, and 41 a new result poll. Subclass handlers call this
 * first and then handle their own codes; other codes are ignored.
 */
package com.seltetec.tvsyncapi.query;

import android.os.Handler;
import android.os.Message;

import com.seltetec.tvsyncapi.TVSYNCError;
import com.seltetec.tvsyncapi.TVSYNCQuery;

import org.json.JSONObject;

/**
 * Dispatches query messages to the activity callbacks.
 */
class QueryHandler extends Handler {
    private TVSYNCQuery query;
    QueryHandler(TVSYNCQuery query) {
        this.query = query;
    }

    @Override public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1: query.callbacks.didStartQuery(query); break;
            case 41: query.listenQueryResult(); break;
            case 31: query.callbacks.serverProgress(query, (Integer) msg.obj); break;
            case 32: query.callbacks.clientProgress(query, (Integer) msg.obj); break;
            case 2:
                // queryDidTimeout comes first, and stopQuery then queues message 4, so didEndQuery
                // follows it.
                query.callbacks.queryDidTimeout(query);
                query.stopQuery();
                break;
            case 3: query.callbacks.didReceiveQueryResult(query, (JSONObject) msg.obj); break;
            case 0: query.callbacks.didFailWithError(query, (TVSYNCError) msg.obj); break;
            case 4: query.callbacks.didEndQuery(query, (Long) msg.obj); break;
        }
    }
}
