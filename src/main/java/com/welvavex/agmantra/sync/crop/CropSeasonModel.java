/*
 * Holds one crop season for upload and storage. toJson builds the POST body from the master crop
 * id, the harvest year and the start and end times as formatted dates, and toRecord copies the
 * same four values into a CropSeason. cropId, description and updateUtc go into neither output.
 */
package com.welvavex.agmantra.sync.crop;

import com.welvavex.agmantra.entity.CropSeason;
import com.welvavex.mobile.android.util.DateFormatter;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CropSeasonModel {
    /**
     * -1 and null mark unset values; the constructor sets all but updateUtc, which stays -1 until
     * setUpdateUtc.
     */
    private long masterCropId = -1;
    private long startUtc = -1;
    private long endUtc = -1;
    private int harvestYear = -1;
    private long cropId = -1;
    private String description = null;
    private long updateUtc = -1;

    public CropSeasonModel(long p_nMasterCropId, long p_nStartUtc, long p_nEndUtc, int p_nHarvestYear, long p_nCropId, String p_strDescription) {
        masterCropId = p_nMasterCropId;
        startUtc = p_nStartUtc;
        endUtc = p_nEndUtc;
        harvestYear = p_nHarvestYear;
        cropId = p_nCropId;
        description = p_strDescription;
    }

    public String toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("masterCropID", masterCropId);
            json.put("harvestYear", harvestYear);
            // Times are milliseconds since the epoch passed to Date, so an unset -1 formats as one
            // millisecond before the epoch.
            json.put("startUTC", DateFormatter.format(new Date(startUtc)));
            json.put("endUTC", DateFormatter.format(new Date(endUtc)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    public int getHarvestYear() {
        return harvestYear;
    }

    public long getMasterCropId() {
        return masterCropId;
    }

    public long getStartUtc() {
        return startUtc;
    }

    public long getEndUtc() {
        return endUtc;
    }

    public void setMasterCropId(long p_nMasterCropId) {
        masterCropId = p_nMasterCropId;
    }

    public void setHarvestYear(int p_nHarvestYear) {
        harvestYear = p_nHarvestYear;
    }

    public void setStartUtc(long p_nStartUtc) {
        startUtc = p_nStartUtc;
    }

    public void setEndUtc(long p_nEndUtc) {
        endUtc = p_nEndUtc;
    }

    public CropSeason toRecord() {
        CropSeason crop = new CropSeason();

        crop.setSeasonYear(harvestYear);
        crop.setEndDate(new Date(endUtc));
        crop.setStartDate(new Date(startUtc));
        // The record's crop id is the master crop id, not cropId.
        crop.setCropId(masterCropId);

        return crop;
    }

    public long getCropId() {
        return cropId;
    }

    public void setCropId(long p_nCropId) {
        cropId = p_nCropId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String p_strDescription) {
        description = p_strDescription;
    }

    public long getUpdateUtc() {
        return updateUtc;
    }

    public void setUpdateUtc(long p_nUpdateUTC) {
        updateUtc = p_nUpdateUTC;
    }
}
