package com.melvenex.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

import org.junit.Test;

import standins.QraBridgeStandIn;
import standins.RouterStandIn;
import standins.VendorStandIn;

/** R6: a router reached through the QRA bridge stand-in, by secret link and by short code. */
public class QraTest {
    /**
     * 64 lowercase hex characters, the token form the links below use.
     */
    static final String TOKEN = "ab".repeat(32);

    @Test public void secretLinkConnectsOnlyWithPinAndToken() throws Exception {
        try (RouterStandIn router = new RouterStandIn("7.16.2 (stable)", "admin", "secret", false);
             QraBridgeStandIn bridge = new QraBridgeStandIn(router, TOKEN)) {
            String base = "qra://localhost:" + bridge.port() + "?pin=";
            // With the bridge's pin and the matching token the session reaches the router's
            // hotspot list.
            try (RouterApi api = RouterApi.openQra(base + QraBridgeStandIn.pin() + "&token=" + TOKEN, "admin", "secret")) {
                assertEquals("hotspot1", api.call("/ip/hotspot/print").get(0).get("name"));
            }
            // The mismatch may arrive wrapped in another exception, so the whole toString is
            // searched.
            Exception pinned = assertThrows(Exception.class, () -> RouterApi.openQra(base + "00".repeat(32) + "&token=" + TOKEN, "admin", "secret"));
            assertTrue(pinned.toString(), pinned.toString().contains("QRA certificate pin mismatch"));
            assertEquals("QRA access denied or subscription inactive", assertThrows(IOException.class,
                () -> RouterApi.openQra(base + QraBridgeStandIn.pin() + "&token=" + "cd".repeat(32), "admin", "secret")).getMessage());
            // The router records exactly two commands across all three attempts.
            assertEquals(2, router.commands.size());
        }
    }

    @Test public void shortCodeFetchesThePinThenConnects() throws Exception {
        byte[] id = "sixteen byte id!".getBytes(StandardCharsets.US_ASCII);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update("QRA-short-v1:".getBytes(StandardCharsets.US_ASCII));
        // The token is the 16-byte id in hex followed by the first 32 hex characters of SHA-256
        // over "QRA-short-v1:" and then the id.
        String token = HexFormat.of().formatHex(id) + HexFormat.of().formatHex(sha.digest(id)).substring(0, 32);
        // The short code, given with a leading space, is "Q1-", the bridge port and the id in
        // unpadded base64url; a VendorStandIn named pins runs alongside while it opens.
        try (RouterStandIn router = new RouterStandIn("7.16.2 (stable)", "admin", "secret", false);
             QraBridgeStandIn bridge = new QraBridgeStandIn(router, token);
             VendorStandIn pins = new VendorStandIn();
             RouterApi api = RouterApi.openQra(" Q1-" + bridge.port() + "-" + Base64.getUrlEncoder().withoutPadding().encodeToString(id), "admin", "secret")) {
            assertEquals("hotspot1", api.call("/ip/hotspot/print").get(0).get("name"));
        }
    }

    @Test public void malformedLinksAndCodesAreRefused() {
        String pin = "0".repeat(64), token = "1".repeat(64), tail = "AAAAAAAAAAAAAAAAAAAAAA";
        // Refused: port 40000, an empty parameter, an extra parameter, a missing token, an
        // upper-case pin, a path, the http scheme, a tail ending in B instead of A, a four-digit
        // port, and null.
        for (String bad : new String[] {"qra://localhost:40000?pin=" + pin + "&token=" + token,
                "qra://localhost:20001?pin=" + pin + "&&token=" + token, "qra://localhost:20001?pin=" + pin + "&token=" + token + "&x=" + pin,
                "qra://localhost:20001?pin=" + pin, "qra://localhost:20001?pin=" + TOKEN.toUpperCase() + "&token=" + token,
                "qra://localhost:20001/x?pin=" + pin + "&token=" + token, "http://localhost:20001?pin=" + pin + "&token=" + token,
                "Q1-20001-" + tail.substring(1) + "B", "Q1-40000-" + tail, "Q1-2001-" + tail, null})
            assertThrows(String.valueOf(bad), IOException.class, () -> QraTransport.parse(bad));
    }
}
