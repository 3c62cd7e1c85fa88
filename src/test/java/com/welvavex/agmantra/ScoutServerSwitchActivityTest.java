package com.welvavex.agmantra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.login.RefreshResult;
import com.welvavex.mobile.android.dialog.InfoEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.TestServer;

@RunWith(RobolectricTestRunner.class)
public class ScoutServerSwitchActivityTest {

    /** Types the other server's URL; a blank entry gives the example URL, and a login then goes to the server chosen. */
    @Test
    public void otherServerIsStoredAndLoginGoesThere() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String stubUrl = "http://127.0.0.1:" + TestServer.use(app).port() + "/";
        Session session = Session.getInstance(app);
        session.setServerType(Session.SERVER_PRODUCTION);

        assertEquals(app.getString(R.string.dnt_example_URL), enterOtherServer(" "));
        assertEquals(stubUrl, enterOtherServer(stubUrl));
        assertEquals(Session.SERVER_OTHER, session.getServerType());

        final boolean[] success = { false };
        final CountDownLatch done = new CountDownLatch(1);
        session.setCredentials("scout@farm.example", "scout-2015", null);
        session.login(new Session.LoginCallback() {
            public void onLoginResult(boolean ok, String message, RefreshResult result) {
                success[0] = ok;
                done.countDown();
            }

            public void onDownloadStage(int stageId) {
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertTrue(success[0]);
    }

    /** Other server, then the URL typed in the entry screen; the Session's other-server URL after it. */
    private static String enterOtherServer(String typed) {
        ScoutServerSwitchActivity activity = Robolectric.buildActivity(ScoutServerSwitchActivity.class).setup().get();
        activity.findViewById(R.id.otherserver).performClick();
        Intent entry = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoEntryActivity.class.getName(), entry.getComponent().getClassName());
        shadowOf(activity).receiveResult(entry, Activity.RESULT_OK, new Intent().putExtra("entrytxt", typed));
        assertTrue(activity.isFinishing());
        return Session.getInstance(activity).getOtherServerUrl();
    }
}
