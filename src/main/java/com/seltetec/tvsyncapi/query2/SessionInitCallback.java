/*
 * Second link of the connect chain. A non-null service ID from initService moves the manager to
 * INITIALIZING_SESSION and opens the session, whose outcome SessionInitDoneCallback posts. A null
 * ID posts the error as message 1.
 */
package com.seltetec.tvsyncapi.query2;

import android.os.Message;

import com.seltetec.tvsyncapi.TVSYNCError;

final class SessionInitCallback implements SessionConnector.SessionCallback  {
	final ConfigLoadCallback parent;
    private final String userId;

	SessionInitCallback(ConfigLoadCallback callback, String userId) {
		parent = callback;
		this.userId = userId;
	}
	
	@Override
	public final void onSessionResult(String serviceID, TVSYNCError error) {
		if (serviceID != null) {
		    // initSession rejects any other state, so this must be set before the call.
		    parent.manager.serviceState = InitState.INITIALIZING_SESSION;
  		    parent.manager.sessionConnector.initSession(serviceID, this.userId, parent.manager.sessionConnector.new SessionInitDoneCallback(this));
		} else {
			Message msg = parent.manager.handler.obtainMessage(1, error);
			parent.manager.handler.sendMessage(msg);
		}
	}
}
