/*
 * Unchecked exception whose fixed message says the tunnel is disabled.
 */
package com.seldarex.sdk;

/**
 * 未启用隧道异常.
 */
public final class TunnelDisabledException extends RuntimeException {
  public TunnelDisabledException() {
    super("tunnel is disabled");
  }
}
