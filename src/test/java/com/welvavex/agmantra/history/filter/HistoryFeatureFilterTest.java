/*
 * Checks how HistoryFeatureFilter reads the comma-separated template types saved in default shared
 * preferences under FILTER_FLAGS_KEY. It covers the all-types case when nothing or a blank string
 * is saved, the parsing of a saved list, and the names that describeFlags builds from a type
 * string.
 */
package com.welvavex.agmantra.history.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.welvavex.mobile.android.templates.XMLToUITemplatingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/** The saved template-type choice that the history query and the filter's rows read. */
@RunWith(RobolectricTestRunner.class)
public class HistoryFeatureFilterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void save(String flags) {
        // commit writes synchronously, so the next static call already reads the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(HistoryFeatureFilter.FILTER_FLAGS_KEY, flags).commit();
    }

    @Test
    public void nothingSavedOrBlankMeansAllTypes() {
        assertTrue(HistoryFeatureFilter.isAllFlagSet(context));
        // With no saved value the selection is a single 0, while the blank string below gives an
        // empty list; both count as all types.
        assertEquals(Collections.singletonList(0L), HistoryFeatureFilter.getSelectedFlags(context));
        save("");
        assertTrue(HistoryFeatureFilter.isAllFlagSet(context));
        assertEquals(Collections.emptyList(), HistoryFeatureFilter.getSelectedFlags(context));
        assertNull(HistoryFeatureFilter.describeFlags(""));
        // The single type 0 expands to seven comma-separated names.
        assertEquals(7, HistoryFeatureFilter.describeFlags("0").split(",").length);
    }

    @Test
    public void savedTypesAreReadInOrder() {
        // The empty entry between the commas is skipped and the rest keep their saved order,
        // giving [3, 5].
        save("3,,5");
        assertFalse(HistoryFeatureFilter.isAllFlagSet(context));
        assertEquals(Arrays.asList(3L, 5L), HistoryFeatureFilter.getSelectedFlags(context));
        assertEquals(XMLToUITemplatingActivity.getDataTableName(3) + "," + XMLToUITemplatingActivity.getDataTableName(5),
                HistoryFeatureFilter.describeFlags("3,5"));
    }
}
