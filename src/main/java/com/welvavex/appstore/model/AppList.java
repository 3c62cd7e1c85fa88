package com.welvavex.appstore.model;

import com.welvavex.mobile.android.util.JsonArray;
import com.welvavex.mobile.android.util.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * AppList is the entity that represents the list of apps.
 */
public class AppList {

    // constants
    public static final String KEY_VERSION = "version";
    public static final String KEY_NEXT_CHECK_URL = "nextcheckurl";
    private static final String KEY_APPS = "apps";

    public List<AppInfo> apps;

    public String version = null;

    public String nextCheckUrl = null;

    public int responseCode = 0;

    /**
     * Displays the fields.
     */
    public String toString() {
        if (apps != null) {
            return apps.toString();
        } else {
            return "No data";
        }
    }

    /**
     * Gets an AppsList object from the specified json string.
     * 
     * @param jsonString the json string.
     * @param currentPackageName the package name of the running app, which is left out of the list.
     * @return AppList object.
     */
    public static AppList parse(String jsonString, String currentPackageName) {
        final AppList list = new AppList();
        try {
            // For input that is not JSON, the returned list has null apps, and toString gives "No
            // data".
            final JsonObject json = new JsonObject(jsonString);

            final JsonArray apps = json.getArray(KEY_APPS);

            // The capacity counts every entry, including the running app that is skipped below.
            list.apps = new ArrayList<AppInfo>(apps.length());
            for (int i = 0; i < apps.length(); i++) {
                final JsonObject appObj = apps.getObject(i);
                AppInfo appInfo = AppInfo.fromJson(appObj, currentPackageName);
                // The running app is excluded, so the list is at most one shorter than the array.
                if (appInfo.current == false) {
                    list.apps.add(appInfo);
                }
            }

            // These are read after the apps, so an error in the array leaves version and
            // nextCheckUrl null.
            list.version = json.getString(KEY_VERSION);
            list.nextCheckUrl = json.getString(KEY_NEXT_CHECK_URL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }
}
