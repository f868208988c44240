/*
 * Drives RouterApi against a RouterStandIn: login over plain TCP, TLS and challenge, pipelined
 * voucher upload, batched reads, exact-name voucher lookup and the script-based native upload.
 * open starts a router with or without challenge login and keeps both it and the client in fields,
 * so the @After method closes them.
 */
package com.melvenex.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import standins.RouterStandIn;

/** R1–R5 against the router stand-in. */
public class RouterApiTest {
    static final String PROFILE = "Q4-0123456789abcdef0123456789abcdef";
    RouterStandIn router;
    RouterApi api;

    RouterApi open(boolean challenge) throws Exception {
        router = new RouterStandIn("7.16.2 (stable)", "admin", "secret", challenge);
        return api = new RouterApi("localhost", router.port(), false, "admin", "secret");
    }

    @After public void close() throws IOException {
        if (api != null) api.close();
        if (router != null) router.close();
    }

    /**
     * Seven attribute words; index 6 is the comment, carrying the QHM tag and q4=1.
     */
    static String[] voucher(String name) {
        return new String[] {"=name=" + name, "=password=pw", "=profile=" + PROFILE, "=server=hotspot1",
            "=limit-uptime=1h", "=limit-bytes-total=0", "=comment=QHM:12345678-1234-1234-1234-123456789abc:" + name + "|q4=1|"};
    }

    @Test public void sessionLogsInPlainTlsAndByChallenge() throws Exception {
        open(false);
        assertEquals("7.16.2 (stable)", api.call("/system/resource/print").get(0).get("version"));
        // The summary lists time per phase; plain calls fall under "Other API".
        assertTrue(api.timingSummary().matches("Other API: [0-9.]+s"));
        try (RouterApi tls = new RouterApi("localhost", router.tlsPort(), true, "admin", "secret")) {
            assertEquals(1, tls.call("/ip/hotspot/print", "=.proplist=.id").size());
        }
        // A wrong password fails the login in both the plain and the challenge mode.
        assertThrows(IOException.class, () -> new RouterApi("localhost", router.port(), false, "admin", "wrong"));
        router.close();
        open(true);
        assertEquals("hotspot1", api.call("/ip/hotspot/print").get(0).get("name"));
        assertThrows(IOException.class, () -> new RouterApi("localhost", router.port(), false, "admin", "wrong"));
    }

    @Test public void vouchersUploadPipelinedAndRejectedOnesAreNotAcked() throws Exception {
        open(false);
        List<Integer> acked = new ArrayList<>();
        // Acks are indices into the batch, one for each row the router accepted.
        api.addVouchers(List.of(new String[] {"=name=USED1"}, new String[] {"=name=NEW01", "=password=x"}), acked::add);
        assertEquals(List.of(0, 1), acked);
        acked.clear();
        // USED1 already exists from the first batch, so it is rejected: the call throws, yet the
        // rows before and after it are acked.
        assertThrows(IOException.class, () -> api.addVouchers(List.of(new String[] {"=name=NEW02"},
            new String[] {"=name=USED1"}, new String[] {"=name=NEW03"}), acked::add));
        assertEquals(List.of(0, 2), acked);

        // A fresh client; each malformed batch below must be refused before any word is sent,
        // which the unchanged command count checks.
        api = new RouterApi("localhost", router.port(), false, "admin", "secret");
        int sent = router.commands.size();
        // Refused: an empty batch, a three-character name, a query word, a repeated name, and a
        // row without a name.
        assertThrows(IllegalArgumentException.class, () -> api.addVouchers(List.of(), acked::add));
        assertThrows(IOException.class, () -> api.addVouchers(List.<String[]>of(new String[] {"=name=AB1"}), acked::add));
        assertThrows(IOException.class, () -> api.addVouchers(List.<String[]>of(new String[] {"=name=ABCD", "?x=y"}), acked::add));
        assertThrows(IOException.class, () -> api.addVouchers(List.of(new String[] {"=name=ABCD"}, new String[] {"=name=ABCD"}), acked::add));
        assertThrows(IOException.class, () -> api.addVouchers(List.<String[]>of(new String[] {"=password=x"}), acked::add));
        assertEquals(sent, router.commands.size());
    }

    @Test public void readBatchReturnsEachCommandsRows() throws Exception {
        open(false);
        // Each command's rows come back at its own index, with an empty list where nothing
        // matched.
        List<List<Map<String, String>>> rows = api.readBatch(List.of(new String[] {"/ip/hotspot/print", "=.proplist=name"},
            new String[] {"/system/script/print", "?name=none"}, new String[] {"/system/clock/print"}));
        assertEquals(List.of(Map.of("name", "hotspot1")), rows.get(0));
        assertEquals(List.of(), rows.get(1));
        assertEquals("Europe/London", rows.get(2).get(0).get("time-zone-name"));
        // A command outside the allowed reads, or one carrying =contents=, is refused before
        // sending.
        assertThrows(IllegalArgumentException.class, () -> api.readBatch(List.<String[]>of(new String[] {"/system/resource/print"})));
        assertThrows(IllegalArgumentException.class, () -> api.readBatch(List.<String[]>of(new String[] {"/file/print", "=contents=x"})));
    }

    @Test public void lookupFindsExactNamesAcrossGroups() throws Exception {
        open(false);
        List<String> names = new ArrayList<>();
        // V0440 starts with V044 but is not requested, so exact-name lookup must leave it out
        // while all 45 requested names get keys.
        for (int i = 0; i < 45; i++) names.add(String.format("V%03d", i));
        for (String name : new String[] {"V000", "V021", "V044", "V0440"}) api.call("/ip/hotspot/user/add", "=name=" + name, "=comment=" + name);
        Map<String, List<Map<String, String>>> found = api.lookupVouchers(names);
        assertEquals(45, found.size());
        for (String name : names)
            assertEquals(name, List.of("V000", "V021", "V044").contains(name) ? 1 : 0, found.get(name).size());
        assertEquals("V044", found.get("V044").get(0).get("comment"));
        // group drops the row named c and the row without a name, and keeps an empty list for b.
        assertEquals(Map.of("a", List.of(Map.of("name", "a")), "b", List.of()),
            VoucherLookup.group(List.of("a", "b"), List.of(Map.of("name", "a"), Map.of("name", "c"), Map.of("x", "a"))));
    }

    @Test public void nativeUploadAddsRunsAndRemovesItsScript() throws Exception {
        open(false);
        api.nativeVouchers(List.of(voucher("AB12"), voucher("CD34")));
        // The upload ends by adding, running and removing one script, and no script is left
        // afterwards.
        assertEquals(List.of("/system/script/add", "/system/script/run", "/system/script/remove"),
            router.commands.subList(router.commands.size() - 3, router.commands.size()));
        assertEquals(List.of(), api.call("/system/script/print"));
        assertTrue(api.timingSummary().matches("Other API: .*Script upload: .*Router execution: .*Script cleanup: .*"));

        String[] bad = voucher("EF56");
        // A comment without q4=1 makes the whole batch fail before any command is sent.
        bad[6] = "=comment=QHM:12345678-1234-1234-1234-123456789abc:EF56|";
        int sent = router.commands.size();
        assertThrows(IOException.class, () -> api.nativeVouchers(List.of(voucher("GH78"), bad)));
        assertEquals(sent, router.commands.size());
    }
}
