/*
 * Reads tagged comment strings and decides whether stored records may be removed or deleted. A tag
 * is "QHM:" plus a UUID, a colon, a 4 to 12 character alphanumeric kind and "|". Named numeric
 * fields are separated by "|". batch and number extract these values, and the delete check
 * compares the current tag with the expected batch.
 */
package com.melvenex.hotspot;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ArchiveRules {
    private static final Pattern TAG = Pattern.compile(
            "^QHM:([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}):([A-Za-z0-9]{4,12})\\|");

    static boolean removeMissing(String status, boolean exactBatchPresent) {
        // True only for status "sent" whose exact batch is absent; records with any other status
        // are never removed here.
        return "sent".equals(status) && !exactBatchPresent;
    }

    static String batch(String kind, String comment) {
        // A null comment counts as untagged. The UUID is returned only when the kind matches
        // exactly, case included, otherwise "". Example: a comment "QHM:<uuid>:user|..." gives the
        // UUID for kind "user" but "" for kind "sales".
        Matcher matcher = TAG.matcher(comment == null ? "" : comment);
        return matcher.find() && matcher.group(2).equals(kind) ? matcher.group(1) : "";
    }

    static long number(String comment, String name, long fallback) {
        if (comment == null) return fallback;
        // The name is quoted so regex characters stay literal, and the value must end at "|" or
        // the end of the string. "count=12|" yields 12, while "count=12x" does not match. Digits
        // beyond the long range make parseLong throw, and the fallback is returned.
        Matcher m = Pattern.compile("(?:^|\\|)" + Pattern.quote(name) + "=([0-9]+)(?:\\||$)").matcher(comment);
        if (m.find()) {
            try { return Long.parseLong(m.group(1)); } catch (NumberFormatException ignored) {}
        }
        return fallback;
    }

    /** Deletion needs a target id, matching usernames and servers, and either the expected id
     * (user vouchers) or the batch tag in the current comment. */
    static boolean safeDelete(String kind, String currentBatch, String currentComment,
                              String expectedId, String targetId, String targetUsername, String expectedUsername,
                              String targetServer, String expectedServer, boolean userVouchers) {
        // Objects.equals lets two null usernames match, but expectedServer must be non-null. In
        // the batch branch an empty currentBatch refuses, and an untagged comment yields "", so
        // only a real tag match allows deletion.
        if (targetId == null || targetId.isEmpty() || !Objects.equals(targetUsername, expectedUsername)
                || expectedServer == null || !Objects.equals(targetServer, expectedServer)) return false;
        return userVouchers
                ? (expectedId != null && expectedId.equals(targetId))
                : !currentBatch.isEmpty() && currentBatch.equals(batch(kind, currentComment));
    }
}
