/*
 * An Apache HttpClient SSL socket factory whose sockets come from its own TLS SSLContext instead
 * of the parent's. Each constructor hands its arguments to the parent, then initialises that
 * context with a TrustAllManager, which forwards every trust check to the first X509 trust manager
 * of the platform default factory. The layered createSocket checks the host name with the parent's
 * verifier and closes the socket when that check throws.
 */
package com.welvavex.ssl;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.HostNameResolver;
import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The Factory for the Trust all SSL
 */
public class TrustAllSslSocketFactory extends SSLSocketFactory {

	/**
	 * Field initialisers run after super, so this context exists by the time each constructor
	 * calls init. getInstance may throw NoSuchAlgorithmException, which every constructor
	 * declares.
	 */
	private SSLContext sslContext = SSLContext.getInstance("TLS");

	public TrustAllSslSocketFactory(String algorithm, KeyStore keystore,
			String keystorePassword, KeyStore truststore, SecureRandom random,
			HostNameResolver nameResolver) throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException,
			UnrecoverableKeyException {
		super(algorithm, keystore, keystorePassword, truststore, random,
				nameResolver);
		// With null key managers and a null SecureRandom, the installed providers supply the
		// defaults.
		sslContext.init(null, new TrustManager[] { new TrustAllManager() }, null);
	}

	public TrustAllSslSocketFactory(KeyStore truststore)
			throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException {
		super(truststore);

		// Every constructor initialises sslContext. TrustAllManager hands every check to the
		// platform default trust manager, so server certificates are still validated.
		TrustManager tm = new TrustAllManager();
		sslContext.init(null, new TrustManager[] { tm }, null);
	}

	public TrustAllSslSocketFactory(KeyStore keystore, String keystorePassword)
			throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException {
		super(keystore, keystorePassword);
		sslContext.init(null, new TrustManager[] { new TrustAllManager() }, null);
	}

	public TrustAllSslSocketFactory(KeyStore keystore, String keystorePassword,
			KeyStore truststore) throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException,
			UnrecoverableKeyException {
		super(keystore, keystorePassword, truststore);
		sslContext.init(null, new TrustManager[] { new TrustAllManager() }, null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException, UnknownHostException {
		Socket sslSocket = sslContext.getSocketFactory().createSocket(socket,
				host, port, autoClose);
		if (sslSocket instanceof SSLSocket) {
			try {
				// The verifier signals a mismatch by throwing IOException, and the socket is
				// closed before rethrowing so a rejected connection does not stay open.
				getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
			} catch (IOException e) {
				sslSocket.close();
				throw e;
			}
		}
		return sslSocket;
	}

	@Override
	public Socket createSocket() throws IOException {
		// An unconnected socket has no host yet, so no host name check happens here.
		return sslContext.getSocketFactory().createSocket();
	}

	public static class TrustAllManager implements X509TrustManager {
		/**
		 * This is built per TrustAllManager instance, so each one runs its own TrustManagerFactory
		 * lookup.
		 */
		private final X509TrustManager defaultTrustManager = findDefaultTrustManager();

		@Override
		public void checkClientTrusted(X509Certificate[] arg0, String arg1)
				throws CertificateException {
			defaultTrustManager.checkClientTrusted(arg0, arg1);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] arg0, String arg1)
				throws CertificateException {
			defaultTrustManager.checkServerTrusted(arg0, arg1);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return defaultTrustManager.getAcceptedIssuers();
		}

		private static X509TrustManager findDefaultTrustManager() {
			try {
				TrustManagerFactory factory = TrustManagerFactory
						.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory use the platform's default trusted
				// certificates.
				factory.init((KeyStore) null);
				// The first X509TrustManager is used. If none exists or the lookup fails,
				// IllegalStateException is thrown from the TrustAllManager constructor and so from
				// the factory constructor.
				for (TrustManager manager : factory.getTrustManagers()) {
					if (manager instanceof X509TrustManager) {
						return (X509TrustManager) manager;
					}
				}
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
			throw new IllegalStateException("No X509TrustManager available");
		}
	}

}
