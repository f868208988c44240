/*
 * Holds pure checks for the Q4 scheme. These recognize profile ids and the ownership marker in a
 * user's comment, and parse router version strings so features can be gated by major and minor
 * number. version feeds supported, ros6, calendar and fileInstall, and newProfile creates ids that
 * profile accepts.
 */
package com.melvenex.hotspot;

import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Q4Rules {

  /** Q4 profile identifier. */
  static boolean profile(String value) {
    // Requires "Q4-" followed by 32 lowercase hex digits, the form newProfile produces.
    return value != null && value.matches("Q4-[0-9a-f]{32}");
  }

  /** Q4 ownership marker stored in the user's comment. */
  static boolean tag(String name, String profile, String comment) {
    // All three must hold: a valid profile id, a nonempty ArchiveRules.batch result for the name
    // and comment, and a comment field q4 equal to "1".
    return profile(profile) && !ArchiveRules.batch(name, comment).isEmpty()
        && "1".equals(SalesRules.field(comment, "q4"));
  }

  static boolean owned(Map<String, String> user) {
    return tag(user.get("name"), user.get("profile"), user.get("comment"));
  }

  static int[] version(String value) {
    String text = value == null ? "" : value.trim();
    // Accepts "major.minor", with an optional third number and an optional parenthesized suffix.
    // Example: "7.15.3 (stable)" gives {7, 15}, while null or any other form gives {0, 0}.
    Matcher match = Pattern.compile("^([0-9]+)\\.([0-9]+)(?:\\.[0-9]+)?(?: \\([^)]*\\))?$").matcher(text);
    if (!match.matches()) return new int[] {0, 0};
    try {
      return new int[] {Integer.parseInt(match.group(1)), Integer.parseInt(match.group(2))};
    } catch (Exception ignored) {
      return new int[] {0, 0};
    }
  }

  static boolean supported(String version) {
    int major = version(version)[0];
    return major == 6 || major == 7;
  }

  static boolean ros6(String version) {
    return version(version)[0] == 6;
  }

  static boolean calendar(String version) {
    int[] v = version(version);
    // True for any 6.x and for 7.0 through 7.11.
    return v[0] == 6 || (v[0] == 7 && v[1] < 12);
  }

  static boolean fileInstall(String version) {
    int[] v = version(version);
    return v[0] == 7 && v[1] >= 16;
  }

  static String newProfile() {
    // UUID strings are lowercase hex, so removing the four dashes leaves exactly the 32 digits
    // that profile expects.
    return "Q4-" + UUID.randomUUID().toString().replace("-", "");
  }
}
