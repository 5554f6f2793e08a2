/*
 * Holds the settings the tunnel client reads at login: the gateway address and port, which form
 * the https base URL unless urlFullPath is set, a timeout in seconds, the identity values posted
 * as form fields, and whether authentication and session mode are used.
 */
package com.seldarex.sdk;

/**
 * 隧道客户端配置.
 */
public final class TunnelConfig {

  /** 网关服务器地址. */
  public String serverAddress;
  /** 端口, 默认443 */
  public int port = 443;
  /** Socket连接超时, 秒. 默认300 */
  public int timeout = 300;
  /**
   * 请求URL为完整路径.<p></p>
   * 默认false, baseUrl由serverAddress和port组成.
   */
  public boolean urlFullPath;
  /** 用户名 */
  public String userName;
  /** 登录时以ca参数提交 */
  public String caCert;
  /** 用户应用ID */
  public String appId;
  /** 设备ID */
  public String devId;
  /** 令牌签发策略, "1"为session认证 */
  public String authType = "0";
  /**
   * 是否启用认证
   */
  public boolean enableAuth;

  /**
   * authType为"1"时为session认证.
   *
   * @return 是否为session认证
   */
  public final boolean isSessionAuth() {
    // Comparing from the literal means a null authType simply gives false.
    return "1".equals(this.authType);
  }

  @Override
  public final String toString() {
    // caCert is not included in the text.
    StringBuilder configBuilder = new StringBuilder();

    configBuilder.append("server[").append(serverAddress).append("]");
    configBuilder.append("port[").append(port).append("]");
    configBuilder.append("timeout[").append(timeout).append("]");
    configBuilder.append("appid[").append(appId).append("]");
    configBuilder.append("devid[").append(devId).append("]");
    configBuilder.append("authtype[").append(authType).append("]");
    configBuilder.append("url_full_path[").append(urlFullPath).append("]");
    configBuilder.append("enableauth[").append(enableAuth).append("]");
    configBuilder.append("uname[").append(userName).append("]");

    return configBuilder.toString();
  }

}
