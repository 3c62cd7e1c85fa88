package com.updatecheck.lib.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the update checker library (not served by a registry), the one class that the app
 * names AnalyticsTracker (also com.b.a.a.c_2) under several packages. It reads a JSON document from a
 * URL on its own thread:
 * - new AnalyticsTracker(activity, callback, url) hands the document to the callback;
 * - the shared instance (getInstance, setActivity, the texts, check()) reads a version document
 *   {versionCode, content, updateUrl} and, when versionCode is above the app's own and that version
 *   is not ignored, shows the update dialog on the activity set last: update opens updateUrl,
 *   remind asks again after the check interval, ignore skips that version.
 */
public class AnalyticsTracker {

    public interface UpgradeCallback {
        void onUpgradeInfo(JSONObject result);
    }

    private static final String TAG = "UpdateChecker";
    private static final String KEY_REMIND_TIME = "update_checker_remind_time";
    private static final String KEY_IGNORED_VERSION = "update_checker_ignored_version";
    private static AnalyticsTracker instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Activity activity;
    private String updateUrl;
    private int updateText, remindText, ignoreText, title;
    private boolean cancelable = true;
    private Drawable icon;
    private int checkIntervalHours = 24;

    private AnalyticsTracker(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTracker(context);
        }
        return instance;
    }

    /** Reads the JSON document at url and hands it to callback, from the reading thread. */
    public AnalyticsTracker(Activity activity, final UpgradeCallback callback, final String url) {
        this(activity);
        new Thread("upgrade info") {
            @Override
            public void run() {
                JSONObject result = read(url);
                if (result != null) {
                    callback.onUpgradeInfo(result);
                }
            }
        }.start();
    }

    /** The activity that shows the update dialog. */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    public void setUpdateText(int updateText) {
        this.updateText = updateText;
    }

    public void setRemindText(int remindText) {
        this.remindText = remindText;
    }

    public void setIgnoreText(int ignoreText) {
        this.ignoreText = ignoreText;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setTitle(int title) {
        this.title = title;
    }

    public void setCheckInterval(int hours) {
        this.checkIntervalHours = hours;
    }

    /** Forgets the activity, so that no dialog shows on a closed app. */
    public void close() {
        activity = null;
    }

    /** Reads the version document, unless a reminder is still pending, and offers the update. */
    public void check() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (updateUrl == null || System.currentTimeMillis() < prefs.getLong(KEY_REMIND_TIME, 0)) {
            return;
        }
        final String url = updateUrl;
        new Thread("update check") {
            @Override
            public void run() {
                final JSONObject version = read(url);
                if (version == null) {
                    return;
                }
                final int code = version.optInt("versionCode", -1);
                if (code > appVersionCode() && code != prefs.getInt(KEY_IGNORED_VERSION, -1)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(code, version.optString("content"), version.optString("updateUrl", null));
                        }
                    });
                }
            }
        }.start();
    }

    private void showDialog(final int code, String content, final String storeUrl) {
        final Activity host = activity;
        if (host == null || host.isFinishing()) {
            return;
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(host).setMessage(content).setCancelable(cancelable)
                .setPositiveButton(updateText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (storeUrl != null) {
                            host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
                        }
                    }
                })
                .setNeutralButton(remindText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putLong(KEY_REMIND_TIME, System.currentTimeMillis() + checkIntervalHours * 3600000L).apply();
                    }
                })
                .setNegativeButton(ignoreText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putInt(KEY_IGNORED_VERSION, code).apply();
                    }
                });
        if (title != 0) {
            builder.setTitle(title);
        }
        if (icon != null) {
            builder.setIcon(icon);
        }
        builder.show();
    }

    private int appVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return Integer.MAX_VALUE;
        }
    }

    /** The JSON document at url, or null when it cannot be read. */
    private static JSONObject read(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                return new JSONObject(out.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            Log.w(TAG, "cannot read " + url + ": " + e);
            return null;
        }
    }
}
