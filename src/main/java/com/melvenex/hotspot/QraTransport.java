/*
 * Opens an authenticated TLS connection to a QRA endpoint given by a secret link or a short code.
 * parse or parseShort validates the input into a fixed host, port, pin and token. connect then
 * matches the server certificate against the pin, sends the token and returns the open socket once
 * the server answers OK. Short codes carry no pin, so connect first fetches one through
 * resolvePin, which caches it in a static field shared by all instances.
 */
package com.melvenex.hotspot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class QraTransport {
  /** The setting qra.short.host points short codes at another bridge host, such as a test's. */
  private static final String SHORT_HOST = System.getProperty("qra.short.host", "203.0.113.10");
  private static final String PIN_URL = "https://qra.service.example/";
  /**
   * Written only inside synchronized resolvePin; volatile makes the cached pin visible to all
   * threads.
   */
  private static volatile String discoveredPin;

  /**
   * pin and token are 64 lowercase hex digits when set; pin is null only for short-code
   * transports.
   */
  final String host; final int port; final String pin; final String token;
  private QraTransport(String host, int port, String pin, String token) {
    this.host = host; this.port = port; this.pin = pin; this.token = token;
  }

  /**
   * Decodes a v1 short code (service port and a 16-byte id) and derives the
   * 256-bit connection token from the id.
   */
  static QraTransport parseShort(String code) throws java.io.IOException {
    try {
      // Expects "Q1-", five digits, "-", then 22 URL-safe Base64 characters. Null input also ends
      // up as the same IOException as any other bad code.
      if (!code.matches("Q1-[0-9]{5}-[A-Za-z0-9_-]{22}")) throw new IllegalArgumentException();
      int port = Integer.parseInt(code.substring(3, 8));
      if (port < 20001 || port > 39999) throw new IllegalArgumentException();
      String raw = code.substring(9);
      byte[] id = java.util.Base64.getUrlDecoder().decode(raw);
      // 22 Base64 characters carry 132 bits, so the re-encoding comparison rejects codes whose 4
      // spare bits are nonzero, leaving one spelling per id.
      if (id.length != 16
          || !java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(id).equals(raw))
        throw new IllegalArgumentException();
      java.security.MessageDigest sha = java.security.MessageDigest.getInstance("SHA-256");
      sha.update("QRA-short-v1:".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
      // Token is hex(id), 32 digits, followed by the first 32 hex digits of SHA-256 over
      // "QRA-short-v1:" plus the id, 64 digits in total.
      String digest = RouterApi.hex(sha.digest(id)).substring(0, 32);
      return new QraTransport(SHORT_HOST, port, null, RouterApi.hex(id) + digest);
    } catch (Exception e) {
      throw new java.io.IOException("Invalid QRA short code");
    }
  }

  /** Fetches the published service pin and caches it for the process once it is valid. */
  private static synchronized String resolvePin() throws java.io.IOException {
    // A failed fetch never sets the cache, so the next call tries again.
    if (discoveredPin != null) return discoveredPin;
    javax.net.ssl.HttpsURLConnection c =
        (javax.net.ssl.HttpsURLConnection) new java.net.URL(PIN_URL).openConnection();
    c.setInstanceFollowRedirects(false); c.setConnectTimeout(8000); c.setReadTimeout(8000);
    c.setUseCaches(false);
    try {
      int status = c.getResponseCode();
      String pin = c.getHeaderField("X-QRA-Pin");
      // The service signals readiness by answering 401 with an X-QRA-Pin header of 64 lowercase
      // hex digits; redirects are not followed, so this must come directly from PIN_URL.
      if (status != 401 || pin == null || !pin.matches("[0-9a-f]{64}")) {
        throw new java.io.IOException("QRA short-code service not ready");
      }
      return (discoveredPin = pin);
    } finally {
      c.disconnect();
    }
  }

  /** Validates a secret link; malformed input fails closed as an IOException. */
  static QraTransport parse(String link) throws java.io.IOException {
    if (link != null && link.trim().startsWith("Q1-")) return parseShort(link.trim());
    try {
      if (link == null || link.length() > 1024) throw new IllegalArgumentException();
      java.net.URI u = new java.net.URI(link.trim());
      String host = u.getHost(), query = u.getRawQuery();
      int port = u.getPort();
      // Requires scheme qra, a plain host, no user info, fragment or path, a port in 20001–39999
      // and a query. A missing port reads as -1 and fails the range check.
      if (!"qra".equals(u.getScheme()) || host == null
          || !host.matches("[A-Za-z0-9.-]{1,253}") || u.getRawUserInfo() != null
          || u.getRawFragment() != null || (u.getRawPath() != null && !u.getRawPath().isEmpty())
          || port < 20001 || port > 39999 || query == null)
        throw new IllegalArgumentException();
      Map<String, String> values = new HashMap<>();
      // The -1 limit keeps empty pieces, so a trailing or doubled "&" produces an empty pair that
      // fails below. eq < 1 also rejects an empty name.
      for (String pair : query.split("&", -1)) {
        int eq = pair.indexOf('=');
        if (eq < 1 || !pair.substring(eq + 1).matches("[0-9a-f]{64}")) throw new IllegalArgumentException();
        String name = pair.substring(0, eq);
        if (!"pin".equals(name) && !"token".equals(name)) throw new IllegalArgumentException();
        if (values.put(name, pair.substring(eq + 1)) != null) throw new IllegalArgumentException();
      }
      if (values.size() != 2) throw new IllegalArgumentException();
      return new QraTransport(host, port, values.get("pin"), values.get("token"));
    } catch (Exception e) {
      throw new java.io.IOException("Invalid QRA secret link");
    }
  }

  /**
   * Converts the 64-digit hex pin into the 32 bytes of a SHA-256 digest.
   */
  private byte[] expectedPin() {
    byte[] out = new byte[32];
    for (int i = 0; i < 32; i++)
      out[i] = (byte) Integer.parseInt(pin.substring(2 * i, 2 * i + 2), 16);
    return out;
  }

  void verifyCertificate(java.security.cert.X509Certificate certificate)
      throws java.security.cert.CertificateException {
    certificate.checkValidity();
    try {
      // The pin is the SHA-256 of the certificate's DER encoding; the certificate must also be
      // within its validity dates.
      if (!java.security.MessageDigest.isEqual(expectedPin(),
          java.security.MessageDigest.getInstance("SHA-256")
              .digest(certificate.getEncoded())))
        throw new java.security.cert.CertificateException("QRA certificate pin mismatch");
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new java.security.cert.CertificateException("SHA-256 unavailable", e);
    }
  }

  java.net.Socket connect() throws Exception {
    // Builds a pinned copy and connects through it. This instance keeps a null pin, so every call
    // passes through resolvePin, which returns the cached value after the first success.
    if (pin == null) return new QraTransport(host, port, resolvePin(), token).connect();
    javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS");
    javax.net.ssl.TrustManager[] trust = new javax.net.ssl.TrustManager[] {
      new javax.net.ssl.X509TrustManager() {
        @Override public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String type)
            throws java.security.cert.CertificateException {
          throw new java.security.cert.CertificateException("Unexpected client certificate");
        }
        @Override public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String type)
            throws java.security.cert.CertificateException {
          if (chain == null || chain.length == 0)
            throw new java.security.cert.CertificateException("Missing QRA certificate");
          // Only the leaf certificate, chain[0], is compared against the pin.
          verifyCertificate(chain[0]);
        }
        @Override public java.security.cert.X509Certificate[] getAcceptedIssuers() {
          return new java.security.cert.X509Certificate[0];
        }
      }
    };
    context.init(null, trust, null);
    java.net.Socket plain = new java.net.Socket();
    javax.net.ssl.SSLSocket socket = null;
    try {
      plain.setTcpNoDelay(true);
      // Uses an 8-second connect timeout. The 20-second read timeout also bounds the TLS handshake
      // on the wrapped socket, and autoClose makes closing the TLS socket close this one too.
      plain.connect(new java.net.InetSocketAddress(host, port), 8000);
      plain.setSoTimeout(20000);
      socket = (javax.net.ssl.SSLSocket) context.getSocketFactory()
          .createSocket(plain, host, port, true);
      ArrayList<String> protocols = new ArrayList<>();
      for (String protocol : socket.getSupportedProtocols())
        if ("TLSv1.2".equals(protocol) || "TLSv1.3".equals(protocol)) protocols.add(protocol);
      if (protocols.isEmpty()) throw new javax.net.ssl.SSLException("QRA requires TLS 1.2 or newer");
      socket.setEnabledProtocols(protocols.toArray(new String[0]));
      socket.setSoTimeout(20000);
      socket.startHandshake();
      // The session's peer certificate is checked again after the handshake, on top of the trust
      // manager's check.
      verifyCertificate((java.security.cert.X509Certificate)
          socket.getSession().getPeerCertificates()[0]);
      java.io.OutputStream out = socket.getOutputStream();
      out.write(("QRA1 " + token + "\n").getBytes(java.nio.charset.StandardCharsets.US_ASCII));
      out.flush();
      java.io.InputStream in = socket.getInputStream();
      // The reply must start with exactly 'O', 'K', '\n'; end of stream reads as -1 and counts as
      // refusal.
      if (in.read() != 'O' || in.read() != 'K' || in.read() != '\n')
        throw new java.io.IOException("QRA access denied or subscription inactive");
      return socket;
    } catch (Exception failure) {
      // Closes whichever socket exists, then rethrows the original failure. On success the caller
      // owns the returned socket.
      try { if (socket != null) socket.close(); else plain.close(); } catch (java.io.IOException ignored) {}
      throw failure;
    }
  }
}
