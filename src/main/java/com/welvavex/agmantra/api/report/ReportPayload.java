/*
 * Wraps the report text in a one-key JSON body, for example {"Report":"abc"}, logs it through
 * DbLog and returns it. A null report is first replaced by "", which changes the field itself. On
 * JSONException the result is an empty string.
 */
package com.welvavex.agmantra.api.report;

import com.welvavex.agmantra.dbutil.DbLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportPayload {
    private static final String REPORT_KEY = "Report";
    public String report = null;

    public String toJson() {
        StringBuffer sb = new StringBuffer();
        JSONObject jsonBody = new JSONObject();
        try {
            if (report == null) {
                report = "";
            }
            jsonBody.put(REPORT_KEY, report);
            sb.append(jsonBody.toString());
            DbLog.log("ACDC", sb.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

}
