package com.welvavex.agmantra.api;

/**
 * One request to the server, which HttpClient sends.
 */
public class HttpRequest {

	public static final int METHOD_POST = 0;
	public static final int METHOD_GET = 1;
	public static final int METHOD_PUT = 2;
	public static final int CONTENT_JSON = 1;
	public static final int CONTENT_FORM = 2;
	public static final int CONTENT_NONE = 3;

	public final String url;
	/** The body sent, or null. */
	public final String body;
	/** METHOD_POST, METHOD_GET or METHOD_PUT. */
	public final int method;
	/** The body's type: CONTENT_JSON, CONTENT_FORM or CONTENT_NONE. */
	public final int contentType;
	/** The ticket sent as authorization, or null. */
	public final String ticket;
	/** True to keep the response as bytes (HttpResponse.data), false for text. */
	public final boolean binary;

	public HttpRequest(String url, String body, int method, int contentType, String ticket, boolean binary) {
		this.url = url;
		this.body = body;
		this.method = method;
		this.contentType = contentType;
		this.ticket = ticket;
		this.binary = binary;
	}
}
