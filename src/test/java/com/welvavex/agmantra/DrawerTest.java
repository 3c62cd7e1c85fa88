/*
 * Tests for the navigation drawer of the signed-in app. They check the header's user and
 * organization names, open each item's screen, change the organization and log out. Every action
 * goes through choose, which opens the drawer fragment of the current top screen and clicks the
 * item whose target class matches. That click is followed by host.settle().
 */
package com.welvavex.agmantra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.ag.menu.MenuItem2;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.fragment.ScoutHomeMenuFragment;
import com.welvavex.mobile.android.dialog.ChangeOrgDialog;
import com.welvavex.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The navigation drawer of the signed-in app: its header, its items' screens, change of organization, log out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawerTest {
    /**
     * The Robolectric application, used for sign-in and for reading the Session.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The drawer shows the user and the organization, and each item opens its screen. */
    @Test
    public void showsUserAndOrgAndOpensEachItemsScreen() throws Exception {
        Host host = Host.signIn(app);
        assertEquals("Sam Fielder", text(host, R.id.username));
        assertEquals("North Field Farms", text(host, R.id.ssoid));
        // Each screen is reached from the drawer of the screen left on top by the step before. The
        // map comes last, so the loop ends on it.
        for (Class<?> screen : new Class<?>[] { ScoutSettingsActivity.class, ScoutFeedbackActivity.class, ScoutMoreAppsActivity.class,
                ScoutDealerActivity.class, ScoutAboutActivity.class, FarmMapActivity.class }) {
            choose(host, screen);
            assertTrue(screen + " not opened: " + host.top(), screen.isInstance(host.top()));
        }
    }

    /** A user of two organizations (who signs in as himself) changes to the other one, whose clients he then sees. */
    @Test
    public void changeOrganizationSwitchesOrg() throws Exception {
        // This user belongs to two organizations and signs in as himself, skipping the mini tour.
        Host host = StartTest.logIn(StartTest.atLogin(app), "agronomist@farm.example", "agro-2015");
        ((ScoutLoginActivity) host.top()).getSupportFragmentManager().findFragmentByTag("Impersonation_Fragment")
                .getView().findViewById(R.id.btn_login_as_me).performClick();
        host.settleUntil(() -> host.top() instanceof MiniTourActivity).top().findViewById(R.id.discard_btn).performClick();
        assertEquals("River Valley Growers", text(host.settle(), R.id.ssoid));
        choose(host, ChangeOrgDialog.class);
        ListView orgs = (ListView) host.top().findViewById(R.id.listView);
        // Every row whose text contains the organization name is clicked, since the loop does not
        // stop at the first match.
        for (int i = 0; i < orgs.getCount(); i++) {
            if (String.valueOf(orgs.getItemAtPosition(i)).contains("North Field Farms")) {
                orgs.performItemClick(null, i, i);
            }
        }
        // settleUntil returns the host, so top() can be read in the same expression.
        assertTrue(host.settleUntil(() -> host.top() instanceof FarmMapActivity).top() instanceof FarmMapActivity);
        // After the change, the session's org id is "101", and the drawer header names the new
        // organization.
        assertEquals("101", Session.getInstance(app).getOrgId());
        assertEquals("North Field Farms", text(host, R.id.ssoid));
        CFFEActivityTest.fieldSelection(host);
        // row() throws unless the new organization's client is listed.
        CFFEActivityTest.row(StartTest.list(host, R.id.tv_client), "Miller"); // the organization's clients
    }

    /** Log out returns to the login screen. */
    @Test
    public void logOutReturnsToLogin() throws Exception {
        Host host = Host.signIn(app);
        // The drawer item that targets MainPageActivity logs out. The session then needs a new
        // login.
        choose(host, MainPageActivity.class);
        assertTrue(host.top() instanceof ScoutLoginActivity);
        assertTrue(Session.getInstance(app).needsLogin());
    }

    private static ScoutHomeMenuFragment drawer(Activity screen) {
        // The fragment is looked up by the drawer's id on the given screen, which must be a
        // FragmentActivity.
        return (ScoutHomeMenuFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
    }

    private static String text(Host host, int id) {
        return ((TextView) drawer(host.top()).getView().findViewById(id)).getText().toString();
    }

    /** Opens the drawer of the screen on top and taps the item for screen. */
    static void choose(Host host, Class<?> screen) {
        drawer(host.top()).openDrawer();
        ListView items = (ListView) drawer(host.top()).getView().findViewById(R.id.left_drawer);
        // Position 0 is never checked. The first item whose target class is the screen is clicked,
        // and an AssertionError is thrown if none matches.
        for (int i = 1; i < items.getCount(); i++) {
            if (((MenuItem2) items.getItemAtPosition(i)).getTargetClass() == screen) {
                items.performItemClick(null, i, i);
                host.settle();
                return;
            }
        }
        throw new AssertionError("no drawer item for " + screen);
    }
}
