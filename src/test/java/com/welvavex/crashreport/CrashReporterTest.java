package com.welvavex.crashreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welvavex.agmantra.api.Session;
import com.welvavex.mobile.android.util.DateFormatter;
import com.welvavex.mobile.log.LogDatabase;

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
    public void aCrashIsReportedAtTheNextStart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        StubServer server = TestServer.use(app);
        Session session = Session.getInstance(app);
        session.setCredentials("scout@farm.example", "scout-2015", null);
        assertTrue(session.refreshSession(false).success);

        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> { });
        try {
            CrashReporter.getInstance(app).installHandler();
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom at the field edge"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }

        // as WelvavexBaseActivity does at the next start, with the network up
        CrashReporter.getInstance(app).sendCrashes(app, false, false, true);
        Thread sending = DateFormatter.getThread("send crash thread");
        if (sending != null) {
            sending.join();
        }
        List<Map<String, Object>> reports = StubServer.list(server.data, "logReports");
        Map<String, Object> report = reports.get(reports.size() - 1);
        assertEquals("DCMDiagLog", report.get("LogType"));
        assertTrue((String) report.get("LogData"), ((String) report.get("LogData")).contains("boom at the field edge"));
        LogDatabase log = new LogDatabase(app).open();
        assertFalse(log.hasErrors()); // sent once
        log.close();
    }
}
