/*
 * Tests the static HttpRequestUtil client directly against a local TunnelGateway: account login
 * through init and the verify_string it keeps, requests that reuse that login, the mail variants
 * that post raw bytes, and the disable/enable switch. Since the client's state is static, tearDown
 * re-enables and destroys it and stops the gateway after every test.
 */
package com.seldarex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lanretia.gateway.entity.GatewayResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tunnel.TunnelGateway;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestUtilTest {

  private TunnelGateway gateway;

  @After
  public void tearDown() {
    HttpRequestUtil.enable();
    HttpRequestUtil.destroy();
    gateway.stop();
  }

  private int startGateway(boolean checkLogins) throws Exception {
    // The second account has a non-ASCII user name, to check that it survives the login form
    // intact.
    gateway = new TunnelGateway(Map.of("bob", "token-b", "小明", "token-x"), Collections.emptySet(), checkLogins);
    return gateway.start();
  }

  private static String read(HttpResponse response) throws Exception {
    return response.getStatusLine().getStatusCode() + " " + EntityUtils.toString(response.getEntity(), "UTF-8");
  }

  @Test
  public void initLogsInWithAccountOnly() throws Exception {
    int port = startGateway(true);
    GatewayResponse loggedIn = HttpRequestUtil.init("127.0.0.1", port, "bob", "app.mail", "token-b", "dev-9");
    assertEquals(2000, loggedIn.status);
    assertTrue(gateway.issued(HttpRequestUtil.verify_string()));
    // The returned verify_string is the same one the client keeps for later requests.
    assertEquals(loggedIn.verify_string, HttpRequestUtil.verify_string());
    assertTrue(read(HttpRequestUtil.get("/inbox")).startsWith("200 GET /inbox\n"));

    // This init sends no account, so the gateway refuses it in the body (status 4001) while the
    // HTTP status is still 200.
    GatewayResponse anonymous = HttpRequestUtil.init("127.0.0.1", port, 10, "app.mail");
    assertEquals(200, anonymous.http_status);
    assertEquals(TunnelGateway.REJECTED, anonymous.status);
    assertEquals(TunnelGateway.REJECTED_MSG, anonymous.msg);
    assertNull(anonymous.verify_string);
    // After the refused init no usable login is left, so get fails with an IOException.
    assertThrows(IOException.class, () -> HttpRequestUtil.get("/inbox"));

    assertEquals(2000, HttpRequestUtil.init("127.0.0.1", port, "小明", "app.mail", "token-x", "dev-9").status);
  }

  @Test
  public void initMailPostsRawBytes() throws Exception {
    // With checkLogins false the gateway relays requests without checking login headers.
    int port = startGateway(false);
    assertEquals(2000, HttpRequestUtil.init_mail("127.0.0.1", port, 10, "app.mail").http_status);
    byte[] mail = "From: bob\r\nSubject: 你好\r\n\r\nbody".getBytes(StandardCharsets.UTF_8);
    String echo = read(HttpRequestUtil.post_mail("/mail/send", Map.of("X-Mail", "1"), mail));
    assertTrue(echo, echo.startsWith("200 POST /mail/send\n"));
    assertTrue(echo, echo.contains("X-mail: 1\n"));
    // The body comes back byte for byte, CRLFs and UTF-8 text included.
    assertTrue(echo, echo.endsWith("\n\n" + new String(mail, StandardCharsets.UTF_8)));
  }

  @Test
  public void disableBlocksTheTunnelUntilEnabled() throws Exception {
    int port = startGateway(true);
    HttpRequestUtil.init("127.0.0.1", port, "bob", "app.mail", "token-b", "dev-9");
    HttpRequestUtil.disable();
    assertThrows(TunnelDisabledException.class,
        () -> HttpRequestUtil.init("127.0.0.1", port, "bob", "app.mail", "token-b", "dev-9"));
    assertThrows(TunnelDisabledException.class, () -> HttpRequestUtil.get("/inbox"));
    assertThrows(TunnelDisabledException.class, () -> HttpRequestUtil.post("/inbox", Map.of("a", "1")));
    // Even with all-null arguments upload throws TunnelDisabledException, so the disabled check
    // comes before any argument is used.
    assertThrows(TunnelDisabledException.class, () -> HttpRequestUtil.upload("/inbox", null, null, null, null));
    HttpRequestUtil.enable();
    // enable alone restores the tunnel; a fresh init then works as before.
    assertEquals(2000, HttpRequestUtil.init("127.0.0.1", port, "bob", "app.mail", "token-b", "dev-9").status);
    assertTrue(read(HttpRequestUtil.post("/inbox", Map.of("a", "1"))).endsWith("\n\na=1"));
  }
}
