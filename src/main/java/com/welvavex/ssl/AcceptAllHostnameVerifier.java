/*
 * Checks a host name against an SSL session by delegating to the Apache browser-compatible
 * verifier, and logs each host it approves; a mismatch returns false without logging.
 */
package com.welvavex.ssl;

import android.util.Log;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The Verifier for all Host name
 */
public class AcceptAllHostnameVerifier implements HostnameVerifier {

	private static final String TAG = AcceptAllHostnameVerifier.class
			.getSimpleName();

	@Override
	public boolean verify(String hostname, SSLSession session) {
		boolean verified = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER
				.verify(hostname, session);
		if (verified) {
			Log.i(TAG, "Approving certificate for " + hostname);
		}
		return verified;
	}
}
