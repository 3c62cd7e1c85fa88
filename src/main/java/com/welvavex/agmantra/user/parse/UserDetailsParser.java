/*
 * Reads a user-details JSON response string in three ways: the id of the first organization
 * flagged primary, whether any organization lists a feature named UserImpersonation, and, in
 * parseUserDetails, the user's names, organizations and metric flag, which are written to the
 * session user, the local database and the application's unit system. Each public method builds
 * its own JsonObject from the string, so calls share no state and may run in any order. JSON
 * errors are caught and printed, leaving each method's default result: -1, false, or no further
 * updates.
 */
package com.welvavex.agmantra.user.parse;

import android.content.Context;

import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.Organization;
import com.welvavex.agmantra.entity.User;
import com.welvavex.agmantra.sync.remote.ResponseParser;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.util.JsonArray;
import com.welvavex.mobile.android.util.JsonObject;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the response of get user details
 * 
 */
public class UserDetailsParser extends ResponseParser {

	private static final String KEY_USER_IMPERSONATION = "UserImpersonation";
	private static final String KEY_FEATURE = "feature";
	private static final String KEY_FEATURES = "features";
	private static final String KEY_ORGANIZATIONS = "organizations";
	private static final String KEY_ID = "id";
	private static final String KEY_IS_PRIMARY = "isPrimary";
	private static final String KEY_IS_METRIC  = "isMetric";
	private static final String KEY_FIRST_NAME = "firstName";
	private static final String KEY_LAST_NAME = "lastName";
	private static final String KEY_NAME = "name";
	
	
	/**
	 * Returns the primaryOrgId
	 * @param responseString
	 * @return the id of the primary organization, or -1 if none is found
	 */
	public long getPrimaryOrgId(String responseString) {
		// Stays -1 when the organizations array is absent, no entry is primary, or parsing throws.
		long primaryOrgId = -1;
		JsonObject responseObj;
		try {
			responseObj = new JsonObject(responseString);

			JsonArray organizations = responseObj
					.getArray(KEY_ORGANIZATIONS);
			if (organizations == null)
				return primaryOrgId;
			// The first primary entry wins; for [{id 7, isPrimary false}, {id 9, isPrimary true},
			// {id 12, isPrimary true}] the result is 9.
			for (int i = 0, size = organizations.length(); i < size; i++) {
				JsonObject orgObj = organizations
						.getObject(i);

				boolean isPrimaryOrg = orgObj
						.getBoolean(KEY_IS_PRIMARY);
				if (isPrimaryOrg) {
					primaryOrgId = orgObj.getLong(KEY_ID);
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return primaryOrgId;
	}
	
	/**
	 * Returns if User Impersonation feature exists
	 * @param responseString
	 * @return true/false
	 */
    public boolean hasUserImpersonation(String responseString) {
        boolean found = false;
        JsonObject responseObj;
        try {
            responseObj = new JsonObject(responseString);
            JsonArray organizations = responseObj.getArray(KEY_ORGANIZATIONS);
            if (organizations == null)
                return found;
            for (int i = 0, size = organizations.length(); i < size; i++) {
                JsonArray features = organizations.getObject(i).getArray(KEY_FEATURES);
                if (features == null)
                    continue;
                for (int j=0, featureCount = features.length(); j < featureCount; j++) {
                    String featureName = features.getObject(j).getString(KEY_FEATURE);
                    if (featureName != null) {
                        // found is overwritten for each feature, but the breaks below stop both
                        // loops as soon as it turns true, so a later non-matching feature cannot
                        // reset it; the match is exact and case-sensitive.
                        found =  featureName.equals(KEY_USER_IMPERSONATION);
                    }
                    if (found)
                        break;
                }
                if (found)
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return found;
    }
    
    /**
     * Parses the response string to update the logged in user's name and
     * the unit system of the application
     * @param responseStr
     * @param context
     */
    public void parseUserDetails(String responseStr, Context context) {

        JsonObject responseObj;
        try {
            responseObj = new JsonObject(responseStr);
            // All three values are read before any update, so a JSONException here leaves the
            // user, the database and the unit system untouched.
            String firstName = responseObj.getString(KEY_FIRST_NAME);
            String lastName = responseObj.getString(KEY_LAST_NAME);
            boolean isMetric = responseObj.getBoolean(KEY_IS_METRIC);
            
            Session session = Session.getInstance(context);
            AgDatabase dataStore = AgDatabase
                    .getInstance(context);
            User user = session.getUser();

            // Without a session user the names and organizations are dropped, but the unit system
            // step below still runs.
            if (user != null) {

                user.setFirstName(firstName);
                user.setLastName(lastName);
                dataStore.updateUser(user);
                // If parseOrganizations throws, the user row is already updated, but organizations
                // are not saved and the unit system step is skipped.
                dataStore.saveOrganizations(user, parseOrganizations(responseObj));

            }
            
            // The context must be the WelvavexBaseApplication instance; any other context makes
            // this cast throw ClassCastException.
            WelvavexBaseApplication application = (WelvavexBaseApplication) context;

            // When the application reports the unit system as server secondary, the response's
            // isMetric value is ignored; otherwise true selects metric and false imperial.
            if (!application.isUnitSystemServerSecondary()) {
                int unitSystem = WelvavexBaseApplication.UNIT_SYSTEM_IMPERIAL;
                if (isMetric){
                    unitSystem = WelvavexBaseApplication.UNIT_SYSTEM_METRIC;
                }
                application.setUnitSystem(unitSystem, context);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** The organizations of the user details, each with its id and name. */
    private List<Organization> parseOrganizations(JsonObject responseObj) throws JSONException {
        // An absent organizations array yields an empty list; each id is converted from a long to
        // text, so 42 becomes "42".
        List<Organization> organizations = new ArrayList<Organization>();
        JsonArray array = responseObj.getArray(KEY_ORGANIZATIONS);
        for (int i = 0; array != null && i < array.length(); i++) {
            JsonObject org = array.getObject(i);
            organizations.add(new Organization(String.valueOf(org.getLong(KEY_ID)), org.getString(KEY_NAME), true));
        }
        return organizations;
    }
}
