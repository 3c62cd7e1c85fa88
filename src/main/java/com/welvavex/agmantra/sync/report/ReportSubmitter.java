/*
 * Posts a LogReport as JSON to the ApplicationLogReport endpoint with the session ticket. Unlike
 * the crop sync, a missing ticket triggers session.refreshTicket with the caller's callback before
 * the first attempt. A 400 ticket error refreshes the same way and resubmits recursively. Success
 * is 204 No Content, whose body goes to ResponseHandler, which ignores it.
 */
package com.welvavex.agmantra.sync.report;

import android.content.Context;
import android.util.Log;

import com.welvavex.agmantra.api.HttpClient;
import com.welvavex.agmantra.api.HttpRequest;
import com.welvavex.agmantra.api.HttpResponse;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.sync.cloud.auth.request.TicketCallback;
import com.welvavex.agmantra.sync.report.log.LogReport;
import com.welvavex.agmantra.sync.report.response.ResponseHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;

public class ReportSubmitter {
    private transient Context context = null;
    private static final String REPORT_URL_FORMAT = "%s://%s/DataCollection/v1/ApplicationLogReport";

    public ReportSubmitter(Context p_objContext) {
        context = p_objContext;
    }

    /**
     * Returns false when the first refresh fails, on any status other than 204, or when a retry's
     * refresh fails. A null body returns true without checking the status. Synchronized on the
     * instance, and the retry reenters the same lock.
     */
    public synchronized boolean submitReport(Session session, LogReport p_objLogReport, TicketCallback callback) throws UnknownHostException, IOException {
        String ticket = session.getTicket();
        boolean bSuccess = true;

        if (ticket == null) {
            Log.i("ACDC", "submitErrorReport Return No ticket found");
            // Only a failed refresh stops here; a successful one falls through, and the ticket is
            // read again for the request below.
            boolean refresh = session.refreshTicket(callback);

            if (refresh == false) {
                bSuccess = false;
                return bSuccess;
            }
        }

        String strUrl = String.format(REPORT_URL_FORMAT, session.getScheme(), session.getHost());
        HttpClient httpClient = new HttpClient(context);

        Log.i("ACDC", "get submitErrorReport URL:" + strUrl);

        // The report is serialized on each attempt, so a retry sends the same JSON unless its log
        // data changed in between.
        String stCrashData = p_objLogReport.toJson();

        Log.i("ACDC", "stCrashData :" + stCrashData);

        HttpResponse response = httpClient.execute(new HttpRequest(strUrl, stCrashData, HttpRequest.METHOD_POST, HttpRequest.CONTENT_JSON, session.getTicket(), false));
        String strResponse = httpClient.readBody(response.text);

        if (strResponse != null) {
            Log.i("ACDC", "submitErrorReport  Response code:" + response.statusCode);
            Log.i("ACDC", "submitErrorReport  Response:" + strResponse);

            ResponseHandler responseHandler = new ResponseHandler();

            if (HttpURLConnection.HTTP_NO_CONTENT != response.statusCode) {
                Log.i("ACDC", "submitErrorReport Exception-ErrorCode:" + response.statusCode);
                bSuccess = false;

                if (response.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    if (responseHandler.isTicketError(strResponse)) {
                        // ticket error detected, try refresh ticket
                        bSuccess = session.refreshTicket(callback);

                        if (bSuccess != false) {
                            // retry to send report
                            bSuccess = submitReport(session, p_objLogReport, callback);
                        }
                    }
                }
            } else {
                //parse response for send updateLog status
                responseHandler.handleResponse(strResponse);
            }

            String strBody = responseHandler.toString();

            Log.i("ACDC", "submitErrorReport -Responsecode:" + response.statusCode + ";Response:" + strBody);
        }

        return bSuccess;
    }
}
