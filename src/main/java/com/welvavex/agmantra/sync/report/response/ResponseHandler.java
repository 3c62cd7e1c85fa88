/*
 * Adds to ResponseParser a handleResponse that ignores the body it is given.
 */
package com.welvavex.agmantra.sync.report.response;

import com.welvavex.agmantra.sync.remote.ResponseParser;

public class ResponseHandler extends ResponseParser {
    public void handleResponse(String stResponse) {
        // nothing to process
    }
}
