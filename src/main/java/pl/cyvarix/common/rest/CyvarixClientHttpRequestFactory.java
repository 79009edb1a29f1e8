/*
 * Prepares HTTPS connections from Spring's simple request factory with a TLSv1.2 socket factory
 * before the usual connection setup. prepareConnection calls initSSLContext, which first asks
 * Google Play services to update the security provider. It then builds a TLSv1.2 context with
 * default managers. If Play services throws, the exception is printed and the connection keeps its
 * default socket factory.
 */
package pl.cyvarix.common.rest;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.springframework.http.client.SimpleClientHttpRequestFactory;

public class CyvarixClientHttpRequestFactory extends SimpleClientHttpRequestFactory {

    /**
     * Context passed to ProviderInstaller on every HTTPS connection, held for the factory's
     * lifetime.
     */
    private Context cxt;

    public CyvarixClientHttpRequestFactory(Context cxt) {
        this.cxt = cxt;
    }

    @Override
    protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
        // Plain HTTP connections skip the TLS step and go straight to the base preparation.
        if (connection instanceof HttpsURLConnection) {
            try {
                ((HttpsURLConnection) connection).setSSLSocketFactory(initSSLContext().getSocketFactory());
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            }

        }

        // The base preparation runs for every connection, including HTTPS ones where the provider
        // update threw.
        super.prepareConnection(connection, httpMethod);
    }

    private SSLContext initSSLContext() throws GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {

        // update the security provider through Google Play services
        ProviderInstaller.installIfNeeded(cxt);

        SSLContext sc;
        try {
            sc = SSLContext.getInstance("TLSv1.2");
            // Null key managers, trust managers and random source make init fall back to the
            // platform defaults.
            sc.init(null, null, null);

            return sc;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
            return null;
        }
    }
}
