/*
 * Runs the three session RPCs against the service's HTTPS API. init_service registers the device
 * and returns a service ID. init_session turns that ID into a session ID and refresh code, and
 * refresh_session renews them. Each call checks the shared service state before sending, and the
 * two init calls check it again when the reply arrives, so a late reply is reported as
 * inconsistent. init_service reports through SessionCallback. SessionInitDoneCallback turns the
 * init_session outcome into handler message 0 or 1, and RefreshSessionCallback forwards refresh
 * results to SessionStorage.
 */
package com.seltetec.tvsyncapi.query2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.seltetec.tvsyncapi.TVSYNCError;
import com.seltetec.tvsyncapi.TVSYNCErrorCode;
import com.seltetec.tvsyncapi.TVSYNCService;
import com.seltetec.tvsyncapi.query2.ServiceSessionManager.SessionStorage;
import com.seltetec.tvsyncapi.utilities.config.Configuration;
import com.seltetec.tvsyncapi.utilities.rpc.RpcRequest;
import com.seltetec.tvsyncapi.utilities.rpc.RpcResponse;
import com.seltetec.tvsyncapi.utilities.rpc.RpcTask;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class SessionConnector {
	/**
	 * Builds the RPC base URL from the shared service's base configuration: https, then the host
	 * and SSL port, then the acr/api/ path. The configuration must already be set, and initService
	 * sets it before calling here.
	 */
	private static String buildBaseUrl() {
		TVSYNCService service = TVSYNCService.sharedService();
		return String.format(Locale.US, "https://%s:%d/%s", service.getBaseConfiguration().getHost(), service.getBaseConfiguration().getSslPort(), "acr/api/");
    }

    /**
     * Carries a SessionStorage through the refresh RPC so its onRefreshResult can retry or fail
     * the pending query.
     */
    class RefreshSessionCallback {
    	private final ServiceSessionManager.SessionStorage storage;
	
		RefreshSessionCallback(ServiceSessionManager.SessionStorage storage) {
			this.storage = storage;
		}
	
		public void onRefreshResult(TVSYNCError error) {
			this.storage.onRefreshResult(error);
		}
    }
	
    interface SessionCallback {
        void onSessionResult(String serviceID, TVSYNCError error);
    }

    /**
     * Success is decided by the error argument: null means the session was opened.
     */
    class SessionInitDoneCallback {
    	/**
    	 * Reaches the manager's handler through SessionInitCallback's parent ConfigLoadCallback.
    	 */
    	final SessionInitCallback initCallback;

		SessionInitDoneCallback(SessionInitCallback callback) {
			this.initCallback = callback;
		}
    	
		public void onInitResult(TVSYNCError error) {
	        if (error == null) {
				this.initCallback.parent.manager.handler.sendEmptyMessage(0);
	        } else {
				Message msg = this.initCallback.parent.manager.handler.obtainMessage(1, error);
				this.initCallback.parent.manager.handler.sendMessage(msg);
	        }
		}
    }

	/**
	 * Only starts from NOT_READY, moving to INITIALIZING_SERVICE and storing the configuration
	 * before the request. Any other state fails at once: READY is reported as already connected,
	 * any in-progress state as occupied. A successful reply leaves the state at
	 * INITIALIZING_SERVICE for SessionInitCallback to advance.
	 */
	final void initService(final String apiKey, final Configuration configuration, final SessionCallback callback) {
        final TVSYNCService service = TVSYNCService.sharedService();
        if (service.getServiceState() == InitState.NOT_READY) {
            service.setServiceState(InitState.INITIALIZING_SERVICE);
            service.setBaseConfiguration(configuration);
			Map<String, Object> dict = new HashMap<String, Object>();
			dict.put("protocol_version", "1.1");
			dict.put("device_brand", Build.BRAND);
			dict.put("device_model", Build.MODEL);
			// A device_id saved in the default preferences is sent with a "!" prefix; without one,
			// the telephony device ID is sent instead.
			String deviceId = PreferenceManager.getDefaultSharedPreferences(service.getContext()).getString("device_id", "");
			if (deviceId == null || deviceId.length() == 0) {
				deviceId = ((TelephonyManager)TVSYNCService.sharedService().getContext().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			} else {
    			deviceId = "!" + deviceId;
    		}
			dict.put("device_internal_id", deviceId);
			dict.put("device_os_name", "android");
			dict.put("device_os_version", Build.VERSION.SDK_INT);
			dict.put("device_locale", Locale.getDefault().getLanguage());
			dict.put("api_key", apiKey);
			dict.put("app_name", service.getContext().getPackageName());
			dict.put("app_version", TVSYNCService.version());

			RpcTask task = new RpcTask(buildBaseUrl());
			task.executeRequest(new RpcRequest("init_service", dict, new RpcTask.RpcListener() {
				@Override
				public void onRpcResult(JSONObject json, RpcResponse error) {
					// A reply that arrives after the state moved away from INITIALIZING_SERVICE is
					// reported as inconsistent without changing the state.
					if (service.getServiceState() != InitState.INITIALIZING_SERVICE) {
						TVSYNCError err = new TVSYNCError(TVSYNCErrorCode.TVSYNCServiceConnectionInconsistentState, "Service connection state is inconsistent." );
						callback.onSessionResult(null, err);
						return;
					}
					// Method errors map to protocol errors, and network or parse errors map to
					// communication errors, each resetting the state to NOT_READY.
					if (error != null) {
						if (error.getErrorType() == RpcResponse.RpcErrorType.MsgpackRPCMethodError) {
							service.setServiceState(InitState.NOT_READY);
							TVSYNCError err = new TVSYNCError(TVSYNCErrorCode.TVSYNCServiceConnectionProtocolError, error.getErrorMessage());
							callback.onSessionResult(null, err);
						} else if (error.getErrorType() == RpcResponse.RpcErrorType.MsgpackRPCNetworkError ||
								error.getErrorType() == RpcResponse.RpcErrorType.MsgpackRPCParseError) {
							service.setServiceState(InitState.NOT_READY);
							TVSYNCError err = new TVSYNCError(TVSYNCErrorCode.TVSYNCServiceConnectionCommunicationError, error.getErrorMessage());
							callback.onSessionResult(null, err);
						}
						return;
					}
					String serviceID = null;
					try {
						// getString throws when service_id is missing, and an empty ID throws on
						// purpose. Both end in the catch as an unknown error with the state reset.
						serviceID = json.getString("service_id");
						if (serviceID == null || serviceID.length() <= 0) {
							throw new Exception();
						}
						// The service ID is saved under "device_id" plus the host only when
						// nothing is stored there yet, so the first ID for each host is kept.
						String registeredID = PreferenceManager.getDefaultSharedPreferences(TVSYNCService.sharedService().getContext()).getString("device_id" + configuration.getHost(), "");
						if (registeredID == null || registeredID.length() == 0) {
				            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(TVSYNCService.sharedService().getContext()).edit();
				            edit.putString("device_id" + configuration.getHost(), serviceID);
				            edit.commit();
						}
						callback.onSessionResult(serviceID, null);
					} catch (Exception e) {
						service.setServiceState(InitState.NOT_READY);
						TVSYNCError err = new TVSYNCError(TVSYNCErrorCode.TVSYNCServiceConnectionUnknownError, "Service cannot connect." );
						callback.onSessionResult(null, err);
					}
				}
			}));
        } else {
        	TVSYNCError error = null;
        	if (TVSYNCService.sharedService().getServiceState() == InitState.READY) {
        		error = new TVSYNCError(TVSYNCErrorCode.TVSYNCServiceAlreadyConnected, "Service already connected.");
        	} else {
        		error = new TVSYNCError(TVSYNCErrorCode.TVSYNCServiceConnectionOccupied, "Service connection is occupied.");
        	}
        	callback.onSessionResult(null, error);
        }
    }
	
    @SuppressLint("NewApi")
    final void initSession(String serviceID, String userID, final SessionInitDoneCallback callback) {
        final TVSYNCService service = TVSYNCService.sharedService();
        if (service.getServiceState() == InitState.INITIALIZING_SESSION) {
			Map<String, Object> dict = new HashMap<String, Object>();
			dict.put("service_id", serviceID);
			if (userID != null) {
				dict.put("user_id", userID);
			}
			RpcTask task = new RpcTask(buildBaseUrl());
			task.executeRequest(new RpcRequest("init_session", dict, new RpcTask.RpcListener() {
				@Override
				public void onRpcResult(JSONObject json, RpcResponse error) {
					if (service.getServiceState() != InitState.INITIALIZING_SESSION) {
						TVSYNCError err = new TVSYNCError(TVSYNCErrorCode.TVSYNCServiceConnectionInconsistentState, "Service connection state is inconsistent." );
						callback.onInitResult(err);
						return;
					}
					if (error != null) {
						if (error.getErrorType() == RpcResponse.RpcErrorType.MsgpackRPCMethodError) {
							TVSYNCService.sharedService().setServiceState(InitState.NOT_READY);
							TVSYNCError err = new TVSYNCError(TVSYNCErrorCode.TVSYNCServiceConnectionProtocolError, error.getErrorMessage());
							callback.onInitResult(err);
						} else if (error.getErrorType() == RpcResponse.RpcErrorType.MsgpackRPCNetworkError || error.getErrorType() == RpcResponse.RpcErrorType.MsgpackRPCParseError) {
							TVSYNCService.sharedService().setServiceState(InitState.NOT_READY);
							TVSYNCError err = new TVSYNCError(TVSYNCErrorCode.TVSYNCServiceConnectionCommunicationError, error.getErrorMessage());
							callback.onInitResult(err);
						}
						return;
					}
					try {
						// On success both returned values are persisted and the state becomes
						// READY before the callback runs, so handler message 0 sees a connected
						// service. A missing session_id or refresh_code makes getString throw, and
						// the catch resets the state and reports an unknown error.
						service.setSessionID(json.getString("session_id"));
						if (service.getSessionID() != null) {
			    			SessionStorage.putPreference(SessionStorage.KEY_REFRESH_CODE, json.getString("refresh_code"));
			    			SessionStorage.putPreference(SessionStorage.KEY_SESSION_ID, json.getString("session_id"));
							service.setServiceState(InitState.READY);
							callback.onInitResult(null);
						} else {
							throw new Exception();
						}
					} catch (Exception e) {
						TVSYNCService.sharedService().setServiceState(InitState.NOT_READY);
						TVSYNCError err = new TVSYNCError(TVSYNCErrorCode.TVSYNCServiceConnectionUnknownError, "Service cannot connect." );
						callback.onInitResult(err);
					}
				}
			}));
		} else {
			// Reached when initSession is called outside INITIALIZING_SESSION; the state is left
			// unchanged.
			callback.onInitResult(new TVSYNCError(TVSYNCErrorCode.TVSYNCServiceConnectionInconsistentState, "Service connection state is inconsistent."));
		}
    }

	/**
	 * Only runs in READY, sending the stored session ID and refresh code. Unlike the init calls,
	 * it leaves the service state alone on every outcome. Stored session values are cleared on any
	 * RPC error or unreadable reply.
	 */
	final void refreshSession(final RefreshSessionCallback callback) {
        final TVSYNCService service = TVSYNCService.sharedService();
        if (service.getServiceState() == InitState.READY) {
			Map<String, Object> dict = new HashMap<String, Object>();
			dict.put("session_id", ServiceSessionManager.SessionStorage.getPreference(SessionStorage.KEY_SESSION_ID));
			dict.put("refresh_code", ServiceSessionManager.SessionStorage.getPreference(SessionStorage.KEY_REFRESH_CODE));
			RpcTask task = new RpcTask(buildBaseUrl());
			task.executeRequest(new RpcRequest("refresh_session", dict, new RpcTask.RpcListener() {
				@Override
				public void onRpcResult(JSONObject json, RpcResponse error) {
					if (error != null) {
						if (error.getErrorType() == RpcResponse.RpcErrorType.MsgpackRPCMethodError) {
							TVSYNCError err = new TVSYNCError(TVSYNCErrorCode.TVSYNCServiceSessionRefreshProtocolError, error.getErrorMessage());
							callback.onRefreshResult(err);
						} else if (error.getErrorType() == RpcResponse.RpcErrorType.MsgpackRPCNetworkError || error.getErrorType() == RpcResponse.RpcErrorType.MsgpackRPCParseError) {
							TVSYNCError err = new TVSYNCError(TVSYNCErrorCode.TVSYNCServiceSessionRefreshCommunicationError, error.getErrorMessage());
							callback.onRefreshResult(err);
						}
						SessionStorage.clearSessionPrefs();
						return;
					}
					try {
						// A successful reply replaces the in-memory session ID and both stored
						// values, then lets the pending query retry.
						service.setSessionID(json.getString("session_id"));
						if (service.getSessionID() != null) {
			    			SessionStorage.putPreference(SessionStorage.KEY_REFRESH_CODE, json.getString("refresh_code"));
			    			SessionStorage.putPreference(SessionStorage.KEY_SESSION_ID, json.getString("session_id"));
							callback.onRefreshResult(null);
						} else {
							throw new Exception();
						}
					} catch (Exception e) {
						SessionStorage.clearSessionPrefs();
						TVSYNCError err = new TVSYNCError(TVSYNCErrorCode.TVSYNCServiceSessionRefreshProtocolError, "Session cannot refresh." );
						callback.onRefreshResult(err);
					}
				}
			}));
		} else {
			callback.onRefreshResult(new TVSYNCError(TVSYNCErrorCode.TVSYNCServiceConnectionInconsistentState, "Service connection state is inconsistent."));
		}
    }
}
