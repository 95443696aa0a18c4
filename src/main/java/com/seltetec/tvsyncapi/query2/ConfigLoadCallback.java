/*
 * Turns the result of parsing the configuration file into the next step of connecting. A parse
 * error, or a null configuration, is posted to the manager's handler as message 1. A stored
 * non-empty session ID makes the manager ready at once and posts message 0. Otherwise the stored
 * session values are cleared and the service handshake starts, with SessionInitCallback carrying
 * the user ID on to the session step.
 */
package com.seltetec.tvsyncapi.query2;

import android.os.Message;

import com.seltetec.tvsyncapi.TVSYNCError;
import com.seltetec.tvsyncapi.TVSYNCErrorCode;
import com.seltetec.tvsyncapi.query2.ServiceSessionManager.SessionStorage;
import com.seltetec.tvsyncapi.utilities.config.Configuration;
import com.seltetec.tvsyncapi.utilities.config.ConfigParser;

final class ConfigLoadCallback implements ConfigParser.ConfigCallback {
	final ServiceSessionManager manager;
    private final String apiKey;
    private final String userId;
	
    ConfigLoadCallback(ServiceSessionManager manager, String apiKey, String userId) {
    	this.manager = manager;
    	this.apiKey = apiKey;
    	this.userId = userId;
    }

	@Override
	public final void onParsed(Configuration configuration, TVSYNCError error) {
		if (error != null) {
			Message msg = manager.handler.obtainMessage(1, error);
			manager.handler.sendMessage(msg);
		} else if (configuration == null) {
			TVSYNCError err = new TVSYNCError(TVSYNCErrorCode.TVSYNCConfFileParsingError, "Configuration parsing error!");
			Message msg = manager.handler.obtainMessage(1, err);
			manager.handler.sendMessage(msg);
		} else {
    		// getPreference returns "" for a key that was never stored, so the length check treats
    		// missing and cleared IDs alike.
    		manager.sessionID = SessionStorage.getPreference(SessionStorage.KEY_SESSION_ID);
    		if (manager.sessionID != null && manager.sessionID.length() > 0) {
    			manager.setBaseConfiguration(configuration);
    			manager.setServiceState(InitState.READY);
				manager.handler.sendEmptyMessage(0);
    		} else {
    			SessionStorage.clearSessionPrefs();
                manager.sessionConnector.initService(apiKey, configuration, new SessionInitCallback(this, userId));
    		}
		}
	}
}
