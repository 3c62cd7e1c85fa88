package com.welvavex.agmantra.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.welvavex.agmantra.R;
import com.welvavex.agmantra.api.lastmodified.LastModifiedClient;
import com.welvavex.agmantra.api.response.TicketResponse;
import com.welvavex.agmantra.boundary.service.FieldBoundaryService;
import com.welvavex.agmantra.boundary.service.FieldDetails;
import com.welvavex.agmantra.boundary.service.FieldRecord;
import com.welvavex.agmantra.boundary.service.FieldSummary;
import com.welvavex.agmantra.boundary.service.FieldSyncer;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.Feature;
import com.welvavex.agmantra.feature.json.FeatureQuery;
import com.welvavex.agmantra.feature.json.FieldFeatureSyncManager;
import com.welvavex.agmantra.entity.User;
import com.welvavex.agmantra.field.response.FarmResponseParser;
import com.welvavex.agmantra.field.response.ClientResponseParser;
import com.welvavex.agmantra.login.LoginRequest;
import com.welvavex.agmantra.login.LoginResultHandler;
import com.welvavex.agmantra.login.RefreshResult;
import com.welvavex.agmantra.sync.cloud.auth.request.TicketCallback;
import com.welvavex.agmantra.sync.crop.CropIdList;
import com.welvavex.agmantra.sync.crop.CropSeasonModel;
import com.welvavex.agmantra.sync.crop.CropDownloader;
import com.welvavex.agmantra.sync.crop.CropSeasonSync;
import com.welvavex.agmantra.sync.crop.OrgCropSync;
import com.welvavex.agmantra.sync.orderitem.OrderItemFetcher;
import com.welvavex.agmantra.sync.remote.ResponseParser;
import com.welvavex.agmantra.upload.featureimage.FeatureImageUploader;
import com.welvavex.mobile.android.util.JsonArray;
import com.welvavex.mobile.android.util.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.net.UnknownHostException;

/**
 * The app's session with its server: which server it talks to, the user's credentials, the login
 * ticket and its refresh, the organization in use and the user it impersonates. Everything is
 * kept in the "session" preferences.
 */
public class Session {

	public interface LoginCallback {
		/** success with the result, or !success with the message to show. */
		void onLoginResult(boolean success, String errorMessage, RefreshResult result);

		void onDownloadStage(int stageId);
	}

	public static final int SERVER_DEV = 1;
	public static final int SERVER_TEST = 2;
	public static final int SERVER_RELEASE = 3;
	public static final int SERVER_PRODUCTION = 4;
	public static final int SERVER_OTHER = 6;
	public static final String AUTHORIZATION_PREFIX = "Bearer:";

	private static final String[] SERVER_HOSTS = { null, "clientsvcs-dev.myconnectedfarm.example",
			"clientsvcs-test.myconnectedfarm.example", "clientsvcs-release.myconnectedfarm.example",
			"clientsvcs.myconnectedfarm.example" };
	private static final String LOGIN_URL = "%s://%s/OrgAdministration/v1/Login";
	private static final String IMPERSONATE_URL = "%s://%s/OrgAdministration/v1/Impersonate?%s";
	private static final String USER_DETAILS_URL = "%s://%s/OrgAdministration/v1/UserDetails";
	private static final String NEW_CLIENT_URL = "%s://%s/FarmResources/v1/Clients";
	private static final String NEW_FARM_URL = "%s://%s/FarmResources/v1/Farms";
	private static final String CLIENTS_URL = "%s://%s/FarmResources/v1/Clients?includeRetired=true";
	private static final String FARMS_URL = "%s://%s/FarmResources/v1/Farms?includeRetired=true";
	private static final String DEVICES_URL = "%s://%s/FarmResources/v1/Devices";
	private static final String KEY_SERVER_TYPE = "server_type";
	private static final String KEY_OTHER_SERVER_URL = "other_server_url";
	private static final String KEY_USER_NAME = "user_name";
	private static final String KEY_PASSWORD = "pass_word";
	private static final String KEY_TICKET = "ticket";
	private static final String KEY_ORG_ID = "org_id";
	private static final String KEY_IMPERSONATE = "is_impersonate_user";
	private static final String KEY_SETTING_FLAG = "setting_flag";
	private static final String[] IMPERSONATION_KEYS = { KEY_IMPERSONATE, "impersonate_userID",
			"impersonate_orgID", "impersonate_user_name", "login_as_me" };

	private static Session instance = null;
	private final Context context;
	private final SharedPreferences prefs;
	private LoginCallback resultHandler = null;
	private boolean synced = false;

	private Session(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
	}

	public static synchronized Session getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app) {
			instance = new Session(app);
		}
		return instance;
	}

	public Context getContext() {
		return context;
	}

	public String getString(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	/** Stores value under key; null removes it. */
	public void putString(String key, String value) {
		if (value == null) {
			prefs.edit().remove(key).commit();
		} else {
			prefs.edit().putString(key, value).commit();
		}
	}

	/** SERVER_DEV, SERVER_TEST, SERVER_RELEASE, SERVER_PRODUCTION (the default) or SERVER_OTHER. */
	public int getServerType() {
		return prefs.getInt(KEY_SERVER_TYPE, SERVER_PRODUCTION);
	}

	public void setServerType(int type) {
		prefs.edit().putInt(KEY_SERVER_TYPE, type).commit();
	}

	/** The URL of the SERVER_OTHER server, "" when none is set. */
	public String getOtherServerUrl() {
		return getString(KEY_OTHER_SERVER_URL, "");
	}

	public void setOtherServerUrl(String url) {
		putString(KEY_OTHER_SERVER_URL, url);
	}

	public String getScheme() {
		return getServerType() == SERVER_OTHER ? Uri.parse(getOtherServerUrl()).getScheme() : "https";
	}

	/** The server's host, with its port if the URL names one. */
	public String getHost() {
		int type = getServerType();
		return type == SERVER_OTHER ? Uri.parse(getOtherServerUrl()).getEncodedAuthority() : SERVER_HOSTS[type];
	}

	/** scheme://host of the server. */
	public String getServerUrl() {
		return getScheme() + "://" + getHost();
	}

	/** Sets the credentials of the next login; null clears them. */
	public void setCredentials(String userName, String password, String orgId) {
		putString(KEY_USER_NAME, userName);
		putString(KEY_PASSWORD, password);
		putString(KEY_ORG_ID, orgId);
	}

	public String getUserName() {
		return getString(KEY_USER_NAME, null);
	}

	public String getPassword() {
		return getString(KEY_PASSWORD, null);
	}

	/** The login ticket, or null before a login. */
	public String getTicket() {
		return getString(KEY_TICKET, null);
	}

	public boolean needsLogin() {
		return getTicket() == null;
	}

	/** The organization in use. */
	public String getOrgId() {
		return getString(KEY_ORG_ID, null);
	}

	/**
	 * Logs in with the credentials set, on its own thread, downloads the organization's data (once
	 * the choice to sign in as another user, if offered, is made) and tells callback the result.
	 */
	public void login(final LoginCallback callback) {
		new Thread("Login") {
			@Override
			public void run() {
				RefreshResult result = new RefreshResult();
				String error;
				try {
					error = requestTicket(true, result);
				} catch (IOException e) {
					error = context.getString(R.string.networkError);
				}
				if (result.success && !result.canImpersonate) {
					download(callback);
				}
				callback.onLoginResult(result.success, error, result);
			}
		}.start();
	}

	/** Ends a login attempt: a "login as me" choice holds for one login. */
	public void finishLogin() {
		putString("login_as_me", null);
	}

	/** Gets a new ticket with the stored credentials; with userDetails also rereads the user's organizations. */
	public RefreshResult refreshSession(boolean userDetails) {
		RefreshResult result = new RefreshResult();
		try {
			requestTicket(userDetails, result);
		} catch (IOException e) {
			result.success = false;
		}
		return result;
	}

	/** Gets a new ticket and tells callback (if any) whether one came back. */
	public boolean refreshTicket(TicketCallback callback) {
		boolean success = refreshSession(false).success;
		if (callback != null) {
			callback.onTicketRefreshed(success);
		}
		return success;
	}

	/**
	 * Checks the ticket against the server, getting a new one if it has expired, and keeps the
	 * server's last-modified dates of the organization's data (what the sync tasks then fetch).
	 */
	public boolean validateSession(String orgId) throws IOException {
		return new LastModifiedClient(context).fetchLastModified(this, orgId);
	}

	/** The handler told the result of an organization change. */
	public void setResultHandler(LoginCallback handler) {
		resultHandler = handler;
	}

	/** Switches to the organization orgId and logs in to it (as the same user: no choice to sign in as another). */
	public void selectOrganization(Activity activity, String orgId) {
		putString(KEY_ORG_ID, orgId);
		putString("login_as_me", Boolean.TRUE.toString());
		login(resultHandler);
	}

	/** Forgets the user chosen to impersonate and the "login as me" choice. */
	public void clearImpersonation() {
		for (String key : IMPERSONATION_KEYS) {
			putString(key, null);
		}
	}

	/**
	 * Logs in (then impersonates the chosen user, if any) and keeps the ticket; with userDetails
	 * also reads the user's organizations (those of the impersonated user, who works in the chosen
	 * organization or else in the primary one). Returns null on success, else the message to show.
	 */
	private String requestTicket(boolean userDetails, RefreshResult result) throws IOException {
		String appName = context.getString(R.string.app_name);
		HttpClient client = new HttpClient(context);
		LoginRequest login = new LoginRequest(getUserName(), getPassword(), appName, getOrgId());
		TicketResponse ticket = new TicketResponse();
		ticket.parse(client.execute(new HttpRequest(String.format(LOGIN_URL, getScheme(), getHost()),
				login.serialize(true), HttpRequest.METHOD_POST, HttpRequest.CONTENT_JSON, null, false)).text);
		boolean impersonate = Boolean.parseBoolean(getString(KEY_IMPERSONATE, null));
		if (ticket.success && impersonate) {
			LoginRequest as = new LoginRequest(getString("impersonate_userID", null), null, appName, getString("impersonate_orgID", null));
			String adminTicket = ticket.ticket;
			ticket = new TicketResponse();
			ticket.parse(client.execute(new HttpRequest(String.format(IMPERSONATE_URL, getScheme(), getHost(), as.toQueryString()),
					null, HttpRequest.METHOD_POST, HttpRequest.CONTENT_NONE, adminTicket, false)).text);
		}
		if (!ticket.success) {
			return ticket.meaning != null ? ticket.meaning : context.getString(R.string.error_getting_response);
		}
		putString(KEY_TICKET, ticket.ticket);
		result.success = true;
		if (userDetails) {
			if (impersonate) {
				putString(KEY_ORG_ID, getString("impersonate_orgID", null));
			}
			HttpResponse details = client.execute(new HttpRequest(String.format(USER_DETAILS_URL, getScheme(), getHost()),
					null, HttpRequest.METHOD_GET, HttpRequest.CONTENT_NONE, ticket.ticket, false));
			boolean feature = readOrganizations(details.text);
			if (getOrgId() == null) {
				putString(KEY_TICKET, null);
				result.success = false;
				return context.getString(R.string.error_getting_response);
			}
			result.canImpersonate = feature && !impersonate && !Boolean.parseBoolean(getString("login_as_me", null));
		}
		return null;
	}

	/**
	 * Keeps the primary organization of the user details as the one in use, unless one is chosen;
	 * tells whether an organization grants the UserImpersonation feature.
	 */
	private boolean readOrganizations(String userDetails) {
		boolean impersonation = false;
		try {
			JsonArray organizations = new JsonObject(userDetails).getArray("organizations");
			for (int i = 0; organizations != null && i < organizations.length(); i++) {
				JsonObject org = organizations.getObject(i);
				if (org.getBoolean("isPrimary") && getOrgId() == null) {
					putString(KEY_ORG_ID, String.valueOf(org.getLong("id")));
				}
				JsonArray features = org.getArray("features");
				for (int j = 0; features != null && j < features.length(); j++) {
					impersonation |= "UserImpersonation".equals(features.getObject(j).getString("feature"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return impersonation;
	}

	/** True for a demo session, which never syncs. */
	public boolean isDemo() {
		return Boolean.parseBoolean(getString("is_demo", null));
	}

	/** True when no one is signed in. */
	public boolean isLoggedOut() {
		return needsLogin();
	}

	/** Whether this process has checked the stored login with the server (no login: nothing to check). */
	public boolean isSynced() {
		return synced || needsLogin();
	}

	/** Checks the stored login with the server, getting a new ticket if it has expired. */
	public void requestSync() throws IOException {
		synced = validateSession(getOrgId());
	}

	/** True while a login ticket is kept. */
	public boolean isSignedIn() {
		return !needsLogin();
	}

	/** Ends the login: forgets the ticket, the organization in use and the user to impersonate. */
	public void clear() {
		putString(KEY_TICKET, null);
		putString(KEY_ORG_ID, null);
		clearImpersonation();
		synced = false;
	}

	/** The signed-in user's e-mail, which is his user name. */
	public String getEmail() {
		return getUserName();
	}

	public void setSettingFlag(boolean flag) {
		putString(KEY_SETTING_FLAG, String.valueOf(flag));
	}

	/**
	 * A URL of a fixed host (CDN, update check, upgrade data, avatars): as it is, or, with the setting
	 * "cdn_url" (DealerManager.PREF_CDN_URL, scheme://host[:port]) set, the same path and query on
	 * that host.
	 */
	public String getFixedUrl(String url) {
		String host = PreferenceManager.getDefaultSharedPreferences(context).getString("cdn_url", null);
		Uri fixed = Uri.parse(url);
		return host == null ? url : host + fixed.getEncodedPath() + (fixed.getEncodedQuery() == null ? "" : "?" + fixed.getEncodedQuery());
	}

	/** The signed-in user as stored, or null. */
	public User getUser() {
		String userName = getUserName();
		return userName == null ? null : AgDatabase.getInstance(context).getUser(userName);
	}

	/** The signed-in user's first and last name, or null before they are known. */
	public String getDisplayName() {
		User user = getUser();
		return user == null || user.getFirstName() == null ? null : user.getFirstName() + " " + user.getLastName();
	}

	/** Reads the organization's clients from the server into the database. */
	public boolean syncClients(String orgId) throws IOException {
		String clients = readList(CLIENTS_URL);
		if (clients != null) {
			new ClientResponseParser().parseClientResponse(clients, context, orgId);
		}
		return clients != null;
	}

	/** Reads the organization's farms from the server into the database. */
	public boolean syncFarms(String orgId) throws IOException {
		String farms = readList(FARMS_URL);
		if (farms != null) {
			new FarmResponseParser().parseFarmResponse(farms, context, orgId);
		}
		return farms != null;
	}

	/** Reads the organization's fields, with their boundaries, page by page into the database. */
	public boolean syncFields(String orgId) throws IOException {
		return new FieldSyncer(context).syncFields(this, orgId);
	}

	/** Reads the boundaries of the organization's fields, page by page, into the database. */
	public boolean syncFieldBoundaries(String orgId) throws IOException {
		FieldBoundaryService service = new FieldBoundaryService(context);
		List<Feature> boundaries = new ArrayList<Feature>();
		String[] bookmark = { null };
		do {
			if (!service.getAllFieldBoundaries(this, bookmark, context, orgId, boundaries)) {
				return false;
			}
		} while (bookmark[0] != null);
		AgDatabase.getInstance(context).saveFeatures(boundaries, orgId);
		return true;
	}

	/** Reads the organization's crop seasons from the server into the database. */
	public boolean syncCropSeasons(String orgId) throws IOException {
		return new CropSeasonSync(context).downloadCropSeasons(this, orgId);
	}

	/** Reads the crops, then the organization's crops and their colours, into the database. */
	public boolean syncOrgCrops(String orgId) throws IOException {
		return new CropDownloader(context).downloadCrops(this, orgId) && new OrgCropSync(context).downloadOrgCrops(this, orgId);
	}

	/** The body of a GET of the URL format answered 200, after a new ticket if it had expired; else null. */
	private String readList(String format) throws IOException {
		HttpResponse response = new HttpClient(context).execute(new HttpRequest(String.format(format, getScheme(), getHost()),
				null, HttpRequest.METHOD_GET, HttpRequest.CONTENT_NONE, getTicket(), false));
		if (response.statusCode == 400 && new ResponseParser().isTicketError(response.text) && refreshSession(false).success) {
			return readList(format);
		}
		return response.statusCode == 200 ? response.text : null;
	}

	/** The server type used until one is chosen: production, whatever the build type. */
	public int getDefaultServerType(int buildType) {
		return SERVER_PRODUCTION;
	}

	/** Creates the client on the server and keeps the server's id with it. */
	public boolean upload(FieldSummary client) throws UnknownHostException, IOException, JSONException {
		String created = create(NEW_CLIENT_URL, client.toJson(context, this));
		if (created != null) {
			new ClientResponseParser().saveClient(created, context, client);
		}
		return created != null;
	}

	/** Creates the farm on the server (its client first, if that is not there yet) and keeps the server's id with it. */
	public boolean upload(FieldDetails farm) throws UnknownHostException, IOException, JSONException {
		String created = create(NEW_FARM_URL, farm.toJson(context, this));
		if (created != null) {
			new FarmResponseParser().saveFarm(created, context, farm);
		}
		return created != null;
	}

	public boolean upload(FieldRecord field) throws UnknownHostException, IOException, JSONException {
		return new FieldSyncer(context).addNewField(field, this);
	}

	public boolean upload(CropSeasonModel cropSeason) throws UnknownHostException, IOException, JSONException {
		return new CropSeasonSync(context).uploadCropSeason(cropSeason, this);
	}

	public boolean upload(CropIdList crops) throws UnknownHostException, IOException, JSONException {
		return new OrgCropSync(context).uploadOrgCrops(crops, this);
	}

	/**
	 * Posts json to the server's url (a format taking the scheme and host): the created item the
	 * server answers, or null without a ticket or when the server refuses it (after one new ticket
	 * if the ticket had expired).
	 */
	private String create(String url, String json) throws IOException {
		if (getTicket() == null) {
			return null;
		}
		HttpResponse response = new HttpClient(context).execute(new HttpRequest(String.format(url, getScheme(), getHost()),
				json, HttpRequest.METHOD_POST, HttpRequest.CONTENT_JSON, getTicket(), false));
		if (response.statusCode == 400 && new ResponseParser().isTicketError(response.text) && refreshSession(false).success) {
			return create(url, json);
		}
		return response.statusCode == 200 || response.statusCode == 201 ? response.text : null;
	}

	/** Registers this device (its serial number, which tasks carry) with the organization. */
	public boolean registerDevice() throws IOException {
		HttpResponse response = new HttpClient(context).execute(new HttpRequest(String.format(DEVICES_URL, getScheme(), getHost()),
				"{\"DeviceSerialNumber\":" + JSONObject.quote(Build.SERIAL) + "}", HttpRequest.METHOD_POST, HttpRequest.CONTENT_JSON, getTicket(), false));
		return response.statusCode == 200;
	}

	/** Sends the photo at path as the image of the server's feature name. */
	public boolean uploadFeatureImage(String path, String name) throws IOException {
		return new FeatureImageUploader(context).uploadFeatureImage(path, this, name);
	}

	/**
	 * Sends a boundary task's field JSON as the boundary of the field with the server id
	 * fieldServerId; the field is marked uploaded when no boundary flags follow (lastFile).
	 */
	public boolean sendFile(String json, long fieldServerId, long jobId, boolean lastFile) throws IOException, JSONException {
		Long fieldId = AgDatabase.getInstance(context).getAgJob(jobId).getFieldId();
		return new FieldBoundaryService(context).addNewFieldBoundary(json, this, fieldServerId, fieldId, lastFile);
	}

	/** Sends a task's features (and then their photos) for the organization key orgId. */
	public boolean sendFile(String json, Long fieldId, Long jobId, String orgId) throws IOException, JSONException {
		return new FieldFeatureSyncManager(context).addNewFeature(json, this, jobId, orgId);
	}

	/**
	 * Downloads the organization's data in the stages of LoginResultHandler (clients first, history
	 * last, so that a task lands under its field and crop season), telling callback each stage
	 * before it starts; a stage that fails ends the download (the background sync brings the rest).
	 */
	private void download(LoginCallback callback) {
		String orgId = getOrgId();
		// the parsers store data only for a stored user
		AgDatabase.getInstance(context).saveCredentials(getUserName(), getPassword());
		try {
			for (int stage = LoginResultHandler.STAGE_CLIENTS; stage <= LoginResultHandler.STAGE_HISTORY; stage++) {
				callback.onDownloadStage(stage);
				if (!download(stage, orgId)) {
					return;
				}
			}
		} catch (IOException | InterruptedException | ExecutionException e) {
			e.printStackTrace();
		}
	}

	private boolean download(int stage, String orgId) throws IOException, InterruptedException, ExecutionException {
		switch (stage) {
		case LoginResultHandler.STAGE_CLIENTS:
			return syncClients(orgId);
		case LoginResultHandler.STAGE_FARMS:
			return syncFarms(orgId);
		case LoginResultHandler.STAGE_FIELDS:
			return syncFields(orgId);
		case LoginResultHandler.STAGE_BOUNDARIES:
			return syncFieldBoundaries(orgId);
		case LoginResultHandler.STAGE_CROPS:
			return new CropDownloader(context).downloadCrops(this, orgId);
		case LoginResultHandler.STAGE_CROP_SEASON:
			return syncCropSeasons(orgId);
		case LoginResultHandler.STAGE_ORG_CROPS:
			return new OrgCropSync(context).downloadOrgCrops(this, orgId);
		case LoginResultHandler.STAGE_IMAGERY:
			return new OrderItemFetcher(context).fetchOrderItems(this, null);
		default:
			return fetchHistory(orgId);
		}
	}

	/** Downloads the organization's tasks (field features) into the database, page by page. */
	public boolean fetchHistory(String orgId) throws IOException, InterruptedException, ExecutionException {
		FeatureQuery query = new FeatureQuery(null, null, new Date(0), new Date(), 0, 50, null, null);
		return new FieldFeatureSyncManager(context).syncFieldFeatures(this, orgId, query);
	}
}
