/*
 * Polls the sample query service for the outcome of a started query and, on a match, chains into
 * ContentInfoQuery to attach content details. fetchQueryResult keeps its RpcTask in a field, so
 * each fetcher tracks one get_query_result request, and cancel aborts it. Callers get (content,
 * null) for a match, (null, null) for no match and (null, exception) for a failure.
 */
package com.seltetec.tvsyncapi.query2;

import android.annotation.SuppressLint;

import com.seltetec.tvsyncapi.TVSYNCService;
import com.seltetec.tvsyncapi.utilities.rpc.RpcRequest;
import com.seltetec.tvsyncapi.utilities.rpc.RpcResponse;
import com.seltetec.tvsyncapi.utilities.rpc.RpcTask;
import com.seltetec.tvsyncapi.utilities.rpc.RpcTask.RpcListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QueryResultFetcher {	
	/**
	 * Replaced by each fetchQueryResult call and cleared only by cancel or the next fetch.
	 */
	private RpcTask httpClient;
	
	public final void cancel() {
        if (this.httpClient != null) {
            this.httpClient.cancelRequest();
            this.httpClient = null;
        }
    }

	public interface QueryResultCallback {
		void onResult(JSONObject result, Exception exception);
	}

	@SuppressLint("NewApi")
	public final void fetchQueryResult(String requestId, final QueryResultCallback callback) {
		Map params = new HashMap();
		params.put("session_id", TVSYNCService.sharedService().getSessionID());
		params.put("request_id", requestId);
		params.put("wait", 30);
		params.put("limit", 1);
		// A request still pending from an earlier call is cancelled before it is replaced.
		if (this.httpClient != null) {
			this.httpClient.cancelRequest();
			this.httpClient = null;
		}

			this.httpClient = new RpcTask(TVSYNCService.sharedService().sampleQueryEndPoint());
			this.httpClient.executeRequest(new RpcRequest("get_query_result", params, new RpcListener() {
				@Override
				public final void onRpcResult(JSONObject result, RpcResponse response) {
					if (response != null) {
	                    if (response.getErrorType() == RpcResponse.RpcErrorType.MsgpackRPCMethodError) {
							callback.onResult(null, new Exception(response.getErrorMessage()));
	                    } else if ((response.getErrorType() == RpcResponse.RpcErrorType.MsgpackRPCNetworkError) ||
	                            (response.getErrorType() == RpcResponse.RpcErrorType.MsgpackRPCParseError)) {
	                    	callback.onResult(null, new Exception(response.getErrorMessage()));
	                    }
	                } else {
	                	try {
	                        JSONArray results;
	                        // A missing or null results key means no match. A null result throws
	                        // NullPointerException, which the generic catch also turns into no
	                        // match.
	                        if (result.has("results") && !result.isNull("results")) {
	                            results = result.getJSONArray("results");
	                            if (results.length() <= 0) {
	                            	throw new Exception();
	                            }
	                            
	                            // The final answer comes later from ContentInfoQuery's listener,
	                            // holding the first result's content. This listener does not call
	                            // the callback itself on this path.
	                            TVSYNCService.sharedService().getContentInfoQuery().fetchContentInfo(results, new ContentInfoQuery.ContentInfoCallback(callback));
	                        } else {
	                            // no results, as an empty array, is no match
	                            callback.onResult(null, null);
	                        }
	                    } catch (JSONException e) {
	                    	// Malformed JSON is reported as a failure. The empty array thrown
	                    	// above instead reaches the generic catch and reads as no match.
	                    	callback.onResult(null, e);
	                    } catch (Exception e) {
	                    	callback.onResult(null, null);
	                    }
	                }
				}
			}));
		}
}
