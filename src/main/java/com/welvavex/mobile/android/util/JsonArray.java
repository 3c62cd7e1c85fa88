package com.welvavex.mobile.android.util;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A JSON array read from text; its objects come back as JsonObject.
 */
public class JsonArray extends JSONArray {

	public JsonArray(String json) throws JSONException {
		super(json);
	}

	public JsonObject getObject(int index) throws JSONException {
		return new JsonObject(getJSONObject(index).toString());
	}
}
