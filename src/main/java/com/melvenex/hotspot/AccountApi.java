/*
 * Sends JSON POST requests to a fixed list of account endpoints and returns the parsed JSON reply.
 * call checks the endpoint name and the body size first, then asks internet for a network with
 * validated internet access and opens the connection on that network. A 200 reply is returned as a
 * JSONObject. Any other status becomes a Failure carrying the HTTP status and the server's "code"
 * field. object builds request bodies from alternating key and value arguments.
 */
package com.melvenex.hotspot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class AccountApi {
    static final String BASE = "https://license.vendor.example/api/v2/";

    /**
     * Raised for replies other than 200; status is the HTTP code, and code is the server's "code"
     * field, or empty when the body is not JSON.
     */
    static final class Failure extends IOException {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /**
     * Arguments are read as pairs, so each even-indexed item must be a String. An odd count makes
     * the final key read past the array and throw. For example object("a", 1, "b", true) gives
     * {"a":1,"b":true}.
     */
    static JSONObject object(Object... values) throws JSONException {
        JSONObject json = new JSONObject();
        for (int i = 0; i < values.length; i += 2) {
            json.put((String) values[i], values[i + 1]);
        }
        return json;
    }

    /**
     * Prefers the active network and falls back to the first one in getAllNetworks that passes
     * usable. When none passes it throws, so callers never get a network that lacks validated
     * internet.
     */
    static Network internet(Context context) throws IOException {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network active = manager.getActiveNetwork();
        if (active != null && usable(manager.getNetworkCapabilities(active))) return active;
        for (Network network : manager.getAllNetworks())
            if (usable(manager.getNetworkCapabilities(network))) return network;
        throw new IOException("Internet required for Qatar account");
    }

    /**
     * INTERNET alone only means the network claims connectivity, while VALIDATED means the system
     * confirmed it. Null capabilities, as for a network that has gone away, count as unusable.
     */
    static boolean usable(NetworkCapabilities capabilities) {
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    static JSONObject call(Context context, String endpoint, String token, JSONObject body) throws Exception {
        // String.matches anchors the whole string, so "sales/push" passes but "sales/push/x"
        // fails. Only these exact paths are ever appended to BASE.
        if (!endpoint.matches("login|register|logout|account|debit|debit/bound|coupon/redeem|"
                + "sales/(push|pull|report)|network/(join|push|report|detail|members|role)")) {
            throw new IOException("Unknown account API");
        }

        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        // 16 << 10 caps the UTF-8 body at 16384 bytes, checked before any network is chosen.
        if (payload.length > 16 << 10) throw new IOException("Account request too large");

        Network network = internet(context);
        // Opening through the Network object binds the socket to that network rather than to the
        // default route.
        HttpsURLConnection connection = (HttpsURLConnection) network.openConnection(new URL(BASE + endpoint));
        try {
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(15000);
            // A 3xx reply is not followed; it falls through to the non-200 handling below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            if (token != null && !token.isEmpty())
                connection.setRequestProperty("Authorization", "Bearer " + token);
            // The body is sent with a fixed Content-Length instead of chunked. This must be set
            // before getOutputStream.
            connection.setFixedLengthStreamingMode(payload.length);

            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }

            int status = connection.getResponseCode();
            // getErrorStream can return null, which the null check below allows for by leaving the
            // buffer empty.
            InputStream stream = status >= 200 && status < 300
                    ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            if (stream != null) try (InputStream input = stream) {
                byte[] chunk = new byte[4096];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // Total response size is capped at 256 << 10 = 262144 bytes, checked before
                    // each chunk is written.
                    if (buffer.size() + read > 256 << 10)
                        throw new IOException("Account response too large");
                    buffer.write(chunk, 0, read);
                }
            }

            JSONObject response;
            try {
                response = new JSONObject(buffer.toString("UTF-8"));
            } catch (JSONException error) {
                // A body that is not a JSON object gives a Failure with empty code on a non-200
                // status, but a plain IOException on 200.
                if (status != 200)
                    throw new Failure(status, "", "Account service unavailable (" + status + ")");
                throw new IOException("Invalid account response");
            }
            // Any 2xx other than 200 is also treated as a failure, with its status kept.
            if (status != 200) {
                throw new Failure(status, response.optString("code"),
                        response.optString("error", "Account request failed"));
            }
            return response;
        } finally {
            // Runs on every path, including thrown Failures, so the connection is always released.
            connection.disconnect();
        }
    }
}
