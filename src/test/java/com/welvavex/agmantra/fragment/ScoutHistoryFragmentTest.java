package com.welvavex.agmantra.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.welvavex.agmantra.DatePickerActivity;
import com.welvavex.agmantra.FarmMapActivity;
import com.welvavex.agmantra.R;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.history.HorizontalListView;
import com.welvavex.agmantra.history.filter.FilterItem;
import com.welvavex.agmantra.history.filter.HistoryFeatureFilter;
import com.welvavex.agmantra.model.Task;
import com.welvavex.mobile.android.map.overlay.FlagOverlay;
import com.welvavex.mobile.android.map.overlay.PathOverlay2;
import com.welvavex.mobile.android.map.overlay.PolygonOverlay;
import com.welvavex.start.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.WheelView;
import stubserver.StubServer;
import stubserver.TestServer;

/** The map's history panel, opened from the start with the history layer on and a field picked. */
@RunWith(RobolectricTestRunner.class)
public class ScoutHistoryFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Host> hosts = new ArrayList<>();
    private List<Map<String, Object>> features;

    /** A task's flag on the server's field 1 in crop season 1, collected days ago. */
    private void addTask(String id, String template, int days) {
        addTask(id, template, days, "Point", "[-84.55,41.477]");
    }

    /** A task's feature of that geometry type and coordinates on the server's field 1 in crop season 1, collected days ago. */
    @SuppressWarnings("unchecked")
    private void addTask(String id, String template, int days, String type, String coordinates) {
        String collected = Instant.now().minus(days, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString();
        features.add((Map<String, Object>) StubServer.parse("{\"iD\":\"h" + id + "\",\"org\":101,\"orgID\":101,\"task\":\"" + template
                + " walk\",\"collectedUTC\":\"" + collected + "\",\"fieldID\":1,\"cropSeasonID\":1,\"hasImageData\":false,"
                + "\"featureType\":\"" + type + "\",\"geometry\":{\"type\":\"" + type + "\",\"coordinates\":" + coordinates + "},\"templateType\":\""
                + template + "\",\"templateData\":{\"templateType\":\"" + template + "\"}}"));
    }

    @After
    public void leave() throws Exception {
        hosts.forEach(Host::finishAll);
        StubServer.list(TestServer.use(app).data, "fieldFeatures").removeIf(feature -> String.valueOf(feature.get("iD")).startsWith("h"));
    }

    @Test
    public void listsTheFieldsTasksForThePickedRangeAndTypesAndShowsTheChosenOnMap() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(LayerSelectFragment.LAYERS_PREF_KEY, 1 | 4).commit();
        hosts.add(Host.signIn(app));
        // the app closed and started again, signed in: the map, and the background sync brings the farm's data
        String org = Session.getInstance(app).getOrgId();
        AgDatabase db = AgDatabase.getInstance(app);
        Host host = hosts.get(0).startAgain();
        hosts.add(host.fireAlarms()
                .settleUntil(() -> db.findField(1, org) != null && db.getCropSeason(1, org) != null));
        features = StubServer.list(TestServer.use(app).data, "fieldFeatures");
        addTask("1", "Weeds", 10);
        addTask("2", "Insects", 100);
        // the field picked earlier (the background sync brought it): North 40 in its crop season
        FarmMapActivity.putStoredLong(db.findField(1, org).getFieldId(), "StoredFieldId", app);
        FarmMapActivity.putStoredLong(db.getCropSeason(1, org).getId(), "StoredCropSeasonId", app);
        FarmMapActivity map = (FarmMapActivity) host.top();
        assertEquals(View.VISIBLE, map.findViewById(R.id.txt_history).getVisibility());
        map.findViewById(R.id.txt_history).performClick();
        host.settle();
        View panel = map.getSupportFragmentManager().findFragmentByTag("history_fragment").getView();
        HorizontalListView list = (HorizontalListView) panel.findViewById(R.id.listview);
        // nothing downloaded yet; the refresh button is for dev mode only
        assertEquals(View.GONE, panel.findViewById(R.id.txt_refresh_history).getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.no_result_history).getVisibility());

        // a start after the end is refused; the last 200 days fetch the field's history
        panel.findViewById(R.id.date_change).performClick();
        host.settle();
        DatePickerActivity picker = (DatePickerActivity) host.top();
        WheelView start = (WheelView) picker.findViewById(R.id.day);
        int today = ((WheelView) picker.findViewById(R.id.endday)).getCurrentItem();
        start.setCurrentItem(today + 1);
        picker.findViewById(R.id.timeset).performClick();
        assertEquals(app.getString(R.string.Date_Error), ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
        start.setCurrentItem(today - 200);
        picker.findViewById(R.id.timeset).performClick();
        host.settle();
        assertEquals(View.GONE, panel.findViewById(R.id.no_result_history).getVisibility());
        assertEquals(2, list.getListAdapter().getCount());
        assertEquals("Weeds walk", ((Task) list.getListAdapter().getItem(0)).getTitle());

        // only weeds
        panel.findViewById(R.id.txt_filter_history).performClick();
        host.settle();
        HistoryFeatureFilter filter = (HistoryFeatureFilter) host.top();
        ListView types = (ListView) filter.findViewById(R.id.filterlist1);
        for (int i = 0; i < types.getAdapter().getCount(); i++) {
            String type = ((FilterItem) types.getAdapter().getItem(i)).getValue();
            if (type.equals(HistoryFeatureFilter.ALL_FLAG) || type.equals("2")) {
                types.performItemClick(types.getAdapter().getView(i, null, types), i, i);
            }
        }
        filter.findViewById(R.id.done_fbtn).performClick();
        host.settle();
        assertEquals("2", HistoryFeatureFilter.getSavedFilterFlags(app));
        assertEquals(1, list.getListAdapter().getCount());
        // downloaded twice, the server's task is stored once, with its flag
        List<Long> weeds = db.findTaskIds(db.findField(1, org).getFieldId(), "Weeds walk", db.getCropSeason(1, org).getId(), null, org);
        assertEquals(1, weeds.size());
        assertEquals(1, db.getFeatures(weeds.get(0)).size());

        // the chosen task's flag shows on the map when the panel closes
        list.getListAdapter().getView(0, null, list).findViewById(R.id.task_type).performClick();
        panel.findViewById(R.id.filter_close_history).performClick();
        host.settle();
        assertEquals(1, ((FlagOverlay) map.getMapView().getOverlays().get(6)).size());
    }

    /** A picked task's line and area show on the map, one item each, and showing the history again replaces the line's path. */
    @Test
    public void aPickedTasksLineAndAreaShowOnceEachTimeThePanelCloses() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(LayerSelectFragment.LAYERS_PREF_KEY, 1 | 4).commit();
        features = StubServer.list(TestServer.use(app).data, "fieldFeatures");
        addTask("3", "Weeds", 5, "LineString", "[[-84.55,41.475],[-84.548,41.475]]");
        addTask("4", "Weeds", 5, "Polygon", "[[[-84.55,41.476],[-84.548,41.476],[-84.548,41.477],[-84.55,41.476]]]");
        hosts.add(Host.signIn(app)); // the sign-in downloads the farm's data and its history
        Host host = hosts.get(0);
        String org = Session.getInstance(app).getOrgId();
        AgDatabase db = AgDatabase.getInstance(app);
        FarmMapActivity.putStoredLong(db.findField(1, org).getFieldId(), "StoredFieldId", app);
        FarmMapActivity.putStoredLong(db.getCropSeason(1, org).getId(), "StoredCropSeasonId", app);
        FarmMapActivity map = (FarmMapActivity) host.top();
        map.findViewById(R.id.txt_history).performClick();
        host.settle();
        View panel = map.getSupportFragmentManager().findFragmentByTag("history_fragment").getView();
        HorizontalListView list = (HorizontalListView) panel.findViewById(R.id.listview);
        assertEquals(1, list.getListAdapter().getCount());
        list.getListAdapter().getView(0, null, list).findViewById(R.id.task_type).performClick();
        panel.findViewById(R.id.filter_close_history).performClick();
        host.settle();
        PolygonOverlay areas = (PolygonOverlay) map.getMapView().getOverlays().get(4);
        PathOverlay2 lines = (PathOverlay2) map.getMapView().getOverlays().get(5);
        assertEquals(1, areas.size());
        assertEquals(1, lines.size());
        // opened and closed again, the picked task's flags are loaded anew and replace what was shown
        map.findViewById(R.id.txt_history).performClick();
        host.settle();
        panel.findViewById(R.id.filter_close_history).performClick();
        host.settle();
        assertEquals(1, areas.size());
        assertEquals(1, lines.size());
    }
}
