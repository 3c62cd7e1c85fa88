/*
 * Fetches the country list with one GET to a URL built from the session's scheme and host, reads
 * the body out of the response text, and hands it to CountryParser only when the status is 200.
 * The method is synchronized on the service instance, so concurrent callers sharing an instance
 * run one at a time. It returns null when the body is null or the status is not 200, and whatever
 * the parser returns otherwise.
 */
package com.welvavex.agmantra.country;

import android.content.Context;
import android.util.Log;

import com.welvavex.agmantra.api.HttpClient;
import com.welvavex.agmantra.api.HttpRequest;
import com.welvavex.agmantra.api.HttpResponse;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.country.json.CountryParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.List;

/**
 * Country Web Service
 * 
 */
public class CountryService {
	
	private static final String TAG = "ACDC";
	/**
	 * URL format of the countries request.
	 */
	private static final String URL_FORMAT =  "%s://%s/OrgAdministration/v1/Countries";

	/**
	 * Fetches the Countries
	 * 
	 * @param session Session info
	 * @param context Context
	 * @return Countries list
	 * @throws UnknownHostException Throws if Unknown Host Exception
	 * @throws IOException Throws if Input Output Exception
	 */
	public synchronized List<Country> fetchCountries(Session session, Context context) throws UnknownHostException, IOException {

		String countryUrl = String.format(URL_FORMAT, session.getScheme(), session.getHost());
		List<Country> countries = null;
		HttpClient httpClient = new HttpClient(context);
		Log.i(TAG, "Get CountryList URL:" + countryUrl);

		HttpResponse response = httpClient.execute(new HttpRequest(countryUrl, null, HttpRequest.METHOD_GET, HttpRequest.CONTENT_NONE, null, false));
		String countryJson = httpClient.readBody(response.text);
		
		if (countryJson != null) {
			Log.i(TAG, "Get CountryList  Response code:" + response.statusCode); //$NON-NLS-1$
			Log.i(TAG, "Get CountryList  Response:" + countryJson); //$NON-NLS-1$
			CountryParser countryParser = new CountryParser();
			// A non-200 response is only logged, so countries stays null and the caller can't tell
			// it apart from a null body.
			if (HttpURLConnection.HTTP_OK != response.statusCode) {
				Log.i(TAG, "Get CountryList Exception-ErrorCode:" + response.statusCode);
			} else {
				countries =  countryParser.parseCountries(countryJson, session.getContext());
			}
			// This logs the parser object's toString, not the parsed list.
			String countryResponse = countryParser.toString();
			Log.i(TAG, "Get CountryList -Responsecode:" + response.statusCode + ";Response:" + countryResponse);
		} 
			
		return countries;
	}
}
