/*
 * Checked exception HttpRequestUtil throws when no shared client exists.
 */
package com.lanretia.gateway.exception;

public class GatewayException extends Exception {

	public GatewayException(){
		super("网关需要重新初始化");
	}
}
