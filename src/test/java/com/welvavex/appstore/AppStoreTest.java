package com.welvavex.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.appstore.activity.AppStoreActivity;
import com.welvavex.appstore.model.AppList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.TestServer;

@RunWith(RobolectricTestRunner.class)
public class AppStoreTest {

    /** More apps: the stub server's list less the running app; a tap opens the store page, or the app once it is installed. */
    @Test
    public void listsTheServersAppsAndOpensStoreOrApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.use(app);
        AppStoreManager.instance = null;
        ActivityController<AppStoreActivity> controller = Robolectric.buildActivity(AppStoreActivity.class).setup();
        AppStoreActivity activity = controller.get();
        ListView list = (ListView) activity.findViewById(R.id.app_listview);
        for (int i = 0; i < 200 && (list.getAdapter() == null || list.getChildCount() == 0); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            list.layout(0, 0, 480, 800);
        }
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Field Notes", ((TextView) list.getChildAt(0).findViewById(R.id.app_title)).getText().toString());

        list.getChildAt(0).findViewById(R.id.appCard).performClick();
        assertEquals("https://store.example/apps/fieldnotes", shadowOf(activity).getNextStartedActivity().getDataString());

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.welvavex.fieldnotes";
        shadowOf(app.getPackageManager()).installPackage(installed);
        controller.pause().resume();
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).findViewById(R.id.app_title).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("fieldnotes://open", open.getDataString());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** A server that cannot be reached is reported as 404 with no list. */
    @Test
    public void unreachableServerGives404() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("cdn_url", "http://127.0.0.1:1").commit();
        final Object[] answer = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        AppStoreManager.instance = null;
        AppStoreManager.getInstance(app).fetchApps(new AppStoreManager.ResultCallback() {
            public void onResult(Object result, int responseCode) {
                answer[0] = result;
                answer[1] = responseCode;
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertNull(answer[0]);
        assertEquals(404, answer[1]);
    }
}
