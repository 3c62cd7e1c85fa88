/*
 * Turns a list of recorded map features into a JSON array string, one object per feature. toJson
 * decodes each feature's stored geometry into GeoJSON-style coordinates and stamps the feature
 * with the time of one of its points. It then looks up the feature's template id and attributes in
 * the database and passes the attributes to one of five add*Details helpers chosen by that id. The
 * helpers copy known attribute names into a template object, sending some through
 * getObservationValue so pick-list ids become names. Field id, crop season, device serial and task
 * name held by the builder are added to every feature.
 */
package com.welvavex.agmantra.feature.json;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.welvavex.agmantra.FarmMapActivity;
import com.welvavex.agmantra.R;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.codec.CoordinateFormatter;
import com.welvavex.agmantra.entity.AgJob;
import com.welvavex.agmantra.entity.AttributeInfo;
import com.welvavex.agmantra.entity.Feature;
import com.welvavex.agmantra.entity.FeatureAttribute;
import com.welvavex.agmantra.entity.PickList;
import com.welvavex.agmantra.geo.GeoPoint2;
import com.welvavex.agmantra.recorder.ByteCodec;
import com.welvavex.mobile.android.util.DateFormatter;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureJsonBuilder {

	private static final String TAG = FeatureJsonBuilder.class.getSimpleName();
	
	private long scoutingJobId = -1;
	private long fieldId = -1;
	private long cropSeasonId = -1; //-1 means no crop season, then no cropSeasonID is sent
	/**
	 * Read once at construction from the platform's build serial and sent as DeviceSerialNumber on
	 * every feature.
	 */
	private String deviceSerial = Build.SERIAL;

	private transient List<Feature> observations = null;
	private transient Context context = null;

	private transient String title = null;
	/**
	 * When null, toJson fills it in from the job and the first dated feature; the value then stays
	 * for later features and later calls.
	 */
	private transient String taskName = null;


	private final static String TYPE_INSECTS = "Insects";
	private final static String TYPE_NDVI_REF = "NDVIref";
	private final static String TYPE_NDVI = "NDVI";
	private final static String TYPE_DISEASES = "Diseases";
	private final static String TYPE_WEEDS = "Weeds";
	private final static String TYPE_CROP_CONDITION = "CropCondition";
	private final static String TYPE_OTHERS = "Others";


	public FeatureJsonBuilder(Context context, long fieldId, List<Feature> observations, String title, String taskName, long scoutingJobId, long cropSeasonId)
	{
		this.context = context;
		this.fieldId = fieldId;
		this.observations = observations;
		this.title = title;
		this.taskName = taskName;
		this.scoutingJobId = scoutingJobId;
		this.cropSeasonId = cropSeasonId;
	}



	/**
	 * Maps the stored geometry type id to a GeoJSON type name: 2 is Polygon, 3 LineString, 4
	 * Point. Any other id gives null, which org.json drops from both the geometry object and the
	 * featureType key.
	 */
	private String geometryTypeName(int geometryTypevalue)
	{
		String geometryTypeName = null;

		switch(geometryTypevalue)
		{

		case 2:
			geometryTypeName = "Polygon";
			break;
		case 3: 
			geometryTypeName = "LineString";
			break;

		case 4:
			geometryTypeName = "Point";   
			break;
		}
		return geometryTypeName;
	}

	/**
	 * Returns {longitude, latitude}, which is GeoJSON order. Any nonzero offsetMode selects
	 * the offset pair. The raw integers are formatted later by CoordinateFormatter.
	 */
	public static int[] coordinatesOf(GeoPoint2 g)
	{
		int[] cord = new int[2];
		if(g.offsetMode != 0) 
		{
			cord[0] = g.offsetLongitude;
			cord[1] = g.offsetLatitude;
		}
		else
		{
			cord[0] = g.longitude;
			cord[1] = g.latitude;
		}
		return cord;
	}


	/**
	 * A JSONException ends the loop and returns the features finished so far, without the one in
	 * progress; declared IO errors from the calls inside reach the caller.
	 */
	public String toJson() throws UnknownHostException, IOException
	{

		JSONArray featuresJsonArray = new JSONArray();

		AgJob job = null;

		try {
			Session session = Session.getInstance(context);
			// The session is refreshed before the empty check, so it happens even when there is
			// nothing to convert.
			if(!session.isSignedIn())
			{
				session.refreshSession(false);
			}

			// Null or empty input yields "[]".
			if(observations == null || observations.size() == 0){
				return featuresJsonArray.toString();
			}

			Iterator<Feature> it = observations.iterator();
			while (it.hasNext()) {
				Feature ob = it.next();
				JSONObject featureObject = new JSONObject();
				long geometryTypeValue = ob.getTypeId();
				long featureIndex = ob.getFeatureId();
				String geometryType = geometryTypeName((int) geometryTypeValue);
				JSONArray coordinatesArray = new JSONArray();

				Date date = null;
				String collectedUTC = null;

				// When no points come back, coordinates stay an empty array and both collectedUTC
				// and date stay null.
				Vector<GeoPoint2> geoPointsList = ByteCodec.decodePoints(4l, ob.getGeometry());

				if(geoPointsList!=null && geoPointsList.size()!=0){

					GeoPoint2 geoPoint2 = null;

					// A point uses only the first decoded point and writes one flat pair, e.g.
					// [lon1, lat1].
					if(geometryTypeValue == 4){ //point
						geoPoint2 = geoPointsList.get(0);
						int cordinates[] = coordinatesOf(geoPoint2);
						coordinatesArray.put(CoordinateFormatter.formatLongitude(cordinates[0]));
						coordinatesArray.put(CoordinateFormatter.formatLatitude(cordinates[1]));
					}
					else{

						geoPoint2 = geoPointsList.get(geoPointsList.size()-1); //get the last item to find collected utc.

						// Lines and polygons write one [lon, lat] pair per point, in decoded
						// order.
						for(GeoPoint2 geometry: geoPointsList){
							JSONArray geometryArray = new JSONArray();
							int cordinates[] = coordinatesOf(geometry);
							geometryArray.put(CoordinateFormatter.formatLongitude(cordinates[0]));
							geometryArray.put(CoordinateFormatter.formatLatitude(cordinates[1]));
							coordinatesArray.put(geometryArray);
						}

						// A polygon needs its pair list wrapped as a single ring: three points
						// become [[[x1,y1],[x2,y2],[x3,y3]]]. Copying through toString gives the
						// ring its own array before coordinatesArray is replaced.
						if(geometryTypeValue == 2){ //polygon
							JSONArray newPolygon = new JSONArray(coordinatesArray.toString());
							coordinatesArray = new JSONArray(); 
							coordinatesArray.put(newPolygon);
						}
					}

					// Points take their time from the first point, lines and polygons from the
					// last; the Date is kept for building a task name below.
					long timestamp = geoPoint2.time;
					date = new Date(timestamp);
					collectedUTC = DateFormatter.format(date);
				}


				JSONObject templateTypeObject = null;

				String templateType = null;
				
				AgDatabase db =AgDatabase.getInstance(context);

				// The template id comes from the job transaction linking this scouting job to the
				// feature and selects which helper reads the attributes.
				long obTempateId = db.getJobTransaction(scoutingJobId, featureIndex).getOperatorId();
				
				List<FeatureAttribute> observationAttributes = db.getFeatureAttributes(featureIndex);
				// Without attributes, templateData and templateType stay null and are left out of
				// the feature object.
				if(observationAttributes!=null && observationAttributes.size()>0){
					templateTypeObject = new JSONObject();
					// An id outside 1 to 7 leaves an empty template object whose templateType is
					// null, so that key is dropped.
					switch((int) obTempateId){

					case 1:{ //Insects
						templateType = TYPE_INSECTS;
						templateTypeObject = addPestDetails(templateTypeObject, observationAttributes);
					}
					break;
					case 2:{ //Weeds
						templateType = TYPE_WEEDS;
						templateTypeObject = addPestDetails(templateTypeObject, observationAttributes);
					}
					break;
					case 3:{ //Diseases
						templateType = TYPE_DISEASES;
						templateTypeObject = addPestDetails(templateTypeObject, observationAttributes);
					}
					break;
					case 4:{ //Crop Condition
						templateType = TYPE_CROP_CONDITION;
						templateTypeObject = addCropConditionDetails(templateTypeObject, observationAttributes);
					}
					break;
					case 5:{ //Others
						templateType = TYPE_OTHERS;
						templateTypeObject = addOthersDetails(templateTypeObject, observationAttributes);
					}
					break;
					case 6:{ //NDVI
						templateType = TYPE_NDVI;
						templateTypeObject = addNdviDetails(templateTypeObject, observationAttributes);						
					}
					break;
					case 7:{ //NDVI Reference
						templateType = TYPE_NDVI_REF;
						templateTypeObject = addNdviRefDetails(templateTypeObject, observationAttributes);
					}
					break;
					}
					
					templateTypeObject.put("templateType", templateType);
					
				}

				//adding geometry object
				JSONObject geoJsonObject = new JSONObject();
				geoJsonObject.put("type", geometryType);
				geoJsonObject.put("coordinates", coordinatesArray);

				//adding all the objects to main object
				featureObject.put("featureType", geometryType);
				featureObject.put("collectedUTC", collectedUTC);
				featureObject.put("templateData", templateTypeObject);
				featureObject.put("fieldID", fieldId);
				if(cropSeasonId != -1){
					featureObject.put("cropSeasonID", cropSeasonId);
				}
				featureObject.put("DeviceSerialNumber", deviceSerial);
				featureObject.put("geometry", geoJsonObject);
				featureObject.put("templateType", templateType);

				// Only a feature with a decoded date can set taskName. The name is built from the
				// job type's label and that date, and once set it applies to every later feature.
				if(taskName==null){
					job = db.getAgJob(scoutingJobId);
					if(job!=null){
						long jobTypeVal = job.getJobTypeId().longValue();
						if(date!=null){
							//job type 1 is a boundary job
							String defaultName = (jobTypeVal == 1)?context.getString(R.string.boundary):context.getString(R.string.Scouting);
							taskName = FarmMapActivity.buildJobTitle(context, defaultName, date);	
						}
					}
				}

				// task is null, and so omitted, until a name can be built.
				featureObject.put("task", taskName);
				
				featuresJsonArray.put(featureObject);
			}

		} catch (JSONException e) {
			Log.e(TAG, "paser error", e);
		}


		return featuresJsonArray.toString();
	}

	/**
	 * Copies only FlagName and NDVIRef as stored. Other names are ignored, and a repeated name
	 * keeps its last value.
	 */
	private JSONObject addNdviRefDetails(JSONObject recordTypeObject, List<FeatureAttribute> observationAttributes) throws JSONException
	{
		if(observationAttributes==null || observationAttributes.size()==0)
			return recordTypeObject;

		Iterator<FeatureAttribute> it = observationAttributes.iterator(); //Iterate details
		while(it.hasNext()){

			FeatureAttribute fatr = it.next();

			AttributeInfo fattr = fatr.getAttributeInfo(); //get flex attribute information
			String attName = fattr.getName();		
			if(attName.equals("FlagName")){
				recordTypeObject.put("FlagName", fatr.getValue());
			}	
			else if(attName.equals("NDVIRef")){
				recordTypeObject.put("NDVIRef", fatr.getValue());
			}	
		}

		return recordTypeObject;
	}

	/**
	 * Copies the listed NDVI attributes as stored and resolves only Crop through the pick-list
	 * lookup. Unknown names are skipped, and a repeated name keeps its last value.
	 */
	private JSONObject addNdviDetails(JSONObject recordTypeObject, List<FeatureAttribute> observationAttributes) throws JSONException
	{
		if(observationAttributes==null || observationAttributes.size()==0)
			return recordTypeObject;

		Iterator<FeatureAttribute> it = observationAttributes.iterator(); //Iterate details
		while(it.hasNext()){

			FeatureAttribute fatr = it.next();

			AttributeInfo fattr = fatr.getAttributeInfo(); //get flex attribute information
			String attName = fattr.getName();		
			if(attName.equals("FlagName")){ 
				recordTypeObject.put("FlagName", fatr.getValue());
			}
			else if(attName.equals("Crop")){
				recordTypeObject.put("Crop", getObservationValue(fatr));
			}
			else if(attName.equals("CropNper")){
				recordTypeObject.put("CropNper", fatr.getValue());
			}
			else if(attName.equals("ConvFact")){
				recordTypeObject.put("ConvFact", fatr.getValue());
			}
			else if(attName.equals("NDVIRef")){
				recordTypeObject.put("NDVIRef", fatr.getValue());
			}
			else if(attName.equals("NDVIFp")){
				recordTypeObject.put("NDVIFp", fatr.getValue());
			}
			else if(attName.equals("NDVISoil")){
				recordTypeObject.put("NDVISoil", fatr.getValue());
			}
			else if(attName.equals("NUEPer")){ 
				recordTypeObject.put("NUEPer", fatr.getValue());
			}
			else if(attName.equals("MaxYield")){ 
				recordTypeObject.put("MaxYield", fatr.getValue());
			}
			else if(attName.equals("RespIndex")){ 
				recordTypeObject.put("RespIndex", fatr.getValue()); 
			}
			else if(attName.equals("NRate")){ 
				recordTypeObject.put("NRate", fatr.getValue());
			}
			else if(attName.equals("NRateUnit")){
				recordTypeObject.put("NRateUnit", fatr.getValue());
			}
			else if(attName.equals("YieldUnit")){
				recordTypeObject.put("YieldUnit", fatr.getValue());
			}
		}

		return recordTypeObject;
	}


	/**
	 * Condition, Crop and GrowthStage go through getObservationValue so pick-list ids are sent as
	 * names; FlagName, Notes and PlantCount are copied as stored.
	 */
	private JSONObject addCropConditionDetails(JSONObject recordTypeObject, List<FeatureAttribute> observationAttributes) throws JSONException
	{

		if(observationAttributes==null || observationAttributes.size()==0)
			return recordTypeObject;

		Iterator<FeatureAttribute> it = observationAttributes.iterator(); //Iterate details
		while(it.hasNext()){

			FeatureAttribute fatr = it.next();

			AttributeInfo fattr = fatr.getAttributeInfo(); //get flex attribute information
			String attName = fattr.getName();

			if(attName.equals("FlagName")){
				recordTypeObject.put("FlagName", fatr.getValue());
			}	
			else if(attName.equals("Condition")){
				recordTypeObject.put("Condition", getObservationValue(fatr));
			}
			else if(attName.equals("Notes")){
				recordTypeObject.put("Notes", fatr.getValue());
			}
			else if(attName.equals("Crop")){
				recordTypeObject.put("Crop", getObservationValue(fatr));
			}
			else if(attName.equals("GrowthStage")){
				recordTypeObject.put("GrowthStage", getObservationValue(fatr));
			}
			else if(attName.equals("PlantCount")){
				recordTypeObject.put("PlantCount", fatr.getValue());
			}

		}

		return recordTypeObject;
	}



	/**
	 * Keeps only FlagName and Notes.
	 */
	private JSONObject addOthersDetails(JSONObject recordTypeObject, List<FeatureAttribute> observationAttributes) throws JSONException
	{

		if(observationAttributes == null || observationAttributes.size() == 0)
			return recordTypeObject;

		Iterator<FeatureAttribute> it = observationAttributes.iterator(); //Iterate details
		while(it.hasNext()){

			FeatureAttribute fatr = it.next();

			AttributeInfo fattr = fatr.getAttributeInfo(); //get flex attribute information
			String attName = fattr.getName();

			if(attName.equals("FlagName")){
				recordTypeObject.put("FlagName", fatr.getValue());
			}
			else if(attName.equals("Notes")){
				recordTypeObject.put("Notes", fatr.getValue());
			}
		}

		return recordTypeObject;
	}


	/**
	 * Shared by insects, weeds and diseases, so all three send the same keys; Detail and Severity
	 * are resolved from pick-list ids.
	 */
	private JSONObject addPestDetails(JSONObject recordTypeObject, List<FeatureAttribute> observationAttributes) throws JSONException
	{

		if(observationAttributes == null || observationAttributes.size() == 0)
			return recordTypeObject;

		Iterator<FeatureAttribute> it = observationAttributes.iterator(); //Iterate details
		while(it.hasNext()){

			FeatureAttribute fatr = it.next();

			AttributeInfo fattr = fatr.getAttributeInfo(); //get flex attribute information
			String attName = fattr.getName();

			if(attName.equals("FlagName")){
				recordTypeObject.put("FlagName", fatr.getValue());
			}
			else if(attName.equals("Detail")){
				recordTypeObject.put("Detail", getObservationValue(fatr));
			}
			else if(attName.equals("Notes")){
				recordTypeObject.put("Notes", fatr.getValue());
			}
			else if(attName.equals("Severity")){
				recordTypeObject.put("Severity", getObservationValue(fatr));
			}
		}

		return recordTypeObject;
	}


	/**
	 * Returns the stored value, or a pick-list name in its place when the attribute's data type id
	 * is 3, its id is not 44, and the value parses as a long that names an existing pick list.
	 */
	private String getObservationValue(FeatureAttribute fattr){

		if(fattr == null)
			return null;

		String value = fattr.getValue();

		AttributeInfo attrInfo = fattr.getAttributeInfo();

		if(attrInfo != null)
		{

			AgDatabase ad = AgDatabase.getInstance(context);

			try{
				boolean isPickList = ( (attrInfo.getDataTypeId().intValue() == 3) && (attrInfo.getId().longValue() != 44));

				if(isPickList){ //Pick list attributes

					// Long.parseLong throws NumberFormatException for a null or non-numeric value,
					// and the catch below swallows it so the raw value is returned; an id with no
					// pick list also keeps the raw value.
					PickList pickList = ad.getPickList(Long.valueOf(Long.parseLong(value)));
					if(pickList != null){

						value = pickList.getName();
					}
				}
			}catch(NumberFormatException e){

				//Value is invalid number, may be that is not a pick list

			}
		}

		return value;
	}

	public long getScoutingId()
	{
		return scoutingJobId;
	}

	public List<Feature> getObservations()
	{
		return observations;
	}




}
