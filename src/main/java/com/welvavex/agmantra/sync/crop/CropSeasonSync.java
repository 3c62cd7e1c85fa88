/*
 * Downloads all crop seasons with a GET and uploads one season with a POST, both against the same
 * CropSeasons endpoint and both authorized by the session ticket. The download hands a 200 body to
 * parseCropSeasons for the database region. The upload sends CropSeasonModel.toJson and, on 201,
 * passes the response and the model to parseCropSeason. In both, a 400 that the parser reads as a
 * ticket error refreshes the session and, if that succeeds, repeats the call recursively.
 */
package com.welvavex.agmantra.sync.crop;

import android.content.Context;
import android.util.Log;

import com.welvavex.agmantra.api.HttpClient;
import com.welvavex.agmantra.api.HttpRequest;
import com.welvavex.agmantra.api.HttpResponse;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.login.RefreshResult;
import com.welvavex.agmantra.p.crop.response.CropSeasonParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.json.JSONException;

public class CropSeasonSync {
    private static final String LOG_TAG = "ACDC";
    private Context context = null;
	/**
	 * Shared by download and upload; scheme and host come from the session.
	 */
	private static final String CROP_SEASONS_URL_FORMAT = "%s://%s/FarmResources/v1/CropSeasons";

	public CropSeasonSync(Context p_objContext) {
        context = p_objContext;
    }

    /**
     * Returns false with no ticket, a non-200 status or a failed refresh, and true on 200 or when
     * the body is null. Each retry needs another successful refresh, and nothing here caps their
     * number.
     */
    public synchronized boolean downloadCropSeasons(Session session, String p_strDatabaseRegion) throws UnknownHostException, IOException {
        String strTicket = session.getTicket();
        boolean bSuccess = true;

		if (strTicket == null) {
			Log.i(LOG_TAG, "Get CropSeason Return No ticket found");
            bSuccess = false;
		} else {
            String strUrl = String.format(CROP_SEASONS_URL_FORMAT, session.getScheme(), session.getHost());
			HttpClient httpClient = new HttpClient(context);

			Log.i(LOG_TAG, "Get CropSeason URL:" + strUrl);

			HttpResponse response = httpClient.execute(new HttpRequest(strUrl, null, HttpRequest.METHOD_GET, HttpRequest.CONTENT_NONE, session.getTicket(), false));
			String strResponse = httpClient.readBody(response.text);
			String strBody;

            if (strResponse != null) {
				Log.i(LOG_TAG, "Get CropSeason  Response code:" + response.statusCode);
				Log.i(LOG_TAG, "Get CropSeason  Response:" + strResponse);

				CropSeasonParser cropSeasonParser = new CropSeasonParser();

                if (HttpURLConnection.HTTP_OK != response.statusCode) {
                    Log.i(LOG_TAG, "Get CropSeason Exception-ErrorCode:" + response.statusCode);
                    bSuccess = false;

                    if (response.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                        if (cropSeasonParser.isTicketError(strResponse)) {
                            // ticket error detected, try refresh ticket
                            RefreshResult refreshResult = session.refreshSession(false);
                            // A null RefreshResult counts as a failed refresh.
                            bSuccess = (refreshResult != null) && refreshResult.success;

                            if (bSuccess != false) {
                                // retry to download crop season
                                bSuccess = downloadCropSeasons(session, p_strDatabaseRegion);
                            }
                        }
                    }
                } else {
                    cropSeasonParser.parseCropSeasons(strResponse, context, p_strDatabaseRegion);
                }

                // The logged body is the parser's toString, not the server response.
                strBody = cropSeasonParser.toString();

				Log.i(LOG_TAG, "Get CropSeason -Responsecode:" + response.statusCode + ";Response:" + strBody);
            }
		}

        return bSuccess;
	}

    /**
     * Returns false for a null model or a missing ticket without sending anything. Unlike the
     * download it is not synchronized, so its recursive retry runs outside any lock.
     */
    public boolean uploadCropSeason(CropSeasonModel p_objCropSeason, Session session) throws SocketException, IOException, JSONException {
        boolean bSuccess = false;

        if (p_objCropSeason != null) {
            String strTicket = session.getTicket();

            if (strTicket == null) {
                Log.i(LOG_TAG, " addCropSeason Return No ticket found");
            } else {
                String strUrl = String.format(CROP_SEASONS_URL_FORMAT, session.getScheme(), session.getHost());
                HttpClient httpClient = new HttpClient(context);
                String strBody;

                Log.i(LOG_TAG, "addCropSeasonURL:" + strUrl);

                // The JSON carries only masterCropID, harvestYear, startUTC and endUTC; cropId,
                // description and updateUtc stay local.
                String strData = p_objCropSeason.toJson();

                Log.i(LOG_TAG, "addCropSeason Data:" + strData);

                HttpResponse response = httpClient.execute(new HttpRequest(strUrl, strData, HttpRequest.METHOD_POST, HttpRequest.CONTENT_JSON, session.getTicket(), false));
                String strResponse = httpClient.readBody(response.text);

                if (strResponse != null) {
                    Log.i(LOG_TAG, "addCropSeason  Response code:" + response.statusCode);
                    Log.i(LOG_TAG, "addCropSeason  Response:" + strResponse);
                    CropSeasonParser cropSeasonParser = new CropSeasonParser();

                    // Success here is 201 Created, not the 200 the download expects.
                    if (HttpURLConnection.HTTP_CREATED != response.statusCode) {
                        Log.i(LOG_TAG, "addCropSeason Exception-ErrorCode:" + response.statusCode);

                        if (response.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                            if (cropSeasonParser.isTicketError(strResponse)) {
                                // ticket error detected, try refresh ticket
                                RefreshResult refreshResult = session.refreshSession(false);
                                bSuccess = (refreshResult != null) && refreshResult.success;

                                if (bSuccess == false) {
                                    bSuccess = false;
                                } else {
                                    // retry upload crop season
                                    bSuccess = uploadCropSeason(p_objCropSeason, session);
                                }
                            } else {
                                bSuccess = false;
                            }
                        } else {
                            bSuccess = false;
                        }
                    } else {
                        //parse response for send crop status
                        cropSeasonParser.parseCropSeason(strResponse, session.getContext(), p_objCropSeason);
                        bSuccess = true;
                    }

                    strBody = cropSeasonParser.toString();

                    Log.i(LOG_TAG, "addCropSeason -Responsecode:" + response.statusCode + ";Response:" + strBody);
                } else {
                    // A null body counts as success whatever the status code was, and nothing is
                    // parsed.
                    bSuccess = true;
                }
            }
        }

        return bSuccess;
    }
}
