/*
 * Reads a ticket reply into public fields. Success decides whether Ticket is read or whether
 * ErrorCode and Meaning are read instead, so the fields on the other side stay as they were.
 */
package com.welvavex.agmantra.api.response;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketResponse {

    public boolean success = false;
    public String ticket = null;
    public String errorCode = null;
    public String meaning = null;

    private static final String SUCCESS = "Success";
    private static final String TICKET = "Ticket";
    private static final String ERROR_CODE = "ErrorCode";
    private static final String MEANING = "Meaning";

    public void parse(String text) {
        try {
            // Null or empty text changes nothing. On JSONException, for example a true Success
            // with no Ticket key, success stays true and ticket keeps its earlier value.
            if (null != text && text.length() != 0) {
                JSONObject json = new JSONObject(text);
                success = json.getBoolean(SUCCESS);

                if (success) {
                    ticket = json.getString(TICKET);
                }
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
        // Produces success,ticket,errorCode,meaning, e.g. true,T1,null,null.
        StringBuffer sb = new StringBuffer();
        sb.append(success);
        sb.append(",");
        sb.append(ticket);
        sb.append(",");
        sb.append(errorCode);
        sb.append(",");
        sb.append(meaning);
        return sb.toString();
    }

}
