/*
 * Stand-in for the QRA bridge that relays a router connection: a TLS server (the build's key
 * store) on a port in 20001-39999. It reads "QRA1 <token>\n"; for the token it was given it answers
 * "OK\n" and serves the router stand-in's protocol on that same connection, and for any other
 * token it closes without OK. pin() is its certificate's SHA-256, as the pin service publishes it.
 */
package standins;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.ThreadLocalRandom;

import javax.net.ssl.SSLServerSocketFactory;

public final class QraBridgeStandIn implements Closeable {
    private final ServerSocket server;

    public QraBridgeStandIn(RouterStandIn router, String token) throws IOException {
        ServerSocket bound = null;
        while (bound == null) {
            try {
                bound = SSLServerSocketFactory.getDefault().createServerSocket(
                    ThreadLocalRandom.current().nextInt(20001, 40000), 50, InetAddress.getLoopbackAddress());
            } catch (BindException taken) { }
        }
        server = bound;
        RouterStandIn.accept(server, socket -> {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b = in.read(); b >= 0 && b != '\n' && line.size() < 100; b = in.read()) line.write(b);
            if (!line.toString(StandardCharsets.US_ASCII).equals("QRA1 " + token)) return;
            socket.getOutputStream().write("OK\n".getBytes(StandardCharsets.US_ASCII));
            router.serve(in, socket.getOutputStream());
        });
    }

    public int port() { return server.getLocalPort(); }

    @Override public void close() throws IOException { server.close(); }

    public static String pin() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            store.load(in, System.getProperty("javax.net.ssl.keyStorePassword").toCharArray());
        }
        byte[] certificate = store.getCertificate(store.aliases().nextElement()).getEncoded();
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(certificate));
    }
}
