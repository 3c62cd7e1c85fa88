package com.welvavex.agmantra.user;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.welvavex.agmantra.api.HttpClient;
import com.welvavex.agmantra.api.HttpRequest;
import com.welvavex.agmantra.api.HttpResponse;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.user.parse.UserDetailsParser;
import com.welvavex.agmantra.user.parse.UserListParser;
import com.welvavex.agmantra.entity.User;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.List;

/**
 * Holds only the context given at construction; only updateUserDetails uses it, the other calls
 * take a context argument and build their own HttpClient per request.
 */
public class UserDetailsService {

	private static final String TAG = "ACDC";
	private static final int PAGE_SIZE = 50;
	private static final int DEFAULT_SKIP = 0;
	private static final String USER_DETAILS_URL_FORMAT = "%s://%s/OrgAdministration/v1/UserDetails";
	private static final String USER_SEARCH_URL_FORMAT ="%s://%s/OrgAdministration/v1/Users/Find?name=%s&skip=%s&take=%s";
	private static final String USER_DETAIL_URL_FORMAT = "%s://%s/OrgAdministration/v1/UserDetails/%s";

	private Context context = null;

	/**
	 * updateUserDetails hands this context to UserDetailsParser.parseUserDetails, which casts it
	 * to WelvavexBaseApplication, so it must be the application context or that cast throws
	 * ClassCastException.
	 */
	public UserDetailsService(Context context) {
		this.context = context;
	}

	/**
	 * Fetches the details of the logged in user and checks whether one of
	 * the user's organizations has the user impersonation feature.
	 * 
	 * @param session
	 * @param context
	 * @return false if the response code is not OK or the feature is not
	 *         found, true if the feature is found or no response was read
	 */
	public synchronized boolean fetchUserDetails(Session session,
			Context context) throws UnknownHostException, IOException {

		// Starts true, so a response whose body cannot be read reports success, as the method
		// comment states.
		boolean isValidResponseCode = true;
		String url = String.format(USER_DETAILS_URL_FORMAT, session.getScheme(),
				session.getHost());
		HttpClient request = new HttpClient(context);

		Log.i(TAG, "getUserDetailsResponse  URL:" + url);
		HttpRequest httpRequest = new HttpRequest(url, null,
				HttpRequest.METHOD_GET, HttpRequest.CONTENT_JSON, session.getTicket(),
				false);
		HttpResponse response = request.execute(httpRequest);
		String res = request.readBody(response.text);
		if (res != null) {
			Log.i(TAG, "getUserDetailsResponse  Response code:"
					+ response.statusCode);
			Log.i(TAG, "getUserDetailsResponse  Response:" + res);
			UserDetailsParser requestParser = new UserDetailsParser();
			// A body can be read even for a non-OK status; it is logged but never parsed then.
			if (HttpURLConnection.HTTP_OK != response.statusCode) {
				String errorCode = response.statusCode + "";
				Log.i(TAG, "getUserDetailsResponse Exception-ErrorCode:"
						+ errorCode);
				isValidResponseCode = false;
			} else {
				isValidResponseCode = requestParser.hasUserImpersonation(res);
			}
			String parseResponseStr = requestParser.toString();
			Log.i(TAG, "getUserDetailsResponse -Responsecode:" + response.statusCode
					+ ";Response:" + parseResponseStr);

		}

		return isValidResponseCode;
	}

	/**
	 * Searches users by name, returning the first page of results.
	 * 
	 * @param session
	 * @param context
	 * @param name
	 *            - user name to be searched
	 * @return List of Users for the specified user name, or null if the
	 *         request failed
	 * @throws IOException
	 * @throws UnknownHostException
	 */
	public List<User> searchUsers(Session session, Context context,
			String name) throws UnknownHostException, IOException {
		// Stays null when no body is read or the status is not OK; callers must tell that apart
		// from an empty list.
		List<User> users = null;
		// Always asks for the first page only: skip 0 and take 50, so at most 50 users are
		// requested per search.
		String url = String.format(USER_SEARCH_URL_FORMAT, session.getScheme(),
				session.getHost(), Uri.encode(name), DEFAULT_SKIP, PAGE_SIZE);
		HttpClient request = new HttpClient(context);

		Log.i(TAG, "getUserDetailsResponse  URL:" + url);
		HttpRequest httpRequest = new HttpRequest(url, null,
				HttpRequest.METHOD_GET, HttpRequest.CONTENT_JSON, session.getTicket(),
				false);
		HttpResponse response = request.execute(httpRequest);
		String res = request.readBody(response.text);
		if (res != null) {
			Log.i(TAG, "getUserDetailsResponse  Response code:"
					+ response.statusCode);
			Log.i(TAG, "getUserDetailsResponse  Response:" + res);
			UserListParser parser = new UserListParser();
			if (HttpURLConnection.HTTP_OK != response.statusCode) {
				String errorCode = response.statusCode + "";
				Log.i(TAG, "getUserDetailsResponse Exception-ErrorCode:"
						+ errorCode);
			} else {
				users = parser.parseUsers(res);
			}
			String parseResponseStr = parser.toString();
			Log.i(TAG, "getUserDetailsResponse -Responsecode:" + response.statusCode
					+ ";Response:" + parseResponseStr);

		}

		return users;

	}

	/**
	 * Get the primary organization id for the user indicating the user id
	 * parameter
	 * 
	 * @param session
	 * @param context
	 * @param userId
	 * @return -1 if the primary organization not found for the specified userId
	 *         else return the organization id
	 * 
	 * @throws IOException
	 * @throws UnknownHostException
	 */
	public long getPrimaryOrgId(Session session, Context context, String userId)
			throws UnknownHostException, IOException {
		String url = String.format(USER_DETAIL_URL_FORMAT, session.getScheme(),
				session.getHost(), userId);

		// Returned unchanged as -1 when no body is read, the status is not OK, or the parser finds
		// no primary organization.
		long orgId = -1;
		HttpClient request = new HttpClient(context);

		Log.i(TAG, "getPrimaryOrgId  URL:" + url);
		HttpRequest httpRequest = new HttpRequest(url, null,
				HttpRequest.METHOD_GET, HttpRequest.CONTENT_JSON, session.getTicket(),
				false);
		HttpResponse response = request.execute(httpRequest);
		String res = request.readBody(response.text);
		if (res != null) {
			Log.i(TAG, "getPrimaryOrgId  Response code:"
					+ response.statusCode);
			Log.i(TAG, "getPrimaryOrgId  Response:" + res);
			UserDetailsParser parser = new UserDetailsParser();
			if (HttpURLConnection.HTTP_OK != response.statusCode) {
				String errorCode = response.statusCode + "";
				Log.i(TAG, "getUserDetailsResponse Exception-ErrorCode:"
						+ errorCode);
			} else {
				orgId = parser.getPrimaryOrgId(res);
			}
			String parseResponseStr = parser.toString();
			Log.i(TAG, "getPrimaryOrgId -Responsecode:" + response.statusCode
					+ ";Response:" + parseResponseStr);

		}

		return orgId;
	}

	/**
	 * Updates the name of the logged in user in the local DB and the unit
	 * system of the application.
	 * 
	 * @param session
	 * @return false if the response code is not OK, otherwise true
	 */
	public synchronized boolean updateUserDetails(Session session)
			throws UnknownHostException, IOException {

		// Same rule as fetchUserDetails: an unreadable body counts as success.
		boolean isValidResponseCode = true;
		String url = String.format(USER_DETAILS_URL_FORMAT, session.getScheme(),
				session.getHost());
		HttpClient request = new HttpClient(context);

		Log.i(TAG, "getUserDetailsResponse  URL:" + url);
		HttpRequest httpRequest = new HttpRequest(url, null,
				HttpRequest.METHOD_GET, HttpRequest.CONTENT_JSON, session.getTicket(),
				false);
		HttpResponse response = request.execute(httpRequest);
		String res = request.readBody(response.text);
		if (res != null) {
			Log.i(TAG, "getUserDetailsResponse  Response code:"
					+ response.statusCode);
			Log.i(TAG, "getUserDetailsResponse  Response:" + res);
			UserDetailsParser userDetailsParser = new UserDetailsParser();
			if (HttpURLConnection.HTTP_OK != response.statusCode) {
				String errorCode = response.statusCode + "";
				Log.i(TAG, "getUserDetailsResponse Exception-ErrorCode:"
						+ errorCode);
				isValidResponseCode = false;
			} else {
				// Writes the user's name to the local database and may change the unit system;
				// this runs only on HTTP 200.
				userDetailsParser.parseUserDetails(res, context);
				isValidResponseCode = true;
			}
			String parseResponseStr = userDetailsParser.toString();
			Log.i(TAG, "getUserDetailsResponse -Responsecode:"
					+ response.statusCode + ";Response:"
					+ parseResponseStr);
		}

		return isValidResponseCode;
	}
}
