/*
 * Tests for creating crop seasons from the field selection screen. They add an org crop in the
 * crop picker, choose a crop and a year on wheel pickers, and set a stop date on a date wheel.
 * They then check the toasts, the stub server's records, the stored end date, the new picklist
 * entry and that a duplicate season is refused. Wheels are moved by synthetic touch drags, not by
 * setting items, and every tap is followed by host.settle(). A second test signs in as a user
 * whose organization has no crops and checks that the picker's Done does nothing.
 */
package com.welvavex.agmantra;

import static com.welvavex.agmantra.CFFEActivityTest.openList;
import static com.welvavex.agmantra.CFFEActivityTest.row;
import static com.welvavex.agmantra.CFFEActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.MotionEvent;
import android.widget.ListView;

import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.CropSeason;
import com.welvavex.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Map;

import kankan.wheel.widget.WheelView;
import stubserver.StubServer;
import stubserver.TestServer;

/** Adding org crops and a crop season from the selection screen, with the wheel pickers. */
@RunWith(RobolectricTestRunner.class)
public class CropSeasonAdditionActivityTest {

    /** Drags a wheel of the screen on top by some items (positive: on to later items), as a finger does. */
    private static void drag(Host host, int wheelId, int items) {
        // The step is a fifth of the wheel's height, and at least 1 px so that a wheel with zero
        // height still moves. The finger moves up by items × step from y 5000. With a height of
        // 250 and items 1, the step is 50 and the finger goes from 5000 to 4950. Down, move and up
        // share downTime 0 at 0, 10 and 20 ms.
        WheelView wheel = (WheelView) host.top().findViewById(wheelId);
        int step = Math.max(1, wheel.getHeight() / 5);
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 5000, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 5000 - items * step, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 5000 - items * step, 0));
    }

    /** On the crop season form: picks the org's second crop and last year on the wheels. */
    private static void pickSecondCropLastYear(Host host) {
        // Opens the crop and year picker, moves the crop wheel one item on and the year wheel one
        // item back, and confirms with Done.
        host.top().findViewById(R.id.crop_season_value).performClick();
        host.settle();
        drag(host, R.id.wheel_crop, 1);
        drag(host, R.id.wheel_year, -1);
        host.top().findViewById(R.id.done_btn).performClick();
        host.settle();
    }

    @Test
    public void aCropSeasonOfANewOrgCropIsCreatedOnceWithItsDatesAndAppearsInThePicklist() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host host = Host.signIn(app);
        StubServer server = TestServer.use(app);
        CFFEActivity cffe = CFFEActivityTest.fieldSelection(host);
        // The list is opened once so that the crops and crop seasons are synced, then closed with
        // back.
        openList(host, R.id.tv_crop_season); // the crops and crop seasons come
        host.top().onBackPressed();
        host.settle();
        cffe.findViewById(R.id.btn_create_cropseason).performClick();
        host.settle();
        CropSeasonAdditionActivity form = (CropSeasonAdditionActivity) host.top();

        form.findViewById(R.id.add_crops_label).performClick();
        host.settle();
        ListView crops = (ListView) host.top().findViewById(R.id.lst_picklist);
        // Picking Soybeans and pressing Done creates an org crop on the server with cropID 2.
        crops.performItemClick(row(crops, "Soybeans"), crops.indexOfChild(row(crops, "Soybeans")), 0);
        host.top().findViewById(R.id.done_btn).performClick();
        host.settle();
        assertEquals("added.", ShadowToast.getTextOfLatestToast());
        assertTrue(StubServer.find(StubServer.list(server.data, "orgCrops"), "cropID", 2L) != null);

        pickSecondCropLastYear(host);
        int year = Calendar.getInstance().get(Calendar.YEAR) - 1;
        // The form shows the year first and the crop second, for example "2024 Soybeans" when last
        // year is 2024.
        assertEquals(year + " Soybeans", text(form, R.id.crop_season_value));
        form.findViewById(R.id.stop_seasontime).performClick();
        host.settle();
        DatePickerActivity dates = (DatePickerActivity) host.top();
        // Moving the stop 400 days back from 31 December puts it before the start, so Done is
        // refused with a toast and the date screen stays on top.
        drag(host, R.id.endday, -400); // the stop before the start (1 January)
        dates.findViewById(R.id.timeset).performClick();
        host.settle();
        assertEquals("The start must not be after the stop.", ShadowToast.getTextOfLatestToast());
        assertEquals(dates, host.top());
        // Moving 300 days on leaves the stop 100 days before 31 December of last year at
        // 23:59:59.999. The Calendar steps below build that same value.
        drag(host, R.id.endday, 300);
        dates.findViewById(R.id.timeset).performClick();
        host.settle();
        Calendar stop = Calendar.getInstance();
        stop.set(year, Calendar.DECEMBER, 31, 23, 59, 59);
        stop.set(Calendar.MILLISECOND, 999);
        stop.add(Calendar.DAY_OF_YEAR, -100);
        assertEquals(android.text.format.DateFormat.getDateFormat(app).format(stop.getTime()), text(form, R.id.stop_seasontime));

        form.findViewById(R.id.done_btn).performClick();
        host.settle();
        // On the selection screen the crop comes first and the year second.
        assertEquals("Soybeans " + year, text(cffe, R.id.tv_crop_season));
        Map<String, Object> onServer = StubServer.find(StubServer.list(server.data, "cropSeasons"), "harvestYear", (long) year);
        assertEquals(2L, onServer.get("masterCropID"));
        CropSeason season = AgDatabase.getInstance(app).getCropSeason(((Number) onServer.get("iD")).longValue(), "101");
        // The season is found on the server by harvest year, then loaded from the device database
        // with org "101", and its end date must equal the computed stop.
        assertEquals(stop.getTime(), season.getEndDate());

        cffe.findViewById(R.id.btn_create_cropseason).performClick(); // drops the selection
        // row() throws unless the new season appears in the refreshed list.
        row(openList(host, R.id.tv_crop_season), "Soybeans " + year);
        host.top().onBackPressed();
        host.settle();
        cffe.findViewById(R.id.btn_create_cropseason).performClick();
        host.settle();
        pickSecondCropLastYear(host);
        host.top().findViewById(R.id.done_btn).performClick();
        host.settle();
        // Making the same crop and year again is refused with a toast, and the form stays open.
        assertEquals("already exists.", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof CropSeasonAdditionActivity);
    }

    /** In an organization without crops, the crop picker's Done has nothing to return and leaves it open. */
    @Test
    public void withoutCropsTheCropPickersDoneLeavesItOpen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A user of two organizations signs in as himself through the impersonation fragment and
        // skips the mini tour.
        Host host = StartTest.logIn(StartTest.atLogin(app), "agronomist@farm.example", "agro-2015");
        ((ScoutLoginActivity) host.top()).getSupportFragmentManager().findFragmentByTag("Impersonation_Fragment")
                .getView().findViewById(R.id.btn_login_as_me).performClick();
        host.settleUntil(() -> host.top() instanceof MiniTourActivity).top().findViewById(R.id.discard_btn).performClick();
        host.settle();
        CFFEActivityTest.fieldSelection(host).findViewById(R.id.btn_create_cropseason).performClick();
        host.settle();
        host.top().findViewById(R.id.crop_season_value).performClick();
        host.settle();
        CropYearPickerActivity picker = (CropYearPickerActivity) host.top();
        // Done with no crop picked leaves the picker open and on top.
        picker.findViewById(R.id.done_btn).performClick();
        host.settle();
        assertFalse(picker.isFinishing());
        assertEquals(picker, host.top());
    }
}
