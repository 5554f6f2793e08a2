/*
 * Mutable result of a gateway connect, read by InitGatewayTask.onPostExecute.
 */
package com.lanretia.gateway.entity;

public class GatewayResponse {
	
	public String session_id;

	public String verify_string;

	public int status;
	public String msg;
	
	public String rawData;
	public int http_status;
}
