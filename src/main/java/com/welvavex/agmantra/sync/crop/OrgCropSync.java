/*
 * Keeps the organization crop list in step with the server's orgcrops endpoint. A GET downloads it
 * into the database region through ColoredCropParser, and a PUT uploads a CropIdList as a JSON
 * array of crop ids. The download succeeds on 200 and the upload on 204, after which
 * updateCropColors runs on the same list that was sent. Both refresh the session on a 400 ticket
 * error and, when the refresh works, call themselves again.
 */
package com.welvavex.agmantra.sync.crop;

import android.content.Context;
import android.util.Log;

import com.welvavex.agmantra.api.HttpClient;
import com.welvavex.agmantra.api.HttpRequest;
import com.welvavex.agmantra.api.HttpResponse;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.login.RefreshResult;
import com.welvavex.agmantra.p.crop.response.ColoredCropParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.json.JSONException;

public class OrgCropSync {
    private static final String LOG_TAG = "ACDC";
	private static final String ORG_CROPS_URL_FORMAT = "%s://%s/FarmResources/v1/orgcrops";
    private Context context = null;

	public OrgCropSync(Context p_objContext) {
        context = p_objContext;
    }

    /**
     * Synchronized per instance, and the retry reenters the same lock. Returns false for no
     * ticket, a non-200 status or a failed refresh; a null body leaves it true without parsing.
     */
    public synchronized boolean downloadOrgCrops(Session session, String p_strDatabaseRegion) throws UnknownHostException, IOException {
        boolean bSuccess = true;
        String strTicket = session.getTicket();

		if (strTicket == null) {
			Log.i(LOG_TAG, "Get OrgCrops Return No ticket found");
            bSuccess = false;
		} else {
			String strUrl = String.format(ORG_CROPS_URL_FORMAT, session.getScheme(), session.getHost());
			HttpClient httpClient = new HttpClient(context);

			Log.i(LOG_TAG, "Get OrgCrops URL:" + strUrl);

			HttpResponse response = httpClient.execute(new HttpRequest(strUrl, null, HttpRequest.METHOD_GET, HttpRequest.CONTENT_NONE, session.getTicket(), false));
			String strResponse = httpClient.readBody(response.text);
			String strBody;

			if (strResponse != null) {
				Log.i(LOG_TAG, "Get OrgCrops  Response code:" + response.statusCode);
				Log.i(LOG_TAG, "Get OrgCrops  Response:" + strResponse);

				ColoredCropParser coloredCropParser = new ColoredCropParser();

				if (HttpURLConnection.HTTP_OK != response.statusCode) {
					Log.i(LOG_TAG, "Get OrgCrops Exception-ErrorCode:" + response.statusCode);
					bSuccess = false;

                    if (response.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                        if (coloredCropParser.isTicketError(strResponse)) {
                            // ticket error detected, try refresh ticket
                            RefreshResult refreshResult = session.refreshSession(false);
                            // A null RefreshResult means the refresh failed.
                            bSuccess = (refreshResult != null) && refreshResult.success;

                            if (bSuccess != false) {
                                // retry to download the org crop table
                                bSuccess = downloadOrgCrops(session, p_strDatabaseRegion);
                            }
                        }
                    }
                } else {
                    coloredCropParser.parseColoredCropResponse(strResponse, context, p_strDatabaseRegion);
                }

                strBody = coloredCropParser.toString();

				Log.i(LOG_TAG, "Get OrgCrops -Responsecode:" + response.statusCode + ";Response:" + strBody);
			}
		}

        return bSuccess;
	}

    /**
     * Returns false for a null list or a missing ticket before any request. Not synchronized,
     * unlike the download.
     */
    public boolean uploadOrgCrops(CropIdList p_objUploadedCropIds, Session session) throws SocketException, IOException, JSONException {
        boolean bSuccess = false;

        if (p_objUploadedCropIds != null) {
            String strTicket = session.getTicket();

            if (strTicket == null) {
                Log.i(LOG_TAG, " addNewOrgCrop Return No ticket found");
            } else {
                String strUrl = String.format(ORG_CROPS_URL_FORMAT, session.getScheme(), session.getHost());
                HttpClient httpClient = new HttpClient(context);
                String strBody;

                Log.i(LOG_TAG, "addNewOrgCrop YRL:" + strUrl);

                // toJsonArray adds the farm's stored crop ids that p_objUploadedCropIds lacks.
                String jsonString = p_objUploadedCropIds.toJsonArray();

                Log.i(LOG_TAG, "addNewOrgCrop - JsonString = " + jsonString);

                // On a retry toJsonArray runs again, but it adds only ids the list lacks, so the
                // same array is sent.
                HttpResponse response = httpClient.execute(new HttpRequest(strUrl, jsonString, HttpRequest.METHOD_PUT, HttpRequest.CONTENT_JSON, session.getTicket(), false));
                String strResponse = httpClient.readBody(response.text);

                // Unlike the download, the body is not checked for null; the status alone decides
                // the outcome.
                Log.i(LOG_TAG, "addNewOrgCrop  Response code:" + response.statusCode);
                Log.i(LOG_TAG, "addNewOrgCrop  Response:" + strResponse);

                ColoredCropParser coloredCropParser = new ColoredCropParser();

                // 204 No Content is the only success status.
                if (HttpURLConnection.HTTP_NO_CONTENT != response.statusCode) {
                    Log.i(LOG_TAG, "addNewOrgCrop Exception-ErrorCode:" + response.statusCode);

                    if (response.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                        if (coloredCropParser.isTicketError(strResponse)) {
                            // ticket error detected, try refresh ticket
                            RefreshResult refreshResult = session.refreshSession(false);
                            // A null RefreshResult counts as a failed refresh.
                            bSuccess = (refreshResult != null) && refreshResult.success;

                            if (bSuccess != false) {
                                // retry to send uploadOrgCrops
                                bSuccess = uploadOrgCrops(p_objUploadedCropIds, session);
                            }
                        } else {
                            bSuccess = false;
                        }
                    } else {
                        bSuccess = false;
                    }
                } else {
                    // The list passed here also contains the ids toJsonArray added from the
                    // farm's stored crops.
                    coloredCropParser.updateCropColors(context, p_objUploadedCropIds);
                    bSuccess = true;
                }

                // Only the parser's toString is logged here, after the raw response above.
                strBody = coloredCropParser.toString();
                Log.i(LOG_TAG, "addNewOrgCrop -Responsecode:" + response.statusCode + ";Response:" + strBody);
            }
        }

        return bSuccess;
    }
}
