/*
 * Downloads JSON documents and turns them into dealer objects. downloadString fetches a URL body
 * as UTF-8 text when a network is available and returns null otherwise. fetchJsonArray and
 * fetchJsonObject parse that text and keep it in lastBody. parseDealers maps an array into a
 * DealerList through DealerParserFactory, and fetchVersionInfo picks from an object the reseller
 * entry whose type matches appKey.
 */
package com.welvavex.dealer;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.welvavex.dealer.json.DealerParserFactory;
import com.welvavex.dealer.model.DealerInfo;
import com.welvavex.mobile.android.util.DateFormatter;

public class JsonDownloader {
	
	private static final String HEADER_ACCEPT = "Accept";
	private final static String MIME_JSON = "application/json";
	private final static String HEADER_CONTENT_TYPE = "Content-type";
	private final static String HEADER_CONTENT_ENCODING = "Content-encoding";
	private final static String MSG_URL_NULL = "URL is null";
	private final static String MSG_JSON_NULL = "JSON array is null";
	private final static String ENCODING_GZIP = "gzip";	
	private static final String TAG = JsonDownloader.class.getSimpleName();	
	private transient InputStream responseStream = null;
	/**
	 * Holds the body of the latest download; each fetch overwrites it.
	 */
	private transient String lastBody = "";	
	/**
	 * Reseller type that fetchVersionInfo matches case-insensitively.
	 */
	private String appKey  = null;
	private Context context = null;
	
	public JsonDownloader(final Context appContext, final String appKey) {
		this.context = appContext;
		this.appKey = appKey;
	}
	
	/**
	 * A null body, as when offline, gives null; text that is not a JSON array throws
	 * JSONException.
	 */
	private JSONArray fetchJsonArray(final String urlString)
			throws IOException, JSONException {
		JSONArray jArray = null;
		lastBody = downloadString(urlString);
		if (lastBody != null) {
			jArray = new JSONArray(this.lastBody);
		}
		return jArray;
	}
	
	//fetch JSON Object
	private JSONObject fetchJsonObject(String urlString) throws IOException, JSONException {
		JSONObject jObject = null;
		lastBody = downloadString(urlString);
		if(lastBody != null)
		{
			jObject = new JSONObject(lastBody);
		}
		return jObject;
	}	
	
	/**
	 * Returns null without a network instead of throwing. A failed connection or an HTTP error
	 * status raises IOException from getInputStream, and the finally block closes the stream and
	 * disconnects on every path.
	 */
	private String downloadString(final String urlString) throws IOException {
		String response = null;
		InputStream is = null;
		boolean networkAvailable = DateFormatter.isNetworkAvailable(context);

		HttpURLConnection urlConnect = null;
		try {
			if (!networkAvailable) {
				Log.i(TAG, "No Network");
			} else {
				Log.i(TAG, "network request started");
				final URL downloadURL = new URL(urlString);
				urlConnect = (HttpURLConnection)downloadURL.openConnection();
				urlConnect.setUseCaches(true);
				urlConnect.setRequestProperty(HEADER_ACCEPT, MIME_JSON);
				urlConnect.setRequestProperty(HEADER_CONTENT_TYPE, MIME_JSON);
				urlConnect.setRequestProperty(HEADER_CONTENT_ENCODING, ENCODING_GZIP);
				urlConnect.connect();
					
				is = urlConnect.getInputStream();
				
				// Buffers the full body in memory before decoding, so the whole response is held
				// at once.
				ByteArrayOutputStream bos = new ByteArrayOutputStream();		
				BufferedOutputStream bout = new BufferedOutputStream(bos, 8192);
				
				// Copy stream.
				org.osmdroid.tileprovider.util.StreamUtils.copy(is, bout);
				bout.flush();
				byte[] tmpMessage = bos.toByteArray();
				// Decodes as UTF-8 whatever the response headers say.
				response = new String(tmpMessage, "UTF-8");
				
				Log.i(TAG, "network data download finished");
			}
		} finally {
			if (responseStream != null) {
				responseStream.close();
			}
			if(is != null) {
				is.close();
			}
			if (urlConnect != null) {
				urlConnect.disconnect();
			}
		}
		return response;
	}
	
	
	/**
	 * Only type 1 builds a result: a DealerList with one factory-parsed DealerInfo per array
	 * element, in array order. Other types, a null URL or a null body give null.
	 */
	public Object parseDealers(final String urlString, int type)
			throws JSONException, IOException {
		Object output = null;
		if (urlString == null) {
			Log.i(TAG, MSG_URL_NULL);
		} else {
			final JSONArray jsonArray = fetchJsonArray(urlString);
			if (jsonArray == null) {
				Log.i(TAG, MSG_JSON_NULL);
			} else if (type == 1) {
				// array of dealers
				output = new DealerList(jsonArray.length());
				final int cnt = jsonArray.length();
				final DealerParserFactory jsonFactory = DealerParserFactory
						.getInstance();
				Log.i(TAG, "Json parsing started");
				JSONObject jsonObj = null;
				for (int i = 0; i < cnt; i++) {
					jsonObj = jsonArray.getJSONObject(i);
					((DealerList) output).getDealers().add(
							(DealerInfo) jsonFactory.parse(type, jsonObj));
				}
				Log.i(TAG, "Json parsing completed");
			}
		}
		return output;
	}
	
	//Parse Dealer version info from URL
	protected DealerVersion fetchVersionInfo(String dealerVerURL) throws IOException, JSONException {
		DealerVersion dealerverobject = null;
		if (dealerVerURL == null) {
			Log.i(TAG, "parseDealerVersionJSON - Dealer version URL null");
		} else {
			final JSONObject jsonObject = fetchJsonObject(dealerVerURL);
			if (jsonObject == null) {
				Log.i(TAG, "parseDealerVersionJSON - Dealer version JSON object null");
			} else {
				final DealerVersionParser verObj = new DealerVersionParser();
				Log.i(TAG, "parseDealerVersionJSON - Json parsing started");
				dealerverobject= verObj.findByType(this.appKey, jsonObject);
				Log.i(TAG, "parseDealerVersionJSON - Json parsing completed");
			}
		}
		return dealerverobject;
	}	
}
