/*
 * Stand-in for the vendor's services: one HTTPS server on 127.0.0.1:443 (stubs/hosts points the
 * names here; the build's key store holds its certificate), the host names told apart by the Host
 * header. license.vendor.example serves /updates/<file> from the folder that the setting
 * standins.updates names (the update service), and /api/v2/<endpoint> as a plain sign-in and
 * billing stand-in: accounts and tokens in memory, billing always unpaid. license.provider.example
 * is the licence server, which always refuses. qra.service.example answers 401 with the QRA
 * bridge certificate's pin.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class VendorStandIn implements Closeable {
    private final HttpsServer server;
    private final Map<String, String> passwords = new HashMap<>(), tokens = new HashMap<>();

    public VendorStandIn() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            try (exchange) { handle(exchange); } catch (Exception error) { exchange.sendResponseHeaders(500, -1); }
        });
        server.start();
    }

    @Override public void close() { server.stop(0); }

    private void handle(HttpExchange exchange) throws Exception {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":443$", "");
        String path = exchange.getRequestURI().getPath();
        if (host.equals("license.vendor.example") && path.startsWith("/updates/")) {
            File file = new File(System.getProperty("standins.updates"), path.substring(9));
            if (!file.isFile()) { exchange.sendResponseHeaders(404, -1); return; }
            exchange.sendResponseHeaders(200, file.length());
            exchange.getResponseBody().write(Files.readAllBytes(file.toPath()));
        } else if (host.equals("license.vendor.example") && path.startsWith("/api/v2/")) {
            account(exchange, path.substring(8));
        } else if (host.equals("license.provider.example") && path.equals("/api/v1/sync")) {
            reply(exchange, 403, "code", "REJECTED");
        } else if (host.equals("qra.service.example") && path.equals("/")) {
            exchange.getResponseHeaders().set("X-QRA-Pin", QraBridgeStandIn.pin());
            exchange.sendResponseHeaders(401, -1);
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    private synchronized void account(HttpExchange exchange, String endpoint) throws Exception {
        JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String phone = body.optString("phone"), password = body.optString("password");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String caller = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
        switch (endpoint) {
            case "register":
                if (passwords.putIfAbsent(phone, password) != null) reply(exchange, 409, "code", "EXISTS");
                else reply(exchange, 200, "phone", phone);
                break;
            case "login":
                if (password.isEmpty() || !password.equals(passwords.get(phone))) { reply(exchange, 401, "code", "CREDENTIALS"); break; }
                byte[] token = new byte[16];
                new SecureRandom().nextBytes(token);
                tokens.put(HexFormat.of().formatHex(token), phone);
                reply(exchange, 200, "token", HexFormat.of().formatHex(token));
                break;
            case "logout":
            case "account":
                if (caller == null) reply(exchange, 401, "code", "TOKEN");
                else if (endpoint.equals("logout")) reply(exchange, 200, "phone", tokens.remove(authorization.substring(7)));
                else reply(exchange, 200, "phone", caller);
                break;
            case "debit":
            case "debit/bound":
            case "coupon/redeem":
                reply(exchange, 402, "code", "UNPAID");
                break;
            default:
                reply(exchange, 200, "endpoint", endpoint);
        }
    }

    private static void reply(HttpExchange exchange, int status, String key, String value) throws IOException {
        byte[] body = new JSONObject(Map.of(key, value)).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
