/*
 * Stand-in for Android's network stack under Robolectric: Network.openConnection fails there, so
 * this shadow opens the URL on the host's own stack. Listed with shadows= in robolectric.properties.
 */
package standins;

import android.net.Network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class NetworkStandIn extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        // Android binds the connection to this Network; here the JVM's own URL handler opens it,
        // whatever network was asked for.
        URLConnection connection = url.openConnection();
        return connection instanceof HttpsURLConnection ? new Buffered((HttpsURLConnection) connection) : connection;
    }

    /**
     * Android's stack hands back a 401 reply's body after a fixed-length upload; the JDK's drops it
     * in streaming mode, so the upload is buffered instead. The rest passes through.
     */
    static final class Buffered extends HttpsURLConnection {
        private final HttpsURLConnection jdk;

        Buffered(HttpsURLConnection jdk) { super(jdk.getURL()); this.jdk = jdk; }

        /**
         * Ignored, unlike HttpsURLConnection, which would stream a body of exactly that length;
         * the JDK connection then buffers the whole upload.
         */
        @Override public void setFixedLengthStreamingMode(int length) { }
        @Override public void setConnectTimeout(int timeout) { jdk.setConnectTimeout(timeout); }
        @Override public void setReadTimeout(int timeout) { jdk.setReadTimeout(timeout); }
        @Override public void setInstanceFollowRedirects(boolean follow) { jdk.setInstanceFollowRedirects(follow); }
        @Override public void setRequestMethod(String method) throws ProtocolException { jdk.setRequestMethod(method); }
        @Override public void setDoOutput(boolean output) { jdk.setDoOutput(output); }
        @Override public void setRequestProperty(String key, String value) { jdk.setRequestProperty(key, value); }
        @Override public OutputStream getOutputStream() throws IOException { return jdk.getOutputStream(); }
        @Override public int getResponseCode() throws IOException { return jdk.getResponseCode(); }
        @Override public InputStream getInputStream() throws IOException { return jdk.getInputStream(); }
        @Override public InputStream getErrorStream() { return jdk.getErrorStream(); }
        @Override public void connect() throws IOException { jdk.connect(); }
        @Override public void disconnect() { jdk.disconnect(); }
        @Override public boolean usingProxy() { return jdk.usingProxy(); }
        @Override public String getCipherSuite() { return jdk.getCipherSuite(); }
        @Override public Certificate[] getLocalCertificates() { return jdk.getLocalCertificates(); }
        @Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return jdk.getServerCertificates(); }
    }
}
