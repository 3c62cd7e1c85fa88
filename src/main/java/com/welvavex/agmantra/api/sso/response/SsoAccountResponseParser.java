/*
 * Pulls the email string from a successful account-creation reply using JsonObject.
 */
package com.welvavex.agmantra.api.sso.response;

import android.content.Context;

import com.welvavex.agmantra.sync.remote.ResponseParser;
import com.welvavex.mobile.android.util.JsonObject;

import org.json.JSONException;

public class SsoAccountResponseParser extends ResponseParser {

    public static final String EMAIL = "email";
    public static final String ISO_CODE = "IsoCode";
    public static final String REGION = "Region";
    private static final String LOG_TAG = "ACDC";

    private static final String USER_ID = "userId";

    /**
     * Returns null when the text cannot be parsed or reading the email key throws JSONException;
     * the stack trace is printed and not rethrown.
     */
    public String parseEmail(String text, Context context) {
        String email = null;
        try {

            JsonObject json = new JsonObject(text);
            email = json.getString(EMAIL);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return email;

    }
}
