package com.welvavex.mobile.android.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object read from text. getString and getArray give null for a key that is absent or
 * JSON null; the number and boolean getters throw JSONException for one.
 */
public class JsonObject extends JSONObject {

	public JsonObject(String json) throws JSONException {
		super(json);
	}

	@Override
	public String getString(String name) throws JSONException {
		return isNull(name) ? null : super.getString(name);
	}

	public JsonArray getArray(String name) throws JSONException {
		JSONArray array = optJSONArray(name);
		return array == null ? null : new JsonArray(array.toString());
	}

	/** The number under name, or -1 when it is absent or not a number. */
	public double getDoubleValue(String name) {
		return optDouble(name, -1);
	}
}
