package com.welvavex.dealer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for {@link DealerVersion} objects in JSON format.
 */
public class DealerVersionParser
{
	/**
	 * DealerManager falls back to this reseller type when the application gives no preference
	 * name.
	 */
	public final static String APP_NAME = "connectedfarm";
	public final static String PRODUCT_NAME = "IQIrrigate";
	private final static String KEY_UPDATED_UTC = "updatedUTC";
	private final static String KEY_FULL_PATH = "fullpath";
	private final static String KEY_VERSION = "version";
	private final static String KEY_FILE_NAME = "fileName";
	private final static String KEY_TYPE = "type";
	private final static String KEY_RESELLERS = "resellers";
	
	/**
	 * Parse a JSON object containing version info into a single {@link DealerVersion} object.
	 * @param jobj JSON encoded {@link DealerVersion} object
	 * @return A single version object or null if jobj is null.
	 * @throws JSONException
	 */
	private DealerVersion parseVersionInfo(JSONObject jobj) throws JSONException
	{
		DealerVersion result = null;
		if(jobj != null)
		{
			String createdUTC = !jobj.isNull(KEY_UPDATED_UTC) ? jobj.getString(KEY_UPDATED_UTC) : null;
			String fullPath = !jobj.isNull(KEY_FULL_PATH) ? jobj.getString(KEY_FULL_PATH) : null;
			// The version arrives as a string; a non-numeric value throws NumberFormatException. A
			// missing version gives -1, which never exceeds the stored version (that starts at 0),
			// so no download follows.
			int version = !jobj.isNull(KEY_VERSION) ? Integer.valueOf(jobj.getString(KEY_VERSION)) : -1;
			String fileName = !jobj.isNull(KEY_FILE_NAME) ? jobj.getString(KEY_FILE_NAME) : null;
			String type = !jobj.isNull(KEY_TYPE) ? jobj.getString(KEY_TYPE) : null;
			result = new DealerVersion(createdUTC, fullPath, version, fileName, type);			
		}
		return result;
	}
	
	/**
	 * Find the reseller entry of the given type and parse it into a single {@link DealerVersion} object.
	 * @param typeKey (Dealer) Application Name Key
	 * @param jobj JSON object holding the resellers array
	 * @return The version object of the first matching reseller or null.
	 * @throws JSONException
	 */
	public DealerVersion findByType(String typeKey, JSONObject jobj) throws JSONException
	{
		// Types match ignoring case, and only the first match is parsed. A missing resellers key
		// gives null, and a non-object element throws ClassCastException.
		DealerVersion result = null;
		
		if(!jobj.isNull(KEY_RESELLERS))
		{
			JSONArray jsonVersions = jobj.getJSONArray(KEY_RESELLERS);
			JSONObject resellerObj = null;
			int aryCount = jsonVersions.length();
			String type = null;
			for (int index = 0; index < aryCount; index++)
			{
				resellerObj = (JSONObject) jsonVersions.get(index);
				if(!resellerObj.isNull(KEY_TYPE))
				{
					type = resellerObj.getString(KEY_TYPE);
					if(type != null && type.equalsIgnoreCase(typeKey))
					{
						result = parseVersionInfo(resellerObj);
						break;
					}					
				}				
			}			
		}
		return result;
	}
}
