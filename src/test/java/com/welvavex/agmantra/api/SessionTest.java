/*
 * Drives Session against the stub server that TestServer installs for the Robolectric application.
 * The tests cover signing in, refusing a wrong password or a user with no organization, signing in
 * as another user, and renewing a ticket. Each test goes through login, which blocks until the
 * asynchronous callback fires and copies its outcome into the success, error and result fields
 * that the assertions then read. The test that adds a user to the stub's data removes it in a
 * finally block.
 */
package com.welvavex.agmantra.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvavex.agmantra.login.RefreshResult;
import com.welvavex.agmantra.sync.report.ReportSubmitter;
import com.welvavex.agmantra.sync.report.log.LogReport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;
import stubserver.TestServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private StubServer server;
    private Session session;
    /**
     * Written only by the login callback, these hold the latest sign-in's outcome and mean
     * something only after login has returned.
     */
    private boolean success;
    private String error;
    private RefreshResult result;

    @Before
    public void setUp() throws Exception {
        server = TestServer.use(RuntimeEnvironment.getApplication());
        session = Session.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Signs in and waits up to 20 seconds for the callback. A null user skips setCredentials, so
     * the credentials already stored in the session are used again.
     */
    private void login(String user, String password) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        if (user != null) {
            session.setCredentials(user, password, null);
        }
        session.login(new Session.LoginCallback() {
            public void onLoginResult(boolean ok, String message, RefreshResult r) {
                success = ok;
                error = message;
                result = r;
                done.countDown();
            }

            public void onDownloadStage(int stageId) {
            }
        });
        // await returns false on timeout, so a callback that never arrives fails the test here
        // rather than leaving the previous sign-in's fields to be asserted.
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void loginKeepsTheTicketAndRefreshRenewsIt() throws Exception {
        login("scout@farm.example", "scout-2015");
        assertTrue(success);
        String ticket = session.getTicket();
        assertNotNull(ticket);
        assertEquals("101", session.getOrgId());
        assertFalse(result.canImpersonate);

        // A refresh must hand out a different ticket while the organization still validates.
        assertTrue(session.refreshSession(false).success);
        assertNotEquals(ticket, session.getTicket());
        assertTrue(session.validateSession("101"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        login("scout@farm.example", "scout-2016");
        assertFalse(success);
        assertEquals("The user name or password is incorrect.", error);
        assertNull(session.getTicket());
    }

    @Test
    public void aUserOfNoOrganizationIsRefusedAndKeepsNoTicket() throws Exception {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", 9);
        user.put("username", "new@farm.example");
        user.put("password", "new-2015");
        user.put("firstName", "Nora");
        user.put("lastName", "Newman");
        user.put("isMetric", false);
        // The empty organizations list is what this test expects the sign-in to refuse.
        user.put("organizations", new ArrayList<Object>());
        List<Map<String, Object>> users = StubServer.list(server.data, "users");
        users.add(user);
        try {
            login("new@farm.example", "new-2015");
            assertFalse(success);
            assertNull(session.getOrgId());
            assertNull(session.getTicket());
        } finally {
            // Runs whether or not the assertions pass, so the stub's user list is left as it was
            // found.
            users.remove(user);
        }
    }

    @Test
    public void anImpersonatingUserSignsInAsTheChosenUser() throws Exception {
        login("agronomist@farm.example", "agro-2015");
        assertTrue(result.canImpersonate);
        assertEquals("102", session.getOrgId());

        // These two stored values make the next sign-in act for user 1. The assertions show it
        // then gets that user's organization, 101, instead of the agronomist's 102.
        session.putString("impersonate_userID", "1");
        session.putString("is_impersonate_user", "true");
        login(null, null); // as the impersonation dialog does: the same credentials, signing in again
        assertTrue(success);
        assertFalse(result.canImpersonate);
        assertEquals("101", session.getOrgId());
    }

    @Test
    public void expiredTicketIsRefreshedOnTheNextCall() throws Exception {
        login("scout@farm.example", "scout-2015");
        String ticket = session.getTicket();
        // 2 * 3600 * 1000 is 7,200,000 ms, which moves the stub's clock two hours on so the ticket
        // from the sign-in has expired.
        server.advanceClock(2 * 3600 * 1000L);

        LogReport report = new LogReport(LogReport.TYPE_DIAG);
        report.setLogData("GPS fix lost twice");
        // The submission is the next call. It succeeds only once the session has renewed the
        // expired ticket, and the changed ticket below confirms that.
        assertTrue(new ReportSubmitter(RuntimeEnvironment.getApplication()).submitReport(session, report, null));
        assertNotEquals(ticket, session.getTicket());
    }
}
