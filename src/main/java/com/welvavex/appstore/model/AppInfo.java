package com.welvavex.appstore.model;

import com.welvavex.mobile.android.util.JsonObject;

import org.json.JSONException;

/**
 * Represents the mobile application details
 */
public class AppInfo {

    // constants
    public static final String KEY_NAME = "name";
    /**
     * fromJson reads these names as string literals, so renaming a constant alone does not change
     * parsing.
     */
    public static final String KEY_PACKAGE = "package";
    public static final String KEY_ICON = "icon";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_APP_URL = "appurl";
    public static final String KEY_STORE_URL = "storeurl";
    public static final String KEY_TMX_STORE_URL = "tmxstoreurl";

    /**
     * The name of the app
     */
    public String name = null;

    /**
     * The packgage name of the app.
     */
    public String packageName = null;
    
    /**
     * The URL used for fetching the icon.
     */
    public String iconUrl = null;

    /**
     * The description of the app.
     */
    public String description = null;

    /**
     * The URL used for launching the app.
     */
    public String appUrl = null;

    /**
     * The URL used for downloading the app.
     */
    public String storeUrl = null;

    /**
     * The tmx store URL of the app.
     */
    public String tmxStoreUrl = null;

    /**
     * The summary description text.
     */
    public String summary = null;

    /**
     * The versionCode of the app
     */
    public int versionCode = 0;

    /**
     * Denotes whether is app is featured
     */
    public boolean featured = false;

    /**
     * Indicates if app is installed
     */
    public boolean installed = false;

    /**
     * Indicates if the app is the current one
     */
    public boolean current = false;

    /**
     * @return the app url.
     */
    public String getAppUrl() {
        return appUrl;
    }

    /**
     * @return the description of the app.
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the icon url of the app.
     */
    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * @return the name of the app.
     */
    public String getName() {
        return name;
    }

    /**
     * @return the download URL of the app.
     */
    public String getStoreUrl() {
        return storeUrl;
    }

    /**
     * @return the tmx store URL of the app.
     */
    public String getTmxStoreUrl() {
        return tmxStoreUrl;
    }

    /**
     * Gets the app package name.
     * 
     * @return the package name of the app.
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * Null fields print as "null", for example "null,null" for an empty object.
     */
    public String toString() {
        return name + "," + appUrl;
    }

    /**
     * Gets an AppInfo object from the specified json object.
     * 
     * @param json the json object representing the AppInfo object.
     * @param currentPackageName the package name of the running app.
     * @return the AppInfo object.
     */
    public static AppInfo fromJson(final JsonObject json, String currentPackageName) {
        final AppInfo appInfo = new AppInfo();
        // Fields are read in this order. If one read throws, the later fields keep their defaults,
        // current stays false, and the partly filled object is still returned.
        try {
            // extract the values from the JSON object
            appInfo.name = json.getString("name");
            appInfo.packageName = json.getString("package");
            appInfo.iconUrl = json.getString("icon");
            appInfo.description = json.getString("description");
            appInfo.appUrl = json.getString("appurl");
            appInfo.storeUrl = json.getString("storeurl");
            appInfo.tmxStoreUrl = json.getString("tmxstoreurl");
            // The running app is marked here so AppList can leave it out.
            appInfo.current = appInfo.packageName.equals(currentPackageName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return appInfo;
    }
}
