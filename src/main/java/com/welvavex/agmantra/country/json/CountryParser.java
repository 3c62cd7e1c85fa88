/*
 * Turns a JSON array of country objects into Country instances, reading the integer Id and Region
 * and the string Name and IsoCode of each element. parseCountries walks the array and passes each
 * element's string form to parseCountry, which parses it as an object. Parse errors are logged
 * rather than thrown.
 */
package com.welvavex.agmantra.country.json;

import android.content.Context;
import android.util.Log;

import com.welvavex.agmantra.country.Country;
import com.welvavex.agmantra.sync.remote.ResponseParser;
import com.welvavex.mobile.android.util.JsonArray;
import com.welvavex.mobile.android.util.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Country Parser
 * 
 */
public class CountryParser extends ResponseParser 
{
	
	private static final String TAG = "ACDC";
	
	private static final String ID_KEY = "Id";
	
	public static final String NAME_KEY = "Name";
	
	public static final String ISO_CODE_KEY = "IsoCode";
	
	public static final String REGION_KEY = "Region";

	/**
	 * Parses the Json and returns Country
	 * 
	 * @param json Input Json
	 * @param context Context
	 * @return Countries list
	 */
	public List<Country> parseCountries(String json, Context context) 
	{
		if (json == null || json.length() == 0) {
			Log.i(TAG, "json string is null");
			return null;
		}
		List<Country> countries = null;
		try {
			JsonArray countriesArray = new JsonArray(json);
			countries = new ArrayList<Country>(countriesArray.length());
			for (int i = 0, length = countriesArray.length(); i < length; i++) {
				// A malformed element makes parseCountry return null, which is still added, so the
				// list keeps the array's length but can hold null entries.
				countries.add(parseCountry(countriesArray.getString(i), context));
			}
		} catch (JSONException e) {
			// If the array itself fails to parse, countries stays null; if a later element read
			// throws, the partly filled list is returned.
			Log.e(TAG, "paser error", e); 
		}
		return countries;
	}

	private Country parseCountry(String json, Context context) 
	{
		Country country = null;
		try {
			JsonObject countryObject = new JsonObject(json);
			country =  new Country(
					countryObject.getInt(ID_KEY), 
					countryObject.getString(NAME_KEY), 
					countryObject.getString(ISO_CODE_KEY),
					countryObject.getInt(REGION_KEY));
		} catch (JSONException e) {
			Log.e(TAG, "paser error", e);
		}
		return country;
	}

}
