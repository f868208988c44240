/*
 * Checks the app's pure rule classes with plain JUnit and no Android runtime: offline credit codes
 * and balance limits, passphrase-sealed backups and a bounded reader, discovery packets, package
 * form values, login input and error mapping, package script repair, remote access settings, and
 * archive and delete guards. Each test builds its inputs from the two constants and the small
 * helpers here, calls static methods, and asserts on return values or on thrown exception types.
 * The tests share nothing but constants, so they can run in any order. The helpers produce
 * URL-safe base64, a zero stream of any length and type-length-value packets.
 */
package com.melvenex.hotspot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

/** P1–P8: the rules the app's screens call. */
public class RulesTest {
    /**
     * Serves as the batch id inside archive comments, and ArchiveRules.batch must hand it back
     * unchanged.
     */
    static final String UUID = "12345678-1234-1234-1234-123456789abc";
    /**
     * Has the same shape as a device id, 32 lowercase hex characters, and is used as the grant
     * serial.
     */
    static final String SERIAL = "0123456789abcdef0123456789abcdef";

    /**
     * Uses the URL-safe alphabet with no '=' padding, the same alphabet spelled out for the loose
     * code below, so a '+' falls outside it.
     */
    static String b64(byte[] value) { return Base64.getUrlEncoder().withoutPadding().encodeToString(value); }

    @Test public void offlineCreditIsVerifiedAddedAndSpent() throws Exception {
        // Device ids fold letter case: the mixed-case input and its case-swapped twin must give
        // one 32-character lowercase hex id, while "android-id" must be refused.
        String device = OfflineCredit.deviceId("A1B2c3");
        assertTrue(device.matches("[0-9a-f]{32}"));
        assertEquals(device, OfflineCredit.deviceId("a1b2C3"));
        assertThrows(IOException.class, () -> OfflineCredit.deviceId("android-id"));

        // Each code is refused by a format check before any key is built: the null key would
        // end a code that slipped past them in a NullPointerException instead.
        String payload = b64(("QH1|" + device + "|500|" + SERIAL).getBytes(StandardCharsets.US_ASCII));
        // The signature has 64 bytes, a length no refused case relies on, so each case below
        // differs from a well-formed code in one place only.
        String signature = b64(new byte[64]);
        // The 73-byte payload leaves four spare bits in its last character: setting one decodes
        // to the same bytes, which only the canonical check refuses.
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        // The canonical last character has its four low bits clear, so its alphabet index is 0,
        // 16, 32 or 48 and index + 1 always exists; the bump sets only the lowest spare bit.
        String loose = payload.substring(0, payload.length() - 1) + alphabet.charAt(alphabet.indexOf(payload.charAt(payload.length() - 1)) + 1);
        // The cases are a 400-byte payload, an extra fourth dot-separated part, the QH2 prefix, a
        // '+' outside the URL-safe alphabet, the non-canonical loose payload, and a 63-byte
        // signature.
        String[] refused = {"QH1." + b64(new byte[400]) + "." + signature, "QH1." + payload + "." + signature + ".",
            "QH2." + payload + "." + signature, "QH1." + payload + "+." + signature, "QH1." + loose + "." + signature,
            "QH1." + payload + "." + b64(new byte[63])};
        // The first argument is the failure message, so a broken case reports which code got
        // through.
        for (String bad : refused) assertThrows(bad, IOException.class, () -> OfflineCredit.verify(bad, device, null));

        // A grant of 500 on a balance of 1000 gives 1500, and spending the whole balance is
        // allowed and leaves exactly zero.
        OfflineCredit.Grant grant = new OfflineCredit.Grant(SERIAL, 500);
        assertEquals(1500, OfflineCredit.add(1000, grant));
        assertEquals(0, OfflineCredit.spend(500, 500));
    }

    @Test public void creditBalanceStaysWithinBounds() throws Exception {
        OfflineCredit.Grant grant = new OfflineCredit.Grant(SERIAL, 600_000);
        // The cap is inclusive: a grant that lands exactly on MAX_BALANCE is accepted.
        assertEquals(OfflineCredit.MAX_BALANCE, OfflineCredit.add(OfflineCredit.MAX_BALANCE - 600_000, grant));
        // 999,500,000 plus 600,000 is 1,000,100,000, which add must refuse; a negative starting
        // balance is refused too.
        assertThrows(IOException.class, () -> OfflineCredit.add(999_500_000L, grant));
        assertThrows(IOException.class, () -> OfflineCredit.add(-1, grant));
        // Spending is refused when it exceeds the balance (6 of 5), when it is zero, and when the
        // balance is already above MAX_BALANCE.
        assertThrows(IOException.class, () -> OfflineCredit.spend(5, 6));
        assertThrows(IOException.class, () -> OfflineCredit.spend(5, 0));
        assertThrows(IOException.class, () -> OfflineCredit.spend(OfflineCredit.MAX_BALANCE + 1, 1));
    }

    @Test public void portableBackupRoundTripsAndRefusesTampering() throws Exception {
        byte[] plain = "vouchers".getBytes(StandardCharsets.UTF_8);
        // A round trip with the same passphrase must return the input bytes; a passphrase that
        // differs only in letter case must fail.
        byte[] sealed = PortableBackup.encrypt(plain, "pass".toCharArray());
        assertArrayEquals(plain, PortableBackup.decrypt(sealed, "pass".toCharArray()));
        assertThrows(Exception.class, () -> PortableBackup.decrypt(sealed, "Pass".toCharArray()));
        // Flipping one bit of the last byte must make decryption fail, so altered data is refused
        // instead of being returned.
        sealed[sealed.length - 1] ^= 1;
        assertThrows(Exception.class, () -> PortableBackup.decrypt(sealed, "pass".toCharArray()));
        // The format IOException must win even though the earlier bit flip is still in place, so
        // the format check comes before any decryption.
        sealed[0] = 'X';
        assertEquals("Invalid backup format", assertThrows(IOException.class, () -> PortableBackup.decrypt(sealed, "pass".toCharArray())).getMessage());
        // Empty input still seals to something that round-trips, and cutting one byte from that
        // output is a format error, not a decryption failure.
        byte[] empty = PortableBackup.encrypt(new byte[0], "p".toCharArray());
        assertEquals(0, PortableBackup.decrypt(empty, "p".toCharArray()).length);
        assertEquals("Invalid backup format", assertThrows(IOException.class,
            () -> PortableBackup.decrypt(java.util.Arrays.copyOf(empty, empty.length - 1), "p".toCharArray())).getMessage());

        // The bound is inclusive: exactly MAX bytes are read back in full, and one more byte is
        // refused.
        assertEquals(PortableBackup.MAX, PortableBackup.readBounded(zeros(PortableBackup.MAX)).length);
        assertThrows(IOException.class, () -> PortableBackup.readBounded(zeros(PortableBackup.MAX + 1)));
    }

    /**
     * Builds a stream of size zero bytes with no backing array, so the MAX-sized inputs cost no
     * memory; size is a long, so lengths past the int range fit as well.
     */
    static InputStream zeros(long size) {
        return new InputStream() {
            long left = size;
            @Override public int read() { return left-- > 0 ? 0 : -1; }
            // The bulk read only counts down and leaves b untouched, so callers see whatever their
            // buffer already held, which is zeros for a new array; n never exceeds len, so the int
            // cast loses nothing.
            @Override public int read(byte[] b, int off, int len) {
                if (left <= 0) return -1;
                int n = (int) Math.min(len, left);
                left -= n;
                return n;
            }
        };
    }

    /**
     * Builds a packet from type and value pairs: a four-byte zero header, then for each entry a
     * big-endian two-byte type, a two-byte length and the value, with strings encoded as UTF-8.
     * For example, packet(1, mac) gives 4 + 2 + 2 + 6 = 14 bytes. All entries must fit in 256
     * bytes, or put throws BufferOverflowException.
     */
    static byte[] packet(Object... entries) {
        ByteBuffer out = ByteBuffer.allocate(256).putInt(0);
        for (int i = 0; i < entries.length; i += 2) {
            byte[] value = entries[i + 1] instanceof byte[] ? (byte[]) entries[i + 1] : ((String) entries[i + 1]).getBytes(StandardCharsets.UTF_8);
            out.putShort((short) (int) entries[i]).putShort((short) value.length).put(value);
        }
        // Trims the 256-byte buffer down to the bytes actually written.
        return java.util.Arrays.copyOf(out.array(), out.position());
    }

    @Test public void neighborPacketIsParsed() {
        byte[] mac = {0x4c, 0x5e, 0x0c, 0x01, 0x02, (byte) 0xff};
        // The types used are 1 for the MAC, 5 identity, 7 version, 12 board and 17 an IPv4
        // address; the identity's trailing newline must be trimmed, and the MAC printed as
        // uppercase colon-separated hex.
        byte[] data = packet(1, mac, 5, "Shop\n", 7, "7.16.2", 12, "hAP ax2", 17, new byte[] {10, 0, 0, 1});
        Neighbor found = Neighbor.parse(data, data.length, "0.0.0.0");
        assertEquals("4C:5E:0C:01:02:FF", found.mac);
        assertEquals("10.0.0.1", found.ip);
        assertEquals("Shop", found.identity);
        assertEquals("7.16.2", found.version);
        assertEquals("hAP ax2", found.board);
        assertEquals("192.168.88.1", Neighbor.parse(data, data.length, "192.168.88.1").ip);
        byte[] unnamed = packet(1, mac, 5, "");
        // An empty identity falls back to a fixed default name.
        assertEquals("MikroTik", Neighbor.parse(unnamed, unnamed.length, "10.0.0.2").identity);

        // Each of these yields null: no MAC, a length one byte short so the last entry is cut, or
        // no address from either the packet or the caller.
        byte[] noMac = packet(5, "Shop", 17, new byte[] {10, 0, 0, 1});
        assertNull(Neighbor.parse(noMac, noMac.length, "0.0.0.0"));
        assertNull(Neighbor.parse(data, data.length - 1, "0.0.0.0"));
        byte[] noAddress = packet(1, mac);
        assertNull(Neighbor.parse(noAddress, noAddress.length, "0.0.0.0"));
    }

    @Test public void packageFormValues() {
        // In whole, a blank field counts as 0 only when the third argument allows it, and
        // otherwise parsing fails; the text is trimmed and must lie from 0 to the maximum.
        assertEquals(0, PackageRules.whole(" ", 10, true));
        assertEquals(5, PackageRules.whole(" 5 ", 10, false));
        assertThrows(IllegalArgumentException.class, () -> PackageRules.whole("11", 10, false));
        assertThrows(IllegalArgumentException.class, () -> PackageRules.whole("-1", 10, false));
        assertThrows(NumberFormatException.class, () -> PackageRules.whole("", 10, false));
        // scaled multiplies a decimal by the unit and needs a whole result within the limit: 1.5 ×
        // 1024 = 1536, 0.0001 × 1000 = 0.1 is not whole, and 3 × 1024 = 3072 is over 2048. A blank
        // field gives 0.
        assertEquals(1536, PackageRules.scaled("1.5", 1024, 2048));
        assertEquals(0, PackageRules.scaled("", 1024, 2048));
        assertThrows(ArithmeticException.class, () -> PackageRules.scaled("0.0001", 1000, 2048));
        assertThrows(IllegalArgumentException.class, () -> PackageRules.scaled("-1", 1, 10));
        assertThrows(IllegalArgumentException.class, () -> PackageRules.scaled("3", 1024, 2048));
        // In duration, 2 in unit 1 is 7200 seconds, and 3650 in unit 5 is 3650 × 31,536,000, that
        // is 365 days of 86,400 seconds each; 3651 is refused even in unit 0.
        assertEquals(7200, PackageRules.duration("2", 1));
        assertEquals(3650L * 31536000, PackageRules.duration("3650", 5));
        assertThrows(IllegalArgumentException.class, () -> PackageRules.duration("3651", 0));
        // routerTime uses the largest unit that divides the seconds exactly: 90 stays in seconds,
        // while 120 becomes 2m, 7200 becomes 2h and 604800 becomes 7d.
        String[] times = {"0s", "90s", "2m", "2h", "7d"};
        long[] seconds = {0, 90, 120, 7200, 604800};
        for (int i = 0; i < times.length; i++) assertEquals(times[i], PackageRules.routerTime(seconds[i]));
        // rate leaves out a pair that is zero on both sides but keeps 0/64.
        assertEquals("", PackageRules.rate(0, 0));
        assertEquals("0/64", PackageRules.rate(0, 64));
        // With the flag set, wall takes the third argument as days in seconds (2 × 86,400 =
        // 172,800); with it clear, the second argument comes back unchanged.
        assertEquals(172800, PackageRules.wall(true, 5, 2));
        assertEquals(5, PackageRules.wall(false, 5, 2));
    }

    @Test public void loginFormRules() {
        // Arabic-Indic digits and punctuation reduce to plain digits. A national number with a
        // leading 0, or nine digits without it, gets the +249 prefix, while 0044 and a bare 44
        // both become +44.
        assertEquals("+249912345678", LoginRules.normalize("٠٩١٢-٣٤٥ (٦٧٨)"));
        assertEquals("+249912345678", LoginRules.normalize("۹۱۲۳۴۵۶۷۸"));
        assertEquals("+442079460958", LoginRules.normalize("0044 20 7946 0958"));
        assertEquals("+442079460958", LoginRules.normalize("442079460958"));
        // Each of these must give an empty string: null, 41 digits, a 0 right after the country
        // code, a number one digit short, a country code starting with 0, and letters.
        // String.valueOf makes the message for the null case readable.
        for (String bad : new String[] {null, "0".repeat(41), "+249012345678", "+24912345678", "+0123456789", "12ab5678"})
            assertEquals(String.valueOf(bad), "", LoginRules.normalize(bad));
        // The phone is checked before the password, and password length counts code points: 12
        // emoji (24 UTF-16 chars) pass, while 11 (22 chars) fail, as do 129 letters.
        assertEquals("PHONE", LoginRules.validation("12", "password-long"));
        assertEquals("PASSWORD_REQUIRED", LoginRules.validation("0912345678", ""));
        assertEquals("", LoginRules.validation("0912345678", "😀".repeat(12)));
        assertEquals("PASSWORD_LENGTH", LoginRules.validation("0912345678", "😀".repeat(11)));
        assertEquals("PASSWORD_LENGTH", LoginRules.validation("0912345678", "a".repeat(129)));
        // Status codes map to error codes, and 404 falls under NETWORK; 409 means EXISTS only when
        // the second argument is true.
        int[] statuses = {401, 403, 400, 429, 500, 404};
        String[] codes = {"CREDENTIALS", "CREDENTIALS", "INVALID", "RATE", "SERVER", "NETWORK"};
        for (int i = 0; i < statuses.length; i++) assertEquals(codes[i], LoginRules.failure(statuses[i], false));
        assertEquals("EXISTS", LoginRules.failure(409, true));
        assertEquals("NETWORK", LoginRules.failure(409, false));
    }

    @Test public void packageScriptRepair() {
        // The text's last line must equal the fifth argument and is dropped, and CRLF on either
        // side counts as LF. What is left must match the third argument in BUDGET mode or the
        // fourth in ABSOLUTE mode. A leading # QHM31-PACKAGE line is kept in the result but not
        // compared.
        assertEquals("# QHM31-PACKAGE x\nA", RepairRules.restore("BUDGET", "# QHM31-PACKAGE x\r\nA\r\nS\r\n", "A\n", "", "S"));
        assertEquals("A\nB", RepairRules.restore("BUDGET", "A\nB\nS", "A\r\nB", "", "S"));
        assertEquals("C", RepairRules.restore("ABSOLUTE", "C\nS", "other", "C", "S"));
        // Null comes back for a mismatch, a wrong or missing last line, a blank fifth argument, or
        // a body that holds only the header line.
        assertNull(RepairRules.restore("ABSOLUTE", "A\nS", "A", "C", "S"));
        assertNull(RepairRules.restore("BUDGET", "A\nT", "A", "", "S"));
        assertNull(RepairRules.restore("BUDGET", "AS", "A", "", "S"));
        assertNull(RepairRules.restore("BUDGET", "A\n", "A", "", " "));
        assertNull(RepairRules.restore("BUDGET", "# QHM31-PACKAGE x\nS", "", "", "S"));
        assertNull(RepairRules.restore("BUDGET", "B\nS", "A", "", "S"));
    }

    @Test public void remoteAccessSettings() {
        // remote needs the first flag set. For the service host in any letter case, port 40001
        // counts but 40201 does not, and another host does not count. With the second flag set, a
        // plain address on port 8728 counts.
        assertTrue(RemoteAccessRules.remote(true, false, "QRA.Service.Example", 40001));
        assertTrue(RemoteAccessRules.remote(true, true, "10.0.0.1", 8728));
        assertFalse(RemoteAccessRules.remote(true, false, "qra.service.example", 40201));
        assertFalse(RemoteAccessRules.remote(true, false, "other.example", 40100));
        assertFalse(RemoteAccessRules.remote(false, true, "qra.service.example", 40100));
        // remotePort trims its input, swaps 8728 for the second argument and keeps other ports;
        // empty or null input gives an empty string.
        assertEquals("9000", RemoteAccessRules.remotePort(" 8728 ", "9000"));
        assertEquals("", RemoteAccessRules.remotePort("", "8729"));
        assertEquals("1234", RemoteAccessRules.remotePort("1234", "9000"));
        assertEquals("", RemoteAccessRules.remotePort(null, null));
        // With both flags set, 8729 is accepted; with both clear, 8728 is accepted but 8729 is
        // not. Mixed flags with 8728 or 9000 fail, and 0 and 65536 are out of range.
        assertTrue(RemoteAccessRules.valid(true, true, 8729));
        assertTrue(RemoteAccessRules.valid(false, false, 8728));
        assertFalse(RemoteAccessRules.valid(false, false, 8729));
        assertFalse(RemoteAccessRules.valid(true, false, 8728));
        assertFalse(RemoteAccessRules.valid(false, true, 9000));
        assertFalse(RemoteAccessRules.valid(true, false, 65536));
        assertFalse(RemoteAccessRules.valid(true, false, 0));
        // validSsh refuses a port equal to the second argument, and it refuses port 0.
        assertTrue(RemoteAccessRules.validSsh(2222, 22));
        assertFalse(RemoteAccessRules.validSsh(22, 22));
        assertFalse(RemoteAccessRules.validSsh(0, 22));
    }

    @Test public void archiveAndDeleteRules() {
        // The 20-digit value is larger than the long range (about 9.22 × 10^18), so number must
        // fall back to the default for it.
        String comment = "QHM:" + UUID + ":user|count=12|big=99999999999999999999|";
        // batch needs the comment to start with the tag and the user part to match exactly, letter
        // case included.
        assertEquals(UUID, ArchiveRules.batch("user", comment));
        assertEquals("", ArchiveRules.batch("User", comment));
        assertEquals("", ArchiveRules.batch("user", "x" + comment));
        assertEquals("", ArchiveRules.batch("user", null));
        assertEquals(12, ArchiveRules.number(comment, "count", -1));
        assertEquals(-1, ArchiveRules.number(comment, "big", -1));
        // number needs the key at the start of a field and a value made only of digits. It reads
        // the key literally, so c.unt matches nothing.
        assertEquals(-1, ArchiveRules.number("count=12x", "count", -1));
        assertEquals(-1, ArchiveRules.number("xcount=12", "count", -1));
        assertEquals(-1, ArchiveRules.number("cxunt=12", "c.unt", -1));
        assertEquals(-1, ArchiveRules.number(null, "count", -1));
        // removeMissing is true for sent with the flag clear, and false when the flag is set or
        // the state is queued.
        assertTrue(ArchiveRules.removeMissing("sent", false));
        assertFalse(ArchiveRules.removeMissing("sent", true));
        assertFalse(ArchiveRules.removeMissing("queued", false));

        // With the last flag set, the two ids must match. With it clear, deletion needs the user
        // kind, a tagged comment, a non-empty id, matching names, and the eighth and ninth
        // arguments present.
        assertTrue(ArchiveRules.safeDelete("user", "", "", "*1", "*1", null, null, "hs", "hs", true));
        assertFalse(ArchiveRules.safeDelete("user", "", "", "*2", "*1", null, null, "hs", "hs", true));
        assertTrue(ArchiveRules.safeDelete("user", UUID, comment, null, "*1", "u", "u", "hs", "hs", false));
        assertFalse(ArchiveRules.safeDelete("user", "", "untagged", null, "*1", "u", "u", "hs", "hs", false));
        assertFalse(ArchiveRules.safeDelete("sales", UUID, comment, null, "*1", "u", "u", "hs", "hs", false));
        assertFalse(ArchiveRules.safeDelete("user", UUID, comment, null, "", "u", "u", "hs", "hs", false));
        assertFalse(ArchiveRules.safeDelete("user", UUID, comment, null, "*1", "u", "v", "hs", "hs", false));
        assertFalse(ArchiveRules.safeDelete("user", UUID, comment, null, "*1", "u", "u", null, null, false));
    }
}
