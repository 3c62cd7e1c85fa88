/*
 * Serves as the shared base screen for the app's activities. On creation it obtains the
 * DealerDataCache and DealerManager singletons and, when logging is enabled, starts
 * LogReaderService; on each resume it tries to attach the navigation drawer fragment. Once found,
 * that fragment is consulted by menu handling, configuration changes and the back key. Alert
 * dialogs are shown by launching AlertDialogActivity for a result, and the answers come back
 * through onActivityResult keyed by request code, such as 29 for the exit confirmation raised from
 * the back key. checkGpsPrompt reads phase-out and cut-off times plus localized messages from
 * default shared preferences to show an update or cut-off dialog, with a 24-hour reminder kept in
 * the same preferences.
 */
package com.welvavex.ag;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.welvavex.ag.fragment.HomeMenuFragment;
import com.welvavex.dealer.DealerManager;
import com.welvavex.dealer.store.DealerDataCache;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.dialog.AlertDialogActivity;
import com.welvavex.mobile.android.log.AppLogger;
import com.welvavex.mobile.android.log.LogReaderService;
import com.welvavex.mobile.view.FontLoader;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses customise behaviour by overriding the empty hooks such as readDebuggableFlag,
 * onGpsStateChanged and getIconResId, and by calling setExitOnBack or setToolbarFrozen. The drawer
 * only attaches when the subclass layout contains drawer_layout.
 */
public abstract class AgBaseActivity extends WelvavexBaseActivity {

    public static final int REQUEST_CODE_UPDATE = 10;

    /**
     * A dialog that is created if calling onCreateDialog.
     */
    public transient Dialog dialog = null;
    /**
     * When true and the drawer is closed, a first back press asks for exit confirmation with
     * request code 29 instead of passing the key to the superclass.
     */
    protected boolean exitOnBack = false;

    public DealerManager appStateManager = null;
    public DealerDataCache dealerManager = null;
    protected AppLogger logManager = null;
    protected HomeMenuFragment navigationFragment = null;
    /** The key this app's screens identify themselves with. */
    protected String appKey = null;
    /** When true, the drawer toggle leaves the toolbar's own navigation icon as it is. */
    private boolean toolbarFrozen = false;
    /**
     * Holds whichever update dialog checkGpsPrompt built last, phase-out or cut-off, so that a
     * repeat call and onDestroy can dismiss one that is still visible; dismissing it on destroy
     * keeps its window from leaking past the activity.
     */
    private AlertDialog updateDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cache is built from this activity itself, while the DealerManager is given the
        // application context.
        dealerManager = DealerDataCache.getInstance(this);
        appStateManager = DealerManager.getInstance(getApplicationContext());
        // The log reader service is started only when logging is enabled; hasScreenName is the
        // matching stop call.
        if (configManager.isLogEnabled()) {
            showGpsDialog();
        }
    }

    /**
     * display update dialog if you need
     *
     * @return true if the cut-off dialog is shown
     */
    protected boolean checkGpsPrompt() {
        // Only the cut-off branch sets this to true; a phase-out dialog, a pending reminder,
        // missing message data or a JSON error all return false.
        boolean updateDisplayed = false;
        // Dismissing any dialog still on screen first keeps two update dialogs from stacking when
        // this method runs again.
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
        Calendar calendar = Calendar.getInstance();
        Date currentDateTime = calendar.getTime();
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Both dates default to the current instant when unset. Since after() is false for an
        // equal time, an unset phase-out date shows no dialog at all; if only the cut-off date is
        // unset while phase-out has passed, before() is false for the equal time and the cut-off
        // branch is taken.
        Date phaseOutDate = new Date(defaultPreferences.getLong("appPhaseOutDate", currentDateTime.getTime()));
        Date cutOffDate = new Date(defaultPreferences.getLong("appCutOffDate", currentDateTime.getTime()));

        // Messages are keyed by the bare language code of the default locale, such as "fr", and
        // the stored value must be a JSON object string holding the title and message keys read
        // below.
        String messagesFileString = defaultPreferences.getString(Locale.getDefault().getLanguage(), null);
        // if no localized message is found for the language use the default one
        if (messagesFileString == null) {
            messagesFileString = defaultPreferences.getString("default", null);
        }

        // Without any message JSON, nothing is shown and false is returned, even past the cut-off
        // date.
        if (messagesFileString != null) {
            final String redirectStoreUrl = defaultPreferences.getString("redirectStoreUrl_Android", null);

            try {
                final JSONObject messageJsonObject = new JSONObject(messagesFileString);
                // Example: phase-out stored as yesterday and cut-off as next week gives the
                // phase-out dialog; with cut-off an hour ago, the else branch shows the cut-off
                // dialog instead.
                if (currentDateTime.after(phaseOutDate)) {
                    if (currentDateTime.before(cutOffDate)) {
                        // if we are not cut off from the app yet, display an update notification popup unless a reminder is pending.
                        if (Calendar.getInstance().getTimeInMillis() > PreferenceManager.getDefaultSharedPreferences(this).getLong("updateReminderTime", 0)) {
                            updateDialog = new AlertDialog.Builder(this).create();
                            updateDialog.setCanceledOnTouchOutside(false);
                            // Back presses and outside touches cannot close the dialog; only its
                            // two buttons do, since AlertDialog buttons dismiss the dialog when
                            // pressed.
                            updateDialog.setCancelable(false);
                            updateDialog.setTitle(messageJsonObject.getString("phaseOutMessageTitle"));
                            updateDialog.setMessage(messageJsonObject.getString("phaseOutUserMessage"));
                            updateDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(com.welvavex.agcore.R.string.update_now), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opening the store records no reminder, so the dialog comes
                                    // back on the next check while still inside the phase-out
                                    // window.
                                    bindScrollList(redirectStoreUrl);
                                }
                            });

                            updateDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(com.welvavex.agcore.R.string.remaind_me), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The reminder button postpones this dialog by 24 hours
                                    // through the stored updateReminderTime.
                                    setupWheels();
                                }
                            });
                            updateDialog.show();
                            // Button colours are set after show() because AlertDialog only creates
                            // its buttons when shown; before that, getButton has nothing to
                            // return.
                            updateDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(com.welvavex.agcore.R.color.welvavex_blue));
                            updateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(com.welvavex.agcore.R.color.welvavex_blue));
                            trackEventRes(com.welvavex.agcore.R.string.ShutDownCategory, com.welvavex.agcore.R.string.Action_ShutDownDialog, com.welvavex.agcore.R.string.Event_PhaseOut);
                        }
                    } else {
                        // Past the cut-off, the dialog is shown regardless of any reminder and has
                        // a single neutral button whose label also comes from the message JSON.
                        updateDialog = new AlertDialog.Builder(this).create();
                        updateDialog.setCanceledOnTouchOutside(false);
                        updateDialog.setCancelable(false);
                        updateDialog.setTitle(messageJsonObject.getString("cutoffMessageTitle"));
                        updateDialog.setMessage(messageJsonObject.getString("cutoffUserMessage"));
                        updateDialog.setButton(DialogInterface.BUTTON_NEUTRAL, messageJsonObject.getString("redirectOptionTitle"), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A null URL does nothing and a failed launch is only logged; in
                                // both cases the button press still dismisses the dialog.
                                if (redirectStoreUrl != null) {
                                    try {
                                        Uri applicationStore = Uri.parse(redirectStoreUrl);
                                        Intent storeIntent = new Intent(Intent.ACTION_VIEW, applicationStore);
                                        startActivity(storeIntent);
                                    } catch (Exception e) {
                                        Log.e(TAG, "is update url correct?" + e + ",url:" + redirectStoreUrl);
                                    }
                                }
                            }
                        });
                        updateDialog.show();
                        updateDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(getResources().getColor(com.welvavex.agcore.R.color.welvavex_blue));
                        trackEventRes(com.welvavex.agcore.R.string.ShutDownCategory, com.welvavex.agcore.R.string.Action_ShutDownDialog, com.welvavex.agcore.R.string.Event_ShutDown);
                        updateDisplayed = true;
                    }

                }
            } catch (JSONException e) {
                // A missing key makes getString throw before show() is reached, so no dialog
                // appears and updateDisplayed stays false.
                e.printStackTrace();
            }
        }
        return updateDisplayed;
    }

    /**
     * Computes the reminder deadline as now plus 24 hours. For example, a tap at 09:30 defers the
     * phase-out dialog until 09:30 the next day, and Calendar rolls the day, month or year over as
     * needed.
     */
    private void setupWheels() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, 24);
        long timeChosen = calendar.getTimeInMillis();

        // remind again after this time
        applyTemplateLayout(timeChosen);
    }

    /**
     * Stores the deadline under the same key that checkGpsPrompt compares against. commit writes
     * synchronously, so the value is in place before the next check.
     */
    private void applyTemplateLayout(long timeChosen) {


        SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(this);
        mSettings.edit()
                .putLong("updateReminderTime", timeChosen)
                .commit();
    }

    /**
     * Opens the URL with ACTION_VIEW. A null URL does nothing, and a parse failure or a missing
     * handling activity is caught and logged together with the URL.
     */
    private void bindScrollList(String redirectStoreUrl) {
        if (redirectStoreUrl != null) {
            try {
                Uri applicationStore = Uri.parse(redirectStoreUrl);
                Intent storeIntent = new Intent(Intent.ACTION_VIEW, applicationStore);
                startActivity(storeIntent);
            } catch (Exception e) {
                Log.e(TAG, "is update url correct?" + e + ",url:" + redirectStoreUrl);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Trying the drawer setup on every resume lets it attach once the subclass has set its
        // content view; after the first success, setupNavigationDrawer skips its work because
        // navigationFragment is set.
        hideTimeWheels();
    }

    /**
     * Starts the log reader service.
     */
    protected void showGpsDialog() {
        // The start and stop intents are built the same way, with the service's simple class name
        // as the action.
        Intent serviceIntent = new Intent(this, LogReaderService.class);
        serviceIntent.setAction(LogReaderService.class.getSimpleName());
        startService(serviceIntent);
    }

    /**
     * Stops the log reader service.
     */
    protected void hasScreenName() {
        Intent serviceIntent = new Intent(this, LogReaderService.class);
        serviceIntent.setAction(LogReaderService.class.getSimpleName());
        stopService(serviceIntent);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        switch (id) {
            // Id 79 builds a location-settings prompt whose message has app_name formatted into
            // Gps_Disabled. The themed builder is used from API 22 (LOLLIPOP_MR1) on, and the
            // plain one below that.
            case 79: {
                AlertDialog.Builder alertDialogBuilder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    alertDialogBuilder = new AlertDialog.Builder(this, com.welvavex.agcore.R.style.AlertDialogActivityTheme);
                } else {
                    alertDialogBuilder = new AlertDialog.Builder(this);
                }
                alertDialogBuilder.setTitle(com.welvavex.agcore.R.string.Gps_Title)
                        .setMessage(String.format(getString(com.welvavex.agcore.R.string.Gps_Disabled), getString(com.welvavex.agcore.R.string.app_name)))
                        .setCancelable(true)
                        .setPositiveButton(com.welvavex.agcore.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    // The positive button carries the cancel label and only
                                    // dismisses; the negative button carries the Settings label
                                    // and opens the location source settings.
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(com.welvavex.agcore.R.string.Settings,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        Intent intent = new Intent(
                                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        // FLAG_ACTIVITY_NEW_TASK launches the location settings
                                        // screen as a new task.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }
                                });
                // The created dialog is also kept in the public dialog field, and this method
                // returns that field for every id, including ids passed to the superclass.
                dialog = alertDialogBuilder.create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Displays an Alert Dialog using the default activity.
     *
     * @param requestId   the request id
     * @param title       the title message's string resource id
     * @param messageText the text message
     * @param posId       the Positive Button's string resource id
     * @param negId       the Negative Button's string resource id
     */
    @Override
    public void showAlertDialog(final int requestId, final int title, final String messageText, final int posId, final int negId) {
        showAlertDialogForActivity(null, requestId, title, messageText, posId, negId);
    }

    /**
     * Displays an Alert Dialog
     *
     * @param activity    the activity to display the dialog for
     * @param requestId   the request id
     * @param title       the title message's string resource id
     * @param messageText the text message
     * @param posId       the Positive Button's string resource id
     * @param negId       the Negative Button's string resource id
     */
    @Override
    public void showAlertDialogForActivity(final Activity activity, final int requestId, final int title, final String messageText, final int posId, final int negId) {
        // The dialog is a separate activity, and its answer arrives in onActivityResult under
        // requestId. The extras carry resource ids for the title and buttons, and the message as
        // ready text.
        Intent intent = new Intent(this, AlertDialogActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("messageText", messageText);
        intent.putExtra("pos", posId);
        intent.putExtra("neg", negId);
        // The two flags are distinct bits, so adding them equals OR-ing them. Together they reuse
        // an AlertDialogActivity already in the task, clearing anything above it, instead of
        // creating another instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Every overload in this class passes null here, so each of them reaches
        // startActivityForResult.
        if (activity == null) {
            startActivityForResult(intent, requestId);
        }
    }

    /**
     * Shows the dialog.
     *
     * @param activity    the parent activity
     * @param requestId   the request id
     * @param title       the dialog title message string resource
     * @param messageText the message text to display
     * @param posId       the positive button's text as string resource
     */
    @Override
    public void showAlertDialogForActivity(final Activity activity, final int requestId, final int title, final String messageText, final int posId) {
        // Works like the five-argument form but adds no "neg" extra, so only the title, message
        // and positive button id are sent.
        Intent intent = new Intent(this, AlertDialogActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("messageText", messageText);
        intent.putExtra("pos", posId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (activity == null) {
            startActivityForResult(intent, requestId);
        }
    }

    /**
     * Shows the dialog.
     *
     * @param requestId   the request id
     * @param title       the dialog title message string resource
     * @param messageText the message text as string resource
     * @param posId       the positive button's text as string resource
     * @param negId       the negative button's text as string resource
     */
    @Override
    public void showAlertDialogRes(final int requestId, final int title, final int messageText, final int posId, final int negId) {
        // Resolves the message resource to text here, because AlertDialogActivity receives the
        // message as a String extra.
        showAlertDialogForActivity(null, requestId, title, getString(messageText), posId, negId);
    }

    /**
     * Shows the dialog.
     *
     * @param requestId   the request id
     * @param title       the dialog title message string resource
     * @param messageText the message text as string resource
     * @param posId       the positive button's text as string resource
     */
    @Override
    public void showAlertDialogRes(final int requestId, final int title, final int messageText, final int posId) {
        showAlertDialogForActivity(null, requestId, title, getString(messageText), posId);
    }

    /**
     * Shows the dialog for accessing via the default activity.
     *
     * @param requestId   the request id
     * @param title       the dialog title message string resource
     * @param messageText the message text to display
     * @param posId       the positive button's text as string resource
     */
    @Override
    public void showAlertDialog(final int requestId, final int title, final String messageText, final int posId) {
        showAlertDialogForActivity(null, requestId, title, messageText, posId);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean isOptionsSelected = false;

        // The drawer fragment sees the item first. When it consumes the item, the
        // readDebuggableFlag hook runs and the superclass is skipped.
        if (navigationFragment != null && navigationFragment.onOptionsItemSelected(item)) {
            readDebuggableFlag();
            isOptionsSelected = true;
        } else {
            isOptionsSelected = super.onOptionsItemSelected(item);
        }
        return isOptionsSelected;
    }

    // Called after the navigation drawer has handled a menu item.
    public void readDebuggableFlag() {
    }

    // Called while the navigation drawer slides.
    public void onMenuStateChanged() {
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Must be set before onPostCreate to take effect, since that is the only place the flag is
     * read.
     */
    public void setToolbarFrozen(boolean frozen) {
        toolbarFrozen = frozen;
    }

    @Override
    protected void onPause() {
        if (navigationFragment != null) {
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy, so its window is gone before the
        // activity is torn down.
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Handles the entry text result (request code 1) and the exit confirmation result (request code 29).
     *
     * @param requestCode the request code
     * @param resultCode  the result code
     * @param data        the returned data
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // Request 1 returns text under "entrytxt". Only a nonblank value equal to
            // getEntryText() triggers onGpsStateChanged, passing true when isProVersion is false;
            // a value such as "  " trims to empty and is ignored.
            case 1: {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        final String entryString = data.getExtras().getString("entrytxt");
                        if (entryString != null && entryString.trim().length() > 0 && entryString.equals(this.getEntryText())) {
                            this.onGpsStateChanged(!isProVersion(this));
                        }
                    }
                }
                break;
            }

            // Request 29 is the exit confirmation raised from onKeyDown. Result code 2 closes the
            // app through unregisterSource, and any other result leaves it running.
            case 29:
                if (resultCode == 2) {
                    unregisterSource(AgBaseActivity.class.getSimpleName());
                }
                break;


            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void onGpsStateChanged(boolean add) {
    }

    public void unregisterSource(String className) {
        // The className argument is ignored; the application object is asked to close the app for
        // this activity.
        getWelvavexApp().closeApp(this);
    }


    /**
     * Sets up the navigation drawer fragment if the layout contains a drawer.
     */
    protected void setupNavigationDrawer(int menuId, int menuItemsLocationId, int showStringId, int hideStringId) {
        // Runs only until the fragment is found. Layouts without drawer_layout leave
        // navigationFragment null, which makes every drawer method in this class do nothing.
        if (navigationFragment == null) {
            DrawerLayout menuLayout = (DrawerLayout) findViewById(com.welvavex.agcore.R.id.drawer_layout);
            if (menuLayout != null) {
                navigationFragment = (HomeMenuFragment) getSupportFragmentManager().findFragmentById(menuId);
                // menuItemsLocationId is used as the drawable resource for the drawer shadow at
                // the start edge; hideTimeWheels passes drawer_shadow.
                menuLayout.setDrawerShadow(menuItemsLocationId, Gravity.START);
                Toolbar toolbar = (Toolbar) findViewById(com.welvavex.agcore.R.id.toolbar);
                navigationFragment.setupDrawer(menuLayout, toolbar, showStringId, hideStringId);
            }
        }
    }


    public void hideDrawer() {
        if (navigationFragment != null && navigationFragment.isAdded()) {
            navigationFragment.refreshMenu();
        }
    }

    public void toggleDrawer() {
        if (navigationFragment != null) {
            navigationFragment.openDrawer();
        }
    }

    public boolean isDrawerOpen() {
        return navigationFragment != null && navigationFragment.isDrawerOpen();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle only when the drawer is already set up and the toolbar is not frozen;
        // calling setToolbarFrozen(true) beforehand keeps the toolbar's own navigation icon.
        if (navigationFragment != null && !toolbarFrozen) {
            navigationFragment.syncDrawerToggle();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        if (navigationFragment != null) {
            navigationFragment.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Need to bind BACK KEY to navigation drawer if it is visible.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean keyHandled = false;
        // Only the first down event of a back press is handled, so holding the key does not raise
        // the exit dialog repeatedly. An open drawer takes priority: the press collapses it, and
        // the exit prompt needs another press.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (isDrawerOpen()) {
                navigationFragment.collapseDrawer();
                keyHandled = true;
            } else if (exitOnBack) {
                // Request code 29 ties this prompt to the exit branch in onActivityResult.
                showAlertDialogRes(29, com.welvavex.agcore.R.string.Exit_Title, com.welvavex.agcore.R.string.Exit_Message, com.welvavex.agcore.R.string.Yes, com.welvavex.agcore.R.string.No);
                keyHandled = true;
            } else {
                keyHandled = super.onKeyDown(keyCode, event);
            }
        } else {
            keyHandled = super.onKeyDown(keyCode, event);
        }
        return keyHandled;
    }

    public void onPostCleanup() {
    }

    public void setExitOnBack(boolean exitOnBack) {
        this.exitOnBack = exitOnBack;
    }

    /**
     * Draws the source through a zero-saturation colour matrix onto a new bitmap of the same size.
     * RGB_565 has no alpha channel, so transparent areas of the source do not stay transparent.
     */
    public Bitmap toGrayscale(Bitmap bitmap) {
        int width, height;
        height = bitmap.getHeight();
        width = bitmap.getWidth();

        Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bitmap, 0, 0, paint);
        return bmpGrayscale;
    }


    /**
     * Blurs a copy of the input with the RenderScript intrinsic; the U8_4 element expects
     * four-byte pixels such as ARGB_8888. ScriptIntrinsicBlur accepts radii above 0 up to 25, and
     * any Throwable is printed, after which outputBitmap is returned as it stands: the unblurred
     * copy, or the input itself if copying failed.
     */
    public Bitmap blurBitmap(Context context, int radius, Bitmap inputBitmap) {
        Bitmap outputBitmap = inputBitmap;
        try {
            outputBitmap = Bitmap.createBitmap(inputBitmap);
            RenderScript rs = RenderScript.create(context);
            Allocation inputAllocation = Allocation.createFromBitmap(rs, inputBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            Allocation outputAllocation = Allocation.createTyped(rs, inputAllocation.getType());
            ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            blur.setRadius(radius);
            blur.setInput(inputAllocation);
            blur.forEach(outputAllocation);
            outputAllocation.copyTo(outputBitmap);
            rs.destroy();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return outputBitmap;
    }

    /**
     * Returns a blurred grayscale drawable of the resource given by {@link #getIconResId()}.
     *
     * @return the blurred background
     */
    public Drawable getBlurredBackground(Context context) {
        // Radius 8 lies within the blur's accepted range. The image is blurred first and then
        // converted to grayscale, which also drops alpha.
        int radius = 8;
        int screenHeight = getIconResId();
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), screenHeight);
        bitmap = blurBitmap(context, radius, bitmap);
        BitmapDrawable blurBackground = new BitmapDrawable(toGrayscale(bitmap));
        return blurBackground;

    }

    /**
     * The default -1 names no resource, so getBlurredBackground relies on an override that
     * supplies a drawable id.
     */
    protected int getIconResId() {
        return -1;
    }

    /**
     * character is a string resource id whose text is drawn in the icon font. Three square
     * drawables of the action item size are built from the same glyph: the first with white as its
     * second colour, the other two with the yellow theme colour. They are passed to
     * createStateDrawable in that order.
     */
    public Drawable createActionBarIcon(final int character, final int color) {
        Typeface p = FontLoader.getTypeface(WelvavexBaseApplication.FONT_ICONS_FILE, this);

        int actionBarIconSize = (int) getResources().getDimension(com.welvavex.agcore.R.dimen.action_bar_action_item_size);
        Drawable normal = createTextDrawable(new String[]{getString(character)}, this, actionBarIconSize, actionBarIconSize, new int[]{color}, new int[]{Color.WHITE}, p, new int[]{2},
                android.R.color.transparent, Color.WHITE, 0, false, -1, -1.0f);
        Drawable pressed = createTextDrawable(new String[]{getString(character)}, this, actionBarIconSize, actionBarIconSize, new int[]{color}, new int[]{this.getResources().getColor(com.welvavex.agcore.R.color.welvavex_yellow)}, p, new int[]{2},
                android.R.color.transparent, Color.WHITE, 0, false, -1, -1.0f);
        return createStateDrawable(normal, createTextDrawable(new String[]{getString(character)}, this, actionBarIconSize, actionBarIconSize, new int[]{color}, new int[]{this.getResources().getColor(com.welvavex.agcore.R.color.welvavex_yellow)}, p, new int[]{2},
                android.R.color.transparent, Color.WHITE, 0, false, -1, -1.0f), pressed);
    }

    /**
     * Sets up the navigation drawer with the standard fragment id, shadow drawable and open/close
     * description strings.
     */
    private void hideTimeWheels() {
        setupNavigationDrawer(com.welvavex.agcore.R.id.fragment_navigation_drawer, com.welvavex.agcore.R.drawable.drawer_shadow, com.welvavex.agcore.R.string.navigation_drawer_open, com.welvavex.agcore.R.string.navigation_drawer_close);
    }
}
