/*
 * Stand-in for a RouterOS router, a device that can't run here, written from what RouterApi and
 * Q4Setup send. It speaks the API's length-prefixed words on a TCP port and over TLS (the build's
 * key store, certificate for localhost), one session per connection, and keeps its menus as
 * tables in memory: print with ?key=value filters (?#| ORs the last two; the rest are ANDed) and
 * =.proplist=, add, set and remove by =.id=. Login checks the user and password it was given; in
 * legacy mode it answers with an MD5 challenge. It also acts as the device does where the code
 * waits for it: NTP synchronizes once enabled, export and backup make files, /import runs a file's
 * add and set lines, and a script run is counted.
 */
package standins;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLServerSocketFactory;

public final class RouterStandIn implements Closeable {
    /** Every command word received, in order, for tests to check what was sent. */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, List<Map<String, String>>> menus = new HashMap<>();
    private final String user, password;
    private final boolean challenge;
    private final ServerSocket plain, tls;
    private int ids;

    /** version as /system/resource reports it, for example "7.16.2 (stable)". */
    public RouterStandIn(String version, String user, String password, boolean challenge) throws IOException {
        this.user = user;
        this.password = password;
        this.challenge = challenge;
        add("/system/resource", "version", version);
        add("/ip/hotspot", "name", "hotspot1", "disabled", "false");
        add("/system/clock", "time-zone-name", "Europe/London", "time-zone-autodetect", "true");
        if (version.startsWith("6.")) {
            add("/system/ntp/client", "enabled", "false", "primary-ntp", "0.0.0.0", "secondary-ntp", "0.0.0.0",
                "server-dns-names", "", "last-update-from", "", "last-update-before", "");
            add("/system/package", "name", "system", "disabled", "false");
            add("/system/package", "name", "ntp", "disabled", "false");
        } else {
            add("/system/ntp/client", "enabled", "false", "mode", "unicast", "status", "stopped");
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        plain = new ServerSocket(0, 50, loopback);
        tls = SSLServerSocketFactory.getDefault().createServerSocket(0, 50, loopback);
        accept(plain, socket -> serve(socket.getInputStream(), socket.getOutputStream()));
        accept(tls, socket -> serve(socket.getInputStream(), socket.getOutputStream()));
    }

    public int port() { return plain.getLocalPort(); }

    public int tlsPort() { return tls.getLocalPort(); }

    @Override public void close() throws IOException {
        plain.close();
        tls.close();
    }

    interface Session { void run(Socket socket) throws IOException; }

    /** Runs each connection that the server accepts as its own session, on its own thread. */
    static void accept(ServerSocket server, Session session) {
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread running = new Thread(() -> {
                        try (Socket open = socket) { session.run(open); } catch (IOException ended) { }
                    });
                    running.setDaemon(true);
                    running.start();
                } catch (IOException closed) { }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** One API session on the given streams, until the peer disconnects. */
    public void serve(InputStream input, OutputStream output) throws IOException {
        InputStream in = new BufferedInputStream(input);
        OutputStream out = new BufferedOutputStream(output);
        boolean loggedIn = false;
        String seed = null;
        while (true) {
            List<String> words = sentence(in);
            if (words == null) return;
            if (words.isEmpty()) continue;
            String command = words.get(0), tag = null;
            Map<String, String> attributes = new LinkedHashMap<>();
            List<String> queries = new ArrayList<>();
            for (String word : words.subList(1, words.size())) {
                int eq = word.indexOf('=', 1);
                if (word.startsWith(".tag=")) tag = word.substring(5);
                else if (word.startsWith("?")) queries.add(word.substring(1));
                else if (word.startsWith("=") && eq > 0) attributes.put(word.substring(1, eq), word.substring(eq + 1));
            }
            commands.add(command);
            List<List<String>> reply;
            try {
                if (command.equals("/login") && challenge && !attributes.containsKey("response")) {
                    byte[] random = new byte[16];
                    new SecureRandom().nextBytes(random);
                    seed = HexFormat.of().formatHex(random);
                    reply = List.of(List.of("!done", "=ret=" + seed));
                } else if (command.equals("/login")) {
                    boolean valid = user.equals(attributes.get("name")) && (attributes.containsKey("response")
                        ? seed != null && attributes.get("response").equals("00" + digest(seed))
                        : password.equals(attributes.get("password")));
                    if (!valid) throw new IOException("invalid user name or password (6)");
                    loggedIn = true;
                    reply = done();
                } else if (!loggedIn) {
                    throw new IOException("not logged in");
                } else {
                    synchronized (this) { reply = answer(command, attributes, queries); }
                }
            } catch (IOException | RuntimeException error) {
                // The trap carries only a message word; RouterOS may also send a category word
                // with it.
                reply = List.of(List.of("!trap", "=message=" + error.getMessage()), List.of("!done"));
            }
            write(out, reply, tag);
        }
    }

    private String digest(String seed) throws IOException {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update((byte) 0);
            md5.update(password.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(md5.digest(HexFormat.of().parseHex(seed)));
        } catch (Exception error) { throw new IOException(error); }
    }

    private List<List<String>> answer(String command, Map<String, String> attributes, List<String> queries)
            throws IOException {
        String menu = command.substring(0, command.lastIndexOf('/'));
        switch (command) {
            // Unlike RouterOS, export writes only a placeholder line, backup/save makes an empty
            // file, and /file/read hands back a file's whole contents in one reply.
            case "/export": add("/file", "name", attributes.get("file") + ".rsc", "contents", "# export\n"); return done();
            case "/system/backup/save": add("/file", "name", attributes.get("name") + ".backup", "contents", ""); return done();
            case "/file/read": return List.of(List.of("!re", "=data=" + file(attributes.get("file"))), List.of("!done"));
            // RouterOS runs the file as a script; here each line must be one full-path API command
            // such as /ip/hotspot/add, and dry-run=yes runs nothing at all.
            case "/import": if (!"yes".equals(attributes.get("dry-run"))) run(file(attributes.get("file-name"))); return done();
            case "/system/script/run":
                // The script itself never runs, unlike on a device; only its run-count goes up,
                // starting at 1 when the row has none.
                row("/system/script", attributes.get(".id")).merge("run-count", "1", (a, b) -> "" + (Integer.parseInt(a) + 1));
                return done();
            default:
        }
        switch (command.substring(menu.length() + 1)) {
            case "print": return print(menu, attributes.get(".proplist"), queries);
            case "add": {
                String name = attributes.get("name");
                if (name != null && table(menu).stream().anyMatch(row -> name.equals(row.get("name"))))
                    throw new IOException("failure: item with such name already exists");
                Map<String, String> row = add(menu);
                row.putAll(attributes);
                return List.of(List.of("!done", "=ret=" + row.get(".id")));
            }
            case "set": {
                List<Map<String, String>> rows = table(menu);
                Map<String, String> row = attributes.containsKey(".id") ? row(menu, attributes.get(".id"))
                    : rows.size() == 1 ? rows.get(0) : null;
                if (row == null) throw new IOException("no such item");
                attributes.remove(".id");
                row.putAll(attributes);
                // A device synchronizes some time after NTP is enabled; here the row reads as
                // synchronized at once, through v7's status field or v6's last-update fields.
                if (menu.equals("/system/ntp/client") && ("yes".equals(row.get("enabled")) || "true".equals(row.get("enabled")))) {
                    if (row.containsKey("status")) row.put("status", "synchronized");
                    else { row.put("last-update-from", row.get("primary-ntp")); row.put("last-update-before", "5s"); }
                }
                return done();
            }
            case "remove": table(menu).remove(row(menu, attributes.get(".id"))); return done();
            default: throw new IOException("no such command");
        }
    }

    private List<List<String>> print(String menu, String proplist, List<String> queries) {
        List<List<String>> reply = new ArrayList<>();
        for (Map<String, String> row : table(menu)) {
            Deque<Boolean> stack = new ArrayDeque<>();
            for (String query : queries) {
                int eq = query.indexOf('=');
                // Only ?key=value tests and the | operation are evaluated; RouterOS's other query
                // forms (?key, ?-key, ?<, ?> and the !, & and . operations) are not.
                if (query.startsWith("#")) {
                    for (char operation : query.substring(1).toCharArray())
                        if (operation == '|') stack.push(stack.pop() | stack.pop());
                } else stack.push(query.substring(eq + 1).equals(row.get(query.substring(0, eq))));
            }
            if (stack.contains(false)) continue;
            List<String> sentence = new ArrayList<>(List.of("!re"));
            row.forEach((key, value) -> {
                if (proplist == null || Arrays.asList(proplist.split(",")).contains(key)) sentence.add("=" + key + "=" + value);
            });
            reply.add(sentence);
        }
        reply.add(List.of("!done"));
        return reply;
    }

    /** Runs an RSC file's "/menu/add key=value ..." and "/menu/set *ID key=value ..." lines. */
    private void run(String source) throws IOException {
        for (String line : source.split("\n")) {
            if (line.isBlank() || line.startsWith("#")) continue;
            List<String> words = new ArrayList<>();
            StringBuilder word = new StringBuilder();
            boolean quoted = false;
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (quoted && c == '\\') {
                    char escaped = line.charAt(++i);
                    word.append(escaped == 'n' ? '\n' : escaped == 'r' ? '\r' : escaped == 't' ? '\t' : escaped);
                } else if (c == '"') quoted = !quoted;
                else if (c == ' ' && !quoted) { words.add(word.toString()); word.setLength(0); }
                else word.append(c);
            }
            words.add(word.toString());
            Map<String, String> attributes = new LinkedHashMap<>();
            for (String item : words.subList(1, words.size())) {
                int eq = item.indexOf('=');
                if (item.startsWith("*")) attributes.put(".id", item);
                else if (eq > 0) attributes.put(item.substring(0, eq), item.substring(eq + 1));
            }
            answer(words.get(0), attributes, List.of());
        }
    }

    private List<Map<String, String>> table(String menu) { return menus.computeIfAbsent(menu, key -> new ArrayList<>()); }

    private Map<String, String> add(String menu, String... pairs) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put(".id", "*" + Integer.toHexString(++ids).toUpperCase());
        for (int i = 0; i < pairs.length; i += 2) row.put(pairs[i], pairs[i + 1]);
        table(menu).add(row);
        return row;
    }

    private Map<String, String> row(String menu, String id) throws IOException {
        for (Map<String, String> row : table(menu)) if (row.get(".id").equals(id)) return row;
        throw new IOException("no such item");
    }

    private String file(String name) throws IOException {
        for (Map<String, String> row : table("/file")) if (row.get("name").equals(name)) return row.get("contents");
        throw new IOException("no such file");
    }

    private static List<List<String>> done() { return List.of(List.of("!done")); }

    private static void write(OutputStream out, List<List<String>> reply, String tag) throws IOException {
        for (List<String> sentence : reply) {
            List<String> words = new ArrayList<>(sentence);
            if (tag != null) words.add(".tag=" + tag);
            for (String word : words) {
                byte[] bytes = word.getBytes(StandardCharsets.UTF_8);
                int n = bytes.length;
                if (n < 0x80) out.write(n);
                else if (n < 0x4000) { out.write(0x80 | n >> 8); out.write(n); }
                else if (n < 0x200000) { out.write(0xC0 | n >> 16); out.write(n >> 8); out.write(n); }
                else { out.write(0xE0 | n >> 24); out.write(n >> 16); out.write(n >> 8); out.write(n); }
                out.write(bytes);
            }
            out.write(0);
        }
        out.flush();
    }

    /** The words up to the empty one; null when the peer has gone. */
    private static List<String> sentence(InputStream in) throws IOException {
        List<String> words = new ArrayList<>();
        while (true) {
            int b = in.read();
            if (b < 0) return null;
            // RouterOS also has a five-byte length form after 0xF0; here any first byte from 0xE0
            // up is read as a four-byte length.
            int n = b < 0x80 ? b : b < 0xC0 ? (b & 0x3F) << 8 | next(in)
                : b < 0xE0 ? (b & 0x1F) << 16 | next(in) << 8 | next(in)
                : (b & 0x0F) << 24 | next(in) << 16 | next(in) << 8 | next(in);
            if (n == 0) return words;
            words.add(new String(in.readNBytes(n), StandardCharsets.UTF_8));
        }
    }

    private static int next(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) throw new EOFException();
        return b;
    }
}
