package com.welvavex.agmantra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.fragment.LayerSelectFragment;
import com.welvavex.agmantra.history.HorizontalListView;
import com.welvavex.agmantra.model.Task;
import com.welvavex.mobile.android.dialog.AlertDialogActivity;
import com.welvavex.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.TestServer;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The start from the launcher against the stub server: splash, EULA, login, sign-up, GPS prompt, update offer, cut-off, exit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static Host launch(Application app) throws Exception {
        TestServer.use(app);
        return new Host(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** The first start shows the splash, sets up the database and shows the EULA page from the assets. */
    @Test
    public void firstStartShowsEula() throws Exception {
        Host host = launch(app);
        assertTrue(host.started.get(1) instanceof ScoutSplashActivity);
        assertTrue(host.top() instanceof ScoutEulaActivity);
        assertTrue(AgDatabase.getInstance(app).isDatabaseReady(app));
        WebView page = ((WebViewFragment) host.top().getFragmentManager().findFragmentById(R.id.dashboard)).getWebView();
        assertEquals("file:///android_asset/en/eula.html", shadowOf(page).getLastLoadedUrl());
    }

    /** Declining the EULA ends the app. */
    @Test
    public void decliningEulaEndsApp() throws Exception {
        Host host = launch(app);
        host.top().findViewById(R.id.disclaim_cancel).performClick();
        assertNull(host.settle().top());
    }

    /**
     * Accepting it opens login; the seeded user's login opens the map with the organization's data:
     * its field on the field selection, a task the server held before in the field's history, its
     * crops to add.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void loginOpensMapWithTheOrgsData() throws Exception {
        StubServer.list(TestServer.use(app).data, "fieldFeatures").add((Map<String, Object>) StubServer.parse("{\"iD\":\"s1\",\"org\":101,"
                + "\"orgID\":101,\"task\":\"Early walk\",\"collectedUTC\":\"" + Instant.now().minus(5, ChronoUnit.DAYS) + "\",\"fieldID\":1,"
                + "\"cropSeasonID\":1,\"hasImageData\":false,\"featureType\":\"Point\",\"geometry\":{\"type\":\"Point\",\"coordinates\":"
                + "[-84.55,41.477]},\"templateType\":\"Weeds\",\"templateData\":{\"templateType\":\"Weeds\"}}"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(LayerSelectFragment.LAYERS_PREF_KEY, 1 | 4).commit(); // history on
        Host host = Host.signIn(app);
        FarmMapActivity map = (FarmMapActivity) host.top();
        CFFEActivity cffe = CFFEActivityTest.fieldSelection(host);
        CFFEActivityTest.pick(host, list(host, R.id.tv_client), "Miller");
        assertEquals("North 40", CFFEActivityTest.text(cffe, R.id.tv_field));
        CFFEActivityTest.pick(host, list(host, R.id.tv_crop_season), "Corn 2015");
        cffe.findViewById(R.id.done_btn).performClick();
        host.settle();

        map.findViewById(R.id.txt_history).performClick();
        host.settle();
        HorizontalListView tasks = (HorizontalListView) map.getSupportFragmentManager().findFragmentByTag("history_fragment").getView().findViewById(R.id.listview);
        assertEquals(1, tasks.getListAdapter().getCount());
        assertEquals("Early walk", ((Task) tasks.getListAdapter().getItem(0)).getTitle());

        View create = CFFEActivityTest.fieldSelection(host).findViewById(R.id.btn_create_cropseason);
        create.performClick(); // drops the map's crop season
        create.performClick();
        host.settle().top().findViewById(R.id.add_crops_label).performClick();
        CFFEActivityTest.row((ListView) host.settle().top().findViewById(R.id.lst_picklist), "Soybeans");
    }

    /** Taps a row of the selection screen and gives the list it opens. */
    static ListView list(Host host, int row) {
        host.top().findViewById(row).performClick();
        return (ListView) host.settle().top().findViewById(host.top() instanceof CFFEListActivity ? R.id.cffelist : R.id.lst_picklist);
    }

    /** A wrong password shows the server's error; an empty field is refused before any request. */
    @Test
    public void wrongPasswordAndEmptyField() throws Exception {
        Host host = logIn(atLogin(app), "scout@farm.example", "");
        assertEquals(app.getString(R.string.Username_Password_Empty_error), message(host));
        assertEquals("The user name or password is incorrect.", message(logIn(host, "scout@farm.example", "wrong")));
        assertTrue(host.top() instanceof ScoutLoginActivity);
    }

    /** Sign-up refuses a short password and a confirmation that differs, then creates the account on the server and signs in with it. */
    @Test
    public void signUpCreatesAccountThatLogsIn() throws Exception {
        Host host = atLogin(app);
        host.top().findViewById(R.id.signup).performClick();
        SignUpActivity signUp = (SignUpActivity) host.settle().top();
        int[] fields = { R.id.et_firstname, R.id.et_lastname, R.id.signup_email, R.id.et_password, R.id.verify_et_password };
        String[] values = { "Dana", "Plant", "dana@farm.example", "Ab1#", "Ab1#" };
        for (int i = 0; i < fields.length; i++) {
            ((EditText) signUp.findViewById(fields[i])).setText(values[i]);
        }
        signUp.findViewById(R.id.signup).performClick();
        assertEquals(app.getString(R.string.registration_error_passwords_not_strong), ShadowToast.getTextOfLatestToast());
        ((EditText) signUp.findViewById(R.id.et_password)).setText("Field#2015");
        signUp.findViewById(R.id.signup).performClick();
        assertEquals(app.getString(R.string.registration_error_passwords_mismatch), ShadowToast.getTextOfLatestToast());
        ((EditText) signUp.findViewById(R.id.verify_et_password)).setText("Field#2015");
        signUp.findViewById(R.id.signup).performClick();
        host.settleUntil(() -> host.top() instanceof MiniTourActivity).top().findViewById(R.id.discard_btn).performClick();
        assertTrue(host.settle().top() instanceof FarmMapActivity);
        assertEquals("dana@farm.example", Session.getInstance(app).getUserName());
    }

    /** A super user signs in as a user found by search: the map opens in that user's organization. */
    @Test
    public void superUserImpersonatesFoundUser() throws Exception {
        Host host = logIn(atLogin(app), "agronomist@farm.example", "agro-2015");
        View dialog = ((ScoutLoginActivity) host.top()).getSupportFragmentManager().findFragmentByTag("Impersonation_Fragment").getView();
        ((EditText) dialog.findViewById(R.id.et_impersonate_user_name)).setText("fielder");
        ListView users = (ListView) dialog.findViewById(R.id.username_list);
        host.settle();
        assertEquals(1, users.getCount());
        users.performItemClick(null, 0, 0);
        host.settleUntil(() -> host.top() instanceof MiniTourActivity).top().findViewById(R.id.discard_btn).performClick();
        assertTrue(host.settle().top() instanceof FarmMapActivity);
        assertEquals("101", Session.getInstance(app).getOrgId());
        assertEquals("Sam Fielder", Session.getInstance(app).getDisplayName());
    }

    /** A cut-off date in the server's upgrade data shows the cut-off dialog, which cannot be closed but leads to the store. */
    @Test
    @SuppressWarnings("unchecked")
    public void cutOffDateStopsApp() throws Exception {
        Map<String, Object> upgrade = (Map<String, Object>) TestServer.use(app).data.get("appUpgrade");
        upgrade.put("appPhaseOutDate", "01/01/2015");
        upgrade.put("appCutOffDate", "06/01/2015");
        try {
            Host host = atLogin(app);
            android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Scout has expired", shadowOf(dialog).getTitle());
            assertFalse(shadowOf(dialog).isCancelable());
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            assertEquals("https://store.example/apps/scout", host.settle().external.get(0).getDataString());
        } finally {
            upgrade.remove("appPhaseOutDate");
            upgrade.remove("appCutOffDate");
        }
    }

    /** With the GPS off, the start offers the location settings, once. */
    @Test
    public void withTheGpsOffTheStartOffersTheLocationSettingsOnce() throws Exception {
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Host host = atLogin(app);
        List<android.app.AlertDialog> offers = new ArrayList<>();
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof android.app.AlertDialog && app.getString(com.welvavex.agcore.R.string.Gps_Title)
                    .equals(String.valueOf(shadowOf((android.app.AlertDialog) shown).getTitle()))) {
                offers.add((android.app.AlertDialog) shown);
            }
        }
        assertEquals(1, offers.size());
        offers.get(0).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, host.settle().external.get(0).getAction());
    }

    /** A newer version on the server: the login screen offers it, once a day. */
    @Test
    @SuppressWarnings("unchecked")
    public void theLoginScreenOffersANewerVersionOnceADay() throws Exception {
        Map<String, Object> version = (Map<String, Object>) TestServer.use(app).data.get("versionInfo");
        version.put("versionCode", 2);
        version.put("content", "Scout 2.0");
        try {
            Host host = atLogin(app);
            android.app.AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(offer.isShowing());
            assertEquals("Scout 2.0", shadowOf(offer).getMessage().toString());
            offer.dismiss();
            host.finishAll();
            ShadowDialog.reset();
            assertTrue(launch(app).top() instanceof ScoutLoginActivity); // the same day: no offer
            for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
                assertFalse(shown instanceof android.app.AlertDialog
                        && "Scout 2.0".equals(String.valueOf(shadowOf((android.app.AlertDialog) shown).getMessage())));
            }
        } finally {
            version.put("versionCode", 1);
            version.put("content", "Scout 1.0");
        }
    }

    /** Back on the map (home) asks to exit; yes ends the app, which starts again at login. */
    @Test
    public void backOnHomeAsksToExit() throws Exception {
        Host host = Host.signIn(app);
        host.top().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(app.getString(R.string.Exit_Message), message(host.settle()));
        assertNull(host.top());
        assertTrue(launch(app).top() instanceof ScoutLoginActivity);
    }

    /** The start up to the login screen, the EULA accepted. */
    static Host atLogin(Application app) throws Exception {
        Host host = launch(app);
        host.top().findViewById(R.id.disclaim_accept).performClick();
        assertTrue(host.settle().top() instanceof ScoutLoginActivity);
        return host;
    }

    /** Types the user and password on the login screen on top and logs in. */
    static Host logIn(Host host, String user, String password) {
        ((EditText) host.top().findViewById(R.id.et_usename)).setText(user);
        ((EditText) host.top().findViewById(R.id.et_password)).setText(password);
        host.top().findViewById(R.id.btn_login).performClick();
        return host.settle();
    }

    /** The alert on top: its message, then it is closed with its button. */
    static String message(Host host) {
        assertTrue(host.top() instanceof AlertDialogActivity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        return text;
    }
}
