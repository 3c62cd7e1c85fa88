package com.welvavex.agmantra.lookup;

import android.content.Context;

import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.CropSeason;
import com.welvavex.agmantra.entity.Field2;
import com.welvavex.agmantra.entity.WorkItem;
import com.welvavex.agmantra.ui.adapter.JobItem;
import com.welvavex.mobile.android.util.DateFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton that reads work items from AgDatabase and reports the results through
 * LookupCallback.
 */
public final class LookupManager {

    // Result codes
    public static final int RESULT_INVALID_INPUT = 0;
    /**
     * These result codes are passed to onStatus. "First" refers to the field and "second"
     * refers to the crop season.
     */
    public static final int RESULT_BOTH_MISSING = 1;
    public static final int RESULT_FIRST_MISSING = 2;
    public static final int RESULT_SECOND_MISSING = 3;
    public static final int RESULT_NOT_FOUND = 4;
    public static final int RESULT_FOUND = 5;

    // Callback interface
    public interface LookupCallback {
        public void onItems(List<JobItem> jobs, int selectedIndex);

        public void onStatus(Object item, int resultCode);
    }

    // Members
    private static LookupManager instance = null;
    private Context context = null;

    /**
     * Singleton private constructor.
     * 
     * @param context
     *            the calling activity Context.
     */
    private LookupManager(Context context) {
        // This guard only blocks construction after the singleton exists. getInstance is the
        // intended way in.
        if (instance != null) {
            throw new IllegalAccessError("Use getInstance");
        }
        this.context = context;
    }

    /**
     * Singleton static accessor.
     * 
     * @param context
     *            the calling activity Context.
     * @return the LookupManager instance.
     */
    public synchronized static LookupManager getInstance(Context context) {
        if (instance == null) {
            // Only the first context is kept. Contexts passed to later calls are ignored.
            instance = new LookupManager(context);
        }
        return instance;
    }

    /**
     * Loads the work items for the given field, crop season and code and passes them to the callback,
     * together with the index of the item matching the given activity id (or -1).
     * 
     * @param callback
     * @param fieldId
     * @param cropSeasonId
     * @param code
     * @param activityId
     */
    public void fetchItems(final LookupCallback callback,
            final long fieldId, final long cropSeasonId,
            final String code, final long activityId) {

        final AgDatabase db = AgDatabase.getInstance(context);
        final Field2 field = db.getField(fieldId);
        final CropSeason season = db.getCropSeason(cropSeasonId);
        // If a lookup returns null, the raw ID is used instead, so a missing field or season is
        // not reported here.
        List<WorkItem> list = db.getWorkItems(
                (field != null ? field.getFieldId() : fieldId),
                (season != null ? season.getId() : cropSeasonId), code);
        List<JobItem> viewList = new ArrayList<JobItem>(list.size());
        WorkItem item;
        int selected = -1;
        for (int i = 0; i < list.size(); i++) {
            item = list.get(i);
            if (activityId == item.getId()) {
                // This is the position in viewList, and -1 stays when no item has activityId.
                selected = viewList.size();
            }
            viewList.add(new JobItem(
                    DateFormatter.formatDate(item.getStartDate(), context),
                    DateFormatter.formatArea(item
                            .getArea().toString()),
                    item.getComment(), item.getId()));
        }
        // The callback runs on the calling thread, synchronously.
        callback.onItems(viewList, selected);
    }

    /**
     * Resolves the work item for the given field, crop season, code and activity id and passes it to the
     * callback together with one of the result codes.
     * 
     * @param callback
     * @param fieldId
     * @param cropSeasonId
     * @param code
     * @param activityId
     */
    public void resolveItem(final LookupCallback callback,
            final long fieldId, final long cropSeasonId, String code,
            final long activityId) {

        WorkItem item = null;
        int result = LookupManager.RESULT_NOT_FOUND;
        final AgDatabase db = AgDatabase.getInstance(context);
        try {
            if (db.isValidCode(code)) {
                // Check for item validity
                final Field2 field = db.getField(fieldId);
                final CropSeason season = db.getCropSeason(cropSeasonId);
                // Field present and season missing gives SECOND_MISSING. Field missing and season
                // present gives FIRST_MISSING. Both missing gives BOTH_MISSING.
                if ((field != null || season != null)) {
                    if (field == null && season != null) {
                        result = LookupManager.RESULT_FIRST_MISSING;

                    } else if (season == null) {
                        result = LookupManager.RESULT_SECOND_MISSING;

                    } else {
                        long fieldKey = field.getFieldId();
                        long seasonKey = season.getId();
                        List<WorkItem> list = db.getWorkItems(fieldKey, seasonKey, code);
                        // An empty list leaves the result as NOT_FOUND without querying for the
                        // specific activity.
                        if (list.size() > 0) {
                            item = db.getWorkItem(fieldKey, seasonKey, code, activityId);
                            if (item != null) {
                                // The resolved entities are attached so the callback receives a
                                // fully populated item.
                                item.setCrop(field);
                                item.setField(season);
                                result = LookupManager.RESULT_FOUND;
                            }
                        }
                    }

                } else {
                    result = LookupManager.RESULT_BOTH_MISSING;
                }

            } else {
                result = LookupManager.RESULT_INVALID_INPUT;
            }

        } finally {
            // This is in finally so the callback fires exactly once even if a database call
            // throws. In that case the item is null, the code is whatever had been set, and the
            // exception still propagates.
            callback.onStatus(item, result);

        }
    }
}
