package com.welvavex.dealer.json;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import com.welvavex.dealer.model.DealerInfo;

/**
 * 
 * JSON parser for dealer model.
 * 
 * 
 */
public class DealerJsonParser {

	private static final String KEY_NAME = "name";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_PHONE_PRIMARY = "phonePrimary";
	private static final String KEY_PHONE_FAX = "phoneFax";
	private static final String KEY_WEBSITE = "website";
	private static final String KEY_LATITUDE = "latitude";
	private static final String KEY_LONGITUDE = "longitude";
	private static final String KEY_PHONE_SECONDARY = "phoneSecondary";
	private static final String KEY_ADDRESS = "address";
	private static final String KEY_LINE1 = "line1";
	private static final String KEY_LINE2 = "line2";
	private static final String KEY_CITY = "city";
	private static final String KEY_STATE_PROV = "stateProv";
	private static final String KEY_POSTAL_CODE = "postalCode";
	private static final String KEY_COUNTRY = "country";

	/**
	 * 
	 * Method which parse the DealerJsonObject.
	 * 
	 * @param obj
	 *            DealerJsonObject to be parsed.
	 * @return POJO after parsing from DealerJsonObject
	 */
	public DealerInfo parseDealer(JSONObject obj) {
		// Returns null both for a null object and when a JSONException stops the parse partway, so
		// callers must check for null.
		DealerInfo dealer = null;
		if (obj == null) {
			return dealer;
		}
		try {
			String name = null;
			// isNull is true for a missing key and for an explicit JSON null, so either case
			// leaves the field null.
			if (!obj.isNull(KEY_NAME)) {
				name = getUtf8String(obj, KEY_NAME);
			}
			String email = null;
			if (!obj.isNull(KEY_EMAIL)) {
				email = getUtf8String(obj, KEY_EMAIL);
			}
			String phoneProvider = null;
			if (!obj.isNull(KEY_PHONE_PRIMARY)) {
				phoneProvider = getUtf8String(obj, KEY_PHONE_PRIMARY);
			}
			String phoneFax = null;
			if (!obj.isNull(KEY_PHONE_FAX)) {
				phoneFax = getUtf8String(obj, KEY_PHONE_FAX);
			}
			String website = null;
			if (!obj.isNull(KEY_WEBSITE)) {
				website = getUtf8String(obj, KEY_WEBSITE);
			}
			String phoneSecondary= null;
			if (!obj.isNull(KEY_PHONE_SECONDARY)) {
				phoneSecondary = getUtf8String(obj, KEY_PHONE_SECONDARY);
			}
			// Address parts default to empty strings, not null, when the address or the key is
			// missing.
			String line1 = "";
			String line2 = "";
			String city = "";
			String state = "";
			String postalCode = "";
			String country = "";
			JSONObject address = null;
			if (!obj.isNull(KEY_ADDRESS)) {
				// getJSONObject throws if "address" is not an object, which abandons the whole
				// dealer and returns null.
				address = obj.getJSONObject(KEY_ADDRESS);
			}

			if (address != null) {
				if (!address.isNull(KEY_LINE1)) {
					line1 = getUtf8String(address, KEY_LINE1);
				}
				if (!address.isNull(KEY_LINE2)) {
					line2 = getUtf8String(address, KEY_LINE2);
				}
				if (!address.isNull(KEY_CITY)) {
					city = getUtf8String(address, KEY_CITY);
				}
				if (!address.isNull(KEY_STATE_PROV)) {
					state = getUtf8String(address, KEY_STATE_PROV);
				}
				if (!address.isNull(KEY_POSTAL_CODE)) {
					postalCode = getUtf8String(address, KEY_POSTAL_CODE);
				}
				if (!address.isNull(KEY_COUNTRY)) {
					country = getUtf8String(address, KEY_COUNTRY);
				}
			}

			// A missing, empty or non-numeric coordinate becomes 0.0, so 0.0 cannot be told apart
			// from "no position".
			double latitude = 0.0;
			if (!obj.isNull(KEY_LATITUDE)) {
				// getString also accepts a JSON number and returns its text, e.g. 45.5 becomes
				// "45.5" before parsing.
				latitude = parseCoordinate(obj.getString(KEY_LATITUDE));
			}
			double longitude = 0.0;
			if (!obj.isNull(KEY_LONGITUDE)) {
				longitude = parseCoordinate(obj.getString(KEY_LONGITUDE));
			}
			// Every parsed dealer gets id -1L and starts as not a favorite.
			dealer = new DealerInfo(-1L, name, line1, line2, city, state,
					postalCode, false, country, email, website,
					phoneProvider,phoneSecondary, phoneFax, latitude, longitude);
			dealer.setFavorite(false);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dealer;
	}

	/**
	 * 
	 * Method which reads the value of a key and returns it as a UTF-8 encoded
	 * string.
	 * 
	 * @param jsonObj
	 *            Json object to be parsed.
	 * @param key
	 *            the key for which the json value needs to be converted to UTF
	 *            -8 string
	 * @return the converted value, or null if it could not be read
	 */
	private String getUtf8String(JSONObject jsonObj, String key) {
		try {
			// Returns null instead of throwing, so one unreadable field does not abandon the
			// dealer; the text is encoded and decoded with the same charset.
			return new String(jsonObj.getString(key).getBytes("UTF-8"),
					"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 
	 * Method which takes a string and returns a valid double value for
	 * coordinate values.
	 * 
	 * @param value
	 *            Value as string which is to be parsed to double
	 * @return Valid coordinate values as double.
	 */
	private double parseCoordinate(String value) {
		// Examples: null or "" gives 0.0, "abc" gives 0.0, "-33.87" gives -33.87. Double.valueOf
		// also accepts "NaN" and "Infinity".
		if (value == null || value.length() == 0) {
			return 0.0;
		} else {
			try {
				return Double.valueOf(value);
			} catch (NumberFormatException e) {
				return 0.0;
			}
		}
	}

}
