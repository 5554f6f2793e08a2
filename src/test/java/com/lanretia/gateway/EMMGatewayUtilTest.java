/*
 * Robolectric tests of EMMGatewayUtil against a local HTTPS TunnelGateway. setUp stores an account
 * in emm_account and each test stores the gateway's address in emm_config, then calls initGateway
 * and checks the callback order, the tokens left in emm_gateway and the request text the gateway
 * echoes back. Results are awaited by idling the main looper. tearDown calls destory, re-enables
 * HttpRequestUtil and stops the gateway, because that client state is static and would otherwise
 * carry into the next test.
 */
package com.lanretia.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lanretia.config.constant.ErrorCode;
import com.lanretia.gateway.callback.InitGatewayCallback;
import com.lanretia.gateway.exception.GatewayException;
import com.lanretia.sandbox.EMMInternalUtil;
import com.lanretia.sandbox.container.DataContainer;
import com.seldarex.sdk.HttpRequestUtil;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tunnel.TunnelGateway;

@RunWith(RobolectricTestRunner.class)
public class EMMGatewayUtilTest {

  private Context context;
  /**
   * Null in tests that never start a gateway, which is why tearDown checks it.
   */
  private TunnelGateway gateway;

  /** Records the callbacks in the order they came. */
  private static final class Recorder implements InitGatewayCallback {
    /**
     * onStart is recorded first and one result follows, so two entries mean the init has finished.
     */
    final List<String> calls = new ArrayList<>();

    @Override public void onSuccess() { calls.add("success"); }
    @Override public void onFailure(int status, String msg) { calls.add("failure " + status + " " + msg); }
    @Override public void onError(int status, String msg) { calls.add("error " + status + " " + msg); }
    @Override public void onStart(boolean isConnected) { calls.add("start " + isConnected); }

    /** Idles the main looper until the result callback has come. */
    List<String> await() throws InterruptedException {
      // Polls at most 1000 rounds of about 10 ms, roughly ten seconds; on timeout it returns the
      // partial list, so the caller's assertEquals fails and shows what did arrive.
      for (int i = 0; i < 1000 && calls.size() < 2; i++) {
        // Runs the tasks posted to the main looper, where the callbacks are delivered; the sleep
        // gives the background login time to finish.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
      }
      return calls;
    }
  }

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    // alice with token-a is the only account that startGateway's gateway accepts, so default
    // logins succeed.
    storeAccount("alice", "token-a", "device-1");
  }

  @After
  public void tearDown() {
    EMMGatewayUtil.destory();
    // Undoes the HttpRequestUtil.disable in initGatewayReportsTransportErrors; otherwise later
    // tests would find the tunnel disabled.
    HttpRequestUtil.enable();
    if (gateway != null) {
      gateway.stop();
    }
  }

  private void storeAccount(String user, String token, String devId) {
    DataContainer account = EMMInternalUtil.getDataContainer(context, "emm_account");
    account.put("username", user);
    account.put("token", token);
    account.put("device_id", devId);
  }

  private void startGateway(Set<String> closedApps) throws Exception {
    // checkLogins is true, so every request after the login must carry the headers and cookie of
    // an issued verify_string.
    gateway = new TunnelGateway(Collections.singletonMap("alice", "token-a"), closedApps, true);
    storeServer(gateway.start());
  }

  /**
   * Writes the address under serverip and gateway_server_port in emm_config, the keys these tests
   * rely on initGateway reading.
   */
  private void storeServer(int port) {
    DataContainer config = EMMInternalUtil.getDataContainer(context, "emm_config");
    config.put("serverip", "127.0.0.1");
    config.put("gateway_server_port", String.valueOf(port));
  }

  /**
   * A successful init leaves http_token or socket_token in the emm_gateway container; this reads
   * them back.
   */
  private String gatewayValue(String key) {
    return EMMInternalUtil.getDataContainer(context, "emm_gateway").get(key);
  }

  private static String read(HttpResponse response) throws Exception {
    // Asserts 200 first, so a refused request fails here instead of being compared as body text.
    assertEquals(200, response.getStatusLine().getStatusCode());
    return EntityUtils.toString(response.getEntity(), "UTF-8");
  }

  private static File tempFile(String content) throws Exception {
    File file = File.createTempFile("upload", ".txt");
    file.deleteOnExit();
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  @Test
  public void initGatewayLogsInAndKeepsHttpToken() throws Exception {
    login();
    // issued confirms that the stored http_token is a value this gateway handed out, not just any
    // non-null string.
    assertTrue(gateway.issued(gatewayValue("http_token")));
  }

  @Test
  public void initGatewayReportsRejectedLogins() throws Exception {
    // Closing this package's channel makes the gateway answer status 7001 with an empty msg; the
    // expected fixed message therefore comes from EMMGatewayUtil, not from the gateway.
    startGateway(Set.of(context.getPackageName()));
    Recorder closed = new Recorder();
    EMMGatewayUtil.initGateway(context, closed);
    assertEquals(List.of("start true", "failure 7001 本应用安全通道已关闭，请联系管理员"), closed.await());

    storeAccount("alice", "wrong-token", "device-1");
    Recorder wrongToken = new Recorder();
    EMMGatewayUtil.initGateway(context, wrongToken);
    // For a wrong token the gateway's own status 4001 and its message pass through unchanged.
    assertEquals(List.of("start true",
        "failure " + TunnelGateway.REJECTED + " " + TunnelGateway.REJECTED_MSG), wrongToken.await());
    // Neither refused login stores an http_token.
    assertNull(gatewayValue("http_token"));
  }

  @Test
  public void initGatewayReportsTransportErrors() throws Exception {
    int port;
    // Binding port 0 gets a free port, and closing the socket leaves nothing listening there, so
    // the connect is refused and reported as -9.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    storeServer(port);
    Recorder recorder = new Recorder();
    EMMGatewayUtil.initGateway(context, recorder);
    assertEquals(List.of("start true", "error -9 " + ErrorCode.getMsg(-9)), recorder.await());

    startGateway(Collections.emptySet());
    // start points the JVM's trust store system properties at this gateway's key store, replacing
    // those of the first gateway.
    TunnelGateway other = new TunnelGateway(Map.of(), Set.of(), true, "gateway.test");
    int otherPort = other.start(); // from here on, only the key of gateway.test is trusted
    Recorder untrusted = new Recorder();
    EMMGatewayUtil.initGateway(context, untrusted);
    // A TLS trust failure has no code of its own: it comes as status 0, whose message is the
    // generic unknown-error text.
    assertEquals(List.of("start true", "error 0 " + ErrorCode.getMsg(0)), untrusted.await());

    storeServer(otherPort); // its certificate names gateway.test, not this host
    Recorder otherHost = new Recorder();
    EMMGatewayUtil.initGateway(context, otherHost);
    // A certificate issued to the wrong host name also gives status 0.
    assertEquals(List.of("start true", "error 0 " + ErrorCode.getMsg(0)), otherHost.await());
    other.stop();

    HttpRequestUtil.disable();
    Recorder disabled = new Recorder();
    EMMGatewayUtil.initGateway(context, disabled);
    // Once the tunnel is disabled, the exception's message reaches onError with status 0, while
    // onStart still reports true.
    assertEquals(List.of("start true", "error 0 tunnel is disabled"), disabled.await());
  }

  @Test
  public void initGatewayWithEmptyCredentialsFailsAtOnce() {
    // Each row blanks one of username, token and device ID.
    for (String[] account : new String[][] {{"", "t", "d"}, {"u", "", "d"}, {"u", "t", ""}}) {
      storeAccount(account[0], account[1], account[2]);
      Recorder recorder = new Recorder();
      // Both overloads return null and call onError with -3 synchronously, with no onStart, so
      // calls is checked directly without await.
      assertNull(EMMGatewayUtil.initGateway(context, recorder));
      assertNull(EMMGatewayUtil.initGateway(context, "app", recorder));
      assertEquals(Collections.nCopies(2, "error -3 " + ErrorCode.getMsg(-3)), recorder.calls);
    }
  }

  @Test
  public void sessionInitKeepsSocketTokenAndLeavesSharedClient() throws Exception {
    startGateway(Collections.emptySet());
    Recorder recorder = new Recorder();
    // The overload with an app ID stores a socket_token instead of an http_token; issued accepts
    // either kind.
    EMMGatewayUtil.initGateway(context, "com.example.mail", recorder);
    assertEquals(List.of("start true", "success"), recorder.await());
    assertTrue(gateway.issued(gatewayValue("socket_token")));
    // That init does not open the shared client that get uses, so get still throws.
    assertThrows(GatewayException.class, () -> EMMGatewayUtil.get("/app/inbox"));
  }

  /**
   * Request methods need a completed default init, so each request test starts here.
   */
  private void login() throws Exception {
    startGateway(Collections.emptySet());
    Recorder recorder = new Recorder();
    EMMGatewayUtil.initGateway(context, recorder);
    assertEquals(List.of("start true", "success"), recorder.await());
  }

  @Test
  public void getCarriesLoginHeadersAndCallerHeaders() throws Exception {
    login();
    String echo = read(EMMGatewayUtil.get("/app/list?page=2", Map.of("X-Trace", "t-1")));
    assertTrue(echo, echo.startsWith("GET /app/list?page=2\n"));
    // The gateway's header map writes names with only the first letter upper case, hence X-trace.
    assertTrue(echo, echo.contains("X-trace: t-1\n"));
    // The verify_* headers come from the stored account and the package name, and the gateway
    // matches them against the login.
    assertTrue(echo, echo.contains("Verify_user: alice\n"));
    assertTrue(echo, echo.contains("Verify_devid: device-1\n"));
    assertTrue(echo, echo.contains("Verify_appid: " + context.getPackageName() + "\n"));
    assertTrue(read(EMMGatewayUtil.get("/app/ping")).startsWith("GET /app/ping\n"));
  }

  @Test
  public void postSendsForms() throws Exception {
    login();
    Map<String, Object> datas = new LinkedHashMap<>();
    // An Object[] value is sent as one pair per element; the LinkedHashMap keeps the field order
    // so that the exact body can be asserted.
    datas.put("tag", new Object[] {"a", "b"});
    datas.put("name", "张三");
    String form = read(EMMGatewayUtil.post("/app/save", datas));
    assertTrue(form, form.startsWith("POST /app/save\n"));
    assertTrue(form, form.contains("Content-type: application/x-www-form-urlencoded"));
    // The name value is percent-encoded from its UTF-8 bytes.
    assertTrue(form, form.endsWith("\n\ntag=a&tag=b&name=%E5%BC%A0%E4%B8%89"));

    assertTrue(read(EMMGatewayUtil.post("/app/touch")).startsWith("POST /app/touch\n"));

    String withHeader = read(EMMGatewayUtil.post("/app/save", Map.of("X-Trace", "t-2"), datas));
    assertTrue(withHeader, withHeader.contains("X-trace: t-2\n"));
    assertTrue(withHeader, withHeader.endsWith("\n\ntag=a&tag=b&name=%E5%BC%A0%E4%B8%89"));
  }

  @Test
  public void uploadSendsFieldsAndReadableFiles() throws Exception {
    login();
    File file = tempFile("quarterly numbers");
    Map<String, File> files = new LinkedHashMap<>();
    files.put("doc", file);
    // A file that does not exist is left out of the upload, not reported as an error.
    files.put("missing", new File(file.getParent(), "no-such-file.txt"));
    String echo = read(EMMGatewayUtil.upload("/app/upload", null, Map.of("title", "第三季度"), files));
    assertTrue(echo, echo.contains("name=\"title\""));
    assertTrue(echo, echo.contains("\r\n\r\n第三季度\r\n"));
    assertTrue(echo, echo.contains("name=\"doc\"; filename=\"" + file.getName() + "\""));
    assertTrue(echo, echo.contains("\r\n\r\nquarterly numbers\r\n"));
    assertFalse(echo, echo.contains("name=\"missing\""));
  }

  @Test
  public void uploadSendsXmasJsonAndUpFiles() throws Exception {
    login();
    File first = tempFile("one");
    File second = tempFile("two");
    // The JSON goes in a part named xmas-json and each path in its own upFile part; the last
    // argument is a charset and may be null.
    String echo = read(EMMGatewayUtil.upload("/app/files", null, "{\"folder\":\"文档\"}",
        new String[] {first.getPath(), second.getPath()}, null));
    assertTrue(echo, echo.contains("name=\"xmas-json\"\r\nContent-Type: text/plain; charset=UTF-8"
        + "\r\nContent-Transfer-Encoding: 8bit\r\n\r\n{\"folder\":\"文档\"}\r\n"));
    assertTrue(echo, echo.contains("name=\"upFile\"; filename=\"" + first.getName() + "\""));
    assertTrue(echo, echo.contains("name=\"upFile\"; filename=\"" + second.getName() + "\""));
    assertTrue(echo, echo.contains("\r\n\r\ntwo\r\n"));
    String encoded = read(EMMGatewayUtil.upload("/app/files", null, null, new String[] {first.getPath()}, "UTF-8"));
    assertTrue(encoded, encoded.contains("name=\"upFile\"; filename=\"" + first.getName() + "\""));
  }

  @Test
  public void gatewayStateComesFromTheEmmClient() {
    EMMInternalUtil.getDataContainer(context, "emm_gateway").put("com.example.mail", "true");
    assertTrue(EMMGatewayUtil.getGateWayState(context, "com.example.mail"));
    assertFalse(EMMGatewayUtil.getGateWayState(context, "com.example.chat"));
    // The broadcast action is the fixed prefix plus the package name; a null context gives an
    // empty string.
    assertEquals("com.mdm.netgateway." + context.getPackageName(),
        EMMGatewayUtil.getGatewayStateAction(context));
    assertEquals("", EMMGatewayUtil.getGatewayStateAction(null));
    assertEquals("RESULT_PARAM", EMMGatewayUtil.getGatewayStateActionParam());
  }

  @Test
  public void destoryClosesTheGatewayUntilNextInit() throws Exception {
    login();
    // destory returns true after a login, and every request then throws until initGateway succeeds
    // again.
    assertTrue(EMMGatewayUtil.destory());
    assertThrows(GatewayException.class, () -> EMMGatewayUtil.get("/app/list"));
    assertThrows(GatewayException.class, () -> EMMGatewayUtil.post("/app/save"));
  }
}
