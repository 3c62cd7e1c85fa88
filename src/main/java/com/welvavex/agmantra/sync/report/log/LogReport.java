/*
 * Builds the JSON body for a log upload, mapping the numeric report type to its LogType name and
 * carrying the log text under LogData.
 */
package com.welvavex.agmantra.sync.report.log;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LogReport {
    public static final int TYPE_UPDATE = 1;
    public static final int TYPE_DIAG = 2;
    public static final int TYPE_SETUP = 3;
    /**
     * Set only by the constructor; values other than the three TYPE_ constants leave LogType out
     * of the JSON.
     */
    private int logType = 0;
    private String logData = null;
    private static final String UPDATE_LOG_TYPE = "UpdateLog";
    private static final String DIAG_LOG_TYPE = "DCMDiagLog";
    private static final String SETUP_LOG_TYPE = "DCMSetupLog";
    private static final String LOG_TYPE_KEY = "LogType";
    private static final String LOG_DATA_KEY = "LogData";
    private static final String ANDROID_TYPE = "Android";

    public LogReport(int p_nLogType) {
        logType = p_nLogType;
    }

    public void setLogData(String p_strLog) {
        logData = p_strLog;
    }

    public String toJson() {
        JSONObject message = new JSONObject();

        try {
            // For example, TYPE_DIAG with data "x" gives {"LogType":"DCMDiagLog","LogData":"x"}.
            switch (logType) {
                case TYPE_UPDATE: {
                    message.put(LOG_TYPE_KEY, UPDATE_LOG_TYPE);
                    break;
                }

                case TYPE_DIAG: {
                    message.put(LOG_TYPE_KEY, DIAG_LOG_TYPE);
                    break;
                }

                case TYPE_SETUP: {
                    message.put(LOG_TYPE_KEY, SETUP_LOG_TYPE);
                    break;
                }

                default: {
                    // not set
                }
            }

            // Android's JSONObject removes a key put with null, so a report whose data was never
            // set has no LogData key.
            message.put(LOG_DATA_KEY, logData);
        } catch (JSONException e) {
            Log.e("ACDC", e.getMessage(), e);
        }

        return message.toString();
    }
}
