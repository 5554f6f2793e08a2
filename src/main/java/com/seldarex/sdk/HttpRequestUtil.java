/*
 * Keeps one process-wide TunnelClient and routes requests through it. The public init methods log
 * out any previous client and connect a new one under a lock; get, post, post_mail and upload then
 * reuse it, throwing GatewayException while none exists. A static disable flag makes every call
 * through call_before throw TunnelDisabledException, which is unchecked since no throws clause
 * declares it. socket_auth neither checks that flag nor touches the shared client.
 */
package com.seldarex.sdk;

import com.lanretia.gateway.entity.GatewayResponse;
import com.lanretia.gateway.exception.GatewayException;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;

public final class HttpRequestUtil {
	
	/**
	 * Set only by the private init methods and cleared only by destroy; socket_auth's local
	 * variable of the same name shadows it.
	 */
	private static TunnelClient client;

	private static boolean disable = false;
	
	/**
	 * Connects with authentication on and urlFullPath off; init_mail differs only in turning
	 * authentication off.
	 */
	public static GatewayResponse init(String url_server,
			int serverPort, int timeout,String appId){
		return init(url_server,
				serverPort, 
				timeout,
				appId, 
				false, 
				true);
	}
	
	/**
	 * Fixes the timeout at 60 seconds and turns authentication on; InitGatewayTask's non-session
	 * path arrives here.
	 */
	public static GatewayResponse init(String url_server, 
			int serverPort,
			String userName, String appId, String httpToken, String devId){
        return init(url_server, 
                serverPort,
                60,
                userName, appId, httpToken, devId,
                false, true);
    }
	
	public static GatewayResponse init_mail(String url_server,
			int serverPort, int timeout,String appId){
		return init(url_server,
				serverPort,
				timeout,
				appId, 
				false,
				false);
	}

	private static void call_before() {
		if(disable){
			throw new TunnelDisabledException();
		}
	}	

	/**
	 * The previous client is logged out rather than just dropped when the field is overwritten.
	 * The method is synchronized so concurrent inits cannot interleave these steps.
	 */
	private static synchronized GatewayResponse init(String url_server,
			int serverPort, int timeout, String appId, boolean urlFullPath,
			boolean enableAuth) {
		call_before();
		if (client != null) {			
			client.logout();
		}
		client = new TunnelClient();
		TunnelConfig cfg = null;
		// If the new client already exposes a config, that config is filled in place and keeps its
		// other fields; otherwise a fresh one is built.
		if(client.getConfig()!=null){
			cfg = client.getConfig();
		}else{
			cfg = new TunnelConfig();
		}
		cfg.serverAddress = url_server;
		cfg.port = serverPort;
		cfg.timeout = timeout;
		cfg.urlFullPath = urlFullPath;
		cfg.enableAuth = enableAuth;
		cfg.appId = appId;
		return client.connect(cfg);
	}

    private static synchronized GatewayResponse init(String url_server, 
            int serverPort, int timeout, String userName, String appId, 
            String token, String devId, boolean urlFullPath, 
            boolean enableAuth) {
        call_before();
        if (client != null) {           
            client.logout();
        }
        client = new TunnelClient();
        TunnelConfig cfg = new TunnelConfig();
        cfg.serverAddress = url_server;
        cfg.port = serverPort;
        cfg.timeout = timeout;
        cfg.urlFullPath = urlFullPath;
        cfg.enableAuth = enableAuth;
        cfg.appId = appId;
        cfg.caCert = token;
        cfg.userName = userName;
        cfg.devId = devId;
        return client.connect(cfg);
    }

    /**
     * Uses a throwaway client that is not stored, so a session-auth connect leaves the shared
     * client unchanged.
     */
    public static GatewayResponse socket_auth(TunnelConfig config) {
        TunnelClient client = new TunnelClient();
        return client.connect(config);
    }
	
	public static HttpResponse get(String url) throws ClientProtocolException, IOException, NullPointerException, GatewayException {
		call_before();
		if (client == null) {
			throw new GatewayException();
		}
		return client.get(url,null);
	}

	public static HttpResponse get(String url, Map<String, String> header) throws ClientProtocolException, IOException, NullPointerException, GatewayException {
		call_before();
		if (client == null) {
			throw new GatewayException();
		}
		return client.get(url,header);
	}
	
	public static HttpResponse post(String url) throws ClientProtocolException, IOException, NullPointerException, GatewayException {
		call_before();
		if (client == null) {
			throw new GatewayException();
		}
		return client.post(url,null,null);
	}
	
	public static HttpResponse post(String url,Map<String,Object> data) throws ClientProtocolException, IOException, NullPointerException, GatewayException {
		call_before();
		if (client == null) {
			throw new GatewayException();
		}
		return client.post(url,null,data);
	}
	
	/**
	 * Passing a header map sends the request as multipart with no file parts, unlike the two
	 * shorter overloads, which use client.post.
	 */
	public static HttpResponse post(String url, Map<String, String> header,Map<String, Object> data) throws ClientProtocolException, IOException, NullPointerException, GatewayException {
		call_before();
		if (client == null) {
			throw new GatewayException();
		}
		return client.postMultipart(url,header,data,null);
	}
	
	public static HttpResponse post(String url, Map<String, String> header,Map<String, Object> data, Map<String, File> data_files) throws ClientProtocolException, IOException, NullPointerException, GatewayException {
		call_before();
		if (client == null) {
			throw new GatewayException();
		}
		
		return client.postMultipart(url,header,data,data_files);
	}
	
	/**
	 * Returns true when there is nothing to clear.
	 */
	public static boolean destroy() {
		try{
			if(client == null){
				return true;
			}else{
				client.logout();
				client = null;

				return true;
			}
		}catch(Exception e){
			return false;
		}
	}

	/**
	 * Takes effect on the next call through call_before. A connected client stays set and serves
	 * requests again after enable.
	 */
	public static void disable(){
		disable = true;
	}

	public static void enable(){
		disable = false;
	}
	public static HttpResponse post_mail(String url, Map<String, String> header,byte data[]) throws ClientProtocolException, IOException, NullPointerException, GatewayException {
		call_before();
		if (client == null) {
			throw new GatewayException();
		}
		return client.postRaw(url,header,data);
	}
	
	public static String devid(){
	    return "";
	}

	/**
	 * Both accessors dereference the shared client directly, so they throw NullPointerException
	 * before init or after destroy.
	 */
	public static String verify_string(){
		return client.verifyString;
	}
	
	public static String session_id(){
		return client.sessionId;
		}
	
	public static HttpResponse upload(String url, Map<String, String> header, String xmas_json, String[] files, String encoding)
            throws ClientProtocolException, IOException, GatewayException {
	    call_before();
	    if (client == null) {
            throw new GatewayException();
        }
        return client.uploadFiles(url, header, xmas_json, files, encoding);
	}
	
}
