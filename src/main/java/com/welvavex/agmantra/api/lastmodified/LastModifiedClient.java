/*
 * Fetches the server's last-modified table for the session's host and hands a successful body to
 * LastModifiedParser, which stores it as schedules. A 400 reply that the parser flags as a ticket
 * error triggers a session refresh and then a full retry of the same call. Any other non-200 reply
 * yields false without parsing.
 */
package com.welvavex.agmantra.api.lastmodified;

import android.content.Context;
import android.util.Log;

import com.welvavex.agmantra.api.HttpClient;
import com.welvavex.agmantra.api.HttpRequest;
import com.welvavex.agmantra.api.HttpResponse;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.api.lastmodified.parser.LastModifiedParser;
import com.welvavex.agmantra.login.RefreshResult;

import java.io.IOException;
import java.net.UnknownHostException;

public class LastModifiedClient {
    private static final String URL_FORMAT = "%s://%s/Entities/v1/LastModified";
    /**
     * Passed to every HttpClient and to the parser; set only by the constructor.
     */
    private transient Context context = null;

    public LastModifiedClient(Context context) {
        this.context = context;
    }

    /**
     * Returns false for a non-200 reply that a refresh did not recover. A null body skips parsing
     * and logging and returns true. The retry recurses into this method, which the reentrant
     * instance lock allows.
     */
    public synchronized boolean fetchLastModified(Session session, String notes) throws UnknownHostException, IOException {
        boolean success = true;
        String url = String.format(URL_FORMAT, session.getScheme(), session.getHost());
        HttpClient client = new HttpClient(context);
        Log.i("ACDC", "get getLastModifiedTime URL:" + url);

        // The ticket is read again on each call, so the retried request sends whatever ticket the
        // session holds after the refresh.
        HttpRequest httpRequest = new HttpRequest(url, null, HttpRequest.METHOD_GET,
                HttpRequest.CONTENT_NONE, session.getTicket(), false);
        HttpResponse httpResponse = client.execute(httpRequest);
        String responseText = client.readBody(httpResponse.text);
        if (responseText != null) {
            Log.i("ACDC", "getLastModifiedTime  Response code:" + httpResponse.statusCode);
            Log.i("ACDC", "getLastModifiedTime  Response:" + responseText);

            LastModifiedParser modifiedParser = new LastModifiedParser();
            if (200 != httpResponse.statusCode) {
                Log.i("ACDC", "getLastModifiedTime Exception-ErrorCode:" + httpResponse.statusCode);
                // On an error response, refresh the session and retry the request
                if ((httpResponse.statusCode == 400) && modifiedParser.isTicketError(responseText)) {
                    RefreshResult refreshResult = session.refreshSession(false);
                    boolean refreshed = refreshResult != null && refreshResult
                            .success;
                    if (refreshed) {
                        return fetchLastModified(session, notes);
                    }
                    success = false;
                } else {
                    success = false;
                }
            } else {
                modifiedParser.parseLastModified(responseText, context, notes);
            }

            String log = modifiedParser.toString();
            Log.i("ACDC", "getLastModifiedTime - Responsecode:" + httpResponse.statusCode + ";Response:" + log);
        }
        return success;
    }
}
