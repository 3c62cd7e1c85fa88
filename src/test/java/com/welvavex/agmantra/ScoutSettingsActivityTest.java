/*
 * Settings-area tests, each reached through the drawer of a signed-in or login Host. The helpers
 * drawer, choose and text tap a drawer row, pick a row on a list screen and read a TextView. The
 * tests cover unit and interval settings and their persistence, the mails for the log and for
 * feedback, clearing app data, changing organization, the help and web pages with their domain
 * rules, the mini tour, more apps, and the distance and area formatters. page polls the help
 * screen's WebView until a URL has loaded, since some pages first fetch the safe domains.
 */
package com.welvavex.agmantra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welvavex.ag.settings.HelpActivity;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.Organization;
import com.welvavex.agmantra.picklist.PicklistFetcher;
import com.welvavex.appstore.AppStoreManager;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.start.Host;
import com.welvavex.units.UnitFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScoutSettingsActivityTest {
    /**
     * These are drawer row positions, with row 0 as the header.
     */
    static final int HOME = 1, SETTINGS = 2, FEEDBACK = 3, MORE_APPS = 4, ABOUT = 6;

    /** Taps the drawer's row (0 is its header) on the screen on top. */
    static Activity drawer(Host host, int row) {
        ListView menu = (ListView) host.top().findViewById(R.id.left_drawer);
        // The item click needs no view, just the row position and id.
        menu.performItemClick(null, row, row);
        return host.settle().top();
    }

    /** Taps the view, then the row of the list screen it opens; back on the screen before. */
    static void choose(Host host, int viewId, int row) {
        host.top().findViewById(viewId).performClick();
        // The list screen that the view opens is the top activity after settling, and its list has
        // the id listView.
        ListView list = (ListView) host.settle().top().findViewById(R.id.listView);
        list.performItemClick(null, row, row);
        host.settle();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Units, record intervals and auto-close from the drawer's settings: shown in the unit chosen, kept for the next visit and read by the map and recorder. */
    @Test
    public void unitsIntervalsAndAutoClose() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host host = Host.signIn(app);
        // the stub server's user works in imperial units
        assertEquals("4.94 ac", PicklistFetcher.formatAmount("20000", app));
        Activity settings = drawer(host, SETTINGS);
        assertEquals("Imperial", text(settings, R.id.unit_sys_val_tv));
        // Row 0 of the unit list is Metric. Afterwards the same 20000 m² reads "2.00 ha" and 100 m
        // reads "100 m".
        choose(host, R.id.unit_sys_rl, 0);
        assertEquals("Metric", text(settings, R.id.unit_sys_val_tv));
        assertEquals("2.00 ha", PicklistFetcher.formatAmount("20000", app));
        assertEquals("100 m", UnitFormatter.formatDistance(app, 100));

        // Row 3 of the time list shows "10 sec" and row 4 of the distance list shows "25 m", as
        // checked below.
        choose(host, R.id.rl_rec_intervaltime, 3);
        choose(host, R.id.rl_rec_intervaldis, 4);
        settings.findViewById(R.id.rl_auto_within).performClick();
        Activity autoClose = host.settle().top();
        // Auto-close starts switched on, and row 2 of its list gives 50 m.
        assertTrue(((ToggleButton) autoClose.findViewById(R.id.toggle_autocloseboundary)).isChecked());
        ((ListView) autoClose.findViewById(R.id.listView)).performItemClick(null, 2, 2);
        host.settle();
        assertEquals("25 m", text(settings, R.id.tv_rec_interval_dis_val));
        assertEquals("50 m", text(settings, R.id.tv_auto_within_value));

        // Leaving for home and reading the static getters shows that the values were saved as
        // preferences, not just shown on the screen.
        drawer(host, HOME);
        assertEquals(50, ScoutSettingsActivity.getAutoCloseDistanceInt(app));
        // The time interval is stored as 3, the row picked, and is shown as "10 sec".
        assertEquals(3, ScoutSettingsActivity.loadIntPreference(app, ScoutSettingsActivity.KEY_REC_INTERVAL_TIME, 1));
        // A new visit to settings reads all four values back from storage.
        settings = drawer(host, SETTINGS);
        assertEquals("Metric", text(settings, R.id.unit_sys_val_tv));
        assertEquals("10 sec", text(settings, R.id.tv_rec_interval_time_val));
        assertEquals("25 m", text(settings, R.id.tv_rec_interval_dis_val));
        assertEquals("50 m", text(settings, R.id.tv_auto_within_value));
    }

    /** Send log: a mail to support with the log, the database and the dealer database zipped. */
    @Test
    public void sendLogByMail() throws Exception {
        Host host = Host.signIn(RuntimeEnvironment.getApplication());
        drawer(host, SETTINGS).findViewById(R.id.send_log).performClick();
        // The last external intent is a chooser, and its EXTRA_INTENT is the send intent that
        // carries the mail.
        Intent send = host.settle().external.get(host.external.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("support@fieldtools.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // One attached file, the zip, which must not be empty.
        assertEquals(1, files.size());
        assertTrue(new File(files.get(0).getPath()).length() > 0);
    }

    /** Clear app data, confirmed: the user is logged out to the login screen and his data is gone. */
    @Test
    public void clearAppDataLogsOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host host = Host.signIn(app);
        String org = Session.getInstance(app).getOrgId();
        assertNotNull(AgDatabase.getInstance(app).getOrganization(org));
        drawer(host, SETTINGS).findViewById(R.id.clear_app).performClick();
        host.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.settle().top() instanceof ScoutLoginActivity);
        assertTrue(Session.getInstance(app).needsLogin());
        // Both the user and the organization records are gone from the database after logout.
        assertNull(AgDatabase.getInstance(app).getUser("scout@farm.example"));
        assertNull(AgDatabase.getInstance(app).getOrganization(org));
    }

    /** Settings' organization row: the other of the user's two organizations is picked and its map opens. */
    @Test
    public void changeOrganization() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host host = Host.toLogin(app);
        Activity login = host.top();
        ((EditText) login.findViewById(R.id.et_usename)).setText("agronomist@farm.example");
        ((EditText) login.findViewById(R.id.et_password)).setText("agro-2015");
        login.findViewById(R.id.btn_login).performClick();
        host.settle();
        // he may sign in as another user: he signs in as himself
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_login_as_me).performClick();
        // The mini tour shows after this login. Discarding it leaves the map on top.
        host.settleUntil(() -> host.top() instanceof MiniTourActivity).top().findViewById(R.id.discard_btn).performClick();
        host.settle();
        assertEquals("102", Session.getInstance(app).getOrgId());
        drawer(host, SETTINGS).findViewById(R.id.change_orgid).performClick();
        ListView orgs = (ListView) host.settle().top().findViewById(R.id.listView);
        assertEquals(2, orgs.getAdapter().getCount());
        // The row for 101 is picked by its id, since the order of the two organizations is not
        // fixed.
        int other = ((Organization) orgs.getAdapter().getItem(0)).getId().equals("101") ? 0 : 1;
        orgs.performItemClick(null, other, other);
        // Picking the organization opens its map, and the session's organization becomes 101.
        assertTrue(host.settleUntil(() -> host.top() instanceof FarmMapActivity).top() instanceof FarmMapActivity);
        assertEquals("101", Session.getInstance(app).getOrgId());
    }

    /** The page the help screen on top shows, once it has loaded (a web page after the safe domains are fetched). */
    static WebView page(Host host) throws InterruptedException {
        WebView web = (WebView) ((ViewGroup) host.settle().top().findViewById(R.id.dashboard)).getChildAt(0);
        // Up to 100 rounds of 100 ms allow about 10 s for a URL to load. If none loads, the web
        // view is still returned and the caller's URL assertion fails.
        for (int i = 0; i < 100 && shadowOf(web).getLastLoadedUrl() == null; i++) {
            Thread.sleep(100);
            host.settle();
        }
        return web;
    }

    /** About from the drawer: the version; help and legal notices from the assets; data use on the web, where only the portal's safe domains open; the mini tour's five pages. */
    @Test
    public void aboutOpensHelpLegalDataUseAndTour() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host host = Host.signIn(app);
        Activity about = drawer(host, ABOUT);
        // The version text comes from the package's version name.
        assertEquals("Version 1.0.1", text(about, R.id.versionInfo));
        about.findViewById(R.id.help).performClick();
        WebView web = page(host);
        assertEquals("file:///android_asset/en/Scout-Help.html", shadowOf(web).getLastLoadedUrl());
        // a link to a part of a local page opens the page itself
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/en/legalnotices.html#data"));
        // The handled link loads the page without its "#data" fragment.
        assertEquals("file:///android_asset/en/legalnotices.html", shadowOf(web).getLastLoadedUrl());
        host.top().finish();
        host.settle();
        about.findViewById(R.id.legal_notices).performClick();
        assertEquals("file:///android_asset/en/legalnotices.html", shadowOf(page(host)).getLastLoadedUrl());
        host.top().finish();
        host.settle();
        about.findViewById(R.id.data_use).performClick();
        web = page(host);
        assertEquals("https://www.fieldportal.example/DataUse", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false lets the WebView load the URL itself and true means the client handles it, so the
        // vendor docs domain loads and elsewhere.example does not.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://docs.vendor.example/a"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://elsewhere.example/"));
        host.top().finish();
        host.settle();

        about.findViewById(R.id.highlights).performClick();
        MiniTourActivity tour = (MiniTourActivity) host.settle().top();
        // Each of the five tour pages must carry its string as its image's content description.
        int[] pages = { R.string.mini_tour_1, R.string.mini_tour_2, R.string.mini_tour_3, R.string.mini_tour_4, R.string.mini_tour_5 };
        for (int i = 0; i < pages.length; i++) {
            // Moving the pager and settling creates that page's fragment, so its view can be read.
            tour.viewPager.setCurrentItem(i);
            host.settle();
            View shown = tour.pagerAdapter.getItem(i).getView();
            assertEquals(app.getString(pages[i]), shown.findViewById(R.id.txt_mini_img).getContentDescription());
        }
        tour.findViewById(R.id.discard_btn).performClick();
        // Discarding the tour returns to the About screen.
        assertEquals(about, host.settle().top());
    }

    /** Feedback from the drawer: a mail to support with the text typed, the app and the user. */
    @Test
    public void feedbackByMail() throws Exception {
        Host host = Host.signIn(RuntimeEnvironment.getApplication());
        Activity feedback = drawer(host, FEEDBACK);
        ((EditText) feedback.findViewById(R.id.feedback_text)).setText("Flags vanish");
        feedback.findViewById(R.id.send_feedback).performClick();
        // The last external intent is a chooser, and its EXTRA_INTENT is the feedback mail.
        Intent mail = host.settle().external.get(host.external.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(ScoutFeedbackActivity.SUPPORT_EMAIL2, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Send Feedback: Scout", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is the typed text, a blank line, the app name, then the user's email on the
        // next line.
        assertEquals("Flags vanish\n\nScout\nscout@farm.example", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** More apps from the drawer: the stub server's list less the running app; a tap opens the store page, or the app once it is installed. */
    @Test
    public void moreAppsOpensStoreOrApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The store manager's singleton is reset so this test fetches the app list afresh from the
        // stub server.
        AppStoreManager.instance = null;
        Host host = Host.signIn(app);
        Activity moreApps = drawer(host, MORE_APPS);
        ListView list = (ListView) moreApps.findViewById(R.id.app_listview);
        // The list is laid out by hand so its rows exist as child views for getChildAt.
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Field Notes", text(list.getChildAt(0), R.id.app_title));
        list.getChildAt(0).findViewById(R.id.appCard).performClick();
        // While the app is not installed, a tap on the card opens its store page.
        assertEquals("https://store.example/apps/fieldnotes", host.settle().external.get(host.external.size() - 1).getDataString());

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.welvavex.fieldnotes";
        // The shadow package manager now reports the app as installed.
        shadowOf(app.getPackageManager()).installPackage(installed);
        // Leaving and coming back rebuilds the list with the new install state.
        drawer(host, HOME);
        list = (ListView) drawer(host, MORE_APPS).findViewById(R.id.app_listview);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).findViewById(R.id.app_title).performClick();
        Intent open = host.settle().external.get(host.external.size() - 1);
        assertEquals("fieldnotes://open", open.getDataString());
        // Once the app is installed, the tap opens it through its own URI in a new task.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** Imperial: feet, miles past a mile, acres, auto-close labels read as feet; metric: metres up to 1000 m, then km, hectares; auto-close off gives 0 m. */
    @Test
    public void distanceAndAreaRules() {
        WelvavexBaseApplication app = (WelvavexBaseApplication) RuntimeEnvironment.getApplication();
        app.setUnitSystem(WelvavexBaseApplication.UNIT_SYSTEM_IMPERIAL, app);
        // 100 m is 100 / 0.3048 ≈ 328.08 ft, and 2000 m is 2000 / 1609.344 ≈ 1.24 mi, so past a
        // mile the unit switches to miles.
        assertEquals("328.08 ft", ScoutSettingsActivity.formatDistance(app, 100));
        assertEquals("1.24 mi", ScoutSettingsActivity.formatDistance(app, 2000));
        assertEquals(4.94, ScoutSettingsActivity.convertAreaValue(app, 20000, 2), 1e-9);
        // The auto-close distance is 3 in imperial and 10 in metric. That fits a label of 10 read
        // as feet and cut to whole metres: 10 × 0.3048 = 3.048 → 3.
        assertEquals(3, ScoutSettingsActivity.getAutoCloseDistanceInt(app));
        app.setUnitSystem(WelvavexBaseApplication.UNIT_SYSTEM_METRIC, app);
        // 1000 m still shows in metres with two decimals, while 1500 m becomes "1.50 km".
        assertEquals("1000.00 m", ScoutSettingsActivity.formatDistance(app, 1000));
        assertEquals("1.50 km", ScoutSettingsActivity.formatDistance(app, 1500));
        assertEquals(2.0, ScoutSettingsActivity.convertAreaValue(app, 20000, 2), 1e-9);
        assertEquals(10, ScoutSettingsActivity.getAutoCloseDistanceInt(app));
        // commit() writes at once, so the getter on the next line reads auto-close as off and
        // returns 0.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_close_bnry", false).commit();
        assertEquals(0, ScoutSettingsActivity.getAutoCloseDistanceInt(app));
    }

    /** A web page while the portal's safe domains cannot be fetched: only the portal itself opens. */
    @Test
    public void unreachablePortalLeavesOnlyThePortal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host host = Host.toLogin(app);
        // A local port with nothing listening makes the fetch of the safe domains fail.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("cdn_url", "http://127.0.0.1:1").commit();
        host.top().startActivity(new Intent(app, ScoutHelpActivity.class).putExtra(HelpActivity.EXTRA_URL, "https://www.fieldportal.example/DataUse"));
        WebView web = page(host);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false lets the WebView load the URL and true means the client handles it.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://app.portal.example/fields"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.fieldportal.example/DataUse"));
    }

    /** A help page is shown again when its screen is made anew (the device turned). */
    @Test
    public void helpPageStaysWhenTheScreenIsMadeAnew() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.toLogin(app);
        // setup() shows the help screen with a bare asset file name as its URL.
        ActivityController<ScoutHelpActivity> help = Robolectric.buildActivity(ScoutHelpActivity.class,
                new Intent(app, ScoutHelpActivity.class).putExtra(HelpActivity.EXTRA_URL, "Scout-Help.html")).setup();
        // recreate() destroys the screen and makes a new one from its saved state. Idling the
        // looper lets the new web view load.
        help.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = (WebView) ((ViewGroup) help.get().findViewById(R.id.dashboard)).getChildAt(0);
        // The bare name resolves to the English asset URL on the recreated screen.
        assertEquals("file:///android_asset/en/Scout-Help.html", shadowOf(web).getLastLoadedUrl());
    }
}
