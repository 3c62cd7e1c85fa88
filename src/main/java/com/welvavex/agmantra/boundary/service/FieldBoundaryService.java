/*
 * Calls the FarmResources v2 HTTP endpoints using a session's scheme, host and ticket. It supports
 * a paged GET of all field boundaries, a GET of one field's detail, and a PUT of one field's JSON.
 * Each call returns false at once when the session has no ticket. On a 400 whose body the parser
 * flags as a ticket error, each call refreshes the session and, if that succeeds, calls itself
 * again with the same arguments. Bodies from a successful GET go to BoundaryResponseParser.parse.
 * The two GET methods are synchronized on the instance; the PUT method is not.
 */
package com.welvavex.agmantra.boundary.service;

import android.content.Context;
import android.util.Log;

import com.welvavex.agmantra.api.HttpClient;
import com.welvavex.agmantra.api.HttpRequest;
import com.welvavex.agmantra.api.HttpResponse;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.entity.Feature;
import com.welvavex.agmantra.login.RefreshResult;
import com.welvavex.agmantra.field.response.BoundaryResponseParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;

import org.json.JSONException;

/**
 * The v2 service for Field Boundary Service
 * 
 */
public class FieldBoundaryService {

	private static final String LOG_TAG = "ACDC";

	private static final String FIELD_BOUNDARIES_URL_FORMAT = "%s://%s/FarmResources/v2/FieldBoundaries";
	/**
	 * The bookmark variant carries the paging cursor returned by the previous page.
	 */
	private static final String FIELD_BOUNDARIES_BOOKMARK_URL_FORMAT = "%s://%s/FarmResources/v2/FieldBoundaries?bookmark=%s";
	/**
	 * FIELD_URL_FORMAT and FIELD_DETAIL_URL_FORMAT hold the same pattern. The first is used for
	 * the PUT and the second for the GET.
	 */
	private static final String FIELD_URL_FORMAT = "%s://%s/FarmResources/v2/Fields/%s";

	private static final String FIELD_DETAIL_URL_FORMAT = "%s://%s/FarmResources/v2/Fields/%s";

	/**
	 * Only addNewFieldBoundary reads this field. The GET methods use their own context parameter
	 * instead.
	 */
	private Context context = null;

	public FieldBoundaryService(Context context) {
		super();
		this.context = context;
	}

	/**
	 * bookmarks works as a one-slot in/out value. A non-blank bookmarks[0] selects the bookmark
	 * URL. After a 200 it is replaced with the parser's next bookmark, or null when the parser
	 * reports no more data. Calling again with the same array therefore fetches the next page,
	 * until bookmarks[0] comes back null. On a 200 the array must be non-null and non-empty,
	 * because slot 0 is written.
	 */
	public synchronized boolean getAllFieldBoundaries(Session session, String[] bookmarks,
			Context context, String centerPointInfo, List<Feature> features)
			throws UnknownHostException, IOException {

		if (session.getTicket() == null) {
			Log.i(LOG_TAG, "Get getAllFieldBoundary Return No ticket found");
			return false;
		}

		String url = String.format(FIELD_BOUNDARIES_URL_FORMAT,
				session.getScheme(), session.getHost());

		if (bookmarks != null && bookmarks.length != 0
				&& bookmarks[0] != null && bookmarks[0].trim().length() != 0)
			url = String.format(FIELD_BOUNDARIES_BOOKMARK_URL_FORMAT,
					session.getScheme(), session.getHost(), bookmarks[0]);

		HttpClient httpClient = new HttpClient(context);
		Log.i(LOG_TAG, "Get AllFieldBoundary URL:" + url);

		HttpResponse response = httpClient.execute(new HttpRequest(url,
				null, HttpRequest.METHOD_GET,
				HttpRequest.CONTENT_NONE, session.getTicket(), false));
		String body = httpClient.readBody(response.text);

			// A null body returns false and leaves bookmarks and features as they were.
			if (body != null) {
				Log.i(LOG_TAG, "Get AllFieldBoundary  Response code:"
						+ response.statusCode);
				Log.i(LOG_TAG, "Get AllFieldBoundary  Response:" + body);

				BoundaryResponseParser parser = new BoundaryResponseParser();
				// The return value reports whether the request succeeded (true on 200, false on
				// other codes), not whether more pages remain. That is signalled only through
				// bookmarks[0].
				boolean doMore = true;

				if (HttpURLConnection.HTTP_OK == response.statusCode) {

					// Parsed boundaries are appended to the caller's features list. The user name
					// and centerPointInfo are passed through to the parser.
					parser.parse(context, body, session.getUserName(), centerPointInfo,
							features);
					if (parser.hasMoreData()) {
						bookmarks[0] = parser.getBookmark();
						Log.i(LOG_TAG,
								"Get getAllFieldBoundary is Has More Data: "
										+ bookmarks[0]);
						doMore = true;
					} else {
						bookmarks[0] = null;
						doMore = true;
					}
				} else {
					Log.i(LOG_TAG, "Get AllFieldBoundary Exception-ErrorCode:"
							+ response.statusCode);

					if (response.statusCode == HttpURLConnection.HTTP_BAD_REQUEST
							&& parser.isTicketError(body)) {
						// The retry runs only when refreshSession(false) returns a non-null result
						// with success set. Otherwise control falls through, and false is
						// returned.
						RefreshResult result = session.refreshSession(false);
						if (result != null && result.success) {
							return getAllFieldBoundaries(session, bookmarks,
									context, centerPointInfo, features);
						}
					}

					doMore = false;
				}
				// On a non-200 response the parser has parsed nothing, so this logs the state of a
				// fresh parser.
				String result = parser.toString();
				Log.i(LOG_TAG, "Get AllFieldBoundary -Responsecode:"
						+ response.statusCode + ";Response:" + result);

				return doMore;
			}
		return false;
	}

	/**
	 * Fetches one field by id and hands the body to the parser with a null feature list, so any
	 * results go wherever parse stores them rather than to a caller list.
	 */
	public synchronized boolean getFieldDetail(Session session, String fieldId, Context context, String centerPointInfo) 
			throws UnknownHostException, IOException { 
		
		if (session.getTicket() == null) {
			Log.i(LOG_TAG, "Get getFieldDetail Return No ticket found");
			return false;
		}

		String url = String.format(FIELD_DETAIL_URL_FORMAT, session.getScheme(), session.getHost(), fieldId);
		HttpClient httpClient = new HttpClient(context);
		Log.i(LOG_TAG, "Get FieldDetail URL:" + url);
		
		HttpResponse response = httpClient.execute(new HttpRequest(url,
				null, HttpRequest.METHOD_GET,
				HttpRequest.CONTENT_NONE, session.getTicket(), false));
		final String body = httpClient.readBody(response.text);

			if (body != null) {
				Log.i(LOG_TAG, "Get FieldDetail  Response code:"
						+ response.statusCode);
				Log.i(LOG_TAG, "Get FieldDetail  Response:" + body);

				final BoundaryResponseParser parser = new BoundaryResponseParser();
				// Returns true on 200 and false on any other code that is not recovered by a
				// session refresh.
				boolean doRefresh = true;

				if (HttpURLConnection.HTTP_OK == response.statusCode) {
					parser.parse(context, body, session.getUserName(), centerPointInfo, null);
					
				} else {
					Log.i(LOG_TAG, "Get FieldDetail Exception-ErrorCode:" + response.statusCode);
					
					if(response.statusCode == HttpURLConnection.HTTP_BAD_REQUEST && parser.isTicketError(body)) {
						RefreshResult result = session.refreshSession(false);
						if(result != null && result.success) {
							return getFieldDetail(session, fieldId, context, centerPointInfo);
						}
						
					}
					doRefresh = false;
				}
				
				String result = parser.toString();
				Log.i(LOG_TAG, "Get FieldDetail -Responsecode:" + response.statusCode + ";Response:" + result);
				
				return doRefresh;
			}

		// A null body returns true here, while getAllFieldBoundaries returns false for the same
		// case.
		return true;
	}
	
	/**
	 * Sends jsonString as a JSON PUT to the field URL built from fieldID. Only a 204 No Content
	 * counts as added.
	 */
	public boolean addNewFieldBoundary(String jsonString, Session session,  long fieldID, long farmID, boolean updateFieldInDatabase) throws SocketException,
		IOException, JSONException {
		
		if (session.getTicket() == null) {
			Log.i(LOG_TAG, " addNewFieldBoundary Return No ticket found");
			return false;
		}
		String url = String.format(FIELD_URL_FORMAT, session.getScheme(),
				session.getHost(), fieldID);
		HttpClient httpClient = new HttpClient(this.context);
		Log.i(LOG_TAG, "addNewFieldBoundary URL:" + url);
		Log.i(LOG_TAG, "addNewFieldBoundary - JsonString = " + jsonString);
		HttpResponse response = httpClient.execute(new HttpRequest(
				url, jsonString, HttpRequest.METHOD_PUT,
				HttpRequest.CONTENT_JSON, session.getTicket(), false));
		String body = httpClient.readBody(response.text);

		Log.i(LOG_TAG, "addNewFieldBoundary  Response code:" + response.statusCode);
		Log.i(LOG_TAG, "addNewFieldBoundary  Response:" + body);
		
		boolean hasAdded = false;
		
		BoundaryResponseParser parser = new BoundaryResponseParser();

		if (HttpURLConnection.HTTP_NO_CONTENT == response.statusCode) {
			// save is called with the farm id only. Nothing from the response body is parsed
			// before it.
			if(updateFieldInDatabase) {
				parser.save(context, farmID, true);
			}
			hasAdded = true;
		} else {
			Log.i(LOG_TAG, "addNewFieldBoundary Exception-ErrorCode:" + response.statusCode);
			
			// After a failed refresh, or for any other error code, hasAdded stays false.
			if(response.statusCode == HttpURLConnection.HTTP_BAD_REQUEST && parser.isTicketError(body)) {
				RefreshResult result = session.refreshSession(false);
				if(result != null && result.success) {
					return addNewFieldBoundary(jsonString, session, fieldID, farmID, updateFieldInDatabase);
				}
			}	
		}
		Log.i(LOG_TAG, "addNewFieldBoundary - BoundaryResponse:" + parser.toString());

		return hasAdded;
	}

}
