/*
 * Runs the flag editor through whole screens driven by Host. Each test signs in, simulates a GPS
 * fix, drops a flag of a named template from the farm map's floating menu and fills its fields.
 * Some tests then return to the map and tap the flag to reopen the editor and read the saved
 * values. dropFlag handles both ways the task's field gets chosen: a confirm dialog or the field
 * list. tapFlag taps at the coordinates of the simulated fix, so it hits the flag dropped there.
 * The tests cover a crop condition flag with a photo, the plant count length limit, the NDVI
 * reference check, and an NDVI flag's crop N percent, calculated values and chart.
 */
package com.welvavex.mobile.android.templates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.welvavex.agmantra.CFFEActivity;
import com.welvavex.agmantra.FarmMapActivity;
import com.welvavex.agmantra.PhotoActivity;
import com.welvavex.agmantra.R;
import com.welvavex.agmantra.encode.thread.EncoderThread;
import com.welvavex.agmantra.flags.FlagFetcher;
import com.welvavex.agmantra.picklist.PicklistFetcher;
import com.welvavex.agmantra.sync.SyncManager;
import com.welvavex.agmantra.sync.service.SyncScheduler;
import com.welvavex.agmantra.upload.UploadThread;
import com.welvavex.mobile.android.dialog.AlertDialogActivity;
import com.welvavex.mobile.android.util.DateFormatter;
import com.welvavex.start.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeatureEditorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        // Resets the listed manager, fetcher, sync and thread classes through Host.forget before
        // each test, so each test starts as in a new process.
        Host.forget(TemplateManager.class, FlagFetcher.class, PicklistFetcher.class, SyncManager.class, SyncScheduler.class, EncoderThread.class, UploadThread.class);
        DateFormatter.setBasePath(null);
    }

    /** Signs in, stands in the field and drops a flag of that template from the map's flag menu. */
    private XMLToUITemplatingActivity dropFlag(Host host, String template) throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.477);
        fix.setLongitude(-84.55);
        fix.setTime(System.currentTimeMillis());
        // The fix sits at the point that tapFlag later taps, so the flag dropped here is the one
        // hit there.
        shadowOf((LocationManager) app.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(fix);
        FarmMapActivity map = (FarmMapActivity) host.settle().top();
        // the first pick starts the task (its field picked), the next one drops the flag
        for (int pick = 0; pick < 2 && host.top() == map; pick++) {
            ViewGroup menu = (ViewGroup) map.findViewById(R.id.multiple_actions_right);
            // The menu is expanded first. The button to click is then found by a title equal to
            // the template name.
            menu.findViewById(com.getbase.floatingactionbutton.R.id.fab_expand_menu_button).performClick();
            host.settle();
            for (int i = 0; i < menu.getChildCount(); i++) {
                View fab = menu.getChildAt(i);
                if (fab instanceof FloatingActionButton && template.equals(((FloatingActionButton) fab).getTitle())) {
                    fab.performClick();
                }
            }
            if (host.settle().top() instanceof AlertDialogActivity) { // the field it stands in, for the task
                // android.R.id.button1 is the dialog's positive button, which accepts the field
                // offered.
                ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
            } else if (host.top() instanceof CFFEActivity) { // none found there: the task's field, from all fields
                host.top().findViewById(R.id.toggle_clientfram).performClick();
                host.top().findViewById(R.id.tv_field).performClick();
                ((SwipeRefreshLayout.OnRefreshListener) host.settle().top()).onRefresh();
                // Alarms are fired after the refresh, and only then is the list searched for the
                // row reading North 40.
                ListView fields = (ListView) host.fireAlarms().top().findViewById(R.id.cffelist);
                for (int i = 0; i < fields.getChildCount(); i++) {
                    if ("North 40".equals(((TextView) fields.getChildAt(i).findViewById(R.id.tv_cffe_list_entry)).getText().toString())) {
                        fields.performItemClick(fields.getChildAt(i), i, 0);
                    }
                }
                // done_btn comes from the agcore R class, not from this app's R.
                host.settle().top().findViewById(com.welvavex.agcore.R.id.done_btn).performClick();
            }
            host.settle();
        }
        // Throws ClassCastException if the rounds ended on anything other than the editor.
        return (XMLToUITemplatingActivity) host.top();
    }

    private static void pick(Host host, View row, String item) {
        row.performClick();
        // The picklist opens as a new top activity. Its entries are matched with equals against
        // getItemAtPosition, and the match is clicked.
        ListView list = (ListView) host.settle().top().findViewById(R.id.lst_picklist);
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        host.settle();
    }

    /** Shows the map at the flag and taps it with a finger. */
    private static void tapFlag(Host host, FarmMapActivity map) {
        org.osmdroid.views.MapView view = (org.osmdroid.views.MapView) map.findViewById(R.id.mapview);
        map.centerAt(41.477, -84.55);
        host.settle();
        // The map is drawn once, at the view's size, before its projection is asked for the flag's
        // pixel.
        view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        android.graphics.Point at = view.getProjection().toPixels(new org.osmdroid.util.GeoPoint(41.477, -84.55), null);
        long now = android.os.SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same spot, 10 pixels above the flag's point, make a
        // single tap.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, at.x, at.y - 10, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, at.x, at.y - 10, 0));
        host.settle();
    }

    @Test
    public void flagValuesAndPhotoAreSavedAndShownAgainFromTheMap() throws Exception {
        Host host = Host.signIn(app);
        XMLToUITemplatingActivity editor = dropFlag(host, "Crop Condition");
        FarmMapActivity map = host.find(FarmMapActivity.class);
        pick(host, editor.findViewById(R.id.rl_lst_crop), "Soybeans");
        pick(host, editor.findViewById(R.id.rl_lst_growthstage), "Vegetative");
        ((EditText) editor.findViewById(R.id.txt_plantcount)).setText("12");
        ((EditText) editor.findViewById(R.id.txt_notes)).setText("Weak stand");
        editor.findViewById(R.id.img_camera).performClick();
        // the camera app: writes the photo where PhotoActivity asked for it
        Activity photo = host.settle().top();
        // host.external records intents aimed at apps outside this one, and the newest of them is
        // the camera request.
        Intent camera = host.external.get(host.external.size() - 1);
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        // Writes a 64 by 48 blue JPEG at quality 90 to the path taken from EXTRA_OUTPUT.
        try (FileOutputStream out = new FileOutputStream(shot.getPath())) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Returning RESULT_OK with the camera intent tells PhotoActivity that the photo at that
        // path is ready.
        shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);
        host.settle().top().findViewById(com.welvavex.agcore.R.id.done_btn).performClick();
        // Saving returns to the very same map instance, not a new one.
        assertSame(map, host.settle().top());

        // Reopening from the map must show the editor filled with the saved values.
        tapFlag(host, map);
        editor = (XMLToUITemplatingActivity) host.top();
        assertEquals("Soybeans", text(editor, R.id.txt_crop_val));
        assertEquals("Vegetative", text(editor, R.id.txt_growthstage_val));
        assertEquals("12", text(editor, R.id.txt_plantcount));
        assertEquals("Weak stand", text(editor, R.id.txt_notes));
        // Counting the outside intents first shows whether the camera click below asks for a new
        // photo.
        int cameras = host.external.size();
        editor.findViewById(R.id.img_camera).performClick();
        // the kept photo is shown, no new one is taken
        assertTrue(host.settle().top() instanceof PhotoActivity);
        assertEquals(cameras, host.external.size());
        // The imguri extra given to PhotoActivity must point at a file that exists on disk.
        assertTrue(new File(Uri.parse(host.top().getIntent().getStringExtra("imguri")).getPath()).isFile());
    }

    @Test
    public void plantCountTakesFiveDigits() throws Exception {
        EditText count = (EditText) dropFlag(Host.signIn(app), "Crop Condition").findViewById(R.id.txt_plantcount);
        // Typing one character at a time goes through the field's input limit, which keeps the
        // first five of the seven digits.
        for (char digit : "1234567".toCharArray()) {
            count.append(String.valueOf(digit));
        }
        assertEquals("12345", count.getText().toString());
    }

    @Test
    public void ndviReferenceFlagIsRefusedWithoutItsReading() throws Exception {
        Host host = Host.signIn(app);
        XMLToUITemplatingActivity editor = dropFlag(host, "NDVI Reference");
        // Saving without a reference reading must open an alert with the ndvi_warning_ref_enter
        // text instead of returning to the map.
        editor.findViewById(com.welvavex.agcore.R.id.done_btn).performClick();
        Activity alert = host.settle().top();
        assertEquals(app.getString(R.string.ndvi_warning_ref_enter), alert.getIntent().getStringExtra("messageText"));
        // Confirming the alert returns to the same editor instance.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertSame(editor, host.settle().top());
        ((EditText) editor.findViewById(R.id.txt_ndvi_ref)).setText("0.8");
        editor.findViewById(com.welvavex.agcore.R.id.done_btn).performClick();
        // With a reading of 0.8 in place, the same save now reaches the map.
        assertTrue(host.settle().top() instanceof FarmMapActivity);
    }

    @Test
    public void ndviFlagTakesTheCropsNPercentAndShowsTheNRateChart() throws Exception {
        Host host = Host.signIn(app);
        XMLToUITemplatingActivity editor = dropFlag(host, "NDVI");
        FarmMapActivity map = host.find(FarmMapActivity.class);
        editor.findViewById(R.id.rl_lst_crop).performClick();
        Activity list = host.settle().top();
        EditText nPercent = (EditText) list.findViewById(R.id.ednpre);
        // Clearing the field first makes each append add one digit, so the range check sees 1,
        // then 15, then 150.
        nPercent.setText("");
        nPercent.append("1");
        nPercent.append("5");
        nPercent.append("0"); // 150 % is out of range: the 0 is refused
        assertEquals("15", nPercent.getText().toString());
        list.findViewById(com.welvavex.agcore.R.id.done_btn).performClick();
        assertSame(editor, host.settle().top());
        // No crop is picked in the list, and Corn is what the editor then shows.
        assertEquals("Corn", text(editor, R.id.txt_crop_val));
        ((EditText) editor.findViewById(R.id.txt_ndvi_ref)).setText("0.8");
        ((EditText) editor.findViewById(R.id.txt_ndvi_nonref)).setText("0.6");
        ((EditText) editor.findViewById(R.id.txt_navi_soil)).setText("0.1");
        ((EditText) editor.findViewById(R.id.txt_navi_nue)).setText("55");
        ((EditText) editor.findViewById(R.id.txt_navi_max_yield)).setText("150");
        editor.findViewById(com.welvavex.agcore.R.id.done_btn).performClick();
        assertSame(map, host.settle().top());

        tapFlag(host, map);
        editor = (XMLToUITemplatingActivity) host.top();
        // the readings are kept, the response index (0.8 / 0.6) and the N rate calculated from them
        assertEquals("0.8", text(editor, R.id.txt_ndvi_ref));
        // 0.8 / 0.6 is 1.333…, shown to two decimals as 1.33.
        assertEquals("1.33", text(editor, R.id.txtresponseindex));
        assertEquals("781.5", text(editor, R.id.txtnrate)); // with the crop's 15 % N
        editor.findViewById(R.id.rl_lst_crop).performClick();
        assertEquals("15", text(host.settle().top(), R.id.ednpre)); // the crop's N % is kept
        // The list is left with discard before the chart is opened.
        host.top().findViewById(R.id.discard_btn).performClick();
        host.settle();
        // For an NDVI flag, the camera button opens NDVIChartActivity instead of PhotoActivity.
        editor.findViewById(R.id.img_camera).performClick();
        View chart = host.settle().top().getWindow().getDecorView();
        assertTrue(host.top() instanceof NDVIChartActivity);
        // The chart window is drawn into a bitmap of its own size and written out as a PNG, and
        // nothing about the image is asserted.
        Bitmap screen = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(screen));
        // mkdirs creates target/screens if it is missing, so the FileOutputStream can open the
        // file.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/ndvi-chart.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Also works for EditText fields, since EditText extends TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
