package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker: keeps the fields set on it and logs each hit, with those
 * fields, unless the app opted out; nothing leaves the device.
 */
public class Tracker {
    private final GoogleAnalytics analytics;
    private final Map<String, String> fields = new HashMap<String, String>();

    Tracker(GoogleAnalytics analytics) {
        this.analytics = analytics;
    }

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        if (!analytics.getAppOptOut()) {
            Map<String, String> all = new HashMap<String, String>(fields);
            all.putAll(hit);
            Log.d("Analytics", (analytics.isDryRun() ? "dry run " : "") + all);
        }
    }
}
