/*
 * Tests of the server switch screen. One test walks the whole path from login through the
 * developer-only settings to the other-server entry and then logs in on the stub server. The other
 * builds the screen directly and feeds it a blank entry result. The first test turns dev mode on
 * and turns it off in a finally block, so a failed assertion does not leave dev mode on.
 */
package com.welvavex.agmantra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.welvavex.agmantra.api.Session;
import com.welvavex.mobile.DebugSettings;
import com.welvavex.mobile.android.dialog.InfoEntryActivity;
import com.welvavex.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScoutServerSwitchActivityTest {

    /** Login screen, settings (behind the dev password), server: the stub server's URL typed as the other server, then a login there. */
    @Test
    public void switchToOtherServerAndLogIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Dev mode opens the settings behind the developer password.
        DebugSettings.getInstance(app).setDevMode(true);
        try {
            Host host = Host.toLogin(app);
            // The stub URL is saved before anything changes, because this test types it back in as
            // the other server.
            String stubUrl = Session.getInstance(app).getOtherServerUrl();
            Session session = Session.getInstance(app);
            // Production is set first, so the switch to SERVER_OTHER asserted below can only come
            // from the entry.
            session.setServerType(Session.SERVER_PRODUCTION);
            host.top().findViewById(R.id.settings_btn).performClick();
            Activity settings = host.settle().top();
            // With no user signed in, clearing app data is disabled.
            assertFalse(settings.findViewById(R.id.clear_app).isEnabled());
            settings.findViewById(R.id.change_server).performClick();
            host.settle().top().findViewById(R.id.otherserver).performClick();
            host.settle();
            // The other-server entry is the latest AlertDialog, and its ednewvalue field takes the
            // URL.
            AlertDialog entry = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) entry.findViewById(R.id.ednewvalue)).setText(stubUrl);
            entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Activity login = host.settle().top();
            // Confirming the entry returns to login with the server type and URL both saved in the
            // session.
            assertTrue(login instanceof ScoutLoginActivity);
            assertEquals(Session.SERVER_OTHER, session.getServerType());
            assertEquals(stubUrl, session.getOtherServerUrl());

            ((EditText) login.findViewById(R.id.et_usename)).setText("scout@farm.example");
            ((EditText) login.findViewById(R.id.et_password)).setText("scout-2015");
            login.findViewById(R.id.btn_login).performClick();
            // The login runs against the stub URL, and the test waits until the map opens.
            assertNotNull(host.settleUntil(() -> host.find(FarmMapActivity.class) != null).find(FarmMapActivity.class));
        } finally {
            DebugSettings.getInstance(app).setDevMode(false);
        }
    }

    /** A blank entry gives the example URL. */
    @Test
    public void blankOtherServerGivesTheExample() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setup() creates, starts and resumes the screen, so its views can be clicked.
        ScoutServerSwitchActivity activity = Robolectric.buildActivity(ScoutServerSwitchActivity.class).setup().get();
        activity.findViewById(R.id.otherserver).performClick();
        // The next started activity is the text entry screen for the URL.
        Intent entry = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoEntryActivity.class.getName(), entry.getComponent().getClassName());
        // An entry of a single space counts as blank: the screen finishes and the session's
        // other-server URL becomes the example URL string.
        shadowOf(activity).receiveResult(entry, Activity.RESULT_OK, new Intent().putExtra("entrytxt", " "));
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.dnt_example_URL), Session.getInstance(app).getOtherServerUrl());
    }
}
