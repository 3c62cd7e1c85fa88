/*
 * Holds login credentials and turns them into a request body, either a JSON object or form-encoded
 * parameters as chosen by serialize, plus a separate query string carrying the user, the
 * application and an optional organization. The public fields are set directly or through the
 * four-argument constructor before any of these methods is called. The JSON path writes empty
 * strings back into null fields, so later calls on the same object see those values instead of
 * null.
 */
package com.welvavex.agmantra.login;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login request built from the parameters passed by the user.
 * 
 * User name and password and application name will be sent
 *
 */
public class LoginRequest {

    public static final String LOG_TAG = "LOGIN REQUEST";

    public static final String SUPER_USER_NAME_KEY = "super_user_name";
    public static final String SUPER_USER_PASSWORD_KEY = "super_user_password";
    public static final String IMPERSONATE_USER_NAME_KEY = "impersonate_user_name";
    public static final String IMPERSONATE_USER_ID_KEY = "impersonate_userID";
    public static final String IMPERSONATE_ORG_ID_KEY = "impersonate_orgID";
    public static final String IS_IMPERSONATE_USER_KEY = "is_impersonate_user";
    public static final String LOGIN_AS_ME_KEY = "login_as_me";
    public static final String LEGACY_FEATURES_KEY = "LegacyFeatures";
    private static final String USERNAME_KEY = "username";
    private static final String PASSWORD_KEY = "password";
    private static final String APPLICATION_NAME_KEY = "ApplicationName";

    public String userName = null;
    public String password = null;
    public String applicationName = null;
    public String orgId = null;
    public boolean impersonateUser = false;
    public boolean loginAsMe = false;

    public LoginRequest() {

    }

    public LoginRequest(String userName, String password, String applicationName, String orgID) {
        this.userName = userName;
        this.password = password;
        this.applicationName = applicationName;
        this.orgId = orgID;
    }

    /**
     * Always writes username, password and ApplicationName, but orgID only when orgId is not null,
     * because putOpt skips null values. On a JSONException nothing has been appended yet, so the
     * exception is logged and an empty body is returned.
     */
    private String toJson() {
        StringBuffer loginBody = new StringBuffer();
        JSONObject obj = new JSONObject();
        try {
            if (userName == null) {
                userName = "";
            }
            obj.put(USERNAME_KEY, userName);
            if (password == null) {
                password = "";
            }
            obj.put(PASSWORD_KEY, password);
            if (applicationName == null) {
                applicationName = "";
            }
            obj.put(APPLICATION_NAME_KEY, applicationName);
            // the organization the ticket is for (none: the user's primary one)
            obj.putOpt("orgID", orgId);
            loginBody.append(obj.toString());
        } catch (JSONException e) {
            Log.i(LOG_TAG, e.getMessage());
        }
        return loginBody.toString();
    }

    /**
     * Returns null for null input; the callers append the result to a StringBuffer, which then
     * writes the text null. If UTF-8 is reported unsupported, the raw value is used.
     */
    private static String encode(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            return value;
        }
    }

    /**
     * Produces username=...&ApplicationName=...&password=... with each value form-encoded as
     * UTF-8, so a name of a b&c becomes a+b%26c. Lower-casing leaves the username and password
     * keys as they are, while ApplicationName keeps its capitals.
     */
    private String toUrlEncoded() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(USERNAME_KEY.toLowerCase());
        buffer.append("=");
        String name = userName;
        try {
            name = URLEncoder.encode(name, "UTF-8");
        }
        catch(UnsupportedEncodingException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            e.printStackTrace();
        }
        buffer.append(name);
        buffer.append("&");
        buffer.append(APPLICATION_NAME_KEY);
        buffer.append("=");
        buffer.append(encode(applicationName));
        buffer.append("&");
        buffer.append(PASSWORD_KEY.toLowerCase());
        buffer.append("=");
        buffer.append(encode(password));
        return buffer.toString();
    }

    /**
     * Builds the login body with user name, password and application name.
     * 
     * @param isJsonFormat - json format or not (string / string)
     * @return the login body as JSON or as form parameters
     */
    public String serialize(boolean isJsonFormat) {
        return (isJsonFormat ? toJson() : toUrlEncoded());
    }

    /**
     * Only userID is encoded here; applicationName and orgId are appended as they are. orgID is
     * added only when orgId has non-whitespace text, so a value of three spaces is left out.
     */
    public String toQueryString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("userID");
        buffer.append("=");
        buffer.append(encode(userName));
        buffer.append("&");
        buffer.append(APPLICATION_NAME_KEY);
        buffer.append("=");
        buffer.append(applicationName);
        if (orgId != null && orgId.trim().length() != 0) {
            buffer.append("&");
            buffer.append("orgID");
            buffer.append("=");
            buffer.append(orgId);
        }
        return buffer.toString();
    }
}
