/*
 * Speaks the router's length-prefixed word and sentence protocol over one TCP socket, optionally
 * wrapped in TLS, and logs in while being constructed. After that it offers single request and
 * reply calls, plus pipelined batches that write several tagged commands at once and match the
 * replies back by tag. Every method shares one socket and its buffered streams, so calls must run
 * one at a time and never interleave. Each request is a run of words ended by a zero-length word;
 * sentences are then read until the matching !done. Batch methods and script uploads close the
 * connection on any failure, so the object cannot be used again afterwards.
 */
package com.melvenex.hotspot;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class RouterApi implements Closeable {
    /**
     * Upper bound on how many add commands addVouchers writes before it reads any reply.
     */
    public static final int MAX_VOUCHER_PIPELINE = 50;
    private final Socket socket; private final InputStream in; private final OutputStream out;
    /**
     * Nanoseconds summed per category. Insertion order is kept, so the summary lists categories in
     * the order they first ran.
     */
    private final Map<String, Long> elapsed = new LinkedHashMap<>();
    public RouterApi(String host, int port, boolean tls, String user, String password) throws Exception { this(new Socket(), host, port, tls, user, password); }
    public RouterApi(Socket socket, String host, int port, boolean tls, String user, String password) throws Exception {
        // connectLocal closes the socket itself if connecting fails, and the private constructor
        // closes it if login fails.
        this(connectLocal(socket, host, port, tls), user, password);
    }
    public static RouterApi openQra(String endpoint, String user, String password) throws Exception {
        // The socket from the parsed endpoint goes straight to login, without connectLocal's
        // timeouts or TLS setup.
        return new RouterApi(QraTransport.parse(endpoint).connect(), user, password);
    }
    /**
     * Sets no-delay and keep-alive before connecting and allows 8 seconds to connect. It then sets
     * a 20 second read timeout, which every later read inherits. With tls, an SSLSocket is layered
     * over the connected socket with autoClose set, and the handshake runs at once so certificate
     * or hostname failures show up here.
     */
    private static Socket connectLocal(Socket socket, String host, int port, boolean tls) throws Exception {
        // Holds whichever socket currently owns the connection, so the catch closes the TLS layer
        // once it exists, and the plain socket before that.
        Socket opened = socket;
        try {
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            socket.connect(new InetSocketAddress(host, port), 8000);
            socket.setSoTimeout(20000);
            if (!tls) return socket;
            SSLSocket secure = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(socket, host, port, true);
            opened = secure;
            SSLParameters parameters = secure.getSSLParameters();
            // Makes the handshake also check the certificate's hostname against host, not just the
            // chain.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            secure.setSSLParameters(parameters);
            secure.startHandshake();
            return secure;
        } catch (Exception e) {
            try { opened.close(); } catch (Exception ignored) {}
            throw e;
        }
    }
    /**
     * The streams are buffered, so nothing reaches the router until a flush, which follows every
     * terminating zero byte. If stream setup or login throws, the socket is closed before
     * rethrowing, so no caller holds a half-open connection.
     */
    private RouterApi(Socket socket, String user, String password) throws Exception {
        try {
            this.socket = socket;
            in = new BufferedInputStream(socket.getInputStream());
            out = new BufferedOutputStream(socket.getOutputStream());
            // If the router answers with a challenge, complete the legacy MD5 challenge-response login.
            for (Map<String, String> r : call("/login", "=name=" + user, "=password=" + password))
                if (r.containsKey("ret")) {
                    // If the first login reply has no "ret" attribute, the loop ends without a
                    // second call and the login is taken as complete.
                    byte[] seed = unhex(r.get("ret"));
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    // The digest covers a zero byte, then the UTF-8 password, then the decoded
                    // challenge, in that order. The reply is "00" followed by 32 lowercase hex
                    // digits.
                    md.update((byte) 0); md.update(password.getBytes(StandardCharsets.UTF_8)); md.update(seed);
                    call("/login", "=name=" + user, "=response=00" + hex(md.digest()));
                    break;
                }
        } catch (Exception e) { try { socket.close(); } catch (Exception ignored) {} throw e; }
    }
    /**
     * Each byte is masked to 0..255 and written as two lowercase digits; for example 0x0A becomes
     * "0a".
     */
    static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte v : b) s.append(String.format(Locale.ROOT, "%02x", v & 255)); return s.toString(); }
    /**
     * For example "ab01" gives {0xAB, 0x01}. An odd length is refused, and a pair that is not hex
     * makes parseInt throw NumberFormatException.
     */
    static byte[] unhex(String s) { if (s.length() % 2 != 0) throw new IllegalArgumentException("Bad challenge"); byte[] r = new byte[s.length()/2]; for (int i=0;i<r.length;i++) r[i]=(byte)Integer.parseInt(s.substring(i*2,i*2+2),16); return r; }
    /**
     * The count of high bits set in the first byte says how many more bytes follow, and the rest
     * of n goes out big-endian. For example n=200 is at least 0x80 but below 0x4000, so it writes
     * 0x80 and then 0xC8. OutputStream.write keeps only the low 8 bits, so the shifted values need
     * no mask.
     */
    static void length(OutputStream o, int n) throws IOException {
        if (n < 0x80) { o.write(n); return; }
        if (n < 0x4000) { o.write(0x80 | n >> 8); }
        else if (n < 0x200000) { o.write(0xC0 | n >> 16); o.write(n >> 8); }
        else if (n < 0x10000000) { o.write(0xE0 | n >> 24); o.write(n >> 16); o.write(n >> 8); }
        else { o.write(0xF0); o.write(n >> 24); o.write(n >> 16); o.write(n >> 8); }
        // Every multi-byte form ends with the lowest byte of n.
        o.write(n);
    }
    /**
     * Turns end of stream into EOFException, so the decoders never treat -1 as data.
     */
    static int octet(InputStream in) throws IOException { int v = in.read(); if (v < 0) throw new EOFException("Router disconnected"); return v; }
    /**
     * Mirrors the encoder; for example the bytes 0x80 0xC8 decode to 200. The 0xF0 form reads four
     * full bytes, so its result can come out negative, which sentence refuses. Control bytes above
     * 0xF0 are rejected.
     */
    static int length(InputStream in) throws IOException {
        int b = octet(in); if (b < 0x80) return b;
        if (b < 0xC0) return ((b & 0x3F) << 8) | octet(in);
        if (b < 0xE0) return ((b & 0x1F) << 16) | (octet(in) << 8) | octet(in);
        if (b < 0xF0) return ((b & 0x0F) << 24) | (octet(in) << 16) | (octet(in) << 8) | octet(in);
        if (b != 0xF0) throw new IOException("Unsupported API control byte");
        return (octet(in) << 24) | (octet(in) << 16) | (octet(in) << 8) | octet(in);
    }
    /**
     * The length counts UTF-8 bytes, not chars, so "é" is sent with length 2.
     */
    private void word(String s) throws IOException { byte[] b = s.getBytes(StandardCharsets.UTF_8); length(out, b.length); out.write(b); }
    /**
     * Reads words up to the zero-length terminator, so an empty list means only the terminator
     * arrived. A negative length or one over 8 MiB aborts before any buffer is allocated.
     * readFully blocks until all n bytes arrive or throws EOFException.
     */
    private List<String> sentence() throws IOException { List<String> r = new ArrayList<>(); while (true) { int n = length(in); if (n == 0) return r; if (n < 0 || n > 8 * 1024 * 1024) throw new IOException("Invalid API word size"); byte[] b = new byte[n]; new DataInputStream(in).readFully(b); r.add(new String(b, StandardCharsets.UTF_8)); } }
    private void record(String key, long started) {
        elapsed.merge(key, System.nanoTime() - started, Long::sum);
    }
    /**
     * For example an entry "Script upload" holding 1,500,000,000 ns prints as "Script upload:
     * 1.5s". Entries are joined by " | ", and the result is an empty string if nothing was
     * recorded. Locale.US keeps the decimal point.
     */
    public String timingSummary() {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, Long> e : elapsed.entrySet()) {
            if (b.length() > 0) b.append(" | ");
            b.append(e.getKey()).append(": ")
                    .append(String.format(Locale.US, "%.1fs", e.getValue() / 1_000_000_000.0));
        }
        return b.toString();
    }
    /**
     * Only the three script commands get their own timing categories; everything else, login
     * included, counts as "Other API". The finally records the time even when the call throws.
     */
    public List<Map<String, String>> call(String command, String... args) throws IOException {
        String category;
        if (command.equals("/system/script/add")) category = "Script upload";
        else if (command.equals("/system/script/run")) category = "Router execution";
        else if (command.equals("/system/script/remove")) category = "Script cleanup";
        else category = "Other API";
        long started = System.nanoTime();
        try {
            return callImpl(command, args);
        } finally {
            record(category, started);
        }
    }
    /**
     * Collects each !re as a row. Attributes on !done, such as "ret", become a last row, which is
     * how login and script add return their values.
     */
    private List<Map<String, String>> callImpl(String command, String... args) throws IOException {
        word(command); for (String a : args) word(a); out.write(0); out.flush();
        List<Map<String, String>> result = new ArrayList<>(); String trap = null;
        while (true) {
            List<String> s = sentence(); if (s.isEmpty()) continue; Map<String, String> row = new LinkedHashMap<>();
            // Searching for '=' from index 1 skips the leading '=', so "=name=abc" gives key
            // "name" and value "abc". Words that are not attributes are ignored.
            for (int i = 1; i < s.size(); i++) { String w = s.get(i); int eq = w.indexOf('=', 1); if (w.startsWith("=") && eq > 0) row.put(w.substring(1, eq), w.substring(eq + 1)); }
            switch (s.get(0)) {
                // A !trap is only remembered; it is thrown at !done, so the whole reply is read
                // first and the stream stays aligned for the next call.
                case "!re" -> result.add(row); case "!done" -> { if (trap != null) throw new IOException(trap); if (!row.isEmpty()) result.add(row); return result; }
                case "!trap" -> trap = row.getOrDefault("message", "Router rejected request"); case "!fatal" -> throw new IOException(row.getOrDefault("message", "Router fatal error")); case "!empty" -> {} default -> throw new IOException("Unexpected API response");
            }
        }
    }
    /**
     * Called with a batch index once that add has a !done and no trap. An exception thrown here
     * aborts the batch and closes the connection.
     */
    public interface AddAck { void confirmed(int index) throws Exception; }

    /**
     * All commands are checked before anything is written. They are then sent tagged "qra-add-i"
     * with a single flush, and replies are matched by tag in whatever order they arrive. A trap
     * marks its index rejected, but reading goes on until every index has its !done, so the
     * remaining adds are still acknowledged before the method throws.
     */
    public void addVouchers(List<String[]> batch, AddAck acknowledge) throws Exception {
        if (batch.isEmpty() || batch.size() > MAX_VOUCHER_PIPELINE) throw new IllegalArgumentException("Invalid pipeline size");
        Set<String> seen = new HashSet<>();
        for (String[] command : batch) {
            int names = 0;
            for (String arg : command) {
                if (arg.startsWith("=name=")) {
                    names++;
                    // seen.add is false on a repeat, so a second "=name=AB12" is refused. The
                    // pattern is case-sensitive: "ab12" and "AB12" are different names.
                    if (!arg.substring(6).matches("[A-Za-z0-9]{4,12}") || !seen.add(arg.substring(6)))
                        throw new IOException("Invalid or duplicate voucher");
                }
                // Allows only "=" attribute words, so a command cannot carry query words or a
                // ".tag=" of its own that would confuse the matching below.
                if (!arg.startsWith("=")) throw new IOException("Unexpected add argument");
            }
            if (names != 1) throw new IOException("Missing voucher name");
        }
        try {
            for (int i = 0; i < batch.size(); i++) {
                word("/ip/hotspot/user/add");
                for (String a : batch.get(i)) word(a);
                // For example the third command carries ".tag=qra-add-2".
                word(".tag=qra-add-" + i); out.write(0);
            }
            out.flush();
            boolean[] done = new boolean[batch.size()], rejected = new boolean[batch.size()];
            int remaining = batch.size();
            boolean failed = false;
            while (remaining > 0) {
                List<String> sentence = sentence();
                if (sentence.isEmpty()) continue;
                String type = sentence.get(0);
                if ("!fatal".equals(type)) throw new IOException("Router disconnected during voucher upload");
                String tag = null;
                for (String word : sentence) if (word.startsWith(".tag=")) {
                    if (tag != null) throw new IOException("Duplicate API tag");
                    tag = word.substring(5);
                }
                if (tag == null || !tag.matches("qra-add-[0-9]+"))
                    throw new IOException("Missing or invalid API tag; reconcile queued vouchers");
                // substring(8) removes the "qra-add-" prefix.
                int index = Integer.parseInt(tag.substring(8));
                // Refusing indexes that are already done stops a repeated !done from acknowledging
                // the same voucher twice.
                if (index < 0 || index >= batch.size() || done[index]) throw new IOException("Unexpected API tag");
                switch (type) {
                    // Only !done lowers remaining, because a trap is followed by its own !done.
                    case "!done" -> { done[index] = true; remaining--; if (!rejected[index]) acknowledge.confirmed(index); }
                    case "!trap" -> { rejected[index] = true; failed = true; }
                    case "!re", "!empty" -> {}
                    default -> throw new IOException("Unexpected API response");
                }
            }
            if (failed) {
                throw new IOException("Some voucher adds were rejected. Reconcile queued vouchers before retrying.");
            }
        } catch (Exception e) {
            // Replies may still be pending on the stream, so the connection is closed rather than
            // reused.
            try { close(); } catch (IOException ignored) {}
            throw e;
        }
    }

    /**
     * Accepts 1 to 8 print commands from a fixed list. Their arguments may only be "?name="
     * filters or "=.proplist=" lists, so no write can be pipelined here. Rows are collected per
     * command in arrival order. Any trap or fatal aborts the whole batch and closes the
     * connection, and the time is charged to "Other API" either way.
     */
    public List<List<Map<String, String>>> readBatch(List<String[]> commands) throws IOException {
        if (commands.isEmpty() || commands.size() > 8) throw new IllegalArgumentException("Invalid read batch size");
        Set<String> allowed = new HashSet<>(Arrays.asList(
                "/system/ntp/client/print", "/system/script/print", "/system/scheduler/print",
                "/ip/hotspot/active/print", "/ip/hotspot/user/print", "/ip/hotspot/print",
                "/system/clock/print", "/file/print"));
        for (String[] command : commands) {
            if (command.length < 1 || !allowed.contains(command[0]))
                throw new IllegalArgumentException("Only approved independent reads");
            for (int i = 1; i < command.length; i++) {
                if (!command[i].startsWith("?name=") && !command[i].startsWith("=.proplist="))
                    throw new IllegalArgumentException("Invalid read argument");
            }
        }
        long started = System.nanoTime();
        try {
            List<List<Map<String, String>>> result = new ArrayList<>();
            for (int i = 0; i < commands.size(); i++) {
                result.add(new ArrayList<Map<String, String>>());
                for (String word : commands.get(i)) word(word);
                // Single-digit tags 0 to 7 are why the batch size is capped at 8.
                word(".tag=rt-read-" + i); out.write(0);
            }
            out.flush();
            boolean[] done = new boolean[commands.size()];
            int remaining = commands.size();
            while (remaining > 0) {
                List<String> sentence = sentence();
                if (sentence.isEmpty()) continue;
                String type = sentence.get(0);
                Map<String, String> row = new LinkedHashMap<>();
                if ("!fatal".equals(type) || "!trap".equals(type))
                    throw new IOException("Independent read failed; no writes performed");
                String tag = null;
                for (int i = 1; i < sentence.size(); i++) {
                    String word = sentence.get(i);
                    if (word.startsWith(".tag=")) {
                        if (tag != null) throw new IOException("Duplicate read tag");
                        tag = word.substring(5);
                    } else if (word.startsWith("=")) {
                        int equals = word.indexOf('=', 1);
                        if (equals > 0) row.put(word.substring(1, equals), word.substring(equals + 1));
                    }
                }
                if (tag == null || !tag.matches("rt-read-[0-7]"))
                    throw new IOException("Invalid independent read tag");
                // For example "rt-read-5" gives '5' - '0' = 5. The regex already guarantees one
                // digit, so only the upper bound still needs checking.
                int index = tag.charAt(tag.length() - 1) - '0';
                if (index >= commands.size() || done[index]) throw new IOException("Unexpected independent read tag");
                switch (type) {
                    case "!re" -> result.get(index).add(row);
                    case "!done" -> { done[index] = true; remaining--; }
                    case "!empty" -> {}
                    default -> throw new IOException("Unexpected independent read response");
                }
            }
            return result;
        } catch (IOException | RuntimeException e) {
            try { close(); } catch (IOException ignored) {}
            throw e;
        } finally {
            record("Other API", started);
        }
    }

    // Read-only lookup by exact name, pipelined as tagged commands of up to 20 names each.
    public Map<String, List<Map<String, String>>> lookupVouchers(List<String> names) throws Exception {
        // Time is charged to "Verification" whether the lookup succeeds or throws.
        long started = System.nanoTime();
        try {
            return lookupVouchersImpl(names);
        } finally {
            record("Verification", started);
        }
    }
    /**
     * Takes 1 to 100 distinct names and splits them into groups of 20; for example 45 names become
     * groups of 20, 20 and 5, tagged qra-read-0 to 2. VoucherLookup.query builds each group's
     * print arguments. VoucherLookup.group turns each group's rows into map entries, which are
     * then merged into one map.
     */
    private Map<String, List<Map<String, String>>> lookupVouchersImpl(List<String> names) throws Exception {
        if (names.isEmpty() || names.size() > 100 || new HashSet<>(names).size() != names.size())
            throw new IllegalArgumentException("Invalid lookup window");
        List<List<String>> groups = new ArrayList<>(); List<String[]> queries = new ArrayList<>();
        List<List<Map<String, String>>> rows = new ArrayList<>();
        for (int offset = 0; offset < names.size(); offset += 20) {
            // The sublist is copied, so the group does not stay a view over the caller's list.
            List<String> group = new ArrayList<>(names.subList(offset, Math.min(offset + 20, names.size())));
            groups.add(group); queries.add(VoucherLookup.query(group)); rows.add(new ArrayList<>());
        }
        try {
            for (int i = 0; i < groups.size(); i++) {
                word("/ip/hotspot/user/print");
                for (String word : queries.get(i)) word(word);
                word(".tag=qra-read-" + i); out.write(0);
            }
            out.flush();
            boolean[] done = new boolean[groups.size()];
            int remaining = groups.size();
            while (remaining > 0) {
                List<String> sentence = sentence();
                if (sentence.isEmpty()) continue;
                String type = sentence.get(0);
                Map<String, String> row = new LinkedHashMap<>();
                if ("!fatal".equals(type) || "!trap".equals(type))
                    throw new IOException("Voucher lookup rejected; no writes in this window");
                String tag = null;
                for (int i = 1; i < sentence.size(); i++) {
                    String word = sentence.get(i);
                    if (word.startsWith(".tag=")) {
                        if (tag != null) throw new IOException("Duplicate lookup tag");
                        tag = word.substring(5);
                    } else if (word.startsWith("=")) {
                        int equals = word.indexOf('=', 1);
                        if (equals > 0) row.put(word.substring(1, equals), word.substring(equals + 1));
                    }
                }
                if (tag == null || !tag.matches("qra-read-[0-9]+"))
                    throw new IOException("Missing or invalid lookup tag");
                // substring(9) removes the "qra-read-" prefix.
                int index = Integer.parseInt(tag.substring(9));
                if (index < 0 || index >= groups.size() || done[index])
                    throw new IOException("Unexpected lookup tag");
                switch (type) {
                    case "!re" -> rows.get(index).add(row);
                    case "!done" -> { done[index] = true; remaining--; }
                    case "!empty" -> {}
                    default -> throw new IOException("Unexpected lookup response");
                }
            }
            Map<String, List<Map<String, String>>> merged = new HashMap<>();
            for (int i = 0; i < groups.size(); i++) merged.putAll(VoucherLookup.group(groups.get(i), rows.get(i)));
            return merged;
        } catch (Exception e) {
            // Lookup replies may still be in flight, so the connection is closed rather than left
            // misaligned.
            try { close(); } catch (IOException ignored) {}
            throw e;
        }
    }
    /**
     * Sources are handled one after another, and a failure stops any later sources. Each source is
     * added under a unique name, and its id is taken from the add reply or else found by exact
     * name. The raised read timeout covers only the run; the socket is closed on any failure, so
     * that timeout never outlives a failed run.
     */
    public void nativeVouchers(List<String[]> commands) throws Exception {
        // Each source is uploaded as a temporary script, executed, then removed.
        for (String source : NativeVoucherBatch.sources(commands)) {
            // Dropping the dashes leaves 32 hex digits, so an exact-name lookup should match only
            // this source's script.
            String name = "QRA-BULK-" + UUID.randomUUID().toString().replace("-", "");
            int normalTimeout = socket.getSoTimeout();
            try {
                String id = "";
                List<Map<String, String>> added = call("/system/script/add", "=name=" + name,
                        "=source=" + source, "=policy=read,write,test", "=dont-require-permissions=no");
                if (!added.isEmpty()) id = added.get(added.size() - 1).getOrDefault("ret", "");
                // An id is "*" followed by hex digits, for example "*1A".
                if (!id.matches("\\*[0-9a-fA-F]+")) {
                    List<Map<String, String>> found = call("/system/script/print", "?name=" + name, "=.proplist=.id,name");
                    if (found.size() != 1 || !name.equals(found.get(0).get("name")))
                        throw new IOException("Temporary script identity uncertain");
                    id = found.get(0).getOrDefault(".id", "");
                    if (!id.matches("\\*[0-9a-fA-F]+")) throw new IOException("Temporary script ID invalid");
                }
                socket.setSoTimeout(90_000); call("/system/script/run", "=.id=" + id); socket.setSoTimeout(normalTimeout);
                call("/system/script/remove", "=.id=" + id);
            } catch (Exception e) {
                try { close(); } catch (IOException ignored) {}
                // The message names the script because it may still be on the router after a
                // partial failure.
                throw new IOException("Native upload interrupted. Sync the existing batch before retrying. Temporary script may remain: " + name);
            }
        }
    }
    /**
     * Every failure path above calls this, so after an error a new RouterApi is needed.
     */
    @Override public void close() throws IOException { socket.close(); }
}
