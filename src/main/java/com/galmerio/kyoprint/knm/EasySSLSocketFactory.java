/*
 * Both socket paths take their TLS context from getSSLContext, which builds one trust-all context
 * on first use and keeps it for later sockets. connectSocket binds and connects a new or given
 * socket with the timeouts from the HTTP params. The layered createSocket wraps an already
 * connected socket in TLS. TRUST_ALL and createTrustAllContext are package-visible, and
 * KNMAPIClient reuses them for its OkHttp client.
 */
package com.galmerio.kyoprint.knm;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * TLS sockets for the legacy netManager client that trust every certificate: the netManager
 * server's certificate is self-signed.
 */
public class EasySSLSocketFactory implements SocketFactory, LayeredSocketFactory {

    /** Accepts every certificate chain. */
    static final X509TrustManager TRUST_ALL = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        // Because no check throws, every server chain is accepted, whatever its signer.
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // An empty array rather than null: no issuer is named.
            return new X509Certificate[0];
        }
    };

    /**
     * Created on first use and reused for every socket this factory makes.
     */
    private SSLContext sslContext;

    static SSLContext createTrustAllContext() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext context = SSLContext.getInstance("TLS");
        // The null arguments take the platform defaults for key managers and randomness; only the
        // trust manager is replaced.
        context.init(null, new TrustManager[] { TRUST_ALL }, null);
        return context;
    }

    private SSLContext getSSLContext() throws IOException {
        if (sslContext == null) {
            try {
                sslContext = createTrustAllContext();
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                // Wrapped as IOException so callers of the socket methods see only the exception
                // those methods declare.
                throw new IOException(e);
            }
        }
        return sslContext;
    }

    @Override
    public Socket createSocket() throws IOException {
        return getSSLContext().getSocketFactory().createSocket();
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress,
                                int localPort, HttpParams params) throws IOException {
        Socket socket = (sock != null) ? sock : createSocket();
        // Binds only when a local address or port was asked for; a negative port becomes 0, an
        // ephemeral port, and a null address binds to the wildcard address.
        if (localAddress != null || localPort > 0) {
            socket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
        }
        // A timeout of 0 from the params means the connect and the reads wait without limit.
        socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
        socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
        return socket;
    }

    @Override
    public boolean isSecure(Socket socket) {
        // Every socket is reported as secure, whichever path made it.
        return true;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an existing connection; autoClose decides whether closing the TLS socket
        // also closes the one beneath it.
        return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
    }
}
