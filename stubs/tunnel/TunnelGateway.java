/*
 * Stand-in for the enterprise's tunnel gateway server, which can't be had here. It logs accounts in
 * at /TunnelGateway/auth as the SDK's TunnelClient expects, checks the verify_* headers and the token
 * cookie of every other request, and relays it to an echo backend. HTTPS on 127.0.0.1, with a
 * self-signed key for localhost (or a given host name) that the JDK's keytool makes at start;
 * while it runs, this JVM trusts that key, as an EMM-managed device trusts its enterprise's
 * certificate.
 */
package tunnel;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class TunnelGateway {

  /** Status of an accepted login. */
  public static final int OK = 2000;
  /** Status of a login with an unknown user or a wrong token. */
  public static final int REJECTED = 4001;
  public static final String REJECTED_MSG = "用户名或令牌错误";
  /** Status of a login to an app whose channel is closed; its msg is empty. */
  public static final int CLOSED = 7001;

  private static final char[] PASSWORD = "tunnel-gateway".toCharArray();
  private static final Map<String, File> keyStoreFiles = new HashMap<>();

  private final Map<String, String> accounts;
  private final Set<String> closedApps;
  private final boolean checkLogins;
  private final String certHost;
  /** verify_string to "user devid appid" of the login that got it. */
  private final Map<String, String> logins = new ConcurrentHashMap<>();
  private final Set<String> sessionIds = ConcurrentHashMap.newKeySet();
  private HttpsServer server;

  /**
   * @param accounts user name to EMM token, the logins it accepts
   * @param closedApps app IDs whose channel is closed
   * @param checkLogins whether requests other than the login need a verify_string it issued
   */
  public TunnelGateway(Map<String, String> accounts, Set<String> closedApps, boolean checkLogins) {
    this(accounts, closedApps, checkLogins, "localhost");
  }

  /** @param certHost the host name that its certificate is issued to */
  public TunnelGateway(Map<String, String> accounts, Set<String> closedApps, boolean checkLogins,
      String certHost) {
    this.accounts = accounts;
    this.closedApps = closedApps;
    this.checkLogins = checkLogins;
    this.certHost = certHost;
  }

  /** @return the port it listens on */
  public int start() throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    File keyStore = keyStore(certHost);
    try (InputStream in = new FileInputStream(keyStore)) {
      ks.load(in, PASSWORD);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, PASSWORD);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);

    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/TunnelGateway/auth", this::auth);
    server.createContext("/", this::relay);
    server.start();
    System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
    System.clearProperty("javax.net.ssl.trustStore");
    System.clearProperty("javax.net.ssl.trustStoreType");
    System.clearProperty("javax.net.ssl.trustStorePassword");
  }

  /** @return whether it issued this verify_string or session_id */
  public boolean issued(String value) {
    return value != null && (logins.containsKey(value) || sessionIds.contains(value));
  }

  private static synchronized File keyStore(String host) throws Exception {
    File keyStoreFile = keyStoreFiles.get(host);
    if (keyStoreFile == null) {
      File dir = Files.createTempDirectory("tunnel-gateway").toFile();
      File file = new File(dir, "gateway.p12");
      String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
      Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "gateway", "-keyalg", "RSA",
          "-keysize", "2048", "-validity", "2", "-dname", "CN=" + host, "-storetype", "PKCS12",
          "-keystore", file.getPath(), "-storepass", new String(PASSWORD))
          .redirectErrorStream(true).start();
      p.getInputStream().readAllBytes();
      if (p.waitFor() != 0) {
        throw new IOException("keytool failed");
      }
      file.deleteOnExit();
      dir.deleteOnExit();
      keyStoreFile = file;
      keyStoreFiles.put(host, file);
    }
    return keyStoreFile;
  }

  private void auth(HttpExchange ex) throws IOException {
    Map<String, String> form = parseForm(new String(readBody(ex), StandardCharsets.UTF_8));
    String user = form.get("uname");
    String appId = form.get("appid");
    JSONObject message = new JSONObject();
    JSONObject body = new JSONObject();
    try {
      if (user == null || !accounts.containsKey(user) || !accounts.get(user).equals(form.get("ca"))) {
        message.put("status", REJECTED).put("msg", REJECTED_MSG);
      } else if (closedApps.contains(appId)) {
        message.put("status", CLOSED).put("msg", "");
      } else {
        String verifyString = UUID.randomUUID().toString();
        logins.put(verifyString, user + " " + form.get("devid") + " " + appId);
        ex.getResponseHeaders().add("verify_string", verifyString);
        message.put("status", OK).put("msg", "登录成功");
        if ("1".equals(form.get("authtype"))) {
          String sessionId = UUID.randomUUID().toString();
          sessionIds.add(sessionId);
          body.put("session_id", sessionId);
        }
      }
      body.put("message", message);
    } catch (org.json.JSONException e) {
      throw new IOException(e);
    }
    respond(ex, 200, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
  }

  /** Checks the login headers and cookie, then answers as the echo backend. */
  private void relay(HttpExchange ex) throws IOException {
    byte[] body = readBody(ex);
    Headers h = ex.getRequestHeaders();
    String verifyString = h.getFirst("verify_string");
    if (checkLogins && (verifyString == null || !logins.containsKey(verifyString)
        || !logins.get(verifyString).equals(h.getFirst("verify_user") + " "
            + h.getFirst("verify_devid") + " " + h.getFirst("verify_appid"))
        || !("token=" + verifyString).equals(h.getFirst("Cookie")))) {
      respond(ex, 401, "text/plain", "not logged in".getBytes(StandardCharsets.UTF_8));
      return;
    }
    ByteArrayOutputStream echo = new ByteArrayOutputStream();
    StringBuilder head = new StringBuilder(ex.getRequestMethod()).append(' ')
        .append(ex.getRequestURI()).append('\n');
    for (Map.Entry<String, List<String>> e : new TreeMap<>(h).entrySet()) {
      for (String v : e.getValue()) {
        head.append(e.getKey()).append(": ").append(v).append('\n');
      }
    }
    echo.write(head.append('\n').toString().getBytes(StandardCharsets.UTF_8));
    echo.write(body);
    respond(ex, 200, "application/octet-stream", echo.toByteArray());
  }

  private static Map<String, String> parseForm(String form) {
    Map<String, String> values = new HashMap<>();
    for (String pair : form.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return values;
  }

  private static byte[] readBody(HttpExchange ex) throws IOException {
    try (InputStream in = ex.getRequestBody()) {
      return in.readAllBytes();
    }
  }

  private static void respond(HttpExchange ex, int status, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().add("Content-Type", type);
    ex.sendResponseHeaders(status, body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }
}
