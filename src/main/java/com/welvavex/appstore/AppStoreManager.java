package com.welvavex.appstore;

import android.app.Application;

import com.welvavex.appstore.model.AppList;
import com.welvavex.appstore.network.AppListFetcher;

import java.io.IOException;

/**
 * This class manages the app store connectivity such as getting the apps list
 */
public final class AppStoreManager {

    public static AppStoreManager instance = null;

    /**
     * Reference to the application
     */
    private Application application = null;

    /**
     * Reference to the api client component
     */
    private AppListFetcher apiClient = null;

    /**
     * Private constructor
     * 
     * @param application
     */
    private AppStoreManager(Application application) {
        // Only getInstance may construct this class, and a second construction fails here.
        if (instance != null) {
            throw new IllegalAccessError();
        }

        this.application = application;
        apiClient = new AppListFetcher(application.getPackageName(), application);
    }

    /**
     * Gets the one and only instance of the app store manager
     * 
     * @param application the application.
     * @return the one and only instance of the app store manager
     */
    public synchronized static AppStoreManager getInstance(Application application) {
        // Only the first call's application is used, and later arguments are ignored.
        if (instance == null) {
            instance = new AppStoreManager(application);
        }

        return instance;
    }

    /**
     * Fetches the app list and passes it with a response code to the callback.
     * 
     * @param callback the callback for notifying the completion.
     */
    public void fetchApps(ResultCallback callback) {
        try {
            // fetch blocks on the network, so call this method off the main thread.
            final AppList result = apiClient.fetch();
            if (callback != null) {
                // A completed fetch always reports 200, whatever status the server actually sent.
                callback.onResult(result, 200);
            }
        } catch (IOException e1) {
            if (callback != null) {
                // Any IOException is reported as 404 with a null result.
                callback.onResult(null, 404);
            }
            e1.printStackTrace();
        }
    }

    public static interface ResultCallback {
        void onResult(Object result, int responseCode);
    }
}
