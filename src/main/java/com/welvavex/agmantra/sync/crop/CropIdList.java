package com.welvavex.agmantra.sync.crop;

import android.content.Context;

import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.Crop;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds a farm id and a list of crop ids, and serialises them as a JSON array of longs for the org
 * crops upload.
 */
public class CropIdList {
    private String farmId = null;
    private transient List<Long> cropIds = null;
    private transient Context context = null;

    public CropIdList(List<Long> p_objCropIds, String p_strFarmId, Context p_objContext) {
        farmId = p_strFarmId;
        cropIds = p_objCropIds;
        context = p_objContext;
    }

    /**
     * Appends the farm's stored crop ids that it lacks to cropIds, which must be a non-null,
     * modifiable list. For example, [5] with stored crops 7 and 8 gives [5,7,8], and so does a
     * second call.
     */
    public String toJsonArray() {
        AgDatabase database = AgDatabase.getInstance(context);
        // add the ids of the crops stored for the farm
        List<Crop> crops = database.getCropsForFarm(farmId);

        for (Crop curCrop : crops) {
            if (!cropIds.contains(curCrop.getCropTypeId())) {
                cropIds.add(curCrop.getCropTypeId());
            }
        }

        JSONArray jsonArray = new JSONArray();

        try {
            int i = 0;

            for (Long id : cropIds) {
                jsonArray.put(i++, id.longValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonArray.toString();
    }

    public String getFarmId() {
        return farmId;
    }

    public List<Long> getCropIds() {
        return cropIds;
    }
}
