package com.welvavex.start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.TestServer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start under Robolectric, its host: launches the manifest's launcher activity
 * under the manifest's Application, with the app's server setting pointed at the stub server that
 * it starts on 127.0.0.1, runs it as Android would (Host) until it waits for the user, and writes
 * a PNG of each screen it reached to target/screens/. Run it with: mvn -q test -Dtest=ProgramStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("stub server: http://127.0.0.1:" + TestServer.use(app).port() + "/");
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            System.out.println("The program cannot start yet: the manifest names no launcher activity.");
            return;
        }
        Class<? extends Activity> launcher;
        try {
            launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("The program cannot start yet: its launcher activity "
                    + intent.getComponent().getClassName() + " is not in the build (see README).");
            return;
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        Host host = new Host(intent);
        int screen = 1;
        for (Activity activity : host.started) {
            File png = new File(dir, String.format("%02d-%s.png", screen++, activity.getClass().getSimpleName()));
            writePng(activity.getWindow().getDecorView(), png);
            System.out.println("screen: " + activity.getClass().getName() + " -> " + png);
        }
        System.out.println("waiting for the user on " + host.top().getClass().getName());
    }

    private static void writePng(View root, File png) throws Exception {
        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
