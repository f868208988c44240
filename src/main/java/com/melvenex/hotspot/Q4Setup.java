/*
 * Inspects, plans and installs two router scripts and their ten-second schedulers over a RouterApi
 * connection, along with the clock and NTP setup they depend on. plan and planRows read the
 * current scripts and schedulers and turn them into a Plan of what to add or overwrite. inspect
 * and inspectFast turn a Plan into a Health report. install uses the same Plan to take a backup,
 * fix the clock and NTP, and wait for sync. It then writes the engines either by importing
 * generated RSC files or through direct API calls, and finishes by running each engine once. Every
 * write is preceded by a fresh read, and the fresh result must still match what was planned.
 */
package com.melvenex.hotspot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Q4Setup {
    /**
     * First line of every generated RSC file; ownedFile checks for it, so cleanup only deletes
     * files whose text starts with this exact line.
     */
    static final String HEADER = "# Qatar Hotspot V4 installer";
    /**
     * Index 0 and index 1 are used throughout as parallel positions in NAMES, JOBS, policy(),
     * sources and the Plan arrays, so the order here must match the order of the sources arrays
     * callers pass in.
     */
    static final String[] NAMES = {"Q4-EXPIRY-CHECK", "Q4-SALES-CHECK"};
    static final String[] JOBS = {"Q4-EXPIRY", "Q4-SALES"};

    /**
     * Callback holding the actual engine write, so withSalesQuiesced can run it while the sales
     * scheduler is paused.
     */
    interface EngineWrite { void apply() throws Exception; }
    /**
     * Receives stage strings of the form "number|text", numbered 1 to 12.
     */
    interface Progress { void stage(String stage); }

    /**
     * Treats null as empty and converts CRLF and lone CR to LF before trimming. Two sources that
     * differ only in line endings or surrounding whitespace therefore compare equal.
     */
    static String norm(String text) {
        return text == null ? "" : text.replace("\r\n", "\n").replace("\r", "\n").trim();
    }

    /**
     * A row with no "disabled" key counts as enabled; only the literal values "true" or "yes" mark
     * it off.
     */
    static boolean off(Map<String, String> row) {
        String value = row.get("disabled");
        return "true".equals(value) || "yes".equals(value);
    }

    /**
     * The query filters by exact name, so more than one row means a name collision, which plan
     * rejects.
     */
    static List<Map<String, String>> script(RouterApi api, int index) throws Exception {
        return api.call("/system/script/print", "?name=" + NAMES[index],
                "=.proplist=.id,source,policy");
    }

    static List<Map<String, String>> job(RouterApi api, int index) throws Exception {
        return api.call("/system/scheduler/print", "?name=" + JOBS[index], "=.proplist="
                + ".id,disabled,interval,on-event,policy,run-count");
    }

    static String event(int index) { return "/system script run " + NAMES[index]; }
    /**
     * The sales script (index 1) additionally needs the "policy" permission; both the installer
     * and every policy check derive from this single method.
     */
    static String policy(int index) { return index == 0 ? "read,write,test" : "read,write,test,policy"; }

    /**
     * Compares permission sets, so order does not matter. For example, "test,read,write" matches
     * index 0. A null value becomes an empty set and never matches, because both expected policies
     * are non-empty.
     */
    static boolean policyOK(String value, int index) {
        HashSet<String> got = new HashSet<String>(Arrays.asList(value == null ? new String[0] : value.split(",")));
        return got.equals(new HashSet<String>(Arrays.asList(policy(index).split(","))));
    }

    /**
     * A scheduler is valid only if it is enabled, runs exactly event(index), and has the required
     * policy. The interval must be 10 seconds in either of the two spellings the router may
     * report.
     */
    static boolean validJob(Map<String, String> row, int index) {
        return !off(row) && event(index).equals(row.get("on-event"))
                && ("10s".equals(row.get("interval")) || "00:00:10".equals(row.get("interval")))
                && policyOK(row.get("policy"), index);
    }

    /**
     * known may hold several older source bodies joined by the character with code 30. Each
     * non-empty piece is compared to current after norm, and the -1 limit keeps trailing empty
     * pieces, which are then skipped.
     */
    static boolean oldSource(String current, String known) {
        if (known == null || known.isEmpty()) return false;
        for (String item : known.split(String.valueOf((char) 30), -1)) {
            if (!item.isEmpty() && norm(current).equals(norm(item))) return true;
        }
        return false;
    }

    /**
     * update[index] holds the .id of an existing older script whose source must be overwritten; an
     * empty string means no overwrite.
     */
    static final class Plan {
        final boolean[] addScript = new boolean[2];
        final boolean[] addJob = new boolean[2];
        final String[] update = {"", ""};
        /**
         * True when nothing needs to be added or overwritten for either index, which install
         * treats as meaning only the clock and NTP may still need work.
         */
        boolean complete() {
            for (int index = 0; index < 2; index++)
                if (addScript[index] || addJob[index] || !update[index].isEmpty()) return false;
            return true;
        }
        /**
         * Used after a fresh re-plan to detect concurrent changes; the update ids are part of the
         * comparison, so a script replaced under a new id also counts as a change.
         */
        boolean same(Plan other) {
            return Arrays.equals(addScript, other.addScript) && Arrays.equals(addJob, other.addJob)
                    && Arrays.equals(update, other.update);
        }
    }

    /**
     * Only missing decides ok(); running just collects run-count lines for display.
     */
    static final class Health {
        final ArrayList<String> missing = new ArrayList<String>();
        final ArrayList<String> running = new ArrayList<String>();
        boolean ok() { return missing.isEmpty(); }
        String summary() { return String.join("\n", missing); }
    }

    /**
     * Makes two reads per index. A missing script or scheduler becomes an add. An existing script
     * with the wrong policy, or with unrecognised custom source, aborts rather than being
     * overwritten. With oldSources null, any source difference aborts, which is how verify refuses
     * to plan updates.
     */
    static Plan plan(RouterApi api, String[] sources, String[] oldSources) throws Exception {
        Plan plan = new Plan();
        for (int index = 0; index < 2; index++) {
            List<Map<String, String>> scripts = script(api, index);
            List<Map<String, String>> jobs = job(api, index);
            if (scripts.size() > 1 || jobs.size() > 1)
                throw new IOException("Q4 name collision: " + NAMES[index]);
            plan.addScript[index] = scripts.isEmpty();
            plan.addJob[index] = jobs.isEmpty();
            if (!scripts.isEmpty()) {
                Map<String, String> row = scripts.get(0);
                if (!policyOK(row.get("policy"), index))
                    throw new IOException("Existing Q4 script policy differs: " + NAMES[index]);
                // A script whose source already equals the wanted one gets no update and no id
                // check.
                if (!norm(row.get("source")).equals(norm(sources[index]))) {
                    if (oldSources == null || !oldSource(row.get("source"), oldSources[index]))
                        throw new IOException("Custom Q4 script protected: " + NAMES[index]);
                    String id = row.get(".id");
                    // The id must look like an asterisk followed by hex digits before it is
                    // written into installer text or an API argument.
                    if (id == null || !id.matches("\\*[0-9a-fA-F]+"))
                        throw new IOException("Invalid script ID: " + NAMES[index]);
                    plan.update[index] = id;
                }
            }
            // An existing scheduler is never modified, so any difference aborts the whole plan.
            if (!jobs.isEmpty() && !validJob(jobs.get(0), index))
                throw new IOException("Existing Q4 scheduler differs: " + JOBS[index]);
        }
        return plan;
    }

    /**
     * Same decisions as plan, but on prefetched rows in request order: script 0, job 0, script 1,
     * job 1. This is why index*2 selects scripts and index*2+1 selects jobs.
     */
    static Plan planRows(List<List<Map<String, String>>> rows, String[] sources,
                         String[] oldSources) throws Exception {
        // Guards against a batch that returned fewer or more result sets than the four requested.
        if (rows.size() != 4) throw new IOException("Incomplete Q4 verification");
        Plan plan = new Plan();
        for (int index = 0; index < 2; index++) {
            List<Map<String, String>> scripts = rows.get(index * 2);
            List<Map<String, String>> jobs = rows.get(index * 2 + 1);
            if (scripts.size() > 1 || jobs.size() > 1)
                throw new IOException("Q4 name collision: " + NAMES[index]);
            plan.addScript[index] = scripts.isEmpty();
            plan.addJob[index] = jobs.isEmpty();
            if (!scripts.isEmpty()) {
                Map<String, String> row = scripts.get(0);
                if (!policyOK(row.get("policy"), index))
                    throw new IOException("Existing Q4 script policy differs: " + NAMES[index]);
                if (!norm(row.get("source")).equals(norm(sources[index]))) {
                    if (oldSources == null || !oldSource(row.get("source"), oldSources[index]))
                        throw new IOException("Custom Q4 script protected: " + NAMES[index]);
                    String id = row.get(".id");
                    if (id == null || !id.matches("\\*[0-9a-fA-F]+"))
                        throw new IOException("Invalid script ID: " + NAMES[index]);
                    plan.update[index] = id;
                }
            }
            if (!jobs.isEmpty() && !validJob(jobs.get(0), index))
                throw new IOException("Existing Q4 scheduler differs: " + JOBS[index]);
        }
        return plan;
    }

    /**
     * Batch reads are used only when the first parsed version number is 7, or when it is 6 and the
     * second number is at least 43; everything else falls back to one call per query.
     */
    static boolean supportsReadBatch(String version) {
        int[] parsed = Q4Rules.version(version);
        return parsed[0] == 7 || (parsed[0] == 6 && parsed[1] >= 43);
    }

    /**
     * Checks NTP and the exact engine state in one batch where possible. Result 0 is the NTP row
     * and results 1 to 4 are the script and scheduler pairs, hence subList(1, 5). Passing null
     * oldSources makes any leftover older source an error instead of a pending update.
     */
    static boolean verifyUpload(RouterApi api, String version, String[] sources) throws Exception {
        boolean legacy = Q4Rules.ros6(version);
        if (!supportsReadBatch(version)) {
            if (!ntp(api)) throw new IOException("NTP/SNTP not synchronized. Configure time in Setup first.");
            return verify(api, sources);
        }
        List<String[]> requests = new ArrayList<String[]>();
        // For the legacy variant no proplist is sent, so ntpStatus can fall back to last-update
        // fields.
        requests.add(legacy ? new String[]{"/system/ntp/client/print"} :
                new String[]{"/system/ntp/client/print", "=.proplist=enabled,status"});
        for (int index = 0; index < 2; index++) {
            requests.add(new String[]{"/system/script/print", "?name=" + NAMES[index],
                    "=.proplist=.id,source,policy"});
            requests.add(new String[]{"/system/scheduler/print", "?name=" + JOBS[index],
                    "=.proplist=.id,disabled,interval,on-event,policy,run-count"});
        }
        List<List<Map<String, String>>> rows = api.readBatch(requests);
        // Exactly one NTP client row is required; zero or several counts as unsynchronized.
        if (rows.get(0).size() != 1 || !ntpStatus(rows.get(0).get(0), legacy))
            throw new IOException("NTP/SNTP not synchronized. Configure time in Setup first.");
        return planRows(rows.subList(1, 5), sources, null).complete();
    }

    static boolean verify(RouterApi api, String[] sources) throws Exception {
        return plan(api, sources, null).complete();
    }

    /**
     * Calls version(api) only when the autodetect property is absent, so a router that reports the
     * property never needs the extra request.
     */
    static boolean clockOK(RouterApi api) throws Exception {
        List<Map<String, String>> rows = api.call("/system/clock/print",
                "=.proplist=time-zone-name,time-zone-autodetect");
        if (rows.size() != 1) return false;
        Map<String, String> row = rows.get(0);
        if (!"Africa/Khartoum".equals(row.get("time-zone-name"))) return false;
        String autodetect = row.get("time-zone-autodetect");
        // RouterOS 6 may lack the autodetect property entirely.
        return "false".equals(autodetect) || "no".equals(autodetect)
                || !row.containsKey("time-zone-autodetect") && Q4Rules.ros6(version(api));
    }

    /**
     * Runs preflight first, so an unsupported version or a router without an enabled HotSpot
     * throws instead of producing a report. Each existing scheduler is read a second time to
     * collect its run-count, and an exception is raised if it no longer validates.
     */
    static Health inspect(RouterApi api, String[] sources, String[] oldSources) throws Exception {
        preflight(api);
        Plan plan = plan(api, sources, oldSources);
        Health health = new Health();
        if (!clockOK(api)) health.missing.add("Clock / Africa/Khartoum");
        if (!ntp(api)) health.missing.add("NTP synchronization");
        for (int index = 0; index < 2; index++) {
            if (plan.addScript[index]) health.missing.add("Missing script: " + NAMES[index]);
            // A recognised older script is reported as missing work because its source still has
            // to be overwritten.
            if (!plan.update[index].isEmpty()) health.missing.add("Known older script: "
                    + NAMES[index]);
            if (plan.addJob[index]) {
                health.missing.add("Missing scheduler: " + JOBS[index]);
            } else {
                List<Map<String, String>> jobs = job(api, index);
                if (jobs.size() != 1 || !validJob(jobs.get(0), index))
                    throw new IOException("Scheduler changed during inspection: "
                            + JOBS[index]);
                health.running.add(JOBS[index] + " • runs: "
                        + jobs.get(0).getOrDefault("run-count", "?"));
            }
        }
        return health;
    }

    /**
     * Batched form of inspect with the result order fixed by the requests: 0 HotSpot, 1 clock, 2
     * NTP, 3 to 6 script and scheduler pairs. Routers without batch support get the unbatched
     * inspect.
     */
    static Health inspectFast(RouterApi api, String version, String[] sources,
                              String[] oldSources) throws Exception {
        if (!supportsReadBatch(version)) return inspect(api, sources, oldSources);
        boolean legacy = Q4Rules.ros6(version);
        List<String[]> requests = new ArrayList<String[]>();
        requests.add(new String[]{"/ip/hotspot/print", "=.proplist=.id,disabled"});
        requests.add(new String[]{"/system/clock/print",
                "=.proplist=time-zone-name,time-zone-autodetect"});
        requests.add(legacy ? new String[]{"/system/ntp/client/print"} :
                new String[]{"/system/ntp/client/print", "=.proplist=enabled,status"});
        for (int index = 0; index < 2; index++) {
            requests.add(new String[]{"/system/script/print", "?name=" + NAMES[index],
                    "=.proplist=.id,source,policy"});
            requests.add(new String[]{"/system/scheduler/print", "?name=" + JOBS[index],
                    "=.proplist=.id,disabled,interval,on-event,policy,run-count"});
        }
        List<List<Map<String, String>>> rows = api.readBatch(requests);
        // Same HotSpot rule as preflight: at least one row that is not disabled and carries an
        // .id.
        if (rows.get(0).stream().noneMatch(row -> !off(row) && row.containsKey(".id")))
            throw new IOException("Configure and enable HotSpot before setup");
        Plan plan = planRows(rows.subList(3, 7), sources, oldSources);
        Health health = new Health();
        if (rows.get(1).size() == 1) {
            Map<String, String> clock = rows.get(1).get(0);
            String autodetect = clock.get("time-zone-autodetect");
            // Mirrors clockOK. The zone must match, and autodetect must be "false" or "no", unless
            // it is a legacy router that omits the property entirely.
            if (!"Africa/Khartoum".equals(clock.get("time-zone-name"))
                    || !"false".equals(autodetect) && !"no".equals(autodetect)
                    && (clock.containsKey("time-zone-autodetect") || !legacy))
                health.missing.add("Clock / Africa/Khartoum");
        } else {
            health.missing.add("Clock / Africa/Khartoum");
        }
        if (rows.get(2).size() != 1 || !ntpStatus(rows.get(2).get(0), legacy))
            health.missing.add("NTP synchronization");
        // Only schedulers that already exist are re-read, so jobRows holds fewer entries than
        // there are indexes.
        List<String[]> jobRequests = new ArrayList<String[]>();
        for (int index = 0; index < 2; index++)
            if (!plan.addJob[index])
                jobRequests.add(new String[]{"/system/scheduler/print", "?name=" + JOBS[index],
                        "=.proplist=.id,disabled,interval,on-event,policy,run-count"});
        List<List<Map<String, String>>> jobRows = jobRequests.isEmpty() ? Collections.<List<Map<String, String>>>emptyList()
                : api.readBatch(jobRequests);
        // jobIndex advances only for existing schedulers. For example, if addJob is {true, false},
        // jobRows has one entry and index 1 reads jobRows.get(0).
        int jobIndex = 0;
        for (int index = 0; index < 2; index++) {
            if (plan.addScript[index]) health.missing.add("Missing script: " + NAMES[index]);
            if (!plan.update[index].isEmpty()) health.missing.add("Known older script: "
                    + NAMES[index]);
            if (plan.addJob[index]) {
                health.missing.add("Missing scheduler: " + JOBS[index]);
            } else {
                List<Map<String, String>> jobs = jobRows.get(jobIndex++);
                if (jobs.size() != 1 || !validJob(jobs.get(0), index))
                    throw new IOException("Scheduler changed during inspection: "
                            + JOBS[index]);
                health.running.add(JOBS[index] + " • runs: "
                        + jobs.get(0).getOrDefault("run-count", "?"));
            }
        }
        return health;
    }

    static boolean ready(RouterApi api, String[] sources, String[] oldSources) throws Exception {
        return inspect(api, sources, oldSources).ok();
    }

    /**
     * Re-reads the script and runs it by .id only if its source still equals the wanted one. Any
     * failure, including that check, is rethrown with the script name and, when the message names
     * a line, the matching source line.
     */
    static void runEngine(RouterApi api, String[] sources, int index) throws Exception {
        try {
            List<Map<String, String>> rows = script(api, index);
            if (rows.size() != 1 || !norm(sources[index]).equals(norm(rows.get(0).get("source"))))
                throw new IOException("Source not verified");
            api.call("/system/script/run", "=.id=" + rows.get(0).get(".id"));
        } catch (Exception ex) {
            throw new IOException(NAMES[index] + ": " + ex.getMessage()
                    + sourceLine(sources[index], ex.getMessage()), ex);
        }
    }

    static String sourceLine(String source, String message) {
        Matcher matcher = Pattern.compile("line (\\d+)(?: column (\\d+))?")
                .matcher(message == null ? "" : message);
        if (!matcher.find()) return "";
        try {
            int line = Integer.parseInt(matcher.group(1));
            String[] rows = source.split("\n", -1);
            // Out-of-range line numbers return an empty string, as do a missing match and a null
            // source (caught below).
            if (line < 1 || line > rows.length) return "";
            return "\nSource " + line + ": " + rows[line - 1].trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * An empty result is treated as the version "", which then has to pass Q4Rules.supported.
     */
    static String version(RouterApi api) throws Exception {
        List<Map<String, String>> rows =
                api.call("/system/resource/print", "=.proplist=version");
        String value = rows.isEmpty() ? "" : rows.get(0).getOrDefault("version", "");
        if (!Q4Rules.supported(value))
            throw new IOException("Compatibility candidates: stable RouterOS 6.x and 7.x; detected " + value);
        return value;
    }

    /**
     * The version check comes first, so an unsupported router fails before HotSpot is examined.
     */
    static void preflight(RouterApi api) throws Exception {
        version(api);
        if (api.call("/ip/hotspot/print", "=.proplist=.id,disabled").stream()
                .noneMatch(row -> !off(row) && row.containsKey(".id")))
            throw new IOException("Configure and enable HotSpot before setup");
    }

    static boolean yes(String value) {
        return "yes".equals(value) || "true".equals(value);
    }

    /**
     * Returns whole seconds, rounded up, or -1. It first accepts any non-negative result from
     * SalesRules.duration. Otherwise it parses a compact duration such as "1h2m3s": the units must
     * be contiguous, strictly descending and unrepeated. Here that gives 3,723,000,000,000 ns,
     * which rounds to 3723 s, and "500ms" rounds up to 1.
     */
    static long ntpAge(String raw) {
        long current = SalesRules.duration(raw);
        if (current >= 0) return current;
        // Caps the input at 128 characters before matching.
        if (raw == null || raw.length() > 128) return -1;
        Matcher matcher = Pattern.compile("([0-9]+)(ms|us|ns|w|d|h|m|s)").matcher(raw);
        long total = 0;
        // 8 is one past the index of "w", so the first unit may be any unit.
        int last = 8;
        int position = 0;
        try {
            while (matcher.find()) {
                // A gap between matches means unparsed text, so the whole value is rejected.
                if (matcher.start() != position) return -1;
                int index = Arrays.asList("ns","us","ms","s","m","h","d","w").indexOf(matcher.group(2));
                // Requiring a strictly smaller index than the previous unit rejects both ascending
                // order and repeats, such as "3s1m" or "1m1m".
                if (index < 0 || index >= last) return -1;
                last = index;
                position = matcher.end();
                long scale = new long[]{1L, 1_000L, 1_000_000L,
                        1_000_000_000L, 60L * 1_000_000_000L,
                        3_600L * 1_000_000_000L, 86_400L * 1_000_000_000L,
                        7L * 86_400L * 1_000_000_000L}[index];
                // Overflow while scaling or summing lands in the catch and yields -1.
                total = Math.addExact(total, Math.multiplyExact(Long.parseLong(matcher.group(1)), scale));
            }
            // position > 0 rejects input with no match at all; equality with the length rejects
            // trailing text.
            if (position > 0 && position == raw.length())
                return Math.addExact(total, 999_999_999L) / 1_000_000_000L;
        } catch (ArithmeticException | NumberFormatException ignored) {}
        return -1;
    }

    /**
     * A non-empty status decides alone and must be exactly "synchronized". Without a status, only
     * legacy routers fall back to needing a non-zero last-update source updated within the last
     * 1200 seconds (20 minutes).
     */
    static boolean ntpStatus(Map<String, String> row, boolean legacy) {
        if (!yes(row.get("enabled"))) return false;
        String status = row.getOrDefault("status", "");
        if (!status.isEmpty()) return "synchronized".equals(status);
        if (!legacy) return false;
        String server = row.getOrDefault("last-update-from", "");
        long age = ntpAge(row.get("last-update-before"));
        return !server.isEmpty() && !server.equals("0.0.0.0")
                && age >= 0 && age <= 20L * 60;
    }

    /**
     * Reads the version on every call, so each check in the install wait loop costs two requests.
     */
    static boolean ntp(RouterApi api) throws Exception {
        boolean legacy = Q4Rules.ros6(version(api));
        List<Map<String, String>> rows = legacy ? api.call("/system/ntp/client/print")
                : api.call("/system/ntp/client/print", "=.proplist=enabled,status");
        return rows.size() == 1 && ntpStatus(rows.get(0), legacy);
    }

    static String[] legacyNtpArgs(Map<String, String> row, boolean advanced) {
        ArrayList<String> args = new ArrayList<String>();
        args.add("=enabled=yes");
        if (advanced) args.add("=mode=unicast");
        String primary = row.getOrDefault("primary-ntp", "");
        String secondary = row.getOrDefault("secondary-ntp", "");
        if (row.getOrDefault("server-dns-names", "").trim().isEmpty()) {
            if (primary.isEmpty() || primary.equals("0.0.0.0"))
                args.add("=primary-ntp=162.159.200.1");
            if (secondary.isEmpty() || secondary.equals("0.0.0.0"))
                args.add("=secondary-ntp=162.159.200.123");
        }
        return args.toArray(new String[0]);
    }

    /**
     * Does nothing if NTP is already synchronized. Otherwise, for newer routers, it enables
     * unicast mode and adds each listed server only when a query by that address finds nothing, so
     * repeated runs do not create duplicates.
     */
    static void configureNtp(RouterApi api, String version) throws Exception {
        if (ntp(api)) return;
        if (Q4Rules.ros6(version)) {
            List<Map<String, String>> rows = api.call("/system/ntp/client/print");
            if (rows.size() != 1) throw new IOException("SNTP client unavailable");
            boolean advanced = false;
            // advanced becomes true only when a package named ntp exists and is not disabled.
            for (Map<String, String> packageRow : api.call("/system/package/print",
                    "?name=ntp", "=.proplist=name,disabled"))
                if ("ntp".equals(packageRow.get("name")) && !off(packageRow)) advanced = true;
            api.call("/system/ntp/client/set", legacyNtpArgs(rows.get(0), advanced));
        } else {
            api.call("/system/ntp/client/set", "=enabled=yes", "=mode=unicast");
            for (String server : new String[]{"time.google.com", "time.cloudflare.com"})
                if (api.call("/system/ntp/client/servers/print", "?address=" + server,
                        "=.proplist=.id").isEmpty())
                    api.call("/system/ntp/client/servers/add", "=address=" + server);
        }
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes, dollars and control
     * characters are not doubled. Dollar signs are escaped so the text is not treated as a
     * variable reference inside the quoted script string.
     */
    static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("$", "\\$")
                .replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t") + "\"";
    }

    /**
     * Builds a full installer that adds both scripts and both schedulers, with no overwrites.
     */
    static String installer(String[] sources) {
        return installer(sources, new boolean[]{true, true}, new boolean[]{true, true});
    }

    /**
     * Only the first two entries of each array are copied; shorter arrays throw.
     */
    static String installer(String[] sources, boolean[] addScript, boolean[] addJob) {
        Plan plan = new Plan();
        System.arraycopy(addScript, 0, plan.addScript, 0, 2);
        System.arraycopy(addJob, 0, plan.addJob, 0, 2);
        return installer(sources, plan);
    }

    /**
     * For each index, writes the script add, then the source overwrite, then the scheduler add.
     * The scheduler therefore always follows the script it runs. HEADER comes first so cleanup can
     * later recognise the file.
     */
    static String installer(String[] sources, Plan plan) {
        StringBuilder out = new StringBuilder(HEADER).append('\n');
        for (int index = 0; index < 2; index++) {
            if (plan.addScript[index]) {
                out.append("/system/script/add name=").append(NAMES[index])
                        .append(" policy=").append(policy(index))
                        .append(" source=").append(quote(sources[index])).append('\n');
            }
            if (!plan.update[index].isEmpty())
                out.append("/system/script/set ").append(plan.update[index])
                        .append(" source=").append(quote(sources[index])).append('\n');
            if (plan.addJob[index])
                out.append("/system/scheduler/add name=").append(JOBS[index])
                    .append(" interval=10s start-time=00:00:00 policy=")
                    .append(policy(index)).append(" on-event=").append(quote(event(index))).append('\n');
        }
        return out.toString();
    }

    /**
     * Matches only the managed, syntax, or UUID-shaped installer names, optionally under flash/,
     * so cleanup ignores every other file.
     */
    static boolean tempName(String name) {
        return name != null && name.matches("(?:flash/)?q4-install-(?:managed|syntax|"
                + "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-"
                + "[0-9a-fA-F]{12})\\.rsc");
    }

    /**
     * Both a matching name and a HEADER first line (LF or CRLF) are required before a file counts
     * as one this code created.
     */
    static boolean ownedFile(String name, String contents) {
        return tempName(name) && contents != null && (contents.startsWith(HEADER + "\n") || contents.startsWith(HEADER + "\r\n"));
    }

    /**
     * Lists all files and, for each temporary name, reads it and removes it only if ownedFile
     * confirms the header. It then re-queries by name and throws if the file is still present. A
     * read that returns no data throws out of readData and stops the whole cleanup.
     */
    static int cleanup(RouterApi api) throws Exception {
        int removed = 0;
        for (Map<String, String> row : api.call("/file/print", "=.proplist=.id,name")) {
            String name = row.get("name"), id = row.get(".id");
            if (!tempName(name) || id == null) continue;
            String contents = readData(api.call("/file/read", "=file=" + name,
                    "=offset=0", "=chunk-size=32768"));
            if (!ownedFile(name, contents)) continue;
            api.call("/file/remove", "=.id=" + id);
            if (!api.call("/file/print", "?name=" + name, "=.proplist=.id").isEmpty())
                throw new IOException("Temporary file still present: " + name);
            removed++;
        }
        return removed;
    }

    /**
     * Looks for a q4-before-<digits>.backup with a matching .rsc of the same base. The substring
     * drops the seven characters of ".backup", so "q4-before-123.backup" needs
     * "q4-before-123.rsc".
     */
    static boolean hasBackup(List<Map<String, String>> files) {
        HashSet<String> names = new HashSet<String>();
        for (Map<String, String> row : files) if (row.get("name") != null) names.add(row.get("name"));
        for (String name : names) {
            if (name.matches("(?:flash/)?q4-before-[0-9]+\\.backup")
                    && names.contains(name.substring(0, name.length() - 7) + ".rsc")) return true;
        }
        return false;
    }

    /**
     * Like sourceLine, but for generated installer lines: the text is cut before " source=" or "
     * on-event=", so quoted script bodies are not echoed. Without either marker, at most 140
     * characters are kept.
     */
    static String errorLine(String source, String message) {
        Matcher matcher = Pattern.compile("line (\\d+)(?: column (\\d+))?").matcher(message == null ? "" : message);
        if (!matcher.find()) return "";
        try {
            int line = Integer.parseInt(matcher.group(1));
            String[] rows = source.split("\n", -1);
            if (line < 1 || line > rows.length) return "";
            String text = rows[line - 1];
            int split = text.indexOf(" source=");
            if (split < 0) split = text.indexOf(" on-event=");
            return "\nLine " + line + ": " + text.substring(0, split < 0 ? Math.min(140, text.length()) : split);
        } catch (Exception ignored) { return ""; }
    }

    /**
     * Joins the data fields of all returned rows in order. A row whose data is empty still counts
     * as present; only the total absence of data throws.
     */
    static String readData(List<Map<String, String>> rows) throws IOException {
        StringBuilder out = new StringBuilder();
        boolean present = false;
        for (Map<String, String> row : rows)
            if (row.containsKey("data")) { out.append(row.get("data")); present = true; }
        if (!present) throw new IOException("file/read did not return data");
        return out.toString();
    }

    /**
     * Only CRLF is normalised; unlike norm, nothing is trimmed, so any other difference counts as
     * a mismatch.
     */
    static boolean exactFile(String expected, String actual) {
        return expected != null && actual != null && expected.replace("\r\n", "\n")
                .equals(actual.replace("\r\n", "\n"));
    }

    /**
     * Confirms an uploaded file byte for byte before any import, over up to five attempts one
     * second apart. Each attempt tries file/read first, then the file/print contents field, and
     * returns the name of whichever method matched. The final exception reports the last recorded
     * mismatch or lookup detail.
     */
    static String verifyUpload(RouterApi api, String name, String contents) throws Exception {
        int bytes = contents.getBytes(StandardCharsets.UTF_8).length;
        // Files over 16384 UTF-8 bytes are rejected up front so a single read is enough to compare
        // the whole file.
        if (bytes > 16384) throw new IOException("Installer exceeds single read limit");
        String detail = "File not visible";
        for (int attempt = 0; attempt < 5; attempt++) {
            List<Map<String, String>> rows = api.call("/file/print", "?name=" + name,
                    "=.proplist=.id,name,size");
            if (rows.size() == 1 && name.equals(rows.get(0).get("name"))) {
                detail = rows.get(0).getOrDefault("size", "unknown");
                try {
                    String actual = readData(api.call("/file/read", "=file=" + name,
                            "=offset=0", "=chunk-size=32768"));
                    if (exactFile(contents, actual)) return "file/read";
                    detail = "file/read mismatch: expected " + bytes + " bytes, got "
                            + actual.getBytes(StandardCharsets.UTF_8).length
                            + "; listed size " + detail;
                } catch (IOException exception) {
                    detail = "file/read: " + exception.getMessage() + "; listed size " + detail;
                }
                try {
                    List<Map<String, String>> contentsRows = api.call("/file/print",
                            "?name=" + name, "=.proplist=name,contents");
                    if (contentsRows.size() == 1 && exactFile(contents,
                            contentsRows.get(0).get("contents"))) return "file/print";
                } catch (IOException ignored) {
                    // Ignored; the loop retries.
                }
            } else detail = "File lookup returned " + rows.size() + " records";
            // No sleep after the fifth attempt, so a failure costs at most four seconds of
            // waiting.
            if (attempt < 4) Thread.sleep(1_000L);
        }
        throw new IOException("RSC verification failed (" + name + "): " + detail
                + ". Import NOT attempted.");
    }

    /**
     * Puts each engine body, and the user test script, in its own braces block so a dry-run import
     * parses them without running them together. $user is renamed to a local qTestUser declared
     * just above it.
     */
    static String syntaxFile(String[] sources, String userTestScript) {
        StringBuilder out = new StringBuilder(HEADER).append('\n');
        for (String source : sources) out.append("{\n").append(source).append("\n}\n");
        out.append("{\n:local qTestUser \"Q4-syntax-test-only\";\n")
                .append(userTestScript.replace("$user", "$qTestUser")).append("\n}\n");
        return out.toString();
    }

    /**
     * Refuses to overwrite an existing file of the same name, then verifies the stored contents
     * before returning.
     */
    static void upload(RouterApi api, String name, String contents) throws Exception {
        if (!api.call("/file/print", "?name=" + name, "=.proplist=.id").isEmpty())
            throw new IOException("Installer name occupied: " + name);
        api.call("/file/add", "=name=" + name, "=type=file", "=contents=" + contents);
        verifyUpload(api, name, contents);
    }

    /**
     * A dry-run import reports syntax errors without applying anything; errors are rethrown with
     * the offending source line.
     */
    static void dryRun(RouterApi api, String name, String source) throws Exception {
        try {
            api.call("/import", "=file-name=" + name, "=verbose=yes", "=dry-run=yes");
        } catch (IOException ex) {
            throw new IOException("RSC syntax: " + ex.getMessage()
                    + sourceLine(source, ex.getMessage()), ex);
        }
    }

    /**
     * Pauses the sales engine only when its script is being overwritten and its scheduler already
     * exists. It disables the scheduler, removes any running sales jobs, confirms none remain, and
     * then performs the write. The finally block re-enables the scheduler even when the write
     * fails.
     */
    static void withSalesQuiesced(RouterApi api, Plan plan, EngineWrite write)
            throws Exception {
        if (plan.update[1].isEmpty() || plan.addJob[1]) {
            write.apply();
            return;
        }
        List<Map<String, String>> scheduler = job(api, 1);
        // The scheduler is re-read and must still validate, so a scheduler that was changed since
        // planning is never disabled and re-enabled.
        if (scheduler.size() != 1 || !validJob(scheduler.get(0), 1))
            throw new IOException("Sales scheduler changed before upgrade");
        String schedulerId = scheduler.get(0).get(".id");
        if (schedulerId == null || !schedulerId.matches("\\*[0-9a-fA-F]+"))
            throw new IOException("Invalid sales scheduler ID");
        api.call("/system/scheduler/set", "=.id=" + schedulerId, "=disabled=yes");
        try {
            for (Map<String, String> row : api.call("/system/script/job/print",
                    "?script=" + NAMES[1], "=.proplist=.id,script")) {
                String id = row.get(".id");
                if (!NAMES[1].equals(row.get("script")) || id == null
                        || !id.matches("\\*[0-9a-fA-F]+"))
                    throw new IOException("Unexpected sales job");
                try {
                    api.call("/system/script/job/remove", "=.id=" + id);
                } catch (IOException ex) {
                    // A failed removal is ignored only if the job is gone, for example because it
                    // finished between the listing and the removal; otherwise the original error
                    // propagates.
                    List<Map<String, String>> again = api.call("/system/script/job/print",
                            "?.id=" + id, "?script=" + NAMES[1], "=.proplist=.id,script");
                    if (!again.isEmpty()) throw ex;
                }
            }
            if (!api.call("/system/script/job/print", "?script=" + NAMES[1],
                    "=.proplist=.id").isEmpty())
                throw new IOException("Sales jobs still running");
            write.apply();
        } finally {
            api.call("/system/scheduler/set", "=.id=" + schedulerId, "=disabled=no");
        }
    }

    /**
     * Stages run in order: version check; early exit if healthy; backup; temporary file cleanup;
     * clock and NTP, then waiting for sync. Routers without file-based install switch to
     * directInstall. The rest uploads and dry-runs RSC files, imports them under a fresh re-plan
     * check, verifies, runs both engines and cleans up.
     */
    static void install(RouterApi api, String[] sources, String[] oldSources,
                        String userTestScript, Progress progress) throws Exception {
        progress.stage("1|Checking RouterOS and HotSpot");
        String version = version(api);
        boolean fileInstall = Q4Rules.fileInstall(version);
        if (inspect(api, sources, oldSources).ok()) {
            progress.stage("12|Already healthy; no changes");
            return;
        }
        Plan plan = plan(api, sources, oldSources);
        progress.stage("2|Checking backup");
        if (!plan.complete()) {
            List<Map<String, String>> files = api.call("/file/print", "=.proplist=name");
            // A new backup pair is taken whenever a script will be overwritten, or when no earlier
            // pair exists; pure additions reuse an existing pair.
            if (!plan.update[0].isEmpty() || !plan.update[1].isEmpty() || !hasBackup(files)) {
            String base = "q4-before-" + System.currentTimeMillis();
            api.call("/export", "=file=" + base);
            api.call("/system/backup/save", "=name=" + base);
            HashSet<String> after = new HashSet<String>();
            for (Map<String, String> row : api.call("/file/print", "=.proplist=name"))
                after.add(row.get("name"));
            // The export and backup must both appear with the same base name, either at the root
            // or both under flash/.
            boolean pair = after.contains(base + ".backup") && after.contains(base + ".rsc")
                    || after.contains("flash/" + base + ".backup")
                    && after.contains("flash/" + base + ".rsc");
            if (!pair) throw new IOException("New backup pair not confirmed");
            }
        }
        progress.stage("3|Checking temporary files");
        if (!plan.complete() && fileInstall) cleanup(api);
        progress.stage("4|Configuring clock and NTP");
        List<Map<String, String>> clock = api.call("/system/clock/print",
                "=.proplist=time-zone-name,time-zone-autodetect");
        if (clock.isEmpty() || !"Africa/Khartoum".equals(clock.get(0).get("time-zone-name"))
                || "true".equals(clock.get(0).get("time-zone-autodetect"))
                || "yes".equals(clock.get(0).get("time-zone-autodetect"))) {
            // Legacy routers that do not report autodetect get only the zone name, since setting
            // the absent property is avoided.
            if (Q4Rules.ros6(version) && !clock.isEmpty()
                    && !clock.get(0).containsKey("time-zone-autodetect"))
                api.call("/system/clock/set", "=time-zone-name=Africa/Khartoum");
            else api.call("/system/clock/set", "=time-zone-autodetect=no",
                    "=time-zone-name=Africa/Khartoum");
        }
        configureNtp(api, version);
        progress.stage("5|Waiting for NTP");
        boolean synced = false;
        // Polls up to 36 times at two-second intervals, about 72 seconds, and fails install if NTP
        // never reports synchronized.
        for (int attempt = 0; attempt < 36; attempt++) {
            if (ntp(api)) { synced = true; break; }
            progress.stage("5|NTP " + attempt * 2 + " / 72 s");
            Thread.sleep(2_000L);
        }
        if (!synced) throw new IOException("NTP not synchronized. Check router internet access.");
        // When nothing needs adding or overwriting, only the clock and NTP were out of line, and
        // the engines are left as they are.
        if (plan.complete()) { progress.stage("12|Clock verified; existing engines untouched"); return; }
        if (!fileInstall) { directInstall(api, sources, oldSources, userTestScript, plan, progress); return; }
        progress.stage("6|Uploading RSC");
        // Files go under flash/ when a flash entry exists, so the names match what tempName and
        // cleanup accept.
        String root = api.call("/file/print", "?name=flash", "=.proplist=name").isEmpty() ? "" : "flash/";
        String syntaxName = root + "q4-install-syntax.rsc";
        String syntax = syntaxFile(sources, userTestScript);
        upload(api, syntaxName, syntax);
        String managedName = root + "q4-install-managed.rsc";
        String managed = installer(sources, plan);
        if (!plan.complete()) upload(api, managedName, managed);
        progress.stage("7|Checking all three script bodies");
        // The syntax file is dry-run even though it is never imported, so the user test script is
        // checked along with both engines.
        dryRun(api, syntaxName, syntax);
        if (!plan.complete()) dryRun(api, managedName, managed);
        progress.stage("8|Applying missing or corrected engines");
        if (!plan.complete()) {
            // Planning again right before the import catches scripts or schedulers changed by
            // someone else since the first plan.
            if (!plan.same(plan(api, sources, oldSources)))
                throw new IOException("Engine changed during setup; retry");
            withSalesQuiesced(api, plan, () -> {
                try {
                    api.call("/import", "=file-name=" + managedName, "=verbose=yes");
                } catch (IOException ex) {
                    throw new IOException("RSC import: " + ex.getMessage()
                            + errorLine(managed, ex.getMessage()), ex);
                }
            });
        }
        progress.stage("9|" + NAMES[0]);
        // Verification uses null old sources, so any engine still carrying an older body fails
        // here before it is run.
        if (!verify(api, sources)) throw new IOException("Engine configuration incomplete");
        runEngine(api, sources, 0);
        progress.stage("10|" + NAMES[1]);
        runEngine(api, sources, 1);
        progress.stage("11|Cleaning verified installers");
        cleanup(api);
        progress.stage("12|Complete");
    }

    /**
     * Builds a script that passes each body as a quoted string to :parse. Running it checks syntax
     * without executing the bodies. The third body is the user test script, with the same local
     * qTestUser prefix used by syntaxFile.
     */
    static String directProbe(String[] sources, String userTestScript) {
        StringBuilder out = new StringBuilder("# Q4 compatibility syntax probe\n");
        String[] bodies = {sources[0], sources[1], userTestScript.replace("$user", "$qTestUser")};
        for (int index = 0; index < bodies.length; index++) {
            out.append(":local qParsed").append(index).append(" [:parse ")
                    .append(quote((index == 2 ? ":local qTestUser \"Q4-syntax-test-only\";\n" : "")
                            + bodies[index])).append("];\n");
        }
        return out.toString();
    }

    /**
     * API path with no RSC files. A uniquely named probe script checks syntax, then scripts are
     * added or overwritten under withSalesQuiesced, and both engines run once. Only after that are
     * missing schedulers added, so a scheduler never starts an engine that has not yet run
     * successfully.
     */
    static void directInstall(RouterApi api, String[] sources, String[] oldSources,
                                      String userTestScript, Plan plan,
                                      Progress progress) throws Exception {
        progress.stage("6|Legacy API: no RSC files required");
        progress.stage("7|Checking script bodies with compatibility probe");
        String temp = "Q4-PROBE-" + UUID.randomUUID(), source = directProbe(sources, userTestScript);
        // A random UUID name makes collisions unlikely, and an existing script with that name
        // aborts rather than being reused.
        if (!api.call("/system/script/print", "?name=" + temp, "=.proplist=.id").isEmpty())
            throw new IOException("Probe collision");
        api.call("/system/script/add", "=name=" + temp, "=source=" + source,
                "=policy=read,write,test,policy");
        try {
            List<Map<String, String>> probes = api.call("/system/script/print", "?name=" + temp,
                    "=.proplist=.id,source");
            // The probe runs only if the stored source equals what was sent, and it runs by the
            // freshly read .id.
            if (probes.size() != 1 || !norm(source).equals(norm(probes.get(0).get("source"))))
                throw new IOException("Compatibility probe source mismatch");
            api.call("/system/script/run", "=.id=" + probes.get(0).get(".id"));
        } finally {
            // The probe is removed only while it still has the same source, so a different script
            // that took the name is left alone.
            List<Map<String, String>> probes = api.call("/system/script/print", "?name=" + temp,
                    "=.proplist=.id,source");
            if (probes.size() == 1 && norm(source).equals(norm(probes.get(0).get("source"))))
                api.call("/system/script/remove", "=.id=" + probes.get(0).get(".id"));
        }
        progress.stage("8|Installing missing scripts via API");
        if (!plan.same(plan(api, sources, oldSources)))
            throw new IOException("Engine changed during setup; retry");
        withSalesQuiesced(api, plan, () -> {
            for (int index = 0; index < 2; index++) {
                if (plan.addScript[index]) {
                    api.call("/system/script/add", "=name=" + NAMES[index],
                            "=policy=" + policy(index), "=source=" + sources[index]);
                } else if (!plan.update[index].isEmpty()) {
                    api.call("/system/script/set", "=.id=" + plan.update[index],
                            "=source=" + sources[index]);
                }
            }
        });
        progress.stage("9|" + NAMES[0]);
        runEngine(api, sources, 0);
        progress.stage("10|" + NAMES[1]);
        runEngine(api, sources, 1);
        progress.stage("11|Enabling missing schedulers and verifying");
        for (int index = 0; index < 2; index++) {
            if (plan.addJob[index]) {
                // A scheduler that appeared since planning aborts setup rather than being
                // duplicated.
                if (!job(api, index).isEmpty()) throw new IOException("Scheduler appeared during setup");
                api.call("/system/scheduler/add", "=name=" + JOBS[index], "=interval=10s",
                        "=start-time=00:00:00", "=policy=" + policy(index),
                        "=on-event=" + event(index));
            }
        }
        // Final check against the exact wanted sources and scheduler settings before the run is
        // reported complete.
        if (!verify(api, sources)) throw new IOException("Compatibility install incomplete");
        progress.stage("12|Complete");
    }
}
