/*
 * Checks that HorizontalListView puts an ArrayAdapter's views in one row, left to right in adapter
 * order, and rebuilds that row when the adapter reports a change. The list is given a fixed
 * 100-pixel width, so three items make the row wider than the list. That lets a fling move the
 * horizontal scroll position. The test also keeps the backing list and the adapter so it can edit
 * the data in place.
 */
package com.welvavex.agmantra.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HorizontalListViewTest {

    @Test
    public void laysOutItsAdaptersItemsSideBySideAndFollowsTheirChanges() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // A null attribute set builds the list with default settings, as code that creates it
        // without XML would.
        HorizontalListView list = new HorizontalListView(activity, null);
        List<String> items = new ArrayList<String>(Arrays.asList("North 40", "South", "East"));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items);
        list.setAdapter(adapter);
        activity.setContentView(list, new ViewGroup.LayoutParams(100, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Width is forced to exactly 100 and height is left unspecified, so the list picks its own
        // height, which layout then uses as the bottom edge.
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        list.layout(0, 0, 100, list.getMeasuredHeight());

        // The list holds a single child, the row, and each adapter item is a child of that row.
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        assertEquals(3, row.getChildCount());
        assertEquals("South", ((TextView) row.getChildAt(1)).getText().toString());
        // Each right edge at or before the next left edge means the items sit side by side without
        // overlap, in adapter order.
        assertTrue(row.getChildAt(0).getRight() <= row.getChildAt(1).getLeft());
        assertTrue(row.getChildAt(1).getRight() <= row.getChildAt(2).getLeft());
        // wider than the list: a fling scrolls it sideways
        assertTrue(row.getWidth() > 100);
        // A negative x velocity flings toward larger scrollX, which is why the check below expects
        // a positive value; the motion events are not read, so null is passed.
        list.onFling(null, null, -2000, 0);
        // Advancing the main looper clock by 100 ms lets the scroll animation progress before
        // computeScroll applies its current position.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        list.computeScroll();
        assertTrue(list.getScrollX() > 0);

        items.remove(0);
        // The row is checked right after the notification with no looper idle, so the list must
        // rebuild the row as soon as it is notified.
        adapter.notifyDataSetChanged();
        assertEquals(2, row.getChildCount());
        assertEquals("South", ((TextView) row.getChildAt(0)).getText().toString());
    }
}
