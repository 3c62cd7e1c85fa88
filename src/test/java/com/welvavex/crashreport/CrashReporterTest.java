/*
 * Checks that a crash recorded by CrashHandler is sent to the log service when the app next starts
 * through Host. This holds even though the session ticket from the earlier sign-in has expired on
 * the server's clock. The test waits for the named send thread, then reads the last logReports
 * entry from the StubServer data and the local LogDatabase.
 */
package com.welvavex.crashreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.welvavex.agmantra.api.Session;
import com.welvavex.mobile.android.util.DateFormatter;
import com.welvavex.mobile.crash.CrashHandler;
import com.welvavex.mobile.log.LogDatabase;
import com.welvavex.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import stubserver.StubServer;
import stubserver.TestServer;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    @Test
    public void aCrashIsReportedToTheLogServiceAtTheNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubServer server = TestServer.use(app);
        Session session = Session.getInstance(app);
        session.setCredentials("scout@farm.example", "scout-2015", null); // signed in at an earlier start
        // Signing in first gives the session a ticket, which the clock advance below then makes
        // out of date.
        assertTrue(session.refreshSession(false).success);
        server.advanceClock(2 * 3600 * 1000L); // long ago: the ticket has expired
        // the earlier run crashed: the handler its start installed kept the crash
        new CrashHandler((thread, error) -> { }, app).uncaughtException(Thread.currentThread(), new IllegalStateException("boom at the field edge"));

        new Host(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The sending thread is looked up by name. A null result is allowed, and then there is
        // nothing to wait for.
        Thread sending = DateFormatter.getThread("send crash thread");
        if (sending != null) {
            sending.join();
        }
        List<Map<String, Object>> reports = StubServer.list(server.data, "logReports");
        // Only the newest entry is checked, so reports already in the list make no difference.
        Map<String, Object> report = reports.get(reports.size() - 1);
        assertEquals("DCMDiagLog", report.get("LogType"));
        // The LogData text is passed as the failure message, so a failed check shows what was
        // actually sent.
        assertTrue((String) report.get("LogData"), ((String) report.get("LogData")).contains("boom at the field edge"));
        LogDatabase log = new LogDatabase(app).open();
        // After the send, the crash no longer counts as an error in the local log.
        assertFalse(log.hasErrors()); // sent once
        log.close();
    }
}
