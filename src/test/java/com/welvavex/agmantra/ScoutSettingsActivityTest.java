package com.welvavex.agmantra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.picklist.PicklistFetcher;
import com.welvavex.start.Host;
import com.welvavex.units.UnitFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScoutSettingsActivityTest {
    static final int HOME = 1, SETTINGS = 2, FEEDBACK = 3, MORE_APPS = 4, ABOUT = 6;

    /** Taps the drawer's row (0 is its header) on the screen on top. */
    static Activity drawer(Host host, int row) {
        ListView menu = (ListView) host.top().findViewById(R.id.left_drawer);
        menu.performItemClick(null, row, row);
        return host.settle().top();
    }

    /** Taps the view, then the row of the list screen it opens; back on the screen before. */
    static Activity choose(Host host, int viewId, int row) {
        host.top().findViewById(viewId).performClick();
        ListView list = (ListView) host.settle().top().findViewById(R.id.listView);
        list.performItemClick(null, row, row);
        return host.settle().top();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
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
        choose(host, R.id.unit_sys_rl, 0);
        assertEquals("Metric", text(settings, R.id.unit_sys_val_tv));
        assertEquals("2.00 ha", PicklistFetcher.formatAmount("20000", app));
        assertEquals("100 m", UnitFormatter.formatDistance(app, 100));

        choose(host, R.id.rl_rec_intervaltime, 3);
        choose(host, R.id.rl_rec_intervaldis, 4);
        settings.findViewById(R.id.rl_auto_within).performClick();
        Activity autoClose = host.settle().top();
        assertTrue(((ToggleButton) autoClose.findViewById(R.id.toggle_autocloseboundary)).isChecked());
        ((ListView) autoClose.findViewById(R.id.listView)).performItemClick(null, 2, 2);
        host.settle();
        assertEquals("25 m", text(settings, R.id.tv_rec_interval_dis_val));
        assertEquals("50 m", text(settings, R.id.tv_auto_within_value));

        drawer(host, HOME);
        assertEquals(50, ScoutSettingsActivity.getAutoCloseDistanceInt(app));
        assertEquals(3, ScoutSettingsActivity.loadIntPreference(app, ScoutSettingsActivity.KEY_REC_INTERVAL_TIME, 1));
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
        Intent send = host.settle().external.get(host.external.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("support@fieldtools.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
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
        assertNull(AgDatabase.getInstance(app).getUser("scout@farm.example"));
        assertNull(AgDatabase.getInstance(app).getOrganization(org));
    }
}
