/*
 * Hands each HTTPS host-name check to the platform default verifier captured at class load, and
 * rejects every host when there is none.
 */
package com.company.sdk.webcache.common.net;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * 主机名验证器
 *
 */
public class NullHostNameVerifier implements HostnameVerifier {

    private static final HostnameVerifier PLATFORM_VERIFIER =
            HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(String hostname, SSLSession sslSession) {
        // Guards against endless recursion if this class was itself installed as the default
        // verifier.
        if (PLATFORM_VERIFIER == null || PLATFORM_VERIFIER instanceof NullHostNameVerifier) {
            return false;
        }
        return PLATFORM_VERIFIER.verify(hostname, sslSession);
    }

}
