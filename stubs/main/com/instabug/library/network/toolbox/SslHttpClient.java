// Stand-in for the Instabug SDK's SslHttpClient: TLS that trusts only the certificates of the given store, on the given port.
package com.instabug.library.network.toolbox;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SslHttpClient {

    private final SSLSocketFactory socketFactory;
    private final int port;

    /** trustStore is a PKCS12 store; it is read and closed here. */
    public SslHttpClient(InputStream trustStore, String password, int port) {
        this.port = port;
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(trustStore, password.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(store);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, tmf.getTrustManagers(), null);
            socketFactory = tls.getSocketFactory();
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Trust store not usable", e);
        } finally {
            try {
                trustStore.close();
            } catch (IOException ignored) {
            }
        }
    }

    public SSLSocketFactory getSocketFactory() {
        return socketFactory;
    }

    /** An https URL that names no port gets this client's port. */
    public String withPort(String url) {
        try {
            URL u = new URL(url);
            if (!"https".equals(u.getProtocol()) || u.getPort() != -1) return url;
            return new URL(u.getProtocol(), u.getHost(), port, u.getFile()).toString();
        } catch (MalformedURLException e) {
            return url;
        }
    }
}
