package com.google.android.gms.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Google Analytics' GoogleAnalytics (an analytics service, not served by a registry):
 * keeps the app's settings and hands out trackers, which log their hits and send nothing.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private boolean dryRun;
    private boolean optOut;
    private boolean initialized;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A tracker configured by the XML resource configResId. */
    public Tracker newTracker(int configResId) {
        initialized = true;
        return new Tracker(this);
    }

    /** True once a tracker has been made. */
    public boolean isInitialized() {
        return initialized;
    }

    public void setAppOptOut(boolean optOut) {
        this.optOut = optOut;
    }

    public boolean getAppOptOut() {
        return optOut;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public boolean isDryRun() {
        return dryRun;
    }

    public void enableAutoActivityReports(Application application) {
    }

    public void reportActivityStart(Activity activity) {
        Log.d("Analytics", "start " + activity.getClass().getSimpleName());
    }

    public void reportActivityStop(Activity activity) {
        Log.d("Analytics", "stop " + activity.getClass().getSimpleName());
    }
}
