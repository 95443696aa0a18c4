/*
 * Holds the connection state for one client: the service state, session ID, base configuration,
 * active query and the two listeners. connectService hands the configuration stream to a parser
 * whose callback chain drives the connect. Each result reaches the listeners as CallbackHandler
 * message 0 to 3, so listeners run on the looper of the thread that built the manager. createQuery
 * allows one active query at a time; update frees the slot when the observed object notifies, and
 * disconnect stops the query. SessionStorage keeps session values in the default shared
 * preferences and also retries a query after a session refresh.
 */
package com.seltetec.tvsyncapi.query2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.seltetec.tvsyncapi.TVSYNCError;
import com.seltetec.tvsyncapi.TVSYNCErrorCode;
import com.seltetec.tvsyncapi.TVSYNCQuery;
import com.seltetec.tvsyncapi.TVSYNCQueryActivityCallbacks;
import com.seltetec.tvsyncapi.TVSYNCQueryType;
import com.seltetec.tvsyncapi.TVSYNCService;
import com.seltetec.tvsyncapi.utilities.config.Configuration;
import com.seltetec.tvsyncapi.utilities.config.ConfigParser;
import com.seltetec.tvsyncapi.utilities.config.QueryConfig;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class ServiceSessionManager implements Observer {
	/**
	 * The Handler is made with the no-argument constructor during field initialization, so
	 * messages run on the looper of the thread that built the manager. what 0 and 1 go to the
	 * connect listener, 2 and 3 to the query listener, and a null listener drops the message.
	 */
	final class CallbackHandler extends Handler {
	    public final void handleMessage(Message msg) {
	    	ServiceSessionManager manager = this.managerRef.get();
	        switch (msg.what) {
	        case 0: // Connected
	            if (manager.connectListener != null) {
	            	manager.connectListener.onServiceConnected();
	            }
	            break;
	        case 1: // Connect to service failed
	            if (manager.connectListener != null) {
	            	TVSYNCError error = null;
	            	if (msg.obj != null) {
	            		error = (TVSYNCError)msg.obj;
	            	}
	            	manager.connectListener.onConnectionFailed(error);
	            }
	            break;
	        case 2: // Query created
	            if (manager.queryListener != null) {
	            	TVSYNCQuery query = (TVSYNCQuery)msg.obj;
	                manager.queryListener.onQueryCreated(query);
	            }
	            break;
	        case 3: // Query creating failed
	            if (manager.queryListener != null) {
	            	TVSYNCError error = null;
	            	if (msg.obj != null) {
	            		error = (TVSYNCError)msg.obj;
	            	}
	                manager.queryListener.onCreationFailed(error);
	            }
	            break;
	        }
	    }

	    /**
	     * A weak reference does not keep the manager reachable while messages wait in the queue.
	     */
	    private WeakReference<ServiceSessionManager> managerRef;
	    CallbackHandler() {
	        super();
	        this.managerRef = new WeakReference<ServiceSessionManager>(ServiceSessionManager.this);
	    }
	}

	public static class SessionStorage {
        /**
         * The session ID and refresh code persist under these keys across launches, and
         * refreshSession sends both back to the server.
         */
        public static final String KEY_SESSION_ID = "KEY_SESSION_ID10";
        public static final String KEY_REFRESH_CODE = "KEY_REFRESH_CODE10";
        
		/**
		 * Scales so that the sides fit within dstWidth and dstHeight while keeping the aspect ratio.
		 * For example, 640x480 within 320x320 gives min(0.5, 0.667) = 0.5, so the result is 320x240. The image is rotated 90
		 * degrees in portrait. Returns null if the bytes do not decode, and data must be non-null.
		 */
		public static Bitmap decodeScaledBitmap(byte[] data, Rect region, int dstWidth, int dstHeight) {
			Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bmp != null) {
				int bmpWidth = bmp.getWidth();
				int bmpHeight = bmp.getHeight();
		        float scaleX = (float) dstWidth / bmpWidth;
		        float scaleY = (float) dstHeight / bmpHeight;
		        float scale = Math.min(scaleX, scaleY);
				Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);
				// Rotate the image when the device is in portrait orientation
				int orientation = TVSYNCService.sharedService().getContext().getResources().getConfiguration().orientation;
				if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
				    matrix.postRotate(90);
				}
				if (region != null) {
					// Transpose the region's axes
					region.set(region.top, region.left, region.bottom, region.right);
				    bmp = Bitmap.createBitmap(bmp, region.left, region.top, region.width(), region.height(), matrix, true);
				} else {
					bmp = Bitmap.createBitmap(bmp, 0, 0, bmpWidth, bmpHeight, matrix, true);
				}
			}
			return bmp;
		}
		
		/**
		 * Gives a File with the given name in a TVSYNCTMP folder at the external storage root,
		 * creating the folder if needed but not the file. Returns null when external storage is
		 * not mounted or a step throws.
		 */
		public static File getExternalTempFile(String name) {
			File tempFile = null;
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				try {
					File root = Environment.getExternalStorageDirectory();
					File dir = new File(root.getAbsolutePath() + File.separator + "TVSYNCTMP");
					if (!dir.exists()) {
						dir.mkdir();
					}
					tempFile = new File(dir.getAbsolutePath() + File.separator + name);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return tempFile;
		}
		
		/**
		 * Silently ignores a null or empty key, a null value or a missing context. An empty value
		 * is stored, which is how clearSessionPrefs blanks entries. commit writes synchronously
		 * before returning.
		 */
		public static void putPreference(String key, String value) {
	        if (key == null || key.length() <= 0) {
	            return;
	        }
	        if (value == null) {
	            return;
	        }
	        Context context = TVSYNCService.sharedService().getContext();
	        if (context == null) {
	            return;
	        }
	
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	        SharedPreferences.Editor edit = prefs.edit();
	        edit.putString(key, value);
	        edit.commit();
		}
		
		/**
		 * Returns null for a null or empty key or a missing context, and "" for a key never
		 * stored, so callers must check both null and length.
		 */
		public static String getPreference(String key) {
	        if (key == null || key.length() <= 0) {
	            return null;
	        }
	        Context context = TVSYNCService.sharedService().getContext();
	        if (context == null) {
	            return null;
	        }

	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	        return prefs.getString(key, "");
		}
		
		/**
		 * Blanks both keys rather than removing them; later reads give "", which the length checks
		 * treat as no session.
		 */
		public static void clearSessionPrefs() {
			putPreference(SessionStorage.KEY_REFRESH_CODE, "");
			putPreference(SessionStorage.KEY_SESSION_ID, "");
		}

		/**
		 * Holds what is needed to retry one query after a session refresh; all four fields come
		 * from the package-private constructor.
		 */
		private QueryConfig			queryConfig;
		private TVSYNCQueryActivityCallbacks		callbacks;
		private QueryStarter.QueryStartCallback	queryCallback;
		QueryStartListener			startListener;
		
		
		SessionStorage(QueryStartListener listener, QueryConfig config, TVSYNCQueryActivityCallbacks activity, QueryStarter.QueryStartCallback callback) {
			startListener = listener;
			queryConfig = config;
			callbacks = activity;
			queryCallback = callback;
		}
		
		/**
		 * Leaves every field null, so onRefreshResult needs an instance built by the other
		 * constructor.
		 */
		public SessionStorage() {
			
		}
		
		/**
		 * Retries the query through the starter once the refresh succeeds. On failure the query
		 * callback gets a null query and the error.
		 */
		public void onRefreshResult(TVSYNCError error) {
			if (error == null) {
				startListener.starter.startQuery(queryConfig, callbacks, queryCallback);
			} else {
				queryCallback.onQueryStarted(null, error);
			}
		}
	}

    protected InitState				serviceState;
    protected SessionConnector		sessionConnector;
    protected QueryStarter		queryStarter;
    protected ContentInfoQuery 		contentInfoQuery;
    protected String			    sessionID;
    
    protected TVSYNCQuery					activeQuery;
    protected Context								serviceContext;
    protected Configuration						baseConfiguration;
    
    private TVSYNCService.OnConnectListener 		connectListener;
	private TVSYNCService.OnQueryCreateListener 	queryListener;
	
	/**
	 * Each manager owns its own connector, starter and content-info query, and its state starts as
	 * NOT_READY.
	 */
	protected ServiceSessionManager() {
        serviceState = InitState.NOT_READY;
        sessionConnector = new SessionConnector();
        queryStarter = new QueryStarter();
        contentInfoQuery = new ContentInfoQuery();
    }

    protected String sampleQueryEndPoint() {
        return queryStarter.getRequestUrl();
    }
    
    /**
     * Stores the context and listener before parsing, because handler messages read the listener
     * later. The outcome arrives through the listener, not as a return value.
     */
    public void connectService(Context context, String apiKey, InputStream configFile, String userID, TVSYNCService.OnConnectListener listener) {
    	serviceContext = context;
    	connectListener = listener;
    	ConfigParser parser = new ConfigParser();
    	parser.parse(configFile, new ConfigLoadCallback(this, apiKey, userID));
    }

    public void createQuery(TVSYNCQueryType type, TVSYNCQueryActivityCallbacks callbacks, HashMap<TVSYNCQuery.TVSYNCQueryParameterKey, TVSYNCQuery.TVSYNCQueryParameterValue> parameters, TVSYNCService.OnQueryCreateListener listener) {
    	// Only one query may be active. queryListener is replaced first, so message 3 reaches the
    	// listener of this call.
    	queryListener = listener;
    	if (activeQuery != null) {
    		TVSYNCError error = new TVSYNCError(TVSYNCErrorCode.TVSYNCServiceActiveQueryExists, "Active query already exists.");
			Message msg = this.handler.obtainMessage(3, error);
			this.handler.sendMessage(msg);
			return;
    	}
    	// baseConfiguration is set by connect; before any connect, startQuery reports the service
    	// not ready.
    	QueryConfig queryConfig = QueryConfig.fromParameters(type, parameters, baseConfiguration == null ? null : baseConfiguration.getQuery(type));
        queryStarter.startQuery(queryConfig, callbacks, queryStarter.new QueryStartCallback(this));
    }
    
    /**
     * Stops and drops any active query, then sets the state from stored preferences: READY if a
     * non-empty session ID is saved, otherwise NOT_READY. A saved session therefore outlives a
     * disconnect.
     */
    public void disconnect() {
    	if (activeQuery != null) {
    		activeQuery.stopQuery();
    		activeQuery = null;
    	}
        serviceState = InitState.NOT_READY;
		sessionID = SessionStorage.getPreference(SessionStorage.KEY_SESSION_ID);
		if (sessionID != null && sessionID.length() > 0) {
			serviceState = InitState.READY;
		}
    }

    public Context getContext() {
		return serviceContext;
	}

	final CallbackHandler handler = new CallbackHandler();

	/**
	 * Asks the connector to renew the session. The outcome comes back to storage.onRefreshResult,
	 * which retries or fails its query.
	 */
	protected void refreshSession(SessionStorage storage) {
        sessionConnector.refreshSession(sessionConnector.new RefreshSessionCallback(storage));
    }

    protected boolean isConnected() {
        if (serviceState == InitState.READY) {
            return true;
        }
        return false;
    }

    protected ContentInfoQuery getContentInfoQuery() {
        return contentInfoQuery;
    }

    protected InitState getServiceState() {
        return serviceState;
    }

    protected void setServiceState(InitState serviceState) {
        this.serviceState = serviceState;
    }

    protected String getSessionID() {
        return sessionID;
    }

    protected void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    protected Configuration getBaseConfiguration() {
        return baseConfiguration;
    }

    protected void setBaseConfiguration(Configuration baseConfiguration) {
        this.baseConfiguration = baseConfiguration;
    }
    
    /**
     * When the observed object notifies, the service returns to READY. All of that object's
     * observers are removed, so it will not notify this manager again, and the active query slot
     * is freed for createQuery.
     */
    @Override
    public void update(Observable observable, Object data) {
    	serviceState = InitState.READY;
		observable.deleteObservers();
		activeQuery = null;
    }

    
}
