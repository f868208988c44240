/*
 * Exercises Q4Setup's inspect, install and verify against RouterStandIn routers on several
 * versions, then the helpers it relies on: API word lengths, NTP age and status, backup and
 * installer file names, old-source matching and planRows. router opens a RouterStandIn and records
 * it so the @After method closes each one; install collects the reported stages and returns the
 * last. SOURCES and OLD are the new and earlier script bodies used throughout.
 */
package com.melvenex.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import standins.RouterStandIn;

/** R7 and R8 against the router stand-in, then the rules they rest on. */
public class Q4SetupTest {
    /**
     * Two script bodies containing quotes, a backslash, a CR-LF pair and a tab, used as the expiry
     * and sales scripts.
     */
    static final String[] SOURCES = {":local q \"expiry\"\n:log info $q", ":log info \"sales\\today\"\r\n:local t\t1"};
    /**
     * Earlier bodies of the same two scripts; install replaces scripts holding these, as the
     * older-router case shows.
     */
    static final String[] OLD = {":log info old-expiry" + (char) 30, ":log info old-sales"};
    static final String TEST_SCRIPT = ":log info $user";
    final List<RouterStandIn> routers = new ArrayList<>();

    /**
     * Every RouterStandIn is kept in routers so close can shut each one after the test, even after
     * a failure.
     */
    RouterApi router(String version) throws Exception {
        RouterStandIn router = new RouterStandIn(version, "admin", "secret", false);
        routers.add(router);
        return new RouterApi("localhost", router.port(), false, "admin", "secret");
    }

    @After public void close() throws IOException { for (RouterStandIn router : routers) router.close(); }

    static String install(RouterApi api) throws Exception {
        List<String> stages = new ArrayList<>();
        Q4Setup.install(api, SOURCES, OLD, TEST_SCRIPT, stages::add);
        // The last stage is "count|text", for example "12|Complete".
        return stages.get(stages.size() - 1);
    }

    @Test public void healthBeforeAndAfterInstall() throws Exception {
        String version = "7.16.2 (stable)";
        RouterApi api = router(version);
        // A fresh router lacks the clock time zone, NTP sync, and both scripts and schedulers;
        // inspect and inspectFast must report the same six items in this order.
        List<String> missing = List.of("Clock / Africa/Khartoum", "NTP synchronization", "Missing script: Q4-EXPIRY-CHECK",
            "Missing scheduler: Q4-EXPIRY", "Missing script: Q4-SALES-CHECK", "Missing scheduler: Q4-SALES");
        assertEquals(missing, Q4Setup.inspect(api, SOURCES, OLD).missing);
        assertEquals(missing, Q4Setup.inspectFast(api, version, SOURCES, OLD).missing);
        assertFalse(Q4Setup.ready(api, SOURCES, OLD));
        install(api);
        // After install the router is ready, and verifyUpload and inspectFast then find nothing
        // missing.
        assertTrue(Q4Setup.ready(api, SOURCES, OLD));
        assertTrue(Q4Setup.verifyUpload(api, version, SOURCES));
        assertEquals(List.of(), Q4Setup.inspectFast(api, version, SOURCES, OLD).missing);

        RouterApi custom = router(version);
        // A Q4 script name holding a body that is neither in SOURCES nor in OLD is refused rather
        // than overwritten.
        custom.call("/system/script/add", "=name=Q4-SALES-CHECK", "=policy=read,write,test,policy", "=source=:log info mine");
        assertEquals("Custom Q4 script protected: Q4-SALES-CHECK",
            assertThrows(IOException.class, () -> Q4Setup.inspect(custom, SOURCES, OLD)).getMessage());

        RouterApi off = router(version);
        // Disables the hotspot server, so inspectFast refuses with a setup message.
        off.call("/ip/hotspot/set", "=.id=" + off.call("/ip/hotspot/print").get(0).get(".id"), "=disabled=yes");
        assertEquals("Configure and enable HotSpot before setup",
            assertThrows(IOException.class, () -> Q4Setup.inspectFast(off, version, SOURCES, OLD)).getMessage());
    }

    @Test public void installOnEachRouterGeneration() throws Exception {
        for (String version : new String[] {"7.16.2 (stable)", "7.12 (stable)", "6.49.10 (stable)"}) {
            RouterApi api = router(version);
            // Each version reaches "12|Complete", and a second install finds nothing to change.
            assertEquals(version, "12|Complete", install(api));
            assertTrue(version, Q4Setup.verify(api, SOURCES));
            assertEquals(version, "12|Already healthy; no changes", install(api));
        }
        // A new session to the first router, since the loop's api variable belongs to its last
        // pass.
        RouterApi api = new RouterApi("localhost", routers.get(0).port(), false, "admin", "secret");
        List<Map<String, String>> left = api.call("/file/print");
        // Install leaves a backup pair and no q4-install- temporary file behind.
        assertTrue(Q4Setup.hasBackup(left));
        assertTrue(left.stream().noneMatch(row -> row.get("name").startsWith("q4-install-")));
        // The 7.16.2 router received /import and the 7.12 router did not, so the install path
        // differs by version.
        assertTrue(routers.get(0).commands.contains("/import") && !routers.get(1).commands.contains("/import"));

        RouterApi older = router("7.16.2 (stable)");
        // Seeds the OLD bodies and a sales scheduler at 10 seconds, so install has existing rows
        // to replace.
        older.call("/system/script/add", "=name=Q4-EXPIRY-CHECK", "=policy=test,read,write", "=source=:log info old-expiry");
        older.call("/system/script/add", "=name=Q4-SALES-CHECK", "=policy=read,write,test,policy", "=source=:log info old-sales");
        older.call("/system/scheduler/add", "=name=Q4-SALES", "=interval=00:00:10", "=policy=read,write,test,policy",
            "=on-event=/system script run Q4-SALES-CHECK");
        assertEquals("12|Complete", install(older));
        assertTrue(Q4Setup.verify(older, SOURCES));
        // Replacing existing scripts leads install to read the running script jobs.
        assertTrue(routers.get(routers.size() - 1).commands.contains("/system/script/job/print"));

        // Version 5.26 is refused.
        assertThrows(IOException.class, () -> install(router("5.26 (stable)")));
    }

    @Test public void wordLengthsAtEachBoundary() throws Exception {
        // i / 2 + 1 gives the encoded size: 1 byte for 0 and 0x7F, 2 for 0x80 and 0x3FFF, and so
        // on up to 5 bytes for 0x10000000; each value must also read back unchanged.
        int[] lengths = {0, 0x7F, 0x80, 0x3FFF, 0x4000, 0x1FFFFF, 0x200000, 0xFFFFFFF, 0x10000000};
        for (int i = 0; i < lengths.length; i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            RouterApi.length(out, lengths[i]);
            assertEquals(i / 2 + 1, out.size());
            assertEquals(lengths[i], RouterApi.length(new ByteArrayInputStream(out.toByteArray())));
        }
        // A lead byte of 0xF8 is refused, and so is a lone 0x80, whose second length byte is
        // missing.
        assertThrows(IOException.class, () -> RouterApi.length(new ByteArrayInputStream(new byte[] {(byte) 0xF8})));
        assertThrows(IOException.class, () -> RouterApi.length(new ByteArrayInputStream(new byte[] {(byte) 0x80})));
    }

    @Test public void ntpAgeAndStatus() {
        assertEquals(3723, Q4Setup.ntpAge("1h2m3s"));
        // Fractions of a second round up: 500ms gives 1 and 1s1ms gives 2.
        assertEquals(1, Q4Setup.ntpAge("500ms"));
        assertEquals(2, Q4Setup.ntpAge("1s1ms"));
        assertEquals(10, Q4Setup.ntpAge("00:00:10"));
        // Out-of-order or repeated units, spaces, unknown units and overflowing weeks all give -1.
        for (String bad : new String[] {null, "", "3s1m", "1m1m", "1m 2s", "5x", "99999999999w1ns"})
            assertEquals(bad, -1, Q4Setup.ntpAge(bad));
        // A status of synchronized with enabled true passes; started, or enabled no, fails.
        assertTrue(Q4Setup.ntpStatus(Map.of("enabled", "true", "status", "synchronized"), false));
        assertFalse(Q4Setup.ntpStatus(Map.of("enabled", "true", "status", "started"), true));
        assertFalse(Q4Setup.ntpStatus(Map.of("enabled", "no", "status", "synchronized"), false));
        Map<String, String> legacy = Map.of("enabled", "yes", "last-update-from", "1.2.3.4", "last-update-before", "20m");
        assertTrue(Q4Setup.ntpStatus(legacy, true));
        assertFalse(Q4Setup.ntpStatus(legacy, false));
        assertFalse(Q4Setup.ntpStatus(Map.of("enabled", "yes", "last-update-from", "1.2.3.4", "last-update-before", "20m1s"), true));
        assertFalse(Q4Setup.ntpStatus(Map.of("enabled", "yes", "last-update-from", "0.0.0.0", "last-update-before", "1s"), true));
    }

    @Test public void backupAndInstallerFiles() {
        // Among these cases only the flash/ pair sharing a numeric suffix counts as a backup.
        assertTrue(Q4Setup.hasBackup(List.of(Map.of("name", "flash/q4-before-1.backup"), Map.of("name", "flash/q4-before-1.rsc"))));
        assertFalse(Q4Setup.hasBackup(List.of(Map.of("name", "q4-before-1.backup"), Map.of("name", "q4-before-2.rsc"))));
        assertFalse(Q4Setup.hasBackup(List.of(Map.of("name", "q4-before-x.backup"), Map.of("name", "q4-before-x.rsc"))));
        // Temporary installer names are flash/q4-install- followed by a UUID and .rsc.
        assertTrue(Q4Setup.tempName("flash/q4-install-12345678-1234-1234-1234-123456789abc.rsc"));
        assertFalse(Q4Setup.tempName("q4-install-other.rsc"));
        assertFalse(Q4Setup.tempName("disk/q4-install-managed.rsc"));
        // Ownership needs this file name and content starting with HEADER followed by a line
        // break; extra text after HEADER fails.
        assertTrue(Q4Setup.ownedFile("q4-install-syntax.rsc", Q4Setup.HEADER + "\r\n/x"));
        assertFalse(Q4Setup.ownedFile("q4-install-syntax.rsc", Q4Setup.HEADER + " v2\n/x"));
        assertFalse(Q4Setup.ownedFile("mine.rsc", Q4Setup.HEADER + "\n"));
    }

    @Test public void oldSourcesAndPlannedRows() throws Exception {
        // A leading space and a trailing CR-LF do not stop a match, but an empty source or an
        // empty old body does.
        assertTrue(Q4Setup.oldSource(" :log info old-expiry\r\n", OLD[0]));
        assertFalse(Q4Setup.oldSource("", OLD[0]));
        assertFalse(Q4Setup.oldSource(":log info old-expiry", ""));

        Map<String, String> script = Map.of(".id", "*A", "source", OLD[1], "policy", "policy,read,write,test");
        Map<String, String> job = Map.of("interval", "10s", "on-event", Q4Setup.event(1), "policy", Q4Setup.policy(1));
        // Rows come in the order expiry script, expiry scheduler, sales script, sales scheduler:
        // both expiry entries are absent and planned for adding, the sales script with an OLD body
        // is updated by its .id, and the matching scheduler is kept.
        Q4Setup.Plan plan = Q4Setup.planRows(List.of(List.of(), List.of(), List.of(script), List.of(job)), SOURCES, OLD);
        assertTrue(plan.addScript[0] && plan.addJob[0] && !plan.addScript[1] && !plan.addJob[1]);
        assertEquals("*A", plan.update[1]);
        // Fewer than four row lists, or no OLD array, is refused.
        assertThrows(IOException.class, () -> Q4Setup.planRows(List.of(List.of(), List.of(), List.of()), SOURCES, OLD));
        assertThrows(IOException.class, () -> Q4Setup.planRows(List.of(List.of(), List.of(), List.of(script), List.of(job)), SOURCES, null));
        String[] messages = {"Existing Q4 script policy differs: Q4-SALES-CHECK", "Invalid script ID: Q4-SALES-CHECK",
            "Existing Q4 scheduler differs: Q4-SALES", "Q4 name collision: Q4-SALES-CHECK"};
        // Each case pairs with the message above: a policy without "policy", an .id not starting
        // with "*", a disabled scheduler, and two scripts under one name.
        List<List<List<Map<String, String>>>> cases = List.of(
            List.of(List.of(), List.of(), List.of(Map.of(".id", "*A", "source", OLD[1], "policy", "read,write,test")), List.of()),
            List.of(List.of(), List.of(), List.of(Map.of(".id", "A", "source", OLD[1], "policy", Q4Setup.policy(1))), List.of()),
            List.of(List.of(), List.of(), List.of(), List.of(Map.of("interval", "10s", "on-event", Q4Setup.event(1), "policy",
                Q4Setup.policy(1), "disabled", "true"))),
            List.of(List.of(), List.of(), List.of(script, script), List.of()));
        for (int i = 0; i < messages.length; i++) {
            List<List<Map<String, String>>> rows = cases.get(i);
            assertEquals(messages[i], assertThrows(IOException.class, () -> Q4Setup.planRows(rows, SOURCES, OLD)).getMessage());
        }
    }
}
