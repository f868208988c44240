/*
 * Builds router script text that adds hotspot users in bulk while skipping names that already
 * exist. sources validates each argument window through line, which checks the seven fields and
 * emits one script line that looks the name up in the index built by INDEX_HEADER, adds the user
 * only if it is absent and then marks the name as present. The lines are packed into one or more
 * scripts. Each script starts with a fresh copy of the header and stays within MAX_SOURCE_BYTES,
 * so each can run on its own.
 */
package com.melvenex.hotspot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class NativeVoucherBatch {
    /**
     * Every line from line reads qIndex, qKey and qSkipped, so this header must come before the
     * lines in each script, as sources ensures.
     */
    static final String INDEX_HEADER = ":local qRows [/ip/hotspot/user/print as-value proplist=name];\n"
        + ":local qIndex [:toarray \"\"];\n:local qKey \"\";\n:local qSkipped 0;\n"
        + ":foreach qRow in=$qRows do={ :set qKey [:tostr ($qRow->\"name\")]; :set ($qIndex->$qKey) true; }\n";
    static final int MAX = 100;
    static final int MAX_SOURCE_BYTES = 48 * 1024;
    private static final List<String> FIELDS = Arrays.asList("name", "password", "profile", "server", "limit-uptime",
        "limit-bytes-total", "comment");

    private NativeVoucherBatch() {
    }

    /**
     * Backslashes are escaped before quotes and dollar signs so that the backslashes added by
     * later steps are not doubled again. Escaping the dollar sign stops values from expanding
     * script variables: a$b becomes "a\$b".
     */
    static String quote(String value) throws IOException {
        if (value == null || value.length() > 2048 || value.chars().anyMatch(i -> i < 32 || i > 126))
            throw new IOException("Unsupported voucher field in native bulk");
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$") + "\"";
    }

    static String line(String[] arguments) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String argument : arguments) {
            // Each argument must look like =field=value, and searching from index 1 skips the
            // leading '='. separator < 2 rejects an empty field name such as "==x", and a non-null
            // result from put means the field was repeated.
            int separator = argument.indexOf('=', 1);
            if (!argument.startsWith("=") || separator < 2 || !FIELDS.contains(argument.substring(1, separator))
                || fields.put(argument.substring(1, separator), argument.substring(separator + 1)) != null)
                throw new IOException("Invalid native voucher argument");
        }
        // Only known fields get in and none repeat, so a count equal to FIELDS.size() means all
        // seven are present.
        if (fields.size() != FIELDS.size()) throw new IOException("Missing native voucher fields");
        String name = fields.get("name");
        String profile = fields.get("profile");
        String password = fields.get("password");
        // The password may be empty, while limit-bytes-total must be 1 to 19 digits.
        if (!name.matches("[A-Za-z0-9]{4,12}") || !password.matches("[A-Za-z0-9]{0,12}") || !Q4Rules.profile(profile)
            || !Q4Rules.tag(name, profile, fields.get("comment"))
            || !fields.get("limit-bytes-total").matches("[0-9]{1,19}"))
            throw new IOException("Invalid Q4 voucher fields");
        StringBuilder line = new StringBuilder(":set qKey ").append(quote(name))
            .append("; :if (($qIndex->$qKey) = true) do={ :set qSkipped ($qSkipped + 1); } else={ /ip/hotspot/user/add");
        for (String field : FIELDS)
            line.append(' ').append(field).append('=').append(field.equals("name") ? "$qKey" : quote(fields.get(field)));
        // Marking the key after the add makes a later line with the same name in the same script
        // count as skipped.
        return line.append("; :set ($qIndex->$qKey) true; }\n").toString();
    }

    static List<String> sources(List<String[]> windows) throws IOException {
        // A batch must hold between 1 and MAX windows.
        if (windows.isEmpty() || windows.size() > MAX) throw new IOException("Invalid native window");
        Set<String> names = new HashSet<>();
        List<String> sources = new ArrayList<>();
        StringBuilder source = new StringBuilder(INDEX_HEADER);
        int headerBytes = INDEX_HEADER.getBytes(StandardCharsets.UTF_8).length;
        int sourceBytes = headerBytes;
        for (String[] window : windows) {
            String lineSource = line(window);
            // The duplicate check compares the raw "=name=..." argument. line has already proved
            // that exactly one name field exists.
            if (!names.add(Arrays.stream(window).filter(value -> value.startsWith("=name="))
                .findFirst().orElseThrow(() -> new IOException("Missing name"))))
                throw new IOException("Duplicate queued voucher");
            int lineBytes = lineSource.getBytes(StandardCharsets.UTF_8).length;
            // A line too large even for a fresh script fails the whole batch, because a line is
            // never split.
            if (lineBytes + headerBytes > MAX_SOURCE_BYTES) throw new IOException("Native voucher source too large");
            // When the line would overflow the current script, that script is closed and a new one
            // is started from the header. For example, 49000 current bytes plus a 200-byte line
            // exceeds 49152.
            if (sourceBytes + lineBytes > MAX_SOURCE_BYTES) {
                sources.add(source.toString());
                source.setLength(0);
                source.append(INDEX_HEADER);
                sourceBytes = headerBytes;
            }
            source.append(lineSource);
            sourceBytes += lineBytes;
        }
        // windows is never empty, so at least one script is always returned.
        if (sourceBytes > headerBytes) sources.add(source.toString());
        return sources;
    }
}
