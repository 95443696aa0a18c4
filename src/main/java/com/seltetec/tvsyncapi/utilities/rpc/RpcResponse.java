/*
 * Carries the error of a failed RPC call as a kind, a message and optional JSON data, set once
 * through newError and read only through the getters.
 */
package com.seltetec.tvsyncapi.utilities.rpc;

import org.json.JSONObject;

public final class RpcResponse {
    // RPC calling errors
    public static enum RpcErrorType {
        MsgpackRPCNetworkError,
        MsgpackRPCParseError,
        MsgpackRPCMethodError
    }

    private RpcErrorType errorType;
    private String errorMessage;
    private JSONObject errorData;

    // error details
    public final RpcErrorType getErrorType() {
        return errorType;
    }

    public final String getErrorMessage() {
        return errorMessage;
    }

    public final JSONObject getErrorData() {
        return errorData;
    }

    // helper to generate the object with constructor style
    public static RpcResponse newError(RpcErrorType type, String message, JSONObject object) {
        RpcResponse o = new RpcResponse();
        o.errorType = type;
        o.errorMessage = message;
        o.errorData = object;
        return o;
    }
}
