/*
 * Opens an HTTPS connection to the given URL whose TLS trust comes from one CA certificate read
 * from the app's assets. When there is no Context or AssetManager, it returns a plain connection
 * with the platform's default trust. Otherwise the asset is parsed as X.509 and stored under alias
 * "ca" in an empty in-memory KeyStore. A TrustManagerFactory is built from that store and used to
 * create a TLS SSLContext, whose socket factory is set on the connection.
 */
package pl.renririo.cyvarix.modules.courier;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class CourierSSlUtils {

	/**
	 * Returns the connection without connecting, so callers can still set request options before
	 * use.
	 */
	public static HttpsURLConnection getConnection(Context context, URL url) throws IOException,
			CertificateException,
			KeyStoreException, NoSuchAlgorithmException, KeyManagementException {

		// Load CAs from an InputStream
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// Without a Context there are no assets to read, so default system trust is used instead.
		if (context == null) {
			return getDetaultConnection(url);
		}
		AssetManager assetManager = context.getResources().getAssets();
		if (assetManager == null) {
			return getDetaultConnection(url);
		}
		// If the asset is missing, open throws IOException to the caller; there is no fallback in
		// that case.
		InputStream caInput = assetManager.open("dvcasha2.cer");
		Certificate ca;
		try {
			ca = cf.generateCertificate(caInput);
		} finally {
			caInput.close();
		}

		// Create a KeyStore containing our trusted CAs
		String keyStoreType = KeyStore.getDefaultType();
		KeyStore keyStore = KeyStore.getInstance(keyStoreType);
		// Loading with a null stream and password creates an empty store, which must happen before
		// setCertificateEntry.
		keyStore.load(null, null);
		keyStore.setCertificateEntry("ca", ca);

		// Create a TrustManager that trusts the CAs in our KeyStore
		String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
		tmf.init(keyStore);

		// Create an SSLContext that uses our TrustManager
		SSLContext context2 = SSLContext.getInstance("TLS");
		// Passing null key managers means no client certificate is offered, and null randomness
		// selects the default source.
		context2.init(null, tmf.getTrustManagers(), null);

		// The URL must use https, or this cast throws ClassCastException.
		HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
		urlConnection.setSSLSocketFactory(context2.getSocketFactory());
		return urlConnection;
	}

	private static HttpsURLConnection getDetaultConnection(URL url) throws IOException {
		return (HttpsURLConnection) url.openConnection();
	}
}
