/*
 * Checks that a stored package script still ends with its managed suffix and that the text before
 * it matches the expected content, returning that text for restoring.
 */
package com.melvenex.hotspot;

/** Validation for restoring package scripts. */
final class RepairRules {
  static final String META = "# QHM31-PACKAGE ";

  static String normalized(String value) {
    // Line endings are unified before trimming, so CRLF, CR and LF texts compare equal.
    return value == null ? "" : value.replace("\r\n", "\n").replace("\r", "\n").trim();
  }

  /**
   * Returns the source without its managed suffix when that part matches the
   * expected content (the canonical text in ABSOLUTE mode, otherwise the body
   * after an optional package header line), or null.
   */
  static String restore(String mode, String source, String body, String canonical,
      String managedSuffix) {
    String current = normalized(source), suffix = normalized(managedSuffix);
    // The suffix must be nonempty and must follow a newline at the end of the script.
    if (suffix.isEmpty() || !current.endsWith("\n" + suffix)) return null;
    String restored = current.substring(0, current.length() - suffix.length() - 1).trim();
    if ("ABSOLUTE".equals(mode)) return restored.equals(normalized(canonical)) ? restored : null;
    String managed = restored;
    if (managed.startsWith(META)) {
      int newline = managed.indexOf('\n');
      // A header line with nothing after it leaves no body to compare, so it fails.
      if (newline < 0) return null;
      managed = managed.substring(newline + 1);
    }
    // The returned text keeps any header line. Example: "# QHM31-PACKAGE x\nA\nS" with suffix "S"
    // and body "A" returns "# QHM31-PACKAGE x\nA".
    return normalized(managed).equals(normalized(body)) ? restored : null;
  }
}
