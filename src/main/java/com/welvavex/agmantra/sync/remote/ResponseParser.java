package com.welvavex.agmantra.sync.remote;

import com.welvavex.agmantra.api.response.StatusResponse;

/**
 * Base of the server response parsers: reads the status body that the server sends with an
 * error, {Success, ErrorCode, Meaning}, and tells the ticket and duplicate errors apart.
 */
public class ResponseParser {

    public static final String INVALID_TICKET = "InvalidTicket";
    public static final String ALREADY_EXISTS = "AlreadyExists";

    /** The id to store instead of the one in the response; -1 keeps the response's id. */
    public long fixedId = -1;
    private String errorCode = "";

    public boolean useFixedId() {
        return fixedId != -1;
    }

    public boolean isSuccessResponse(String text) {
        StatusResponse status = new StatusResponse();
        status.parse(text);
        errorCode = status.errorCode == null ? "" : status.errorCode;
        return status.success;
    }

    /** The error code of the last body read, "" when it had none. */
    public String getErrorCode() {
        return errorCode;
    }

    /** True when the body says the ticket sent is expired or unknown. */
    public boolean isTicketError(String text) {
        return !isSuccessResponse(text) && INVALID_TICKET.equals(errorCode);
    }

    public boolean isAlreadyExists(String text) {
        return !isSuccessResponse(text) && ALREADY_EXISTS.equals(errorCode);
    }
}
