/*
 * Looks up the attributes of the content matched by a query result and hands them back through a
 * callback. fetchContentInfo reads the first result entry and stores its reference_offset match
 * info in a field. It then sends a get_content_info RPC filtered on that entry's content_id. The
 * asynchronous listener appends the stored offset to the returned content_attrs.
 * ContentInfoCallback turns the TVSYNCError the listener reports into the Exception form that
 * QueryResultFetcher's callback expects.
 */
package com.seltetec.tvsyncapi.query2;

import android.annotation.SuppressLint;

import com.seltetec.tvsyncapi.TVSYNCError;
import com.seltetec.tvsyncapi.TVSYNCErrorCode;
import com.seltetec.tvsyncapi.TVSYNCService;
import com.seltetec.tvsyncapi.utilities.rpc.RpcRequest;
import com.seltetec.tvsyncapi.utilities.rpc.RpcResponse;
import com.seltetec.tvsyncapi.utilities.rpc.RpcTask;
import com.seltetec.tvsyncapi.utilities.rpc.RpcTask.RpcListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ContentInfoQuery {
	/**
	 * Set by each fetchContentInfo call and read by the RPC listener only when the response
	 * arrives, so it holds whatever the latest call set. It is null when no match_info entry is
	 * named reference_offset.
	 */
	private JSONObject referenceOffset;

	static class ContentInfoCallback {
		private final QueryResultFetcher.QueryResultCallback callback;

		public void onResult(JSONObject result, TVSYNCError error) {
			if (error != null) {
				// Only the error's description is carried over; the error code is dropped.
				callback.onResult(null, new Exception(error.description));
			} else {
				callback.onResult(result, null);
			}
		}
		
		ContentInfoCallback(QueryResultFetcher.QueryResultCallback callback) {
			this.callback = callback;
		}
	}

	@SuppressLint("NewApi")
	final void fetchContentInfo(JSONArray array,
			final ContentInfoCallback callback) {
		try {
			// Only the first entry is used. An empty array, or an entry missing content_id or
			// match_info, throws JSONException and ends in the failure callback at the bottom.
			JSONObject entry = array.getJSONObject(0);
			String contentId = entry.getString("content_id");
			JSONArray matchInfo = entry.getJSONArray("match_info");
			this.referenceOffset = null;

			for(int i = 0; i < matchInfo.length(); ++i) {
				JSONObject info = matchInfo.getJSONObject(i);
				// Every entry checked before the hit needs a name, since getString throws on a
				// missing key and that fails the whole fetch.
				if (info.getString("name").equals("reference_offset")) {
					this.referenceOffset = info;
					break;
				}
			}
			
			Map params = new HashMap();
			params.put("session_id", TVSYNCService.sharedService().getSessionID());
			
			// Builds {match_any: [{match_all: [{name: content_id, value: id, op: ==}]}]}, which
			// selects the one content id; limit 1 keeps a single result.
			Map conditions = new HashMap();
			List matchAny = new ArrayList();
			List matchAll = new ArrayList();
			Map condition = new HashMap();
            condition.put("name", "content_id");
            condition.put("value", contentId);
            condition.put("op", "==");
            matchAll.add(condition);
            HashMap matchAllGroup = new HashMap();
            matchAllGroup.put("match_all", matchAll);
            matchAny.add(matchAllGroup);
            conditions.put("match_any", matchAny);
            params.put("conditions", conditions);
            
            params.put("required_attr", new ArrayList());
            params.put("limit", 1);
            
            RpcTask client = new RpcTask(String.format(Locale.US, "http://%s:%d/%s", 
					TVSYNCService.sharedService().getBaseConfiguration().getHost(), 
					TVSYNCService.sharedService().getBaseConfiguration().getPort(), 
					"acr/content/"));
			client.executeRequest(new RpcRequest("get_content_info", params, new RpcListener() {
				@Override
				public final void onRpcResult(JSONObject result, RpcResponse response) {
					if (response != null) {
						TVSYNCError error = new TVSYNCError(TVSYNCErrorCode.TVSYNCQueryGetContentFailed, response.getErrorMessage());
						callback.onResult(null, error);
					} else {
						try {
							if (result != null) {
								JSONArray results;
								try {
									results = result.getJSONArray("results");
									// An absent or empty results array, like a null result, ends
									// in the generic Cannot get content info error.
									if ((results == null) || (results.length() <= 0)) {
										throw new Exception();
									}
									
									// the matched reference offset is appended to the content attributes
									JSONObject content = results.getJSONObject(0);
									JSONArray contentAttrs = content.getJSONArray("content_attrs");
									// Without a matched reference_offset the attributes are passed
									// on unchanged.
									if (referenceOffset != null) {
										contentAttrs.put(referenceOffset);
									}
									content.put("content_attrs", contentAttrs);
									
				                    callback.onResult(content, null);
								} catch (Exception e) {
									throw new Exception();
								}
							} else {
								throw new Exception();
							}
						} catch (Exception e) {
							TVSYNCError error = new TVSYNCError(TVSYNCErrorCode.TVSYNCQueryGetContentFailed, "Cannot get content info.");
							callback.onResult(null, error);
						}
					}
				}
			}));
		} catch (JSONException e) {
			callback.onResult(null, new TVSYNCError(TVSYNCErrorCode.TVSYNCQueryGetContentFailed, "Cannot get content info."));
		}
	}
}
