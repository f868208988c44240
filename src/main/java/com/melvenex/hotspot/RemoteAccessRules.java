/*
 * Decides whether a host and port may be reached remotely, and keeps the API port and SSH
 * forwarding settings consistent with the selected mode; each method stands alone.
 */
package com.melvenex.hotspot;

/** Side-effect-free remote-access decisions. */
final class RemoteAccessRules {

  /** Remote access is allowed when enabled and either unrestricted or aimed at the QRA bridge port range. */
  static boolean remote(boolean remote, boolean remoteAll, String host, int port) {
    // Without remoteAll, only qra.service.example, in any letter case, on ports 40001 to 40200 is
    // allowed.
    return remote && (remoteAll || ("qra.service.example".equalsIgnoreCase(host) && port >= 40001 && port <= 40200));
  }

  /** Keeps a custom current port; otherwise uses the fallback unless it is a default API port. */
  static String remotePort(String current, String fallback) {
    String value = current == null ? "" : current.trim();
    String safe = fallback == null ? "" : fallback.trim();
    if (value.isEmpty() || value.equals("8728") || value.equals("8729"))
      return safe.equals("8728") || safe.equals("8729") ? "" : safe;
    return value;
  }

  /** Checks the port range and that the port fits the selected mode. */
  static boolean valid(boolean remote, boolean tlsOnly, int port) {
    // tlsOnly needs remote; remote mode rejects 8728 and local mode rejects 8729. Example: port
    // 8729 with remote false is invalid.
    return port >= 1 && port <= 65535 && (!tlsOnly || remote)
        && (!remote || port != 8728) && (remote || port != 8729);
  }

  /** The local forwarding port must be in range and differ from the remote port. */
  static boolean validSsh(int localPort, int remotePort) {
    return localPort >= 1 && localPort <= 65535 && localPort != remotePort;
  }
}
