/*
 * Serializes feature search criteria into a JSON request body: field and crop season id lists, a
 * UTC date range, paging values, and geometry and template type filters. The full constructor
 * requires both dates, and toJson then writes every non-null list, the dates and the paging
 * values.
 */
package com.welvavex.agmantra.feature.json;

import com.welvavex.mobile.android.util.DateFormatter;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureQuery {
	
	private static final String FIELD_IDS_KEY = "fieldIDs";
	private static final String CROP_SEASON_IDS_KEY = "cropSeasonIDs";
	private static final String SKIP_KEY = "skip";
	private static final String TAKE_KEY = "take";
	private static final String START_UTC_KEY = "startUTC";
	private static final String END_UTC_KEY = "endUTC";
	private static final String GEOMETRY_TYPES_KEY = "geometryTypes";
	private static final String TEMPLATE_TYPES_KEY = "templateTypes";
	
	private String[] fieldIds = null;
	private String[] cropSeasonIds = null;
	private Date startDate = null;
	private Date endDate = null;
 	/**
 	 * -1 marks skip and take as unset; together with null dates, it makes toJson return null.
 	 */
 	private int skip = -1;
 	private int take = -1;	
 	private String[] geometryTypes = null; 	
 	private String[] templateTypes = null;
 	
 	/**
 	 * Leaves every field unset, so toJson on such an instance returns null while skip and take
 	 * stay -1.
 	 */
 	public FeatureQuery(){

	}
 	
	public FeatureQuery(String[] fieldIds, 
			String[] cropSeasonIds, 
			Date startDate, 
			Date endDate, 
			int skip, 
			int take, 
			String[] geometryTypes, 
			String[] templateTypes){
		
		// Dates are required here, so an instance built this way never reaches toJson's null
		// return.
		if(startDate == null || endDate == null)
			throw new IllegalArgumentException("Start/End Date should not be null");
		this.cropSeasonIds = cropSeasonIds;
		this.fieldIds = fieldIds;
		this.startDate = startDate;
		this.endDate = endDate;
		this.skip = skip;
		this.take = take;
		this.geometryTypes = geometryTypes;
		this.templateTypes = templateTypes;
	}
	
	public String toJson(){
		
		// Null is returned only when skip, take and both dates are all unset.
		if(skip == -1 && take == -1 && startDate == null && endDate == null)
			return null;
		
		JSONObject job = new JSONObject();
		try {
			
			// A null array leaves its key out, while an empty array is sent as [].
			if(fieldIds != null){
				JSONArray jsonArray = new JSONArray();
				for (String fillIds : fieldIds) {
					jsonArray.put(fillIds);
				}
				
				job.put(FIELD_IDS_KEY, jsonArray);
			}
			
			if(cropSeasonIds != null){
				JSONArray jsonArray = new JSONArray();
				for (String cropSeasonId : cropSeasonIds) {
					jsonArray.put(cropSeasonId);
				}
				
				job.put(CROP_SEASON_IDS_KEY, jsonArray);
			}
			
				job.put(START_UTC_KEY, DateFormatter.format(startDate));
				job.put(END_UTC_KEY, DateFormatter.format(endDate));
			
				// skip and take are always written, including -1.
				job.put(SKIP_KEY, skip);
				job.put(TAKE_KEY, take);
			
			if(geometryTypes != null){
				JSONArray jsonArray = new JSONArray();
				for (String geoType : geometryTypes) {
					jsonArray.put(geoType);
				}
				
				job.put(GEOMETRY_TYPES_KEY, jsonArray);
			}
			
			if(templateTypes != null){
				JSONArray jsonArray = new JSONArray();
				for (String templateType : templateTypes) {
					jsonArray.put(templateType);
				}
				
				job.put(TEMPLATE_TYPES_KEY, jsonArray);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		
		return job.toString();
	}

	public int getTake() {
		return take;
	}
	
	public void setSkip(int skip)
	{
		this.skip = skip;
	}

	public int getSkip()
	{
		return skip;
	}
}
