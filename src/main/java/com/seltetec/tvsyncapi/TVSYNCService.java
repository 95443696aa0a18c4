package com.seltetec.tvsyncapi;

import android.content.Context;

import com.seltetec.tvsyncapi.query2.ServiceSessionManager;

import java.io.InputStream;
import java.util.HashMap;

/**
 * This class is the main entrance of the API library.
 * The class uses a singleton design pattern
 *
 */
public class TVSYNCService extends ServiceSessionManager {

    /**
     * Created lazily by sharedService. The package-private constructor stops code in other
     * packages from creating another.
     */
    private static TVSYNCService instance = null; /** Singleton */

   /**
     *  constructor
     */
    TVSYNCService() {
    }

   /**
     * use singleton pattern
     * @return TVSYNCService
     */
    public static TVSYNCService sharedService() {
        // The first call creates the instance and every later call returns that same object.
        if (instance == null) {
            instance = new TVSYNCService();
        }
        return instance;
    }

    @Override
    public void connectService(Context context, String apiKey, InputStream configFile, String userID, OnConnectListener listener) {
        // These overrides only delegate to ServiceSessionManager.
        super.connectService(context,apiKey, configFile, userID, listener);
    }

    @Override
    public void disconnect() {
        super.disconnect();
    }

    @Override
    public void createQuery(TVSYNCQueryType queryType, TVSYNCQueryActivityCallbacks queryActivityCallbacks, HashMap<TVSYNCQuery.TVSYNCQueryParameterKey, TVSYNCQuery.TVSYNCQueryParameterValue> queryParameters, OnQueryCreateListener listener) {
        super.createQuery(queryType, queryActivityCallbacks, queryParameters, listener);
    }

    /**
     * Get the version of this library
     */
    public static String version() {
        // Built from fixed parts, so this always returns "1.0.0".
        return String.format("%s.%s.%s",
                "1",
                "0",
                "0");
    }

    @Override
    protected boolean isConnected() {
        // Still protected, so only subclasses and this package can check connection state
        // directly.
        return super.isConnected();
    }

    /**
     * This interface is used to callback methods associated with the connecting
     * with CV service operation.
     * The callback methods are also defined in this interface
     */
    public interface OnConnectListener {
        /**
         * The callback method called after a successful connecting to CV service.
         */
        void onServiceConnected();

        /**
         * The callback method called after a failure of connecting to CV service.
         */
        void onConnectionFailed(TVSYNCError error);
    }

    /**
     * This interface defines two callback methods for the creating query operation.
     */
    public interface OnQueryCreateListener {
        /**
         * The callback method that gets called after the query has been created.
         * @param query A TVSYNCQuery instance
         */
        void onQueryCreated(TVSYNCQuery query);

        /**
         * The callback method that gets call after a failed creating query operation.
         * @param error
         */
        void onCreationFailed(TVSYNCError error);
    }
}
