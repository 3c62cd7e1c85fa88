/*
 * Fetches every crop from the server's Crops endpoint with the session ticket and hands a 200 body
 * to CropParser for the given database region. A 400 whose body the parser reads as a ticket error
 * triggers a session refresh and, if that succeeds, a recursive retry. Other failures return
 * false, while a null body leaves the result true and parses nothing.
 */
package com.welvavex.agmantra.sync.crop;

import android.content.Context;
import android.util.Log;

import com.welvavex.agmantra.api.HttpClient;
import com.welvavex.agmantra.api.HttpRequest;
import com.welvavex.agmantra.api.HttpResponse;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.login.RefreshResult;
import com.welvavex.agmantra.p.crop.response.CropParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;

public class CropDownloader {
    private static final String LOG_TAG = "ACDC";
	/**
	 * Scheme and host come from the session; includeAll=true is sent on every request.
	 */
	private static final String CROPS_URL_FORMAT = "%s://%s/FarmResources/v1/Crops?includeAll=true";
    private Context context = null;

	public CropDownloader(Context p_objContext) {
        context = p_objContext;
    }

    /**
     * Synchronized on the instance, so concurrent calls on one downloader run one at a time; the
     * recursive retry reenters the same lock. Each retry needs another successful refresh, and the
     * shown code sets no limit on how many follow.
     */
    public synchronized boolean downloadCrops(Session session, String p_strDatabaseRegion) throws UnknownHostException, IOException {
        boolean success = true;

        String strTicket = session.getTicket();

		if (strTicket == null) {
			Log.i(LOG_TAG, "Get Crops Return No ticket found");
            success = false;
		} else {
            String strUrl = String.format(CROPS_URL_FORMAT, session.getScheme(), session.getHost());
			HttpClient httpClient = new HttpClient(context);

			Log.i(LOG_TAG, "Get Crops URL:" + strUrl);

			HttpResponse response = httpClient.execute(new HttpRequest(strUrl, null, HttpRequest.METHOD_GET, HttpRequest.CONTENT_NONE, session.getTicket(), false));
			String strResponse = httpClient.readBody(response.text);
			String strBody;

			if (strResponse != null) {
				Log.i(LOG_TAG, "Get Crops  Response code:" + response.statusCode);
				Log.i(LOG_TAG, "Get Crops  Response:" + strResponse);
				CropParser cropParser = new CropParser();

                if (HttpURLConnection.HTTP_OK != response.statusCode) {
                    Log.i(LOG_TAG, "Get Crops Exception-ErrorCode:" + response.statusCode);
                    success = false;

                    if (response.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                        if (cropParser.isTicketError(strResponse)) {
                            // ticket error detected, try refresh ticket
                            RefreshResult refreshResult = session.refreshSession(false);
                            // A null RefreshResult counts as a failed refresh, so no retry
                            // happens.
                            success = (refreshResult != null) && refreshResult.success;

                            if (success != false) {
                                // retry to download crop
                                success = downloadCrops(session, p_strDatabaseRegion);
                            }
                        }
                    }
                } else {
                    cropParser.parseCropResponse(strResponse, context, p_strDatabaseRegion);
                }

                // Only the parser's toString is logged here, not the raw body, which was logged
                // above.
                strBody = cropParser.toString();

				Log.i(LOG_TAG, "Get Crops -Responsecode:" + response.statusCode + ";Response:" + strBody);
			}
		}

        return success;
	}
}
