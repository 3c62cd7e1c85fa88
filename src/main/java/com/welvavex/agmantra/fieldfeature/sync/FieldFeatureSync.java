/*
 * Turns a server's field-features response into local features, tasks, job transactions and
 * feature attributes, and after an upload matches returned image names to local features and
 * uploads their images. parseFeaturesResponse drives the import: parseFeature reads each feature
 * object, resolveTaskId finds or creates its task, saveFeatureTask stores the feature with
 * geometry and a bounding box, and applyTemplateValues turns template data into attribute values.
 * Job transactions and attribute values are queued in two instance lists during the loop and
 * written in bulk once all features are parsed. syncFeatureImages is separate and works from the
 * features already stored for one field.
 */
package com.welvavex.agmantra.fieldfeature.sync;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.codec.CoordinateFormatter;
import com.welvavex.agmantra.codec.GeoImageUtils;
import com.welvavex.agmantra.entity.AgJob;
import com.welvavex.agmantra.entity.AttributeInfo;
import com.welvavex.agmantra.entity.CropSeason;
import com.welvavex.agmantra.entity.Feature;
import com.welvavex.agmantra.entity.FeatureAttribute;
import com.welvavex.agmantra.entity.Field2;
import com.welvavex.agmantra.entity.Job;
import com.welvavex.agmantra.entity.JobTransaction;
import com.welvavex.agmantra.entity.PickList;
import com.welvavex.agmantra.geo.GeoPoint2;
import com.welvavex.agmantra.sync.remote.ResponseParser;
import com.welvavex.mobile.android.util.DateFormatter;
import com.welvavex.mobile.android.util.JsonArray;
import com.welvavex.mobile.android.util.JsonObject;
import com.welvavex.mobile.android.templates.XMLToUITemplatingActivity;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FieldFeatureSync extends ResponseParser {
	private static final String LOG_TAG = "ACDC";
	/**
	 * JSON key names read from each feature object, its geometry object and its template data.
	 */
	public static final String TYPE_KEY = "type";
	public static final String COORDINATES_KEY = "coordinates";
	public static final String COLLECTED_UTC_KEY = "collectedUTC";
	public static final String FIELD_ID_KEY = "fieldID";
	public static final String CROP_SEASON_ID_KEY = "cropSeasonID";
	public static final String DEVICE_SERIAL_NUMBER_KEY = "DeviceSerialNumber";
	public static final String ORG_ID_KEY = "orgID";
	public static final String GEOMETRY_KEY = "geometry";
	public static final String TEMPLATE_TYPE_KEY = "templateType";
	public static final String TASK_KEY = "task";
	public static final String TEMPLATE_DATA_KEY = "templateData";
	public static final String NOTES_KEY = "Notes";
	public static final String FLAG_NAME_KEY = "FlagName";
	public static final String SEVERITY_KEY = "Severity";
	public static final String DETAIL_KEY = "Detail";
	public static final String CROP_KEY = "Crop";
	public static final String GROWTH_STAGE_KEY = "GrowthStage";
	public static final String PLANT_COUNT_KEY = "PlantCount";
	public static final String CONDITION_KEY = "Condition";
	public static final String CROP_N_PER_KEY = "CropNper";
	public static final String MAX_YIELD_KEY = "MaxYield";
	public static final String RESP_INDEX_KEY = "RespIndex";
	public static final String NUE_PER_KEY = "NUEPer";
	public static final String YIELD_UNIT = "YieldUnit";
	private static final String FEATURES_LIST_KEY = "featuresList";
	public static final String N_RATE_UNIT = "NRateUnit";
	public static final String N_RATE = "NRate";
	public static final String NDVI_REF = "NDVIRef";
	public static final String NDVI_SOIL = "NDVISoil";
	public static final String NDVI_FP = "NDVIFp";
	public static final String CONV_FACT = "ConvFact";
	/**
	 * Stands for a field, crop season or task with no local match; it is passed on as the id in
	 * that case.
	 */
	public static final int NO_ID = -1;
	public static final String FEATURE_TYPE_KEY = "featureType";
	private static final String ID_KEY = "iD";
	private static final String HAS_IMAGE_DATA_KEY = "hasImageData";
	/**
	 * Job type given to every task this class creates in resolveTaskId.
	 */
	private transient int taskType = 2;
	/**
	 * Job transactions queued by saveFeatureTask; parseFeaturesResponse saves the whole list after
	 * its loop.
	 */
	private ArrayList<JobTransaction> featureRecords = new ArrayList<JobTransaction>();
	/**
	 * Attribute values queued by saveFlagRecord; parseFeaturesResponse saves them in bulk after
	 * its loop.
	 */
	private ArrayList<FeatureAttribute> flagRecords = new ArrayList<FeatureAttribute>();
	/**
	 * Format arguments are the scheme, the host and the feature id, in that order.
	 */
	public static final String FEATURE_IMAGE_URL_FORMAT = "%s://%s/FarmResources/v1/FieldFeatures/%s/FeatureImage";

	/**
	 * Marks the job as synced and, for each image name in the response, labels the feature whose file path
	 * matches and uploads its image.
	 */
	public void syncFeatureImages(Context context, String responseJSON, long fieldId, String deviceSerialNumber) {
		// The response is read as an object whose keys are new image names and whose values are
		// the local file paths they came from.
		AgDatabase agDatabase = AgDatabase.getInstance(context);
		List<Feature> featuresList = agDatabase.getFeatures(fieldId);
		Job currentJob = agDatabase.getJob(fieldId);
		// The job is marked with status 4 and saved before the response is checked, so this
		// happens even for a null response.
		currentJob.setJobStatus(4);
		agDatabase.saveJob(currentJob);
		if (responseJSON != null) {
			try {
				JsonObject responseJsonObject = new JsonObject(responseJSON);
				@SuppressWarnings("unchecked")
				Iterator<String> iterator = responseJsonObject.keys();
				while (iterator.hasNext()) {
					String imageURL = iterator.next();
					Log.i(LOG_TAG, imageURL);
					String filePathValue = responseJsonObject.getString(imageURL);
					// Only the first feature whose file path attribute equals the value gets the
					// name, because the loop breaks after a match.
					for (int i = 0; i < featuresList.size(); i++) {
						Feature feature = featuresList.get(i);
						FeatureAttribute filePathAttriubte = agDatabase.getFilePathAttribute(feature.getFeatureId());
						if (filePathAttriubte.getValue().equals(filePathValue)) {
							// The label only reaches the database through updateFeatures after all
							// keys are handled.
							feature.setLabel(imageURL);
							FeatureAttribute tempImageUrlFeatureAttr = agDatabase.getImageUrlAttribute(feature.getFeatureId());
							if (tempImageUrlFeatureAttr != null) {
								String tempImgUrl = tempImageUrlFeatureAttr.getValue();
								Uri parse = Uri.parse(tempImgUrl);
								String path = parse.getPath();
								// Upload needs a non-blank path taken from the stored image URL;
								// otherwise the label is still set but nothing is uploaded.
								if (path != null && path.trim().length() != 0) {
									Session ticketSession = Session.getInstance(context);
									String ticketId = ticketSession.getTicket();
									if (ticketId == null) {
										Log.i(LOG_TAG, " upload feature Image - No ticket found");
										// Without a ticket the method returns at once, so
										// updateFeatures is not reached and labels set so far in
										// this call are not saved.
										return;
									}
									try {
										boolean uploadResult = ticketSession.uploadFeatureImage(path, feature.getLabel());
										if (uploadResult) {
											// rename the file to latest
											// name
											String[] imageUrlAndCachePath = XMLToUITemplatingActivity.getImageUrlAndCachePath(
													ticketSession, context, feature.getLabel());
											// Index 1 of the returned pair is the cache path for
											// the new image name; the local file is moved there so
											// it sits under the new name.
											String newCachePath = imageUrlAndCachePath[1];
											File oldFile = new File(path);
											File newFile = new File(newCachePath);
											oldFile.renameTo(newFile);
											// After a successful upload the image URL attribute
											// holds the new label instead of the local URI.
											tempImageUrlFeatureAttr.setValue(feature.getLabel());
											agDatabase.saveFeatureAttribute(tempImageUrlFeatureAttr);
										}
									} catch (UnknownHostException ex) {
										// Network failures are logged per image, and the loop goes
										// on with the remaining response keys.
										Log.e(LOG_TAG, ex.getMessage(), ex);
									} catch (IOException ex) {
										Log.e(LOG_TAG, ex.getMessage(), ex);
									}
								}
							}
							break;
						}
					}
				}
				// Saves the labels set above for every feature of the field, under the given
				// serial number.
				agDatabase.updateFeatures(featuresList, deviceSerialNumber);
			} catch (JSONException ex) {
				Log.e(LOG_TAG, ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Parses the features list of a field features response and stores the features, their tasks and flags.
	 * 
	 * @return number of features in the response
	 */
	public int parseFeaturesResponse(String jsonString, Context context, String deviceSerialNumber) {
		// Empty input, a missing user name or an empty features list all return 0 and write
		// nothing.
		if (jsonString == null || jsonString.length() == 0) {
			Log.i(LOG_TAG, "json string is null");
			return 0;
		}
		int length = 0;
		try {
			Session session = Session.getInstance(context);
			String userName = session.getUserName();
			if (userName == null) {
				Log.e(LOG_TAG, " No username are stored in readFieldFeaturesResponse");
				return 0;
			}
			JsonObject jsonObject = new JsonObject(jsonString);
			String featuresListStr = jsonObject.getString(FEATURES_LIST_KEY);
			if (featuresListStr == null) {
				return 0;
			}
			JsonArray jsonArray = new JsonArray(featuresListStr);
			// The count is stored before parsing, so a JSON error caught later still returns the
			// full array length.
			length = jsonArray.length();
			if (length == 0) {
				return 0;
			}
			List<Feature> featuresList = new ArrayList<Feature>(length);
			AgDatabase agDatabase = AgDatabase.getInstance(context);
			for (int i = 0; i < length; i++) {
				String featureString = jsonArray.getString(i);
				// Create jobs and parse and put it in existing tasks if it
				// needed.
				featuresList.add(parseFeature(featureString, context, deviceSerialNumber));
			}
			// Bulk saves run only after every feature is parsed, so attribute values and
			// transactions become visible together.
			if (flagRecords.size() != 0) {
				agDatabase.saveFeatureAttributes(flagRecords);
			}
			if (featureRecords.size() != 0) {
				agDatabase.saveJobTransactions(featureRecords);
			}
		} catch (JSONException ex) {
			Log.e(LOG_TAG, "paser error", ex);
		}
		return length;
	}

	private String stripWhitespace(String value) {
		return value.replaceAll("\\s", "");
	}

	/**
	 * Reads one feature object and the geometry and template data objects nested in it as strings,
	 * then stores task, feature and attributes in that order because each step needs the id from
	 * the step before.
	 */
	private Feature parseFeature(String string, Context context, String user) {
		try {
			AgDatabase agDatabase = AgDatabase.getInstance(context);
			JsonObject featureObject = new JsonObject(string);
			// get json data

			String iD = featureObject.getString(ID_KEY);
			String task = featureObject.getString(TASK_KEY);
			String collectedUTC = featureObject.getString(COLLECTED_UTC_KEY);
			String orgID = featureObject.getString(ORG_ID_KEY);
			long fieldId = featureObject.getLong(FIELD_ID_KEY);
			long cropSeasonId = featureObject.getLong(CROP_SEASON_ID_KEY);
			boolean hasImageData = featureObject.getBoolean(HAS_IMAGE_DATA_KEY);
			// The featureType string uses the same codes as the geometry type: Point 4, LineString
			// 3, Polygon 2, other -1.
			int featureTypeCode = geometryTypeCode(featureObject.getString(FEATURE_TYPE_KEY));
			// geometry data
			String geometry = featureObject.getString(GEOMETRY_KEY);
			String templateType = featureObject.getString(TEMPLATE_TYPE_KEY);
			String templateData = featureObject.getString(TEMPLATE_DATA_KEY);

			JsonObject geometryJsonObject = new JsonObject(geometry);
			String geometryType = geometryJsonObject.getString(TYPE_KEY);
			String coordinates = geometryJsonObject.getString(COORDINATES_KEY);

			// get collectedutc
			Date collectedDateTime = DateFormatter.parseDate(collectedUTC);

			HashMap<String, String> templateValuesMap = new HashMap<String, String>();
			long templateCode = templateTypeCode(templateType);

			JsonObject templateDataObject = new JsonObject(templateData);
			String templateTypeInData = templateDataObject.getString(TEMPLATE_TYPE_KEY);
			@SuppressWarnings("unchecked")
			Iterator<String> iterator = templateDataObject.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				String value = templateDataObject.getString(key);
				// Keys are stored without whitespace and in lower case, so "Growth Stage" becomes
				// "growthstage" for lookup by attribute group.
				templateValuesMap.put(stripWhitespace(key).toLowerCase(), value);
			}
			// Server field and crop season ids are mapped to local ids for this user; a missing
			// one becomes NO_ID.
			Field2 field = agDatabase.findField(fieldId, user);
			long field2 = NO_ID;
			if (field != null) {
				field2 = field.getFieldId();
			}
			CropSeason cropSeasonObj = agDatabase.getCropSeason(cropSeasonId, user);
			long crops = NO_ID;
			if (cropSeasonObj != null) {
				crops = cropSeasonObj.getId();
			}
			long taskId = resolveTaskId(task, user, agDatabase, field2, crops, collectedDateTime);

			// The server iD is used as the feature label, which is how an already imported feature
			// is found again.
			long featureId = saveFeatureTask(geometryType, coordinates, collectedUTC, templateCode, taskId, user, iD,
					field2, featureTypeCode, agDatabase);
			// and finally parse the flags
			applyTemplateValues(templateCode, agDatabase, templateValuesMap, templateTypeInData, featureId,
					hasImageData, iD);
		} catch (JSONException ex) {
			Log.e(LOG_TAG, "paser error", ex);
		}
		return null;
	}

	// Store as task detail/job detail
	private Job createTaskRecord(int taskType, String user, String task, AgDatabase agDatabase, int status,
			long fieldId, long cropSeasonId) {
		AgJob newJob = agDatabase.createAgJob(taskType, user, task, status);
		newJob.setCropSeasonId(cropSeasonId);
		newJob.setFieldId(fieldId);
		Job job = agDatabase.getJob(newJob.getJobId());
		job.setJobStatus(status);
		agDatabase.saveAgJob(newJob);
		return job;
	}

	/**
	 * Reuses the first existing task for this field, task name, crop season, date and user, or
	 * creates one with status 4, then widens its date range to include the given date.
	 */
	private long resolveTaskId(String task, String user, AgDatabase agDatabase, long field2, long crops, Date date)
			throws JSONException {
		// see if we have a taskId already
		List<Long> tempTaskIds = agDatabase.findTaskIds(field2, task, crops, date, user);
		long taskId = NO_ID;
		if (tempTaskIds != null && tempTaskIds.size() != 0) {
			taskId = tempTaskIds.get(0);
		}
		if (taskId == NO_ID) {
			Job newJob = createTaskRecord(taskType, user, task, agDatabase, 4, field2,
					crops);
			taskId = newJob.getJobId();
		}
		updateDateRange(date, taskId, agDatabase);
		return taskId;
	}

	/**
	 * Finds the feature by its server id label or creates one under the task, then sets owner,
	 * label, field, geometry and bounding box before saving it.
	 */
	private long saveFeatureTask(String geometryType, String coordinates, String collectedUTC, long templateCode,
			long taskId, String user, String iD,
			long field2, int featureTypeCode, AgDatabase agDatabase) throws JSONException {
		int geometryTypeCode = geometryTypeCode(geometryType);
		// get an id for this feature
		long featureId;
		Feature featureDescription = agDatabase.getFeatureByLabel(iD);
		if (featureDescription == null) {
			featureId = agDatabase.createFeature(taskId, geometryTypeCode, true, user);
			featureDescription = agDatabase.getFeature(featureId);
		} else {
			featureId = featureDescription.getFeatureId();
		}

		// A job transaction is updated and queued only when one already exists for this task and
		// feature; none is created here.
		JobTransaction jobTrans = agDatabase.getJobTransaction(taskId, featureId);
		if (jobTrans != null) {
			jobTrans.setJobId(taskId);
			jobTrans.setOperatorId(templateCode);
			jobTrans.setFeatureId(featureId);
			featureRecords.add(jobTrans);
			agDatabase.saveJobTransaction(jobTrans, true);
		}
		featureDescription.setProductCode(user);
		featureDescription.setLabel(iD);
		featureDescription.setFieldId(field2);

		addGeometryCoordinates(geometryType, coordinates, collectedUTC, agDatabase, featureDescription);
		agDatabase.saveFeature(featureDescription);
		return featureId;
	}

	private static enum TemplateType {
		CropCondition, Diseases, Insects, NDVI, NDVIref, Others, Weeds
	}

	/**
	 * Maps a template name to its numeric template code, which also selects the attribute
	 * definitions in applyTemplateValues; for example "NDVIref" gives 7 and "Others" gives 5.
	 */
	private int templateTypeCode(String templateType) {
		// The 1000 default is returned for any name not in TemplateType.
		// Matching is case-sensitive.
		int code = 1000;
		TemplateType type;
		try {
			type = TemplateType.valueOf(templateType);
		} catch (IllegalArgumentException ex) {
			Log.e(LOG_TAG, "unknown template type " + templateType, ex);
			return code;
		}
		switch (type) {
		case Insects:
			code = 1;
			break;
		case Weeds:
			code = 2;
			break;
		case Diseases:
			code = 3;
			break;
		case CropCondition:
			code = 4;
			break;
		case NDVIref:
			code = 7;
			break;
		case Others:
			code = 5;
			break;
		case NDVI:
			code = 6;
			break;
		}
		return code;
	}

	/**
	 * For example "Polygon" gives 2; any other string, including lower-case names, gives -1.
	 */
	private int geometryTypeCode(String geometryType) {
		int code = -1;
		if (geometryType.equals("Point")) {
			code = 4;
		} else if (geometryType.equals("LineString")) {
			code = 3;
		} else if (geometryType.equals("Polygon")) {
			code = 2;
		}
		return code;
	}

	/**
	 * Point coordinates are one [lon, lat] pair, LineString a list of pairs, and Polygon a list of
	 * rings each holding pairs; other types leave the feature geometry unchanged.
	 */
	private void addGeometryCoordinates(String geometryType, String coordinates, String collectedUTC,
			AgDatabase agDatabase, Feature featureDescription) throws JSONException {
		ArrayList<GeoPoint2> gpsCoordinates = new ArrayList<GeoPoint2>();
		if (geometryType.equals("Point")) {
			JSONArray jsonArray = new JSONArray(coordinates);
			collectPoints(jsonArray, featureDescription, collectedUTC, 4, gpsCoordinates);
		} else if (geometryType.equals("LineString")) {
			JSONArray jsonArray = new JSONArray(coordinates);
			collectPoints(jsonArray, featureDescription, collectedUTC, 3, gpsCoordinates);
		} else if (geometryType.equals("Polygon")) {
			JSONArray jsonArray = new JSONArray(coordinates);
			// Every ring shares one point list, so after the last ring the feature geometry holds
			// the points of all rings.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONArray tmpArray = (JSONArray) jsonArray.get(i);
				collectPoints(tmpArray, featureDescription, collectedUTC, 2, gpsCoordinates);
			}
		}
	}

	/**
	 * Packs the points into the feature geometry and keeps a bounding box in four integer fields:
	 * sortOrder and statusCode hold min and max longitude, flags and version hold min and max
	 * latitude.
	 */
	private void collectPoints(JSONArray tmpArray, Feature featureDescription, String collectedUTC, int geometryType,
			ArrayList<GeoPoint2> gpsCoordinates) throws JSONException {
		double minLon;
		double minLat;
		double maxLon;
		double maxLat;
		// The box starts from the stored values so later rings extend it rather than replace it.
		minLon = featureDescription.getSortOrder() == null ? 0 : com.welvavex.agmantra.codec.CoordinateFormatter
				.toLongitude(featureDescription.getSortOrder());
		minLat = featureDescription.getFlags() == null ? 0 : com.welvavex.agmantra.codec.CoordinateFormatter
				.toLatitude(featureDescription.getFlags());
		maxLon = featureDescription.getStatusCode() == null ? 0 : com.welvavex.agmantra.codec.CoordinateFormatter
				.toLongitude(featureDescription.getStatusCode());
		maxLat = featureDescription.getVersion() == null ? 0 : com.welvavex.agmantra.codec.CoordinateFormatter
				.toLatitude(featureDescription.getVersion());

		// updating min max lat lons.
		boolean firstRun = featureDescription.getFlags() == null;
		// A Point runs once and treats the whole array as its single coordinate pair.
		for (int j = 0; j < ((geometryType == 4) ? 1 : tmpArray.length()); j++) {
			GeoPoint2 point = new GeoPoint2();
			JSONArray array = (geometryType == 4) ? tmpArray : (JSONArray) tmpArray.get(j);
			Object lonValue = array.get(0);
			Object latValue = array.get(1);

			double lon = Double.parseDouble(lonValue.toString());
			double lat = Double.parseDouble(latValue.toString());
			point.longitude = (int) com.welvavex.agmantra.codec.CoordinateFormatter.fromLongitudeDegrees(lon);
			point.latitude = (int) com.welvavex.agmantra.codec.CoordinateFormatter.fromLatitudeDegrees(lat);
			// get collected time
			Date dateTime = DateFormatter.parseDate(collectedUTC);
			if (dateTime != null) {
				point.time = dateTime.getTime();
			}
			point.geometryType = geometryType;
			gpsCoordinates.add(point);
			// The first point of a feature with no stored box sets all four limits; e.g.
			// LineString [[1,2],[3,0]] gives longitude 1 to 3 and latitude 0 to 2.
			if (firstRun == true) {
				firstRun = false;

				minLon = lon;
				minLat = lat;
				maxLon = lon;
				maxLat = lat;
			} else {
				if (lat < minLat)
					minLat = lat;
				if (lat > maxLat)
					maxLat = lat;
				if (lon < minLon)
					minLon = lon;
				if (lon > maxLon)
					maxLon = lon;
			}
		}
		// setting the field value parameters
		featureDescription.setGeometry(GeoImageUtils.packPoints(gpsCoordinates));
		featureDescription.setSortOrder((int) CoordinateFormatter.fromLongitudeDegrees(minLon));
		featureDescription.setFlags((int) CoordinateFormatter.fromLatitudeDegrees(minLat));
		featureDescription.setStatusCode((int) CoordinateFormatter.fromLongitudeDegrees(maxLon));
		featureDescription.setVersion((int) com.welvavex.agmantra.codec.CoordinateFormatter.fromLatitudeDegrees(maxLat));
		// The spherical area of the points so far is stored in siteId, truncated to a whole
		// number.
		featureDescription.setSiteId((long) GeoImageUtils.computeSphericalArea(gpsCoordinates));
	}

	/**
	 * For each attribute definition of the template, its lower-cased group is looked up among the
	 * template keys; a group matches only if it equals a key after that key lost its whitespace.
	 */
	private void applyTemplateValues(long templateCode, AgDatabase agDatabase, HashMap<String, String> templateValuesMap,
			String templateTypeInData, long featureId, boolean hasImageData, String imagePath) {
		if (agDatabase != null) {
			List<AttributeInfo> flags = agDatabase.getAttributeInfos(templateCode);
			for (AttributeInfo flag : flags) {
				String group = flag.getGroup().toLowerCase();
				String value = templateValuesMap.get(group);
				long code = flag.getId();
				int position = flag.getPosition();
				if (group != null && value != null) {
					applyFlagValue(value, code, featureId, agDatabase, templateCode, position);
				}
			}

			// When the feature has image data, the image attribute is given the value passed as
			// imagePath, which parseFeature sets to the feature's server id.
			if (hasImageData == true) {
				// make the image flag

				attachImage(imagePath, templateCode, featureId, agDatabase);
			}
		}
	}

	// values at position 3 are stored as the code of the matching pick list entry
	private void applyFlagValue(String value, long propertyId8, long featureId, AgDatabase agDatabase,
			long templateCode, int position) {
		String flagValue = value;
		// For position-3 values, the text is replaced by the id of the first pick list entry
		// matching it; with no match the raw text is kept.
		if (position == 3 && propertyId8 != 44) {
			// get code for property
			List<PickList> picklists = agDatabase.findPickLists(value, propertyId8);
			if (picklists != null && picklists.size() > 0) {
				flagValue = String.valueOf(picklists.get(0).getId());
			}
		}
		saveFlagRecord(flagValue, propertyId8, featureId, templateCode, agDatabase);
	}

	// attach image flag
	private void attachImage(String valueStr, long templateCode, long featureId, AgDatabase agDatabase) {
		// Template codes with no "__IMAGE" attribute store nothing.
		AttributeInfo attribute = agDatabase.getAttributeInfo(templateCode, "__IMAGE");
		if (attribute != null) {
			saveFlagRecord(valueStr, attribute.getId(), featureId, templateCode, agDatabase);
		}
	}

	// store flags details for flag in FeatureAttribute
	private void saveFlagRecord(String valueStr, long propertyId, long featureId, long templateCode, AgDatabase agDatabase) {
		// An existing attribute for this definition and feature is reused so a repeated import
		// overwrites its value instead of adding another.
		FeatureAttribute tempAttribute = agDatabase.getFeatureAttribute(propertyId, featureId);
		if (tempAttribute == null) {
			tempAttribute = new FeatureAttribute();
			tempAttribute.setAttributeInfoId(propertyId);
			tempAttribute.setFeatureId(featureId);
		}
		tempAttribute.setValue(valueStr);
		flagRecords.add(tempAttribute);
	}

	/**
	 * Widens the task's start and end times to include the given date, treating a missing time as
	 * -1.
	 */
	private void updateDateRange(Date jobDate, long taskId, AgDatabase agDatabase) {
		Job job = agDatabase.getJob(taskId);
		Date startDate = job.getStartTime();
		long startTime = startDate != null ? startDate.getTime() : -1;
		Date endDate = job.getEndTime();
		long endTime = endDate != null ? endDate.getTime() : -1;
		long jobTime = jobDate != null ? jobDate.getTime() : -1;
		// For example start 100, end 200 and date 50 give start 50 and end 200; date 150 leaves
		// both unchanged.
		startTime = (startTime != -1 && jobTime >= startTime) ? startTime : jobTime;
		endTime = (endTime != -1 && jobTime <= endTime) ? endTime : jobTime;
		job.setStartTime(new Date(startTime));
		job.setEndTime(new Date(endTime));
		agDatabase.saveJob(job);
	}
}
