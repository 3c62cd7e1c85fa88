/*
 * Reads a status reply of the form {"Success":bool,"ErrorCode":...,"Meaning":...} into public
 * fields. ErrorCode and Meaning are read only when Success is false.
 */
package com.welvavex.agmantra.api.response;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusResponse {

    public boolean success = false;
    public String errorCode = null;
    public String meaning = null;

    private static final String SUCCESS = "Success";
    private static final String ERROR_CODE = "ErrorCode";
    private static final String MEANING = "Meaning";

    public void parse(String text) {
        try {
            // Null or empty text leaves the fields untouched; a JSONException stops reading and
            // keeps whatever was already assigned.
            if (null != text && text.length() != 0) {
                JSONObject json = new JSONObject(text);
                success = json.getBoolean(SUCCESS);

                if (!success) {
                    errorCode = json.getString(ERROR_CODE);
                    meaning = json.getString(MEANING);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        // Comma-joins the three fields, e.g. false,E1,Bad reply, with unset strings printed as
        // null.
        StringBuffer sb = new StringBuffer();
        sb.append(success);
        sb.append(",");
        sb.append(errorCode);
        sb.append(",");
        sb.append(meaning);
        return sb.toString();
    }
}
