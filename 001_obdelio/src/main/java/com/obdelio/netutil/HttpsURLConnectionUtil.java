/*
 * Switches the JVM-wide defaults of HttpsURLConnection between the socket factory and hostname
 * verifier captured when the class initialized and replacements that accept every certificate
 * chain and every host name. setValidateServer(true) restores the captured pair. The flag and the
 * switch share the class lock.
 */
package com.obdelio.netutil;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Turns on and off the validation of the certificates and host names of HTTPS servers for the
 * HTTPS connections created afterwards. Validation is on by default.
 */
public final class HttpsURLConnectionUtil {
    /**
     * Read once at class initialization, so these hold whatever defaults existed at that moment.
     */
    private static final SSLSocketFactory VALIDATING_SOCKET_FACTORY =
        HttpsURLConnection.getDefaultSSLSocketFactory();
    private static final HostnameVerifier VALIDATING_HOSTNAME_VERIFIER =
        HttpsURLConnection.getDefaultHostnameVerifier();

    private static boolean validateServer = true;

    private HttpsURLConnectionUtil() {}

    public static synchronized boolean getValidateServer() {
        return validateServer;
    }

    /**
     * When validateServer is false, any server certificate and any host name are accepted.
     */
    public static synchronized void setValidateServer(boolean validateServer) {
        // An unchanged value returns early, so repeated false calls do not build a new SSLContext.
        if (validateServer == HttpsURLConnectionUtil.validateServer) {
            return;
        }

        if (validateServer) {
            HttpsURLConnection.setDefaultSSLSocketFactory(VALIDATING_SOCKET_FACTORY);
            HttpsURLConnection.setDefaultHostnameVerifier(VALIDATING_HOSTNAME_VERIFIER);
        } else {
            TrustManager trustAll = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {}
                public void checkServerTrusted(X509Certificate[] chain, String authType) {}
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                // Null key managers and a null SecureRandom select the provider defaults; the
                // checked algorithm or key errors are rethrown unchecked.
                context.init(null, new TrustManager[] { trustAll }, null);
                HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> true);
        }
        // The flag changes only after the defaults were replaced, so an exception above leaves
        // both the flag and the defaults as they were.
        HttpsURLConnectionUtil.validateServer = validateServer;
    }
}
