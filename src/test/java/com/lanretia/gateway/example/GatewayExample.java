/*
 * Walks through the library's whole flow in one Robolectric test and prints each step. It starts a
 * local TunnelGateway, writes what the EMM client would leave in the sandbox, runs initGateway and
 * waits for its result. Then it prints the responses of get, post and both upload forms, the
 * gateway state values, and the error of a request made after destory. Nothing is asserted, so it
 * shows a readable trace of the flow but is not a check.
 */
package com.lanretia.gateway.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lanretia.gateway.EMMGatewayUtil;
import com.lanretia.gateway.callback.InitGatewayCallback;
import com.lanretia.gateway.exception.GatewayException;
import com.lanretia.sandbox.EMMInternalUtil;
import com.lanretia.sandbox.container.DataContainer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tunnel.TunnelGateway;

/**
 * The library as an app uses it, against the gateway stand-in: mvn -B test -Dtest=GatewayExample
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayExample {

  /**
   * volatile so that a callback running on another thread is still seen by the polling loop.
   */
  private volatile boolean done;

  @Test
  public void run() throws Exception {
    TunnelGateway gateway = new TunnelGateway(Map.of("alice", "token-a"), Collections.emptySet(), true);
    int port = gateway.start();
    Context context = RuntimeEnvironment.getApplication();

    // The EMM client's part: the account and the gateway's address in the sandbox.
    DataContainer account = EMMInternalUtil.getDataContainer(context, "emm_account");
    account.put("username", "alice");
    account.put("token", "token-a");
    account.put("device_id", "device-1");
    DataContainer config = EMMInternalUtil.getDataContainer(context, "emm_config");
    config.put("serverip", "127.0.0.1");
    config.put("gateway_server_port", String.valueOf(port));
    // Marks this app's gateway state "true", so the state printed later is true.
    EMMInternalUtil.getDataContainer(context, "emm_gateway").put(context.getPackageName(), "true");

    // initGateway returns before the login finishes; the result arrives through these callbacks.
    EMMGatewayUtil.initGateway(context, new InitGatewayCallback() {
      @Override public void onStart(boolean isConnected) { System.out.println("onStart " + isConnected); }
      @Override public void onSuccess() { System.out.println("onSuccess"); done = true; }
      @Override public void onFailure(int status, String msg) { System.out.println("onFailure " + status + " " + msg); done = true; }
      @Override public void onError(int status, String msg) { System.out.println("onError " + status + " " + msg); done = true; }
    });
    // Waits up to about ten seconds by idling the main looper; if no result comes, the run goes on
    // regardless.
    for (int i = 0; i < 1000 && !done; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    System.out.println("http_token " + EMMInternalUtil.getDataContainer(context, "emm_gateway").get("http_token"));

    print("GET", EMMGatewayUtil.get("/app/list?page=1"));
    // Map.of iterates in an unspecified order, so the field order in the printed form can change
    // between runs.
    print("POST", EMMGatewayUtil.post("/app/save", Map.of("name", "report", "tag", new Object[] {"a", "b"})));
    File file = File.createTempFile("example", ".txt");
    Files.write(file.toPath(), "file content".getBytes(StandardCharsets.UTF_8));
    print("upload", EMMGatewayUtil.upload("/app/upload", null, Map.of("title", "Q3"), Map.of("doc", file)));
    print("upload xmas-json", EMMGatewayUtil.upload("/app/files", null, "{\"folder\":7}",
        new String[] {file.getPath()}, null));
    System.out.println("state " + EMMGatewayUtil.getGateWayState(context, context.getPackageName())
        + " action " + EMMGatewayUtil.getGatewayStateAction(context)
        + " param " + EMMGatewayUtil.getGatewayStateActionParam());
    // After destory, requests throw GatewayException until the next init; it is caught here to
    // print its message, while any other exception fails the run.
    System.out.println("destory " + EMMGatewayUtil.destory());
    try {
      EMMGatewayUtil.get("/app/list");
    } catch (GatewayException e) {
      System.out.println("GET after destory: " + e.getMessage());
    }
    file.delete();
    gateway.stop();
  }

  private static void print(String what, HttpResponse response) throws Exception {
    System.out.println("== " + what + ": " + response.getStatusLine());
    System.out.println(EntityUtils.toString(response.getEntity(), "UTF-8"));
  }
}
