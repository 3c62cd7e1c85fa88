/*
 * Checks that an uncaught exception passed to CrashHandler is written to the crash log in the
 * cache directory, headed by the app's version.
 */
package com.welvavex.mobile.crash;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @Test
    public void crashLogEntryNamesTheAppVersion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The handler is given a lambda that ignores the thread and error, and it is called
        // directly on the test thread.
        new CrashHandler((thread, error) -> {}, context).uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        String log = new String(Files.readAllBytes(new File(dir, CrashHandler.CRASH_LOG_FILE).toPath()));
        // The log text is the failure message, so a failed check shows what was written.
        assertTrue(log, log.startsWith("Application Version:1.0\n") && log.contains("boom"));
    }
}
