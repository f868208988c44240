/*
 * Handles offline voucher credit: it derives a device id, verifies signed activation codes that
 * grant credits to that device, and keeps a balance within bounds. A code is
 * QH1.<payload>.<signature> in base64url, and the ECDSA signature covers the raw payload bytes.
 * The payload holds QH1, the device id, a credit count and a 32-hex serial, separated by '|'.
 * verify produces the Grant that add consumes.
 */
package com.melvenex.hotspot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;

final class OfflineCredit {
    static final String WHATSAPP = "15550001234";
    static final long MAX_BALANCE = 1_000_000_000L;
    static final int MAX_GRANT = 1_000_000;
    static final int[] PLANS = {5_000, 10_000, 25_000, 50_000, 100_000};
    static final int[] PRICES = {3, 5, 10, 18, 30};

    /**
     * Holds the serial and credit count taken from a verified code.
     */
    static final class Grant {
        final String serial;
        final int credits;
        Grant(String serial, int credits) { this.serial = serial; this.credits = credits; }
    }

    /**
     * Lowercasing first gives the same id for upper-case and lower-case input. Keeping the first
     * 16 bytes of the SHA-256 hash yields 32 lowercase hex characters, the format that verify
     * requires in fields[1].
     */
    static String deviceId(String rawAndroidId) throws Exception {
        if (rawAndroidId == null || !rawAndroidId.matches("[0-9a-fA-F]{1,64}"))
            throw new IOException("Device ID unavailable");
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(
            ("QATAR-HOTSPOT-CREDIT-V1:" + rawAndroidId.toLowerCase(Locale.ROOT))
                .getBytes(StandardCharsets.US_ASCII));
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 16; i++) id.append(String.format(Locale.ROOT, "%02x", hash[i] & 255));
        return id.toString();
    }

    static Grant verify(String code, String deviceId, String publicKeyBase64) throws Exception {
        if (code == null || code.length() > 512) throw new IOException("Invalid activation code");
        // The -1 limit keeps trailing empty parts, so "QH1.a.b." splits into four parts and is
        // rejected.
        String[] parts = code.trim().split("\\.", -1);
        if (parts.length != 3 || !parts[0].equals("QH1")) throw new IOException("Invalid activation code");
        byte[] payload = decode(parts[1]), signature = decode(parts[2]);
        // The signature length is bounded before the key is built or any verification work is
        // done.
        if (signature.length < 64 || signature.length > 80) throw new IOException("Invalid signature");
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(
            new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64.trim())));
        Signature ecdsa = Signature.getInstance("SHA256withECDSA");
        ecdsa.initVerify(key);
        ecdsa.update(payload);
        if (!ecdsa.verify(signature)) throw new IOException("Invalid signature");

        String[] fields = new String(payload, StandardCharsets.US_ASCII).split("\\|", -1);
        // The device id must match exactly. The count regex allows 1 to 9999999, which the next
        // step caps at MAX_GRANT.
        if (fields.length != 4 || !fields[0].equals("QH1") || !fields[1].matches("[0-9a-f]{32}")
            || !fields[1].equals(deviceId) || !fields[2].matches("[1-9][0-9]{0,6}")
            || !fields[3].matches("[0-9a-f]{32}"))
            throw new IOException("Code invalid or issued for another device");
        int credits = Integer.parseInt(fields[2]);
        if (credits > MAX_GRANT) throw new IOException("Invalid credit amount");
        return new Grant(fields[3], credits);
    }

    private static byte[] decode(String value) throws IOException {
        if (!value.matches("[A-Za-z0-9_-]+")) throw new IOException("Invalid code encoding");
        try {
            byte[] decoded = Base64.getUrlDecoder().decode(value);
            // Re-encoding without padding must reproduce the input, so each byte sequence has
            // exactly one accepted spelling. Input with stray trailing bits decodes, but it
            // re-encodes differently and is rejected.
            if (!Base64.getUrlEncoder().withoutPadding().encodeToString(decoded).equals(value))
                throw new IOException("Noncanonical code");
            return decoded;
        } catch (IllegalArgumentException e) { throw new IOException("Invalid code encoding"); }
    }

    /**
     * amount may equal balance, which leaves a balance of 0.
     */
    static long spend(long balance, int amount) throws IOException {
        if (balance < 0 || balance > MAX_BALANCE || amount < 1 || amount > balance)
            throw new IOException("Insufficient voucher credits");
        return balance - amount;
    }

    static long add(long balance, Grant grant) throws IOException {
        // Subtracting from MAX_BALANCE avoids overflow. For example, a balance of 999500000 plus a
        // grant of 600000 is refused.
        if (balance < 0 || balance > MAX_BALANCE - grant.credits) throw new IOException("Credit limit exceeded");
        return balance + grant.credits;
    }
}
