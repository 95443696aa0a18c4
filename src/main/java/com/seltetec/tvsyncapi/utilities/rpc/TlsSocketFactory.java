/*
 * Builds the HTTP client for the RPC layer. createHttpClient registers plain http on port 80 and
 * https on 443, with https sockets taken from this class's own TLS context, which is initialised
 * with the platform defaults. The superclass receives an empty truststore and the
 * browser-compatible hostname verifier, while both createSocket overrides hand out sockets from
 * sslContext. A checked exception anywhere during setup is printed and a default DefaultHttpClient
 * is returned in its place.
 */
package com.seltetec.tvsyncapi.utilities.rpc;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;

// SSL socket factory helper for RPC calls, backed by its own TLS context
final class TlsSocketFactory extends SSLSocketFactory {
    /**
     * Field initialisers run after super(truststore) returns, so sslContext is null while the
     * superclass constructor runs.
     */
    private SSLContext sslContext = SSLContext.getInstance("TLS");

    public final Socket createSocket() throws IOException {
        // Both overrides take sockets from sslContext, so the truststore given to the superclass
        // does not decide certificate checks for these sockets.
        return this.sslContext.getSocketFactory().createSocket();
    }

    /**
     * Used when TLS is layered over an already connected socket; autoClose is passed through, so
     * closing the TLS socket may close the one it wraps.
     */
    public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        return this.sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    /**
     * Private, so only createHttpClient builds one. sslContext must be initialised before either
     * createSocket runs, because an uninitialised SSLContext throws IllegalStateException from
     * getSocketFactory.
     */
    private TlsSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);

        // the platform's default trust managers validate the server certificate
        this.sslContext.init(null, null, null);
    }

    /**
     * Each call builds a new connection manager and client; the same params object configures both
     * the manager and the client.
     */
    static HttpClient createHttpClient() {
        try {
            // The platform's default keystore type; it is only loaded empty and passed to the
            // superclass.
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty store.
            trustStore.load(null, null);

            SSLSocketFactory factory = new TlsSocketFactory(trustStore);
            // The browser-compatible rule lets a wildcard name match hosts with any number of
            // subdomain levels.
            factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            BasicHttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            HttpProtocolParams.setUserAgent(params, "JSONRPC");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", factory, 443));

            // A thread-safe manager lets the returned client serve several requests at once.
            ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(cm, params);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        }

        // After any setup failure, a plain client is returned without the UTF-8 charset, the
        // JSONRPC user agent or this https scheme.
        return new DefaultHttpClient();
    }

}
