/*
 * Starts a recognition query on the service and builds the matching local query object. startQuery
 * checks that the service is READY and the query type is defined, then sends a start_query RPC
 * over HTTPS. On success it records the host and port that getRequestUrl later formats. An expired
 * session passes the listener, config and callbacks to service.refreshSession instead of failing.
 * QueryStartCallback forwards the outcome to a ServiceSessionManager, setting its active query and
 * posting a handler message.
 */
package com.seltetec.tvsyncapi.query2;

import android.annotation.SuppressLint;
import android.util.Log;

import com.seltetec.tvsyncapi.TVSYNCError;
import com.seltetec.tvsyncapi.TVSYNCErrorCode;
import com.seltetec.tvsyncapi.TVSYNCQuery;
import com.seltetec.tvsyncapi.TVSYNCQueryActivityCallbacks;
import com.seltetec.tvsyncapi.TVSYNCQueryType;
import com.seltetec.tvsyncapi.TVSYNCService;
import com.seltetec.tvsyncapi.query.AudioQuery;
import com.seltetec.tvsyncapi.query.ImageQuery;
import com.seltetec.tvsyncapi.query.PreviewQuery;
import com.seltetec.tvsyncapi.utilities.config.QueryConfig;
import com.seltetec.tvsyncapi.utilities.rpc.RpcRequest;
import com.seltetec.tvsyncapi.utilities.rpc.RpcResponse;
import com.seltetec.tvsyncapi.utilities.rpc.RpcTask;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class QueryStarter {
	/**
	 * These are 0 and null until a successful start_query response sets them; getRequestUrl
	 * formats whatever they hold at the time.
	 */
	int port;
	String host;
	
	final String getRequestUrl() {
		return String.format(Locale.US, "http://%s:%d/%s", host, port, "acr/api/");
	}
	
	@SuppressLint("NewApi")
	final void startQuery(final QueryConfig config, final TVSYNCQueryActivityCallbacks callbacks, final QueryStartCallback callback) {
		final TVSYNCService service = TVSYNCService.sharedService();
		if (service.getServiceState() == InitState.READY) {
			if (config.getQueryType() == TVSYNCQueryType.TVSYNCQueryTypeNotDefined) {
				callback.onQueryStarted(null, new TVSYNCError(
						TVSYNCErrorCode.TVSYNCQueryTypeUndefined, "Query type not defined."));
			} else {
				Map params = new HashMap();
				params.put("session_id", service.getSessionID());
				
				String sampleType = null;
				// Video queries send IMAGE samples too, so the service sees only IMAGE or AUDIO.
				// NotDefined was already rejected above.
				switch (config.getQueryType()) {
				case TVSYNCQueryTypeImage:
					sampleType = "IMAGE";
					break;
				case TVSYNCQueryTypeAudio:
					sampleType = "AUDIO";
					break;
				case TVSYNCQueryTypeVideo:
					sampleType = "IMAGE";
					break;
				case TVSYNCQueryTypeNotDefined:
					sampleType = null;
					break;
				}
				
				params.put("sample_type", sampleType);
				params.put("live", config.isLiveMode());
				
				// start_query goes over HTTPS on the configured SSL port, while the sample address
				// taken from the response is plain HTTP.
				RpcTask client = new RpcTask(String.format(Locale.US, "https://%s:%d/%s",
						TVSYNCService.sharedService().getBaseConfiguration().getHost(),
						TVSYNCService.sharedService().getBaseConfiguration().getSslPort(),
						"acr/api/"));
				
				client.executeRequest(new RpcRequest("start_query", params, new QueryStartListener(this) {
					@Override
					public final void onRpcResult(JSONObject result, RpcResponse response) {
						TVSYNCError error;
						if (response != null) {
							if (response.getErrorType() == RpcResponse.RpcErrorType.MsgpackRPCMethodError) {
								// Only method errors are checked for an expired session. Network
								// and parse errors are reported as communication errors without a
								// refresh.
								if (QueryStarter.isSessionExpired(response)) {
					                // The listener, config, callbacks and callback go to the
					                // session refresh, and callback is not called on this path.
					                service.refreshSession(new ServiceSessionManager.SessionStorage(this, config, callbacks, callback));
								} else {
									error = new TVSYNCError(TVSYNCErrorCode.TVSYNCServiceCreateQueryProtocolError, response.getErrorMessage());
									callback.onQueryStarted(null, error);
								}
							} else if (response.getErrorType() == RpcResponse.RpcErrorType.MsgpackRPCNetworkError 
									|| response.getErrorType() == RpcResponse.RpcErrorType.MsgpackRPCParseError) {
								error = new TVSYNCError(TVSYNCErrorCode.TVSYNCServiceCreateQueryCommunicationError, "Cannot start a query.");
								callback.onQueryStarted(null, error);
							}
						} else {
							try {
								JSONArray entries;
								JSONObject serviceEntry;
								// The configured host and HTTP port serve the samples unless an entry
								// names others.
								QueryStarter.this.host = service.getBaseConfiguration().getHost();
								QueryStarter.this.port = service.getBaseConfiguration().getPort();
								// Only the first service entry counts. Its host and port each fall
								// back to the configuration on their own, so an entry with a host
								// only keeps the configured port.
								if (result.has("service_entries") && !result.isNull("service_entries")) {
									entries = result.getJSONArray("service_entries");
									if (entries.length() > 0) {
										serviceEntry = entries.getJSONObject(0);
										if (serviceEntry.has("host") && !serviceEntry.isNull("host")) {
											QueryStarter.this.host = serviceEntry.getString("host");
										} else {
											QueryStarter.this.host = service.getBaseConfiguration().getHost();
										}
										
										if (serviceEntry.has("port") && !serviceEntry.isNull("port")) {
											QueryStarter.this.port = serviceEntry.getInt("port");
										} else {
											QueryStarter.this.port = service.getBaseConfiguration().getPort();
										}
									}
								} 
								
								String requestId;
								// A missing request_id makes getString throw JSONException. The
								// catch below reports that as an unknown error with the
								// exception's message.
								if ((requestId = result.getString("request_id")) != null) {
				                    TVSYNCQuery query = null;
									switch (config.getQueryType()) {
									case TVSYNCQueryTypeImage:
					                    query = new ImageQuery(requestId, config, callbacks);
										break;
									case TVSYNCQueryTypeAudio:
					                    query = new AudioQuery(requestId, config, callbacks);
										break;
									case TVSYNCQueryTypeVideo:
					                    // Video queries run as PreviewQuery objects.
					                    query = new PreviewQuery(requestId, config, callbacks);
										break;
									case TVSYNCQueryTypeNotDefined:
										break;
									}
									
				                    callback.onQueryStarted(query, null);
				                } else {
				                	throw new Exception();
				                }
							} catch (Exception e) {
								error = new TVSYNCError(TVSYNCErrorCode.TVSYNCServiceCreateQueryUnknownError, e.getLocalizedMessage());
								callback.onQueryStarted(null, error);
							}
						}
					}
				}));
			}
		} else {
			// Any service state other than READY fails at once, without a request.
			callback.onQueryStarted(null, new TVSYNCError(TVSYNCErrorCode.TVSYNCServiceCreateQueryUnknownError, "Cannot start a query."));
		}
	}
	
	// error codes 4004 and 40004 in the error message mean the session has to be refreshed
	static boolean isSessionExpired(RpcResponse response) {
        try {
            JSONObject errorData = response.getErrorData();
            if (errorData == null) {
                return false;
            }

            String message;
            // The error data's message is itself a JSON string; for example,
            // {"error":{"code":4004}} yields true. A missing message, error or code key throws
            // JSONException and yields false, and an empty message also yields false.
            if ((message = errorData.getString("message")) != null && message.length() > 0) {
                JSONObject errorJson = new JSONObject(message);
                JSONObject error = errorJson.getJSONObject("error");
                int code = 0;
                if (error != null) {
                    code = error.getInt("code");
                }

                return 4004 == code || 40004 == code;
            }
        } catch (JSONException e) {
            // A parse failure is logged under the TVsync tag and treated as not expired, so the
            // caller reports a protocol error rather than refreshing.
            Log.d("TVsync", e.getMessage());
            e.printStackTrace();
            return false;
        }

        return false;
    }

	/**
	 * Not static, so each instance needs an enclosing QueryStarter.
	 */
	class QueryStartCallback {
		final ServiceSessionManager controller;

		/**
		 * On success the controller is made an observer of the new query before the handler gets
		 * message 2 carrying the query. A failure posts message 3 carrying the error.
		 */
		public void onQueryStarted(TVSYNCQuery activeQuery, TVSYNCError error) {
			if (activeQuery != null) {
				controller.activeQuery = activeQuery;
				controller.activeQuery.addObserver(controller);
				controller.handler.sendMessage(controller.handler.obtainMessage(2, activeQuery));
			} else {
				controller.handler.sendMessage(controller.handler.obtainMessage(3, error));
			}
		}

		QueryStartCallback(ServiceSessionManager controller) {
			this.controller = controller;
		}
	}
}
