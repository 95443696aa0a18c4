package com.seltetec.tvsyncapi.utilities.rpc;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

import protocol.MessageAdapter;
import protocol.core.value.Value;

// implement the RPCTask as a specialised AsyncTask, with helper function
// for executing on the thread pool from SDK 11
public final class RpcTask extends AsyncTask<RpcRequest, Integer, Object> {
    // the interface with RpcListener, listening RPC calling events
    public interface RpcListener {
        public void onRpcResult(JSONObject result, RpcResponse response);
    }

    // basic protocol version
    private static final ProtocolVersion httpVersion = new ProtocolVersion("HTTP", 1, 1);

    // the backing HTTP client and HTTP POST object for calling RPC
    private HttpClient client;
    private HttpPost post;

    // the delegate to notify RPC result
    private RpcListener listener;
    private String url;

    // constructor with the URL
    public RpcTask(String url) {
        this.url = url;
        this.client = null;
    }

    // interrupt current RPC call
    public final void cancelRequest() {
        // Shutting down makes the blocked execute fail, and runRequest then returns null. A task
        // cancelled before runRequest has set post and client skips onPostExecute, so no callback
        // fires either way.
        cancel(false);
        if (post != null) post.abort();
        if (client != null) {
            client.getConnectionManager().shutdown();
            client = null;
        }
    }

    // run the request with AsyncTask settings
    // the function is run on a background thread
    private Object runRequest(RpcRequest... requests) {
        // analyse the request detail
        String method = requests[0].method;
        Map<String, Object> params = requests[0].params;
        // Only the first request is used. Any others are ignored.
        listener = requests[0].listener;

        // generate a random request id
        // and construct the query to call the API
        int id = Math.abs(UUID.randomUUID().hashCode());
        Map<Object, Object> query = new HashMap<Object, Object>();
        query.put("jsonrpc", "2.0");
        query.put("method", method);
        query.put("params", params);
        query.put("id", id);

        // the adapter serialises the query Map to bytes and parses the response stream
        MessageAdapter adapter = new MessageAdapter();
        try {
            final byte[] rawData = adapter.write(query);

            // initialise request
            post = new HttpPost(this.url);
            BasicHttpParams httpParams = new BasicHttpParams();
            // 0 means no timeout, so a stalled server blocks until cancelRequest.
            HttpConnectionParams.setConnectionTimeout(httpParams, 0);
            HttpConnectionParams.setSoTimeout(httpParams, 0);
            HttpProtocolParams.setVersion(httpParams, httpVersion);
            post.setParams(httpParams);
            post.setEntity(new ByteArrayEntity(rawData));
            if (client == null) {
                client = TlsSocketFactory.createHttpClient();
            }

            // execute the http request to the backing client
            HttpResponse response = client.execute(post);
            Value responseValue = adapter.read(response.getEntity().getContent());

            // parse the response value
            try {
                // The decoded value is parsed again as JSON text from its toString().
                JSONObject responseData = new JSONObject(responseValue.toString());
                JSONObject error;

                // read the error from backend
                if ((! responseData.isNull("error")) && ((error = responseData.getJSONObject("error")) != null)) {
                    return RpcResponse.newError(RpcResponse.RpcErrorType.MsgpackRPCMethodError, null, error);
                }

                // try parsing them to JSONObject to return
                JSONObject result = responseData.getJSONObject("result");
                if (result != null) {
                    return result;
                }
            } catch (JSONException e) {
                return RpcResponse.newError(RpcResponse.RpcErrorType.MsgpackRPCParseError, e.getLocalizedMessage(), null);
            }
        } catch (IOException e) {
            // a request aborted by cancelRequest is not reported as an error
            if (post != null && post.isAborted()) return null;
            return RpcResponse.newError(RpcResponse.RpcErrorType.MsgpackRPCNetworkError, e.getLocalizedMessage(), null);
        }

        return null;
    }

    // helper function to switch Object return type to
    // a well-formatted RpcListener callback
    @Override
    protected final void onPostExecute(Object result) {
        // Null means the call was cancelled, and the listener is not called.
        // Otherwise exactly one argument is non-null.
        if (result == null) return;

        if (result instanceof JSONObject) {
            listener.onRpcResult((JSONObject) result, null);
        } else if (result instanceof RpcResponse){
            listener.onRpcResult(null, (RpcResponse) result);
        }
    }

    // an easy alias to execute the AsyncTask on multiple-thread pool
    // of current SDK
    @SuppressLint("NewApi")
    public final AsyncTask<RpcRequest, Integer, Object> executeRequest(RpcRequest... params) {
        // From SDK 11 the default executor runs tasks one at a time, so the thread pool lets
        // requests run in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            return this.execute(params);
        }
    }

    protected final Object doInBackground(RpcRequest... data) {
        // executeRequest passes the requests given to it.
        return runRequest(data);
    }
}
