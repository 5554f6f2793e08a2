/*
 * Logs in to a tunnel gateway over HTTPS, then sends GET, form, raw-byte and multipart requests
 * through one shared Apache HttpClient. connect builds the client and posts the identity fields to
 * the auth endpoint. It keeps the client only when a verify_string token comes back, or when
 * authentication is off. After that, each request method calls reconnect if no client is held,
 * resolves its URL with buildUrl, and adds the token and identity headers through applyHeaders.
 * All methods share the instance fields, so connect must run before any request, and logout drops
 * both the token and the client.
 */
package com.seldarex.sdk;

import android.text.TextUtils;
import android.util.Log;

import com.lanretia.config.constant.ErrorCode;
import com.lanretia.gateway.entity.GatewayResponse;
import com.lanretia.log.DebugLogger;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 隧道网关的http/https访问客户端.
 * 请求头和Cookie携带登录时获得的verify_string.
 */
final class TunnelClient {
  /** multipart文本部分的类型 */
  private static final ContentType TEXT_PLAIN_UTF8 = ContentType.TEXT_PLAIN.withCharset("UTF-8");

  /**
   * https client，按系统信任的证书校验服务器证书及主机名
   *
   * @return 错误返回null，否则http实例
   */
  private static HttpClient createHttpClient(final int timeout) {
    // Any failure while building the client is swallowed and turns into a null return, which
    // connect then has to cope with.
    try {
      // An empty key store, loaded from a null stream, exists only to satisfy the SSLSocketFactory
      // constructor; the certificates actually trusted come from SystemTrustSocketFactory.
      KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
      trustStore.load(null, null);

      SSLSocketFactory sf = new SystemTrustSocketFactory(trustStore);
      sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

      HttpParams params = new BasicHttpParams();
      // The timeout is given in seconds and becomes milliseconds for both connect and read. For
      // example, the default of 300 gives 300000 ms, while 0 or a negative value falls back to
      // 60000 ms.
      HttpConnectionParams
          .setConnectionTimeout(params, timeout > 0 ? timeout * 1000 : 60000);
      HttpConnectionParams.setSoTimeout(params, timeout > 0 ? timeout * 1000 : 60000);

      HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
      HttpProtocolParams.setContentCharset(params, "UTF-8");

      // Create and initialize scheme registry
      SchemeRegistry schemeRegistry = new SchemeRegistry();
      // Ports 80 and 443 are the defaults used when a URL names no port; a URL that names a port,
      // such as the baseUrl built in connect, uses that port.
      schemeRegistry.register(new Scheme("http", PlainSocketFactory
          .getSocketFactory(), 80));
      schemeRegistry.register(new Scheme("https", sf, 443));

      // Create an HttpClient with the ThreadSafeClientConnManager.
      // This connection manager must be used if more than one thread will
      // be using the HttpClient.
      ClientConnectionManager cm = new ThreadSafeClientConnManager(params,
          schemeRegistry);
      // The thread-safe connection manager lets the single stored client serve calls from several
      // threads.
      return new DefaultHttpClient(cm, params);
    } catch (Exception e) {
      return null;
    }
  }

  /** for https client, trusts the certificates that the system trusts */
  private static final class SystemTrustSocketFactory extends SSLSocketFactory {
    /**
     * Builds TLS sockets from its own SSLContext instead of the key store handed to the super
     * constructor.
     */
    private SSLContext sslContext = SSLContext
        .getInstance("TLS");

    public SystemTrustSocketFactory(final KeyStore truststore)
        throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException,
        UnrecoverableKeyException {
      super(truststore);

      TrustManagerFactory tmf = TrustManagerFactory
          .getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // Initialising with a null KeyStore makes the factory use the platform's default trusted
      // certificates.
      tmf.init((KeyStore) null);
      sslContext.init(null, tmf.getTrustManagers(), null);
    }

    @Override
    public final Socket createSocket(final Socket socket, final String host, final int port,
        final boolean autoClose) throws IOException,
        UnknownHostException {
      // Layers TLS over an already connected plain socket, keeping the host and port for the
      // handshake.
      return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public final Socket createSocket() throws IOException {
      return sslContext.getSocketFactory().createSocket();
    }
  }

  /** https client */
  private HttpClient httpClient = null;
  /**
   * 服务器地址前缀, 形如https://host:port
   */
  private String baseUrl = "";

  /**
   * Set only by connect. reconnect passes it back to connect, and buildUrl reads it, so a request
   * made before the first connect has no config to work with.
   */
  private TunnelConfig config;
  /** 设备ID */
  private String devId;
  /** 用户名 */
  private String userName;
  /** 用户应用ID */
  private String appId;

  /**
   * Taken from the login response and sent on every request in the verify_string header and the
   * token cookie; logout sets it back to null.
   */
  String verifyString = null;
  /** session认证时服务器返回的session_id */
  String sessionId = null;

  /**
   * Logs in again with the stored config. Success is judged by whether a client is held
   * afterwards, not by the response status, and on failure the gateway's message becomes the
   * IOException text.
   */
  private void reconnect() throws IOException {
    GatewayResponse response = connect(config);
    if (httpClient == null) {
      throw new IOException(response.msg);
    }
  }

  /**
   * 登录隧道网关.
   *
   * @return 登录结果; 出现异常时http_status为负的错误码, 未启用认证时为2000
   */
  final GatewayResponse connect(final TunnelConfig config) {
    // Logging out first drops any earlier client and token, so every connect starts a fresh login.
    logout();

    this.config = config;
    if (!config.urlFullPath) {
      baseUrl = "https://" + config.serverAddress + ":" + config.port;
    }
    GatewayResponse response = new GatewayResponse();

    if (httpClient != null) {
      response.status = 2000;
      return response;
    }

    // Blanks the JVM-wide proxy properties, which affects every component in the process that
    // reads them, not just this client.
    System.setProperty("http.proxyHost", "");
    System.setProperty("http.proxyPort", "");
    System.setProperty("https.proxyHost", "");
    System.setProperty("https.proxyPort", "");

    HttpClient hc = null;
    try {
      hc = createHttpClient(config.timeout);
      if (config.enableAuth) {
        List<NameValuePair> nvpair = new ArrayList<>();

        nvpair.add(new BasicNameValuePair("uname", config.userName));
        nvpair.add(new BasicNameValuePair("ca", config.caCert));
        nvpair.add(new BasicNameValuePair("appid", config.appId));
        nvpair.add(new BasicNameValuePair("devid", config.devId));
        nvpair.add(new BasicNameValuePair("authtype", config.authType));

        // The identity values are stored before the request is sent, so applyHeaders reuses them
        // even if this login fails.
        devId = config.devId;
        this.userName = config.userName;
        appId = config.appId;

        HttpPost post = new HttpPost(buildUrl("/TunnelGateway/auth"));
        post.setEntity(new UrlEncodedFormEntity(nvpair, "UTF-8"));
        HttpResponse resp = hc.execute(post);

        int sc = resp.getStatusLine().getStatusCode();
        response.http_status = sc;
        // Only a 200 response is parsed. Any other status is reported in http_status, and since no
        // client is kept, the shutdown below closes it.
        if (sc == 200) {
          Header[] headers = resp.getHeaders("verify_string");
          // The token is taken only when exactly one verify_string header is present; none or
          // several leave verifyString unset.
          if (headers != null && headers.length == 1) {
            verifyString = headers[0].getValue();
            response.verify_string = verifyString;
          }

          // The client is kept only with a non-empty token. Because it is stored before the body
          // is parsed, a parse exception further down leaves it in place.
          if (verifyString != null && !"".equals(verifyString)) {
            httpClient = hc;
          }

          String json = EntityUtils.toString(resp.getEntity(), "UTF8");
          JSONObject jsonObj = new JSONObject(json);
          response.rawData = json;
          JSONObject message;
          if (jsonObj.has("message")) {
            message = jsonObj.getJSONObject("message");
            if (message.has("status")) {
              response.status = message.getInt("status");
            }
            if (message.has("msg")) {
              response.msg = message.getString("msg");
            }
            // Status 7001 with no message from the server gets a default text.
            if (7001 == response.status && TextUtils
                .isEmpty(response.msg)) {
              response.msg = "本应用安全通道已关闭，请联系管理员";
            }
          }

          if (config.isSessionAuth()) {
            // In session mode a missing or non-string session_id throws, and the catch below turns
            // that into an error status.
            sessionId = (String) jsonObj.get("session_id");
            response.session_id = sessionId;
          }
        } else {
          response.http_status = sc;
        }
      } else {
        // With authentication off, no login request is made: the client is kept without a token
        // and 2000 marks this case.
        response.http_status = 2000;
        httpClient = hc;
      }

    } catch (Exception e) {

      int status;

      // Each exception type maps to a negative code whose message comes from ErrorCode; for
      // example, an UnknownHostException gives -8 and anything not listed gives 0.
      if (e instanceof SocketTimeoutException) {
        status = -7;
      } else if (e instanceof UnsupportedEncodingException) {
        status = -3;
      } else if (e instanceof ClientProtocolException) {
        status = -2;
      } else if (e instanceof IllegalArgumentException) {
        status = -6;
      } else if (e instanceof IllegalStateException) {
        status = -5;
      } else if (e instanceof UnknownHostException) {
        status = -8;
      } else if (e instanceof ConnectException) {
        status = -9;
      } else {
        status = 0;
      }
      response.http_status = status;
      response.msg = ErrorCode.getMsg(response.http_status);

      // rawData is still null here when the failure happened before the response body was read.
      DebugLogger.log(Log.DEBUG, TunnelClient.class.getSimpleName(), "return msg:" + response.rawData, e);
    }
    /*
     * 未成功登录的时候需关闭连接
     */
    if (httpClient == null) {
      // A client that was built but not kept is shut down so that its connections do not stay
      // open.
      if (hc != null) {
        try {
          hc.getConnectionManager().shutdown();
        } catch (Exception e) {
        }
      }
    }

    return response;
  }

  /**
   * urlFullPath时直接使用给定路径, 否则加上baseUrl前缀.
   */
  private String buildUrl(final String path) {
    return config.urlFullPath
        ? path
        : baseUrl + path;
  }

  final HttpResponse get(final String url, final Map<String, String> header)
      throws ClientProtocolException, IOException {
    // A lost or never-made login is restored first; reconnect throws if it cannot obtain a client.
    if (httpClient == null) {
      reconnect();
    }
    HttpGet httpget = new HttpGet(buildUrl(url));
    applyHeaders(httpget, header);

    return httpClient.execute(httpget);
  }

  final HttpResponse post(final String url, final Map<String, String> header,
      final Map<String, Object> data)
      throws ClientProtocolException, IOException {
    if (httpClient == null) {
      reconnect();
    }
    HttpPost post = new HttpPost(buildUrl(url));

    applyHeaders(post, header);

    // Entries with null values are skipped, and an array value repeats its key. For example,
    // {"id": [1, 2]} is sent as id=1&id=2. An empty or null map sends a POST with no body.
    if (data != null && !data.isEmpty()) {
      List<NameValuePair> nvpair = new ArrayList<>();
      for (Map.Entry<String, Object> entry : data.entrySet()) {
        Object value = entry.getValue();
        if (value != null) {
          if (value instanceof Object[]) {
            for (Object v : (Object[]) value) {
              nvpair.add(new BasicNameValuePair(entry.getKey(), String.valueOf(v)));
            }
          } else {
            nvpair.add(new BasicNameValuePair(entry.getKey(), String.valueOf(value)));
          }
        }
      }
      post.setEntity(new UrlEncodedFormEntity(nvpair, "UTF-8"));
    }

    return httpClient.execute(post);
  }

  final HttpResponse postRaw(final String url, final Map<String, String> header, byte[] bytes)
      throws ClientProtocolException, IOException {
    if (httpClient == null) {
      reconnect();
    }
    HttpPost post = new HttpPost(buildUrl(url));

    applyHeaders(post, header);

    // The bytes are sent unchanged, labelled with the text/plain content type.
    post.setEntity(new ByteArrayEntity(bytes, ContentType.TEXT_PLAIN));

    return httpClient.execute(post);
  }

  private void applyHeaders(final HttpRequestBase hbase, final Map<String, String> header) {
    // Caller headers go first. The verify headers are then added rather than replacing anything,
    // so a caller header with the same name is sent twice.
    if (header != null && header.size() > 0) {
      for (Map.Entry<String, String> e : header.entrySet()) {
        hbase.addHeader(e.getKey(), e.getValue());
      }
    }

    hbase.addHeader("verify_string", verifyString);
    hbase.addHeader("verify_devid", devId);
    hbase.addHeader("verify_user", userName);
    hbase.addHeader("verify_appid", appId);

    // setHeader replaces any Cookie supplied by the caller. Example: token "abc" gives
    // "token=abc".
    hbase.setHeader("Cookie", "token=" + verifyString);
  }

  /**
   * Multipart upload.
   * Files放null则使用普通post.
   *
   * @param files key为表单字段名, 只上传存在且可读的文件.
   */
  final HttpResponse postMultipart(final String url, final Map<String, String> header,
      final Map<String, Object> data, final Map<String, File> files)
      throws ClientProtocolException, IOException {
    // Only a null files map falls back to a form post; an empty map still produces a multipart
    // body containing just the text parts.
    if (files == null) {
      return post(url, header, data);
    }
    if (httpClient == null) {
      reconnect();
    }
    HttpPost post = new HttpPost(buildUrl(url));

    applyHeaders(post, header);

    MultipartEntityBuilder meb = MultipartEntityBuilder.create();

    if (data != null && !data.isEmpty()) {
      for (Map.Entry<String, Object> entry : data.entrySet()) {
        Object value = entry.getValue();
        if (value != null) {
          if (value instanceof Object[]) {
            for (Object v : (Object[]) value) {
              meb.addPart(entry.getKey(),
                  new StringBody(String.valueOf(v), TEXT_PLAIN_UTF8));
            }
          } else {
            meb.addPart(entry.getKey(),
                new StringBody(String.valueOf(value), TEXT_PLAIN_UTF8));
          }
        }
      }
    }

    if (files != null && !files.isEmpty()) {
      for (Map.Entry<String, File> e : files.entrySet()) {
        File f = e.getValue();
        // Files that are missing, unreadable or not regular files are skipped without any error.
        if (f.exists() && f.canRead() && f.isFile()) {
          meb.addPart(e.getKey(), new FileBody(f));
        }
      }
    }

    post.setEntity(meb.build());

    return httpClient.execute(post);
  }

  final HttpResponse uploadFiles(String url, Map<String, String> header, String xmas_json,
      String paths[], String encoding)
      throws ClientProtocolException, IOException {
    if (httpClient == null) {
      reconnect();
    }

    HttpPost post = new HttpPost(buildUrl(url));

    applyHeaders(post, header);

    MultipartEntityBuilder meb = MultipartEntityBuilder.create();

    // The JSON text goes in a part named "xmas-json" and is left out when null or empty.
    if (xmas_json != null && !xmas_json.equals("")) {
      meb.addPart("xmas-json", new StringBody(xmas_json, TEXT_PLAIN_UTF8));
    }

    if (paths != null && paths.length > 0) {
      for (String path : paths) {
        File file;
        // With an encoding given, each path is URL-decoded first. For example, "a%20b.txt" with
        // UTF-8 becomes "a b.txt", and a '+' also decodes to a space.
        if (encoding != null && !encoding.equals("")) {
          file = new File(URLDecoder.decode(path, encoding));
        } else {
          file = new File(path);
        }
        if (file.exists() && file.canRead() && file.isFile()) {
          // Every file is sent under the same field name "upFile", so the server receives them as
          // repeated parts.
          meb.addPart("upFile", new FileBody(file));
        }
      }
    }

    post.setEntity(meb.build());

    return httpClient.execute(post);
  }

  /**
   * 清理verifyString, 关闭网络连接.
   *
   * @return true
   */
  final boolean logout() {
    // Only the token is cleared; sessionId, the identity fields and config remain for a later
    // reconnect. Shutdown errors are ignored, so this always returns true.
    this.verifyString = null;
    if (httpClient != null) {
      try {
        httpClient.getConnectionManager().shutdown();
      } catch (Exception e) {
      }
      httpClient = null;
    }
    return true;
  }

  public final TunnelConfig getConfig() {
    return config;
  }
}
