/*
 * Checks that AppStoreManager.fetchApps reports a server it cannot connect to as response code 404
 * with a null result. It points the cdn_url preference at a loopback port and waits on a latch for
 * the callback.
 */
package com.welvavex.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppStoreTest {

    /** A server that cannot be reached is reported as 404 with no list. */
    @Test
    public void unreachableServerGives404() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("cdn_url", "http://127.0.0.1:1").commit();
        final Object[] answer = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        // Drops the kept manager so that getInstance builds a new one for this application after
        // the preference change.
        AppStoreManager.instance = null;
        AppStoreManager.getInstance(app).fetchApps(new AppStoreManager.ResultCallback() {
            public void onResult(Object result, int responseCode) {
                answer[0] = result;
                answer[1] = responseCode;
                done.countDown();
            }
        });
        // Fails if no callback arrives within 20 seconds; the result array is read only after the
        // latch opens.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertNull(answer[0]);
        assertEquals(404, answer[1]);
    }
}
