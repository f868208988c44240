/*
 * Password-encrypts backup blobs. The layout is MAGIC (5 bytes), salt (16), nonce (12), then the
 * AES-GCM ciphertext with a 16-byte tag. The key comes from PBKDF2-HMAC-SHA256 with 210000
 * iterations and a fresh salt each time. MAGIC is also fed in as AAD, so a changed header fails
 * decryption. readBounded caps input at MAX before decrypt runs.
 */
package com.melvenex.hotspot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Arrays;

final class PortableBackup {
    static final int MAX = 32 * 1024 * 1024;
    static final byte[] MAGIC = {'Q','H','B','K',1};

    static byte[] readBounded(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // The size is checked before writing, so no more than MAX bytes are ever buffered.
            if (out.size() + read > MAX) throw new IOException("Backup too large");
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    static javax.crypto.spec.SecretKeySpec key(char[] password, byte[] salt) throws Exception {
        javax.crypto.spec.PBEKeySpec spec =
            new javax.crypto.spec.PBEKeySpec(password, salt, 210_000, 256);
        byte[] encoded = null;
        try {
            encoded =
                javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec)
                    .getEncoded();
            return new javax.crypto.spec.SecretKeySpec(encoded, "AES");
        } finally {
            spec.clearPassword();
            if (encoded != null) Arrays.fill(encoded, (byte) 0);
        }
    }

    static byte[] encrypt(byte[] plaintext, char[] password) throws Exception {
        // The encryption overhead is 5+16+12+16 = 49 bytes, which fits within the 64 reserved, so
        // the output never exceeds MAX and decrypt accepts it.
        if (plaintext.length > MAX - 64) throw new IOException("Backup too large");
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[16], nonce = new byte[12];
        random.nextBytes(salt);
        random.nextBytes(nonce);
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
            javax.crypto.Cipher.ENCRYPT_MODE,
            key(password, salt),
            new javax.crypto.spec.GCMParameterSpec(128, nonce));
        cipher.updateAAD(MAGIC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(MAGIC);
        out.write(salt);
        out.write(nonce);
        out.write(cipher.doFinal(plaintext));
        return out.toByteArray();
    }

    static byte[] decrypt(byte[] data, char[] password) throws Exception {
        // 49 bytes is the smallest valid blob: the header plus the tag, with empty plaintext.
        if (data.length < MAGIC.length + 16 + 12 + 16 || data.length > MAX ||
            !Arrays.equals(MAGIC, Arrays.copyOfRange(data, 0, MAGIC.length))) throw new IOException("Invalid backup format");
        int saltAt = MAGIC.length, nonceAt = saltAt + 16, cipherAt = nonceAt + 12;
        byte[] salt = Arrays.copyOfRange(data, saltAt, nonceAt), nonce = Arrays.copyOfRange(data, nonceAt, cipherAt);
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key(password, salt), new javax.crypto.spec.GCMParameterSpec(128, nonce));
        cipher.updateAAD(MAGIC);
        // doFinal throws if the tag does not match, either for a wrong password or for changed
        // bytes.
        return cipher.doFinal(data, cipherAt, data.length - cipherAt);
    }
}
