/*
 * Walks the imagery panel of FarmMapActivity through its states on a Host-driven app. It shows the
 * advert while the organization has no imagery orders and the warning while no field is picked.
 * With a field picked it shows the field's imagery, with its layer toggles and date choice. Each
 * step opens the panel through open, which clicks the imagery button and lets the host settle
 * before returning the fragment's view. Every Host started is kept in hosts and finished after the
 * test.
 */
package com.welvavex.agmantra.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.agmantra.FarmMapActivity;
import com.welvavex.agmantra.R;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.start.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;
import stubserver.TestServer;

/** The map's imagery panel, opened from the start with the imagery layer on. */
@RunWith(RobolectricTestRunner.class)
public class FieldImageryFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Host> hosts = new ArrayList<>();

    @Before
    public void imageryLayerOn() throws Exception {
        // The layers preference is a bit set, and 2 | 4 stores 6, the two bits set together.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(LayerSelectFragment.LAYERS_PREF_KEY, 2 | 4).commit();
        // a device with its external storage (the image cache; the field sync empties the internal cache folder)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void leave() {
        hosts.forEach(Host::finishAll);
    }

    private View open(Host host) {
        FarmMapActivity map = (FarmMapActivity) host.top();
        map.findViewById(R.id.txt_imagery).performClick();
        host.settle();
        // If the click did not add the fragment, findFragmentByTag returns null and getView fails
        // the test with a NullPointerException.
        return map.getSupportFragmentManager().findFragmentByTag("imagery_fragment").getView();
    }

    @Test
    public void showsTheFieldsImageryAndTogglesItsLayerOnTheMap() throws Exception {
        // while the organization has no imagery: the advert
        List<Map<String, Object>> orders = StubServer.list(TestServer.use(app).data, "orderItems");
        // A copy of the stub's orders, put back in the finally block once the panel has opened, so
        // the later steps find the imagery again.
        List<Map<String, Object>> kept = new ArrayList<>(orders);
        orders.clear();
        View panel;
        try {
            hosts.add(Host.signIn(app));
            panel = open(hosts.get(0));
        } finally {
            orders.addAll(kept);
        }
        assertEquals(View.VISIBLE, panel.findViewById(R.id.logoLayout).getVisibility());
        assertEquals(app.getString(R.string.imagery_ad_banner_message), ((TextView) panel.findViewById(R.id.txt_error_imagery)).getText().toString());
        assertEquals(View.GONE, panel.findViewById(R.id.imagery_info).getVisibility());

        // the app closed and started again, signed in: the map, and the background sync brings the farm's data
        String org = Session.getInstance(app).getOrgId();
        AgDatabase db = AgDatabase.getInstance(app);
        // startAgain gives a new Host, which is added to hosts so it is finished too. fireAlarms
        // lets the background sync run, and settleUntil waits until field 1 and crop season 1 of
        // the organization are stored.
        Host host = hosts.get(0).startAgain();
        hosts.add(host.fireAlarms()
                .settleUntil(() -> db.findField(1, org) != null && db.getCropSeason(1, org) != null));
        FarmMapActivity map = (FarmMapActivity) host.top();
        // no field picked: the selection warning
        panel = open(host);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.ll_selection_no_imagery).getVisibility());
        assertEquals(app.getString(R.string.imagery_selection_warning), ((TextView) panel.findViewById(R.id.txt_error_imagery)).getText().toString());
        panel.findViewById(R.id.error_img_close).performClick();
        host.settle();

        // North 40 in its crop season picked: its newest imagery (drone), with its layers' thumbnails
        FarmMapActivity.putStoredLong(db.findField(1, org).getFieldId(), "StoredFieldId", app);
        FarmMapActivity.putStoredLong(db.getCropSeason(1, org).getId(), "StoredCropSeasonId", app);
        panel = open(host);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.imagery_info).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.ll_chlorophyll_netural).getVisibility());
        assertEquals(app.getString(R.string.ndvi_cluster), ((TextView) panel.findViewById(R.id.txt_vegetation_cluster)).getText().toString());
        // the stub server's ndvi thumbnail, not the placeholder
        BitmapDrawable thumbnail = (BitmapDrawable) ((ImageView) panel.findViewById(R.id.img_vegetation_cluster)).getDrawable();
        // The pixel is compared with the color of the stub server's ndvi thumbnail, so a
        // placeholder image would fail here.
        assertEquals(java.awt.Color.getHSBColor(0f, 0.7f, 0.8f).getRGB(), thumbnail.getBitmap().getPixel(1, 1));

        // a layer on and off: its tiles over the field and its legend
        panel.findViewById(R.id.ll_vegetation_cluster).performClick();
        host.settle();
        // Overlay index 3 holds the imagery tiles while a layer is on. The second click removes
        // them without a settle, as the null check right after it shows.
        assertNotNull(map.getMapView().findOverlayByIndex(3));
        assertEquals(View.VISIBLE, map.findViewById(R.id.imgaery_map_legend).getVisibility());
        panel.findViewById(R.id.ll_vegetation_cluster).performClick();
        assertNull(map.getMapView().findOverlayByIndex(3));
        assertEquals(View.GONE, map.findViewById(R.id.imgaery_map_legend).getVisibility());

        // the older date (satellite imagery) picked from the list
        panel.findViewById(R.id.txt_filter_imagery).performClick();
        host.settle();
        AlertDialog dates = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dates.getListView();
        // Two dates are offered, and index 1 is the older one, the satellite imagery.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        dates.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.ll_chlorophyll_netural).getVisibility());
        // Choosing it stores the order item id 7001 under IMAGERY_SELECTED_ORDER_ITEM_ID_KEY; -1
        // is only the default for a missing key.
        assertEquals(7001L, PreferenceManager.getDefaultSharedPreferences(app).getLong(FieldImageryFragment.IMAGERY_SELECTED_ORDER_ITEM_ID_KEY, -1));
    }
}
