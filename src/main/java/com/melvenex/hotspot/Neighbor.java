/*
 * Parses a neighbor-discovery packet into a Neighbor holding IP, MAC, identity, version and board.
 * The parser skips a 4-byte preamble, then walks entries that have a 16-bit big-endian type and
 * length. It returns null when an entry overruns length, or when no 6-byte MAC or usable IPv4
 * address was found.
 */
package com.melvenex.hotspot;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

final class Neighbor { String ip = "", mac = "", identity = "MikroTik", version = "", board = "";
    static Neighbor parse(byte[] packet, int length, String ip) { if (length < 8 || length > packet.length) return null;
        Neighbor n = new Neighbor(); n.ip = ip; boolean mac = false;
        for (int i = 4; i + 4 <= length;) { int type = ((packet[i] & 255) << 8) | (packet[i + 1] & 255);
            // Comparing len with length - i avoids overflow while still rejecting an entry that
            // runs past the packet.
            int len = ((packet[i + 2] & 255) << 8) | (packet[i + 3] & 255); i += 4; if (len > length - i) return null;
            String value = new String(packet, i, len, StandardCharsets.UTF_8).replaceAll("[\\p{Cntrl}]", "").trim();
            if (type == 1 && len == 6) { StringBuilder m = new StringBuilder();
                for (int j = 0; j < 6; j++) { if (j > 0) m.append(':'); m.append(String.format(Locale.ROOT, "%02X", packet[i + j] & 255)); }
                n.mac = m.toString(); mac = true; }
            else if (type == 5 && !value.isEmpty()) n.identity = value;
            else if (type == 7) n.version = value;
            else if (type == 12) n.board = value;
            else if (type == 17 && len == 4 && (n.ip == null || n.ip.equals("0.0.0.0"))) { try { n.ip = InetAddress.getByAddress(Arrays.copyOfRange(packet, i, i + 4)).getHostAddress(); } catch (Exception ignored) { } }
            i += len; }
        return mac && n.ip != null && !n.ip.equals("0.0.0.0") ? n : null; }
}
