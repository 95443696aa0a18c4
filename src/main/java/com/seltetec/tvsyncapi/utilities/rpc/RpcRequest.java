package com.seltetec.tvsyncapi.utilities.rpc;

import java.lang.reflect.Modifier;
import java.util.Map;

// a single RPC call: method name, params and the listener for its result
public class RpcRequest {
    // basic method
    String method;
    // params object to remote server
    Map<String, Object> params;
    // listener to fire event to
    RpcTask.RpcListener listener;

    // request can also be constructed with basic fields
    public RpcRequest(String method, Map<String, Object> params, RpcTask.RpcListener listener) {
        this.method = method;
        this.params = params;
        this.listener = listener;
    }

    /**
     * Leaves every field null. runRequest needs method, params and listener set.
     */
    public RpcRequest() {}

    // modifier flag checks
    public static boolean isStatic(int modifier) {
        // The bits are those of java.lang.reflect.Modifier.
        if ((modifier & Modifier.STATIC) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isInterface(int modifier) {
        if ((modifier & Modifier.INTERFACE) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isAbstract(int modifier) {
        if ((modifier & Modifier.ABSTRACT) != 0) {
            return true;
        }
        return false;
    }
}
