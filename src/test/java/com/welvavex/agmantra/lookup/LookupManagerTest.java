/*
 * Checks LookupManager against imagery order items that OrderItemFetcher first stores from the
 * stub server. The test class is its own LookupCallback, and the assertions read the callback
 * results straight after each call. So fetchItems and resolveItem must report before they return.
 * setUp signs in, stores one field and one crop season, and fetches the order items with an
 * expired ticket. It then clears the LookupManager singleton so each test builds a manager on the
 * prepared data.
 */
package com.welvavex.agmantra.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.CropSeason;
import com.welvavex.agmantra.entity.Field2;
import com.welvavex.agmantra.entity.WorkItem;
import com.welvavex.agmantra.sync.orderitem.OrderItemFetcher;
import com.welvavex.agmantra.ui.adapter.JobItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.TestServer;

/** The imagery order items come from the server into the order-item table and are looked up by field and crop season. */
@RunWith(RobolectricTestRunner.class)
public class LookupManagerTest implements LookupManager.LookupCallback {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AgDatabase db = AgDatabase.getInstance(context);
    private long fieldId;
    private long seasonId;
    /**
     * Last list from onItems, with the index of the requested item in it.
     */
    private List<JobItem> items;
    private int selected;
    /**
     * Last item and result code from onStatus; item is null when the lookup gives no item.
     */
    private WorkItem item;
    private int state;

    public void onItems(List<JobItem> items, int selected) {
        this.items = items;
        this.selected = selected;
    }

    public void onStatus(Object item, int state) {
        this.item = (WorkItem) item;
        this.state = state;
    }

    /** Signed in as scout@farm.example (organization 101) with the server's field 1 and crop season 1 stored. */
    @Before
    public void setUp() throws Exception {
        TestServer.use(context);
        Session session = Session.getInstance(context);
        session.setCredentials("scout@farm.example", "scout-2015", null);
        assertTrue(session.refreshSession(true).success);
        db.saveCredentials("scout@farm.example", "scout-2015");
        Field2 field = new Field2();
        field.setSeasonId(1L);
        field.setProductCode("101");
        fieldId = db.insertField(field);
        CropSeason season = new CropSeason();
        season.setFieldId(1L);
        season.setNotes("101");
        seasonId = db.insertCropSeason(season);
        // a stale ticket: the fetch logs in again and asks once more
        session.putString("ticket", "expired");
        // The ticket was replaced with an invalid one just before, so this passes only if the
        // fetch logs in again and repeats its request.
        assertTrue(new OrderItemFetcher(context).fetchOrderItems(session, String.valueOf(fieldId)));
        // Clearing the static instance field makes getInstance build a new manager with this
        // test's context and database instead of one kept from an earlier test.
        java.lang.reflect.Field instance = LookupManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void listsTheFieldsImageryDatesAndResolvesTheChosenOne() {
        LookupManager lookup = LookupManager.getInstance(context);
        // 7001 is the item to mark as selected; it comes second in the newest-first list, so
        // selected is 1.
        lookup.fetchItems(this, fieldId, seasonId, "101", 7001);
        // the delivered items (status 800), newest first, as "date - resolution M"
        assertEquals(2, items.size());
        assertEquals(7002, items.get(0).getId());
        assertEquals("0.10", items.get(0).getLength());
        assertEquals(1, selected);

        lookup.resolveItem(this, fieldId, seasonId, "101", 7001);
        assertEquals(LookupManager.RESULT_FOUND, state);
        assertEquals(7001L, (long) item.getOrderItemId());
        assertEquals(5.0, item.getArea(), 0);
        // assertSame requires the very object the database returns for the field, not a copy with
        // equal values.
        assertSame(db.getField(fieldId), item.getCrop());
        assertEquals(seasonId, (long) item.getField().getId());
        // nothing chosen yet: the newest imagery
        lookup.resolveItem(this, fieldId, seasonId, "101", -1);
        assertEquals(7002L, (long) item.getOrderItemId());
        assertTrue(item.isUav());
    }

    @Test
    public void tellsWhatIsMissing() {
        LookupManager lookup = LookupManager.getInstance(context);
        // The result code tells which of the two ids has no row: an unknown crop season id is the
        // second one, an unknown field id the first.
        lookup.resolveItem(this, fieldId, 99, "101", -1);
        assertEquals(LookupManager.RESULT_SECOND_MISSING, state);
        lookup.resolveItem(this, 99, seasonId, "101", -1);
        assertEquals(LookupManager.RESULT_FIRST_MISSING, state);
        lookup.resolveItem(this, 99, 99, "101", -1);
        assertEquals(LookupManager.RESULT_BOTH_MISSING, state);
        CropSeason other = new CropSeason();
        other.setFieldId(2L);
        // This crop season exists but belongs to another field, so both rows are found and the
        // lookup reports not found instead of a missing row.
        lookup.resolveItem(this, fieldId, db.insertCropSeason(other), "101", -1);
        assertEquals(LookupManager.RESULT_NOT_FOUND, state);
        // an organization without imagery gets the advert
        lookup.resolveItem(this, fieldId, seasonId, "102", -1);
        assertEquals(LookupManager.RESULT_INVALID_INPUT, state);
        // The item is null because this last call reported no item.
        assertEquals(null, item);
    }
}
