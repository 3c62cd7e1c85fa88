/*
 * Sets up the process at startup. Non-debuggable builds start crash reporting, while debuggable
 * builds put Google Analytics into dry-run. It then swaps in bundled Noto and icon fonts, runs the
 * base setup, starts a one-off background sync if the Session is not yet synced, and turns on
 * StrictMode for debuggable builds. It also holds in-memory state shared across screens: the
 * organization list and selection keys, the last GPS and manual position fixes, and the active
 * LocationTracker. All of this is lost when the process ends. closeApp tears down storage,
 * tracking and logging in a fixed order. Photo helpers wrap the camera intent, size lookup,
 * deletion and MediaStore insertion.
 */
package com.welvavex.mobile.android;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;

import com.updatecheck.lib.core.AnalyticsTracker;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.welvavex.agmantra.MainPageActivity;
import com.welvavex.agmantra.ScoutSettingsActivity;
import com.welvavex.agmantra.ScoutSplashActivity;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.Organization;
import com.welvavex.agmantra.landmark.LandmarkManager;
import com.welvavex.agmantra.location.LocationTracker;
import com.welvavex.mobile.android.log.AppLogger;
import com.welvavex.mobile.android.log.LogReaderService;
import com.welvavex.mobile.position.PositionFix;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ScoutApplication  extends OutdoorsApplication {
    /**
     * Public asset paths. The icon font replaces the serif family in onCreate.
     */
    public static final String ICON_FONT_PATH = "fonts/cf-font-icons.ttf";
    public static final String CROPS_FONT_PATH = "fonts/Crops.ttf";
    private static final String NOTO_REGULAR_FONT_PATH = "fonts/NotoSans-Regular.ttf";
    private static final String NOTO_BOLD_FONT_PATH = "fonts/NotoSans-Bold.ttf";
    private static final String NOTO_ITALIC_FONT_PATH = "fonts/NotoSans-Italic.ttf";
    private static final String NOTO_BOLD_ITALIC_FONT_PATH = "fonts/NotoSans-BoldItalic.ttf";


    /**
     * Selection state set by screens and reset together by clearSelection. It lives only in
     * memory, so it is null again after a process restart.
     */
    private transient List<Organization> entries = null;
    private transient String selectedKey = null;
    private transient String selectedId = null;

    /**
     * primaryLayer is exposed as the GPS fix (setLastFix/getGpsPosition) and secondaryLayer as the
     * manual fix (setManualPosition/getManualPosition).
     */
    private PositionFix primaryLayer = null;
    private PositionFix secondaryLayer = null;

    private transient String pendingKey = null;
    /**
     * This is the LocationTracker. It is separate from the Session singleton used by prepareData
     * and closeApp.
     */
    private LocationTracker session=null;


    @Override
    public void onCreate() {



        // FLAG_DEBUGGABLE reflects the manifest's debuggable setting. Dry-run keeps Google
        // Analytics from sending hits during debug runs.
        boolean isDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        if (!isDebug) {
            Crashlytics crashlyticsKit = new Crashlytics();
            new Fabric.Builder(this).kits(crashlyticsKit).debuggable(true).build();
            Fabric.with(this, crashlyticsKit);
            Crashlytics.getInstance().setDebugMode(true);
        } else {
            GoogleAnalytics.getInstance(getApplicationContext()).setDryRun(true);
        }

        // If FontReplacer throws either reflection exception, it is only logged and startup
        // continues with the default fonts.
        try {
            FontReplacer fr = new FontReplacer();
            fr.replaceFonts(this, NOTO_REGULAR_FONT_PATH,
                    NOTO_BOLD_FONT_PATH,
                    NOTO_ITALIC_FONT_PATH,
                    NOTO_BOLD_ITALIC_FONT_PATH);
            fr.replaceSerifFont(this, ICON_FONT_PATH);
        } catch (NoSuchFieldException e) {
            Log.e(ScoutApplication.class.getSimpleName(), e.getMessage(), e);
        } catch (IllegalAccessException e) {
            Log.e(ScoutApplication.class.getSimpleName(), e.getMessage(), e);
        }
        // The base onCreate runs after crash reporting and fonts are set up, and before the sync
        // starts and StrictMode is configured.
        super.onCreate();

        prepareData();
        // setThreadPolicy only affects the calling (main) thread, so the sync thread started just
        // before is not checked by it.
        configureStrictMode();
    }

    private void prepareData() {
        //make the first request to sync data.
        final Session session = Session.getInstance(getApplicationContext());

        // requestSync can throw IOException, so it runs off the main thread. A failure is logged
        // and not retried, and a sync is attempted once per process start only while isSynced is
        // false.
        if (!session.isSynced()) {
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        session.requestSync();
                    } catch (IOException e) {
                        Log.e("test", e.getMessage(), e);
                    }
                }
            };
            t.start();
        }
    }

    private void configureStrictMode() {
        boolean isDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (isDebug) {
            Log.i("test", "strict mode enabeld");
            //strict mode only supported on gingerbread and above.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {

                // On API 11 and later, detectAll enables every available check whatever the
                // individual detect calls. penaltyDeathOnNetwork crashes the app on main-thread
                // network access.
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                        .detectCustomSlowCalls()
                        .detectDiskReads()
                        .detectDiskWrites()
                        .detectNetwork()
                        .detectAll()
                        .penaltyDropBox()
                        .penaltyDeathOnNetwork()
                        .penaltyLog()
                        .penaltyFlashScreen()
                        .build());

                try {
                    // setClassInstanceLimit reports when more than one AgDatabase instance is
                    // alive. If ClassNotFoundException is thrown, only a stack trace is printed
                    // and no VM policy is set.
                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                            .detectLeakedSqlLiteObjects()
                            .detectActivityLeaks()
                            .detectLeakedClosableObjects()
                            .penaltyLog()
                            .penaltyDropBox()
                                    .setClassInstanceLimit(
                                            Class.forName(AgDatabase.class.getCanonicalName()), 1)
                            .penaltyLog()
                            .build());
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }

            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
                // On API 9 and 10, only disk, network and leaked-SQLite checks run, and they only
                // log.
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                        .detectDiskReads()
                        .detectDiskWrites()
                        .detectNetwork()
                        .penaltyLog()
                        .build());

                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                        .detectLeakedSqlLiteObjects()
                        .penaltyLog()
                        .build());
            }
        }
    }

    @Override
    public Class<?> registerLocaleReceiver() {
        return MainPageActivity.class;
    }

    @Override
    public Class<?> unregisterLocaleReceiver() {
        return ScoutSplashActivity.class;
    }

    /**
     * Stores the tracker; closeApp passes null to clear it.
     */
    public void setLocationTracker(LocationTracker session){
        this.session = session;
    }

    public LocationTracker getLocationTracker(){
        return session;
    }

    @Override
    public boolean isTestBuild() {
        return true;
    }

    public void openSettings(WelvavexBaseActivity activity) {
        AgDatabase.getInstance(getApplicationContext()).clearUserData();
        // User data is cleared from the database before logout runs.
        ScoutSettingsActivity.logOutUser(activity, true);
    }

    @Override
    public String getPreferenceName() {
        return "connectedfarm";
    }

    @Override
    public void closeApp(WelvavexBaseActivity activity) {
        // Teardown order: analytics tracker closed, database deleted, landmarks reset, location
        // tracker stopped, activity flags set, base closeApp, log service stopped, logger closed,
        // and Session cleared last.
        AgDatabase db = AgDatabase.getInstance(getApplicationContext());
        LandmarkManager manager = LandmarkManager.getInstance(getApplicationContext());
        Session session = Session.getInstance(getApplicationContext());
        AnalyticsTracker.getInstance(getApplicationContext()).close();

        if (db != null) {
            db.deleteDatabase();
        }

        manager.reset();




        // Stopping and then nulling the tracker makes getLocationTracker return null until a new
        // tracker is set.
        LocationTracker s = ((ScoutApplication)getApplicationContext()).getLocationTracker();
        if (s != null) {
            s.stop();
            ((ScoutApplication)getApplicationContext()).setLocationTracker(null);
        }

        // Both flags are set before super.closeApp receives the same activity.
        activity.setExitProperly(true);
        activity.setPromptGps(true);

        super.closeApp(activity);
        stopLogReaderService();
        AppLogger logger = AppLogger.getInstance(getApplicationContext());
        if (logger != null){
            logger.close();
        }
        session.clear();
    }

    @Override
    public void onLanguageSet(String language) {
    }

    /**
     * takePhoto is the request code handed back in onActivityResult. When outputUri is null, the
     * camera app picks the save location. Any exception, such as no camera activity existing, is
     * logged and swallowed, so no result arrives.
     */
    public void takePhoto(Activity activity, int takePhoto, Uri outputUri) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            if (outputUri != null) {
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            } else {
                Log.v("TBA", "Uri = null -> Default location will be used.");
            }
            activity.startActivityForResult(cameraIntent, takePhoto);
        } catch (Exception e) {
            Log.w("TBA", "Error taking photo: " + e);
        }
    }

    /**
     * Size comes from InputStream.available(), the count of bytes readable without blocking. Any
     * exception, such as a null or missing URI, returns 0.
     */
    public int getPhotoSize(Uri _uri) {
        int size = 0;
        try {
            InputStream in = getContentResolver().openInputStream(_uri);
            try {
                size = in.available();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Null is ignored. If the resolver rejects the URI with IllegalArgumentException, its path is
     * deleted as a plain file. A stack trace is printed only if that fallback also fails.
     */
    public void deletePhoto(Uri uri) {
        if (uri != null) {
            try {
                getContentResolver().delete(uri, null, null);
            } catch (IllegalArgumentException e) {
                String uriPath = uri.getPath();
                File f = new File(uriPath);
                boolean deleted = f.delete();
                if (!deleted) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null when external storage is not mounted. The MIME type is always image/jpeg, and
     * DATE_TAKEN expects milliseconds since the epoch.
     */
    public static Uri insertImage(String filePath, String name, String description, long captureTime, Context c) {
        Uri uri = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            ContentValues values = new ContentValues();
            if ( name != null ) {
                values.put(MediaStore.Images.Media.TITLE, name);
                values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            }
            if ( description != null ) {
                values.put(MediaStore.Images.Media.DESCRIPTION, description);
            }
            values.put(MediaStore.Images.Media.DATE_TAKEN, captureTime);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

            uri = c.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            Log.w("TBA","Attempted to create a media uri but no external storage was mounted.");
        }
        return uri;
    }

    /**
     * Get the current application name.
     *
     * @return The name of the current application.
     */
    @Override
    public String getDisplayName() {
        // This R is the one in this package, not the com.welvavex.projectcore.R used by the
        // superclass.
        return getString(R.string.app_name);
    }

    public List<Organization> getEntries() {
        return entries;
    }

    public void setEntries(List<Organization> entries) {
        // Stores the caller's list reference, so later changes to that list show through
        // getEntries.
        this.entries = entries;
    }

    public String getSelectedKey() {
        return selectedKey;
    }

    public void setSelectedKey(String selectedKey) {
        this.selectedKey = selectedKey;
    }

    public void setSelectedId(String selectedKey){
        this.selectedId = selectedKey;
    }

    public String getSelectedId(){
        return selectedId;
    }

    public void setPendingKey(String key) {
        this.pendingKey = key;
    }

    public String getPendingKey() {
        return this.pendingKey;
    }

    /**
     * Resets only the four selection fields. Position fixes and the location tracker are left as
     * they are.
     */
    public void clearSelection() {
        setEntries(null);
        setSelectedId(null);
        setSelectedKey(null);
        setPendingKey(null);
    }

    public void setLastFix(PositionFix primaryLayer) {
        this.primaryLayer = primaryLayer;
    }

    public void setManualPosition(PositionFix secondaryLayer) {
        this.secondaryLayer = secondaryLayer;
    }

    public PositionFix getGpsPosition() {
        return primaryLayer;
    }

    public PositionFix getManualPosition() {
        return secondaryLayer;
    }

    @Override
    protected void onLocaleChanged(String language) {
        Log.i("test","onLocaleChanged:" + language);
        // Reports the locale change to trackEvent with the app category, the user-setting action
        // and the new language string.
        trackEvent(getString(com.welvavex.agmantra.R.string.ScoutCategory_App),getString(com.welvavex.agcore.R.string.CommonAction_UserSetting),language);
    }
    
    protected void stopLogReaderService(){
        //stop log service.
        Intent intent = new Intent(this, LogReaderService.class);
        // stopService targets LogReaderService by its explicit class. If the service is not
        // running, nothing is stopped.
        intent.setAction(LogReaderService.class.getSimpleName());
        this.stopService(intent);

    }

}
