package com.welvavex.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.welvavex.ag.imagecache.ImageLoader;
import com.welvavex.agmantra.FarmMapActivity;
import com.welvavex.agmantra.MiniTourActivity;
import com.welvavex.agmantra.ScoutEulaActivity;
import com.welvavex.agmantra.ScoutLoginActivity;
import com.welvavex.agmantra.boundary.BoundaryManager;
import com.welvavex.agmantra.encode.thread.EncoderThread;
import com.welvavex.agmantra.flags.FlagFetcher;
import com.welvavex.agmantra.landmark.LandmarkManager;
import com.welvavex.agmantra.lookup.LookupManager;
import com.welvavex.agmantra.picklist.PicklistFetcher;
import com.welvavex.agmantra.sync.SyncManager;
import com.welvavex.agmantra.sync.service.SyncScheduler;
import com.welvavex.agmantra.upload.UploadThread;
import com.welvavex.mobile.android.templates.TemplateManager;
import com.welvavex.agmantra.R;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.TestServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host's part of running the app under Robolectric, as Android does it: starts each activity
 * of the app that an activity starts (pausing the one it covers), hands a finished activity's
 * result back to the one that asked for it and resumes the one it uncovers, and runs the main
 * looper and the app's own threads until the app waits for the user; a finished activity is paused,
 * stopped and destroyed. Intents for other apps (store, settings, browser) are kept in {@link #external}.
 */
public final class Host {
    /** Each activity of the app started so far, in order. */
    public final List<Activity> started = new ArrayList<>();
    /** The intents started for other apps. */
    public final List<Intent> external = new ArrayList<>();
    private final List<Activity> running = new ArrayList<>();
    private final Map<Activity, Activity> callers = new HashMap<>();
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private final Set<Activity> paused = new HashSet<>();
    /** The result of each finished activity as it stood when it finished (Android sends it then). */
    private final Map<Activity, Object[]> results = new HashMap<>();
    private final Set<Thread> others = new HashSet<>(Thread.getAllStackTraces().keySet());

    public Host(Intent intent) {
        warmUpGraphics();
        launch(intent, null, -1);
        settle();
    }

    /**
     * The program's start with the app pointed at the stub server, up to the map: the EULA
     * accepted, the user signed in, the first start's mini tour closed.
     */
    public static Host signIn(Application app, String user, String password) throws IOException, InterruptedException {
        Host host = toLogin(app);
        ((EditText) host.top().findViewById(R.id.et_usename)).setText(user);
        ((EditText) host.top().findViewById(R.id.et_password)).setText(password);
        host.top().findViewById(R.id.btn_login).performClick();
        host.settleUntil(() -> host.top() instanceof MiniTourActivity).top().findViewById(R.id.discard_btn).performClick();
        host.settle();
        if (!(host.top() instanceof FarmMapActivity)) {
            throw new AssertionError("not at the map: " + host.top());
        }
        return host;
    }

    /** The program's start with the app pointed at the stub server, up to the login screen (the EULA accepted). */
    public static Host toLogin(Application app) throws IOException, InterruptedException {
        TestServer.use(app);
        forget(BoundaryManager.class, SyncManager.class, SyncScheduler.class, ImageLoader.class, LookupManager.class,
                PicklistFetcher.class, EncoderThread.class, UploadThread.class, TemplateManager.class, FlagFetcher.class,
                LandmarkManager.class);
        Host host = new Host(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        host.settleUntil(() -> host.top() instanceof ScoutEulaActivity).top().findViewById(R.id.disclaim_accept).performClick();
        return host.settleUntil(() -> host.top() instanceof ScoutLoginActivity);
    }

    /** The seeded scout's sign-in (organization 101). */
    public static Host signIn(Application app) throws IOException, InterruptedException {
        return signIn(app, "scout@farm.example", "scout-2015");
    }

    /**
     * As at a new process's start (also done by {@link #toLogin}): forgets the singletons (static "instance") of these classes
     * that an earlier test's application made, since Robolectric keeps statics between tests.
     */
    public static void forget(Class<?>... singletons) {
        try {
            for (Class<?> type : singletons) {
                java.lang.reflect.Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity on top, the one the user sees. */
    public Activity top() {
        return running.isEmpty() ? null : running.get(running.size() - 1);
    }

    /** The topmost running activity of that class, or null. */
    public <T extends Activity> T find(Class<T> type) {
        for (int i = running.size() - 1; i >= 0; i--) {
            if (type.isInstance(running.get(i))) {
                return type.cast(running.get(i));
            }
        }
        return null;
    }

    public boolean isRunning(Activity activity) {
        return running.contains(activity);
    }

    /**
     * Runs the app until nothing has happened for over a second and none of its own threads is at
     * work (at most about a minute).
     */
    public Host settle() {
        for (int quiet = 0, rounds = 0; quiet < 12 && rounds < 400; rounds++) {
            boolean changed = runTasks();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            if (step() | changed | working()) {
                quiet = 0;
            } else {
                quiet++;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return this;
    }

    /** What the system broadcasts when the device is on a network (a Wi-Fi one). */
    public static Intent networkConnected() {
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    /** The app closed and started again, signed in: a signed-in start schedules the background sync and watches the network. */
    public Host startAgain() {
        Application app = RuntimeEnvironment.getApplication();
        finishAll();
        return new Host(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** The user leaves: each running screen is paused, stopped and destroyed, top first (the map's tile threads end). */
    public void finishAll() {
        for (int i = running.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = controllers.get(running.get(i));
            if (!paused.contains(running.get(i))) {
                controller.pause();
            }
            controller.stop().destroy();
        }
        running.clear();
    }

    /** Runs the app until done holds (at most about a minute). */
    public Host settleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            runTasks();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            step();
            Thread.sleep(100);
        }
        return settle();
    }

    /**
     * Runs the main looper's tasks that are due one at a time, keeping each finished activity's result
     * before the next task (a dialog's onDismiss) can set another: Android hands on a result as it stands at finish().
     */
    private boolean runTasks() {
        boolean changed = false;
        for (int tasks = 0; tasks < 1000 && !shadowOf(Looper.getMainLooper()).isIdle(); tasks++) {
            keepResults();
            shadowOf(Looper.getMainLooper()).runOneTask();
            changed |= step();
        }
        return changed;
    }

    /** Time passes: the alarms the app set go off, and the services they start run as the system runs them. */
    public Host fireAlarms() throws Exception {
        Application app = top().getApplication();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            alarm.operation.send();
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started)
                    .create().startCommand(0, 1);
        }
        return settle();
    }

    /** True while a thread that the app started runs the app's code (one that only sleeps does not count). */
    private boolean working() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (!others.contains(thread.getKey()) && thread.getKey().getState() != Thread.State.TIMED_WAITING) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().startsWith("com.welvavex.")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The host's native graphics look up their JNI classes on first use; done here once on the main
     * thread, not by several of the app's image threads at once (which aborts the JVM).
     */
    private static void warmUpGraphics() {
        try {
            File png = File.createTempFile("warm", ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            BitmapFactory.decodeFile(png.getPath()).copyPixelsToBuffer(ByteBuffer.allocate(4));
            png.delete();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void keepResults() {
        for (Activity activity : running) {
            if (activity.isFinishing() && !results.containsKey(activity)) {
                results.put(activity, new Object[] {shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent()});
            }
        }
    }

    private boolean step() {
        boolean changed = false;
        // Robolectric keeps one list of started intents; the screen on top is the one that started them
        for (ShadowActivity.IntentForResult next; top() != null && (next = shadowOf(top()).getNextStartedActivityForResult()) != null; ) {
            launch(next.intent, top(), next.requestCode);
            changed = true;
        }
        for (Activity activity : new ArrayList<>(running)) {
            if (activity.isFinishing()) {
                keepResults();
                // what it started (on its own thread) just before it finished
                for (ShadowActivity.IntentForResult next; activity == top() && (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                    launch(next.intent, activity, next.requestCode);
                }
                running.remove(activity);
                if (!paused.remove(activity)) {
                    controllers.get(activity).pause();
                }
                Activity caller = callers.get(activity);
                if (caller != null && requestCodes.get(activity) >= 0 && running.contains(caller)) {
                    Object[] result = results.get(activity);
                    shadowOf(caller).callOnActivityResult(requestCodes.get(activity), (Integer) result[0], (Intent) result[1]);
                }
                if (top() != null && paused.remove(top())) {
                    controllers.get(top()).resume();
                }
                controllers.get(activity).stop().destroy();
                changed = true;
            }
        }
        return changed;
    }

    private void launch(Intent intent, Activity caller, int requestCode) {
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (NullPointerException | ClassNotFoundException e) {
            external.add(intent);
            return;
        }
        if (caller != null && paused.add(caller)) {
            controllers.get(caller).pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        Activity activity = controller.get();
        controllers.put(activity, controller);
        started.add(activity);
        running.add(activity);
        callers.put(activity, caller);
        requestCodes.put(activity, requestCode);
    }
}
