/*
 * Sends each request on its own HttpURLConnection with 30 s connect and 60 s read timeouts, and
 * writes a non-null body as UTF-8. It then reads the whole response and disconnects in finally,
 * even on failure. The method and content type of the request are indexes into the two tables
 * below.
 */
package com.welvavex.agmantra.api;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends an HttpRequest to the server and reads its whole response, error responses included.
 */
public class HttpClient {

	/**
	 * Indexed by HttpRequest.method: 0 POST, 1 GET, 2 PUT; any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String[] METHODS = { "POST", "GET", "PUT" };
	/**
	 * Indexed by HttpRequest.contentType, with index 0 null. CONTENT_JSON is 1, CONTENT_FORM 2 and
	 * CONTENT_NONE 3, which selects text/plain. The header is set only when a body is sent.
	 */
	private static final String[] CONTENT_TYPES = { null, "application/json; charset=utf-8",
			"application/x-www-form-urlencoded; charset=utf-8", "text/plain; charset=utf-8" };

	public HttpClient(Context context) {
	}

	public HttpResponse execute(HttpRequest request) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
		try {
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(60000);
			connection.setRequestMethod(METHODS[request.method]);
			connection.setRequestProperty("Accept", "application/json");
			if (request.ticket != null) {
				connection.setRequestProperty("Authorization", Session.AUTHORIZATION_PREFIX + request.ticket);
			}
			if (request.body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", CONTENT_TYPES[request.contentType]);
				OutputStream out = connection.getOutputStream();
				out.write(request.body.getBytes("UTF-8"));
				out.close();
			}
			int status = connection.getResponseCode();
			// From status 400 on, the body comes from the error stream, which can be null; the
			// null check then leaves the data empty.
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[8192];
				// Reads in 8 KB chunks until read returns 0 or -1.
				for (int n; (n = in.read(buffer)) > 0; ) {
					data.write(buffer, 0, n);
				}
				in.close();
			}
			// Binary requests keep raw bytes; all others decode the bytes as UTF-8 text.
			return request.binary ? new HttpResponse(data.toByteArray(), status)
					: new HttpResponse(data.toString("UTF-8"), status, null);
		} finally {
			connection.disconnect();
		}
	}

	/** The response text, or null when the response has no body. */
	public String readBody(String text) {
		// Both null and the empty string give null.
		return text == null || text.length() == 0 ? null : text;
	}

	/** Posts the file's bytes to url with the ticket; returns the HTTP status. */
	public int uploadFile(String ticket, String url, File file) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(60000);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Authorization", Session.AUTHORIZATION_PREFIX + ticket);
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			// The file is streamed in 8 KB chunks, so it is never held whole in memory.
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			out.close();
			// Only the status is returned, and the response body is never read.
			return connection.getResponseCode();
		} finally {
			connection.disconnect();
		}
	}
}
