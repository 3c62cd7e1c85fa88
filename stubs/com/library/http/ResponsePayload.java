package com.library.http;

/**
 * Stands in for the HTTP library's response payload type, which HttpResponse keeps as a field
 * and nothing reads; HttpClient leaves it null.
 */
public class ResponsePayload {
}
