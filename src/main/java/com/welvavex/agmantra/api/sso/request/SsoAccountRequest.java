/*
 * Holds the fields for a new single-sign-on account, fixed at construction, and serialises them
 * into the JSON body that SsoAccountClient sends.
 */
package com.welvavex.agmantra.api.sso.request;

import org.json.JSONException;
import org.json.JSONObject;

public class SsoAccountRequest {
    private static final String EMAIL_ADDRESS = "emailAddress";
    private static final String PASSWORD = "password";
    private static final String FIRST_NAME = "firstName";
    private static final String LAST_NAME = "lastName";
    private static final String ORGANIZATION = "organization";
    private static final String COUNTRY_CODE = "countryCode";
    private static final String CULTURE = "culture";
    private static final String TIMEZONE = "timezone";
    private static final String LEGAL_TERMS_ACCEPTED = "legalTermsAccepted";
    /**
     * All nine values are final, so one request object always produces the same JSON.
     */
    private final String emailAddress;
    private final String password;
    private final String firstName;
    private final String lastName;
    private final String organization;
    private final String countryCode;
    private final String culture;
    private final String timezone;
    private final boolean legalTermsAccepted;

    public SsoAccountRequest(String emailAddress, String password,
                             String firstName, String lastName, String organization,
                             String countryCode, String culture, String timezone,
                             boolean legalTermsAccepted) {
        this.emailAddress = emailAddress;
        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;
        this.organization = organization;
        this.countryCode = countryCode;
        this.culture = culture;
        this.timezone = timezone;
        this.legalTermsAccepted = legalTermsAccepted;
    }

    /**
     * Maps each field to its camel-case key, e.g.
     * {"emailAddress":"x","legalTermsAccepted":true,...}. A string field left null is not written
     * at all, because org.json's put with a null value removes the key instead of storing JSON
     * null.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(EMAIL_ADDRESS, emailAddress);
            json.put(PASSWORD, password);
            json.put(FIRST_NAME, firstName);
            json.put(LAST_NAME, lastName);
            json.put(ORGANIZATION, organization);
            json.put(COUNTRY_CODE, countryCode);
            json.put(CULTURE, culture);
            json.put(TIMEZONE, timezone);
            // Stored as a JSON boolean, so it is present in every body whatever the string fields
            // hold.
            json.put(LEGAL_TERMS_ACCEPTED, legalTermsAccepted);
        } catch (JSONException e) {
            // If a put fails, the keys written before it are still returned.
            e.printStackTrace();
        }

        return json.toString();
    }
}
