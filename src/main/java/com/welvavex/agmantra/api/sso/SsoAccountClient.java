/*
 * Creates a single-sign-on account by sending an SsoAccountRequest as JSON with PUT to the
 * session's host and turning the reply into a string. A 201 reply is parsed for its email field by
 * SsoAccountResponseParser. Any other status returns the body unchanged, so the caller gets either
 * an email or the raw error text.
 */
package com.welvavex.agmantra.api.sso;

import android.content.Context;
import android.util.Log;

import com.welvavex.agmantra.api.HttpClient;
import com.welvavex.agmantra.api.HttpRequest;
import com.welvavex.agmantra.api.HttpResponse;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.api.sso.request.SsoAccountRequest;
import com.welvavex.agmantra.api.sso.response.SsoAccountResponseParser;

import java.io.IOException;
import java.net.UnknownHostException;

public class SsoAccountClient {

    private static final String URL_FORMAT = "%s://%s/OrgAdministration/v1/SsoAccount";
    private static final String LOG_TAG = "ACDC";

    /**
     * Returns null when the body reads as null or when parsing finds no email. The lock is held
     * per client instance.
     */
    public synchronized String createSsoAccount(Session session,
                                                Context context, SsoAccountRequest ssoAccountRequest)
            throws UnknownHostException, IOException {

        String uid = null;
        String url = String.format(URL_FORMAT, session.getScheme(),
                session.getHost());

        HttpClient client = new HttpClient(context);

        Log.i(LOG_TAG, "createSSOAccount  URL:" + url);
        // No ticket is sent; only the scheme and host come from the session.
        HttpRequest httpRequest = new HttpRequest(url,
                ssoAccountRequest.toJson(), HttpRequest.METHOD_PUT,
                HttpRequest.CONTENT_JSON, null, false);
        HttpResponse httpResponse = client.execute(httpRequest);
        String text = client.readBody(httpResponse.text);
        if (text != null) {
            Log.i(LOG_TAG, "createSSOAccount  Response code:"
                    + httpResponse.statusCode);
            Log.i(LOG_TAG, "createSSOAccount  Response:" + text);

            SsoAccountResponseParser ssoAccountResponse = new SsoAccountResponseParser();

            if (201 != httpResponse.statusCode) {
                Log.i(LOG_TAG,
                        "createSSOAccount Exception-ErrorCode:"
                                + httpResponse.statusCode);
                // On failure the raw response body is returned
                uid = text;
            } else {
                // Parsing uses the session's context rather than the context argument.
                uid = ssoAccountResponse.parseEmail(text,
                        session.getContext());
            }

            String log = ssoAccountResponse.toString();
            Log.i(LOG_TAG, "createSSOAccount -" + "Responsecode:"
                    + httpResponse.statusCode + ";Response:" + log);
        }
        return uid;
    }

}
