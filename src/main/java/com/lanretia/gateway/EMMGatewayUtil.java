/*
 * Static facade for the gateway tunnel. initGateway reads the stored account, token and device id
 * and the configured server address and port, packs them into a TunnelConfig, and runs an
 * InitGatewayTask on a shared pool; the task reports the outcome through the callback. The get,
 * post and upload methods forward to HttpRequestUtil, which uses the single client left by the
 * last non-session initialisation. They therefore throw GatewayException until initGateway has
 * connected, and again after destory.
 */
package com.lanretia.gateway;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.lanretia.config.constant.ErrorCode;
import com.lanretia.config.util.ConfigInfoUtils;
import com.lanretia.gateway.callback.InitGatewayCallback;
import com.lanretia.gateway.exception.GatewayException;
import com.lanretia.gateway.task.InitGatewayTask;
import com.lanretia.log.DebugLogger;
import com.lanretia.sandbox.EMMInternalUtil;
import com.seldarex.sdk.HttpRequestUtil;
import com.seldarex.sdk.TunnelConfig;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;

public class EMMGatewayUtil {

	private final static int CORE_POOL_SIZE = 5;
	private final static int MAXIMUM_POOL_SIZE = 20;
	private final static int KEEP_ALIVE = 1;
	private static final BlockingQueue<Runnable> sWorkQueue = new LinkedBlockingQueue<Runnable>(
			10);
	/**
	 * The pool starts extra threads beyond the 5 core ones only after the queue of 10 is full, up
	 * to 20 in total. With 20 tasks running and 10 waiting, a 31st submission is rejected by the
	 * executor's default policy with RejectedExecutionException.
	 */
	private final static ThreadPoolExecutor sThreadPoolExecutor = new ThreadPoolExecutor(
			CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS,
			sWorkQueue);

	/**
	 * The app id is this package's name. If any credential is empty, the callback gets onError(-3)
	 * synchronously on the calling thread and null is returned, so callers must check for null.
	 * Server address and port are not checked: a missing or non-numeric port makes Integer.valueOf
	 * throw NumberFormatException before any callback.
	 */
	public static InitGatewayTask initGateway(Context context, InitGatewayCallback callback) {

		String userName = EMMInternalUtil.getUsername(context);
		String httpToken = EMMInternalUtil.getToken(context);
		String devId = EMMInternalUtil.getDeviceID(context);
		String appId = context.getPackageName();
		String serverName = ConfigInfoUtils.getConfigValue(context,
				"serverip");
		String serverPort = ConfigInfoUtils.getConfigValue(context,
				"gateway_server_port");
        if(TextUtils.isEmpty(userName)|| TextUtils.isEmpty(httpToken) || TextUtils.isEmpty(devId)){
            DebugLogger.log(Log.DEBUG,EMMGatewayUtil.class.getSimpleName(), "initGateway 参数为空");
            callback.onError(-3, ErrorCode.getMsg(-3));
            return null;
        }
		TunnelConfig cfg = new TunnelConfig();
		cfg.serverAddress = serverName;
		cfg.port = Integer.valueOf(serverPort);
		cfg.timeout = 30;
		cfg.enableAuth = true;
		cfg.appId = appId; // 应用ID
		cfg.caCert = httpToken; // EMM令牌
		cfg.userName = userName; // EMM账号
		cfg.devId = devId; // 设备ID
		InitGatewayTask task = new InitGatewayTask(context, cfg,callback);
		// AsyncTask has no executeOnExecutor before Honeycomb, so there the default execute is
		// used and the shared pool is bypassed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(sThreadPoolExecutor, "");
		} else {
			task.execute("");
		}
		return task;
	}

	/**
	 * Same as the other overload, except that the app id comes from the caller and authType is set
	 * to "1". Whether the task then takes the socket_auth path is decided by
	 * TunnelConfig.isSessionAuth in InitGatewayTask.
	 */
	public static InitGatewayTask initGateway(Context context,String appId, InitGatewayCallback callback) {
		String userName = EMMInternalUtil.getUsername(context);
		String httpToken = EMMInternalUtil.getToken(context);
		String devId = EMMInternalUtil.getDeviceID(context);
		String serverName = ConfigInfoUtils.getConfigValue(context,
				"serverip");
		String serverPort = ConfigInfoUtils.getConfigValue(context,
				"gateway_server_port");
		if(TextUtils.isEmpty(userName)|| TextUtils.isEmpty(httpToken) || TextUtils.isEmpty(devId)){
			DebugLogger.log(Log.DEBUG,EMMGatewayUtil.class.getSimpleName(), "initGateway 参数为空");
			callback.onError(-3,ErrorCode.getMsg(-3));
			return null;
		}
		TunnelConfig cfg = new TunnelConfig();
		cfg.serverAddress = serverName;
		cfg.port = Integer.valueOf(serverPort);
		cfg.timeout = 30;
		cfg.enableAuth = true;
		cfg.appId = appId; // 应用ID
		cfg.caCert = httpToken; // EMM令牌
		cfg.userName = userName; // EMM账号
		cfg.devId = devId; // 设备ID
		cfg.authType = "1";
		InitGatewayTask task = new InitGatewayTask(context, cfg,callback);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(sThreadPoolExecutor, "");
        } else {
            task.execute("");
        }
		return task;
    }

	public static HttpResponse get(String url) throws ClientProtocolException, NullPointerException, IOException, GatewayException {
		return HttpRequestUtil.get(url);
	}

	public static HttpResponse get(String url,Map<String, String> header) throws ClientProtocolException, NullPointerException, IOException, GatewayException {
		return HttpRequestUtil.get(url,header);
	}

	public static HttpResponse post(String url) throws ClientProtocolException, NullPointerException, IOException, GatewayException {
		return HttpRequestUtil.post(url);
	}

	public static HttpResponse post(String url,Map<String, Object> datas) throws ClientProtocolException, NullPointerException, IOException, GatewayException {
		return HttpRequestUtil.post(url,datas);
	}

	public static HttpResponse post(String url,Map<String, String> header,Map<String, Object> datas) throws ClientProtocolException, NullPointerException, IOException, GatewayException {
		return HttpRequestUtil.post(url,header,datas);
	}

	public static HttpResponse upload(String urlStr, Map<String, String> headers, String xmas_json,String[] files, String encoding) throws ClientProtocolException, NullPointerException, IOException, GatewayException {
        return HttpRequestUtil.upload(urlStr,headers,xmas_json,files,encoding);
    }

    /**
     * Despite the name, this sends a multipart POST through HttpRequestUtil.post, with the map's
     * files as file parts.
     */
    public static HttpResponse upload(String url,Map<String,String> header,Map<String, Object> datas,Map<String,File> files)throws ClientProtocolException, NullPointerException, IOException, GatewayException{
        return HttpRequestUtil.post(url,header,datas,files);
    }

	/**
	 * Returns an empty string for a null context; otherwise the fixed prefix followed by the
	 * package name.
	 */
	public static String getGatewayStateAction(Context context) {
		if(context == null){
			return "";
		}
		return ("com.mdm.netgateway." + context.getPackageName());
	}

	public static String getGatewayStateActionParam() {
		return "RESULT_PARAM";
	}

	/**
	 * 网关状态
	 */
	public static boolean getGateWayState(Context context, String appId) {
		return EMMInternalUtil.getGateWayState(context,appId);
	}

	/**
	 * Logs out and drops the shared client. It returns false only if logout throws, in which case
	 * the client stays set. After a successful call, get or post fail with GatewayException until
	 * initGateway runs again.
	 */
	public static boolean destory() {
	    return HttpRequestUtil.destroy();
    }

}
