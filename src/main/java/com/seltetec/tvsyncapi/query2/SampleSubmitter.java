/*
 * Sends one batch of captured sample bytes to the sample query endpoint as a submit_query_samples
 * RPC, and passes the server's sample count to a callback. submit builds a nested map holding the
 * session id, the request id, the formatted start time, and a sample made of format info plus the
 * raw bytes. Each instance keeps at most one RpcTask pending, because both a new submit and cancel
 * first cancel the previous task. The listener reads the callback field when a result arrives, so
 * any delivered result goes to the callback stored by the most recent submit.
 */
package com.seltetec.tvsyncapi.query2;

import android.annotation.SuppressLint;

import com.seltetec.tvsyncapi.TVSYNCQueryType;
import com.seltetec.tvsyncapi.TVSYNCService;
import com.seltetec.tvsyncapi.utilities.config.QueryConfig;
import com.seltetec.tvsyncapi.utilities.rpc.RpcRequest;
import com.seltetec.tvsyncapi.utilities.rpc.RpcResponse;
import com.seltetec.tvsyncapi.utilities.rpc.RpcTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public final class SampleSubmitter {
	private RpcTask client = null;
	private SubmitCallback callback = null;
	
	//submit query samples
	public final void submit(byte[] sampleData, String requestId, QueryConfig queryConfig, Date startTime, SubmitCallback callback) {
		// Stored in the field rather than captured by the listener, so a later submit replaces the
		// target of every pending result.
		this.callback = callback;
		
		Map<String, Object> data = new HashMap<String, Object>();
		
		data.put("session_id", TVSYNCService.sharedService().getSessionID());
		data.put("request_id", requestId);
		// 17 ASCII digits (year, month, day, hour, minute, second, millisecond) in the device's
		// default time zone.
		data.put("timestamp", (new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US)).format(startTime));
		
		Map<String, Object> sampleInfoData = new HashMap<String, Object>();
		// Image and video queries describe the sample as JPG. Every other type, including audio,
		// gets a fixed AAC description: 16-bit, 44100 Hz, signed, little-endian, duration 1, one
		// channel.
		if (queryConfig.getQueryType() == TVSYNCQueryType.TVSYNCQueryTypeImage ||
			queryConfig.getQueryType() == TVSYNCQueryType.TVSYNCQueryTypeVideo) {
			sampleInfoData.put("format", "JPG");
		}
		else {
			sampleInfoData.put("format", "AAC");
			sampleInfoData.put("bitwidth", 16);
			sampleInfoData.put("sfreq", 44100);
			sampleInfoData.put("signed", true);
			sampleInfoData.put("little_endian", true);
			sampleInfoData.put("duration", 1);
			sampleInfoData.put("channel", 1);
		}
		
		Map<String, Object> sample = new HashMap<String, Object>();
		sample.put("info", sampleInfoData);
		sample.put("data", sampleData);
		data.put("sample_data", sample);
		
		// The old task is cancelled before it is replaced, so only the newest request stays
		// pending on this instance.
		if (client != null) {
			client.cancelRequest();
			client = null;
		}
		
		client = new RpcTask(TVSYNCService.sharedService().sampleQueryEndPoint());
		client.executeRequest(new RpcRequest("submit_query_samples", data, new RpcTask.RpcListener() {

			@Override
			public void onRpcResult(JSONObject result,
					RpcResponse error) {
				// Only method, network and parse errors reach the callback, as 0 with an
				// exception. Any other error type returns without calling it.
				if (error != null) {
					if (error.getErrorType() == RpcResponse.RpcErrorType.MsgpackRPCMethodError) {
						SampleSubmitter.this.callback.onResult(0, new Exception(error.getErrorMessage()));
					}
					else if (error.getErrorType() == RpcResponse.RpcErrorType.MsgpackRPCNetworkError ||
						error.getErrorType() == RpcResponse.RpcErrorType.MsgpackRPCParseError) {
						SampleSubmitter.this.callback.onResult(0, new Exception(error.getErrorMessage()));
					}
					
					return;
				}
				
				try {
					// If sample_total_number is missing or not an int, the JSONException branch
					// reports 0 with no exception.
					int totalSent = result.getInt("sample_total_number");

					SampleSubmitter.this.callback.onResult(totalSent, null);
				}
				catch (JSONException e) {
					SampleSubmitter.this.callback.onResult(0, null);
				}
			}
			
		}) );
	}
	
	/**
	 * Cancels the pending task, if any, and forgets it. The next submit then creates a fresh
	 * RpcTask.
	 */
	public final void cancel() {
		if (client != null) {
			client.cancelRequest();
			client = null;
		}
	}
	
	/**
	 * totalNumber is the server's sample count on success, and e is null in that case.
	 */
	public interface SubmitCallback {
		public void onResult(int totalNumber, Exception e);
	}
}
