/*
 * Gives fixed answers for application-level queries. Locale receiver classes, the preference name
 * and custom values are null, analytics is reported on, and the test-build flag is false. All
 * three name getters read the same app_name string from the projectcore resources. The version
 * string is read from the installed package info, and the dev-mode flag is delegated to the
 * DebugSettings singleton.
 */
package com.welvavex.mobile.android;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.welvavex.mobile.DebugSettings;

public class OutdoorsApplication extends WelvavexBaseApplication {

    public Class<?> registerLocaleReceiver() {
        return null;
    }

    public Class<?> unregisterLocaleReceiver() {
        return null;
    }


    public boolean isAnalyticsEnabled2() {
        return true;
    }

    public boolean isTestBuild() {
        return false;
    }

    public String getPreferenceName() {
        return null;
    }

    public String getAppName() {
        return getString(com.welvavex.projectcore.R.string.app_name);
    }

    public String getAppTitle() {
        return getString(com.welvavex.projectcore.R.string.app_name);
    }

    public String getVersionString() {
        String versionName = "";
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    this.getPackageName(), 0);
            // For example, versionName "2.1" with versionCode 45 gives "2.1.45". On
            // NameNotFoundException the empty string set above is returned.
            versionName = info.versionName + "." + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public boolean isDevModeEnabled() {
        // The first call creates the DebugSettings singleton with this application as its context,
        // and it then lives for the whole process.
        return DebugSettings.getInstance(this).isDevMode();
    }


    @Override
    public String getCustomValue(String key) {
        return null;
    }

    public void onLanguageSet(String language)
    {

    }

    public String getDisplayName() {
        return getString(com.welvavex.projectcore.R.string.app_name);
    }

}
