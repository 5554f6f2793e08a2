/*
 * Runs one gateway connect off the UI thread and reports it through InitGatewayCallback: first
 * onStart with the connectivity state, then onSuccess, onFailure or onError. Session-auth configs
 * use a fresh socket client; others reinitialise HttpRequestUtil's shared client. On success the
 * returned token is saved in the emm_gateway data container.
 */
package com.lanretia.gateway.task;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.lanretia.gateway.callback.InitGatewayCallback;
import com.lanretia.gateway.entity.GatewayResponse;
import com.lanretia.log.DebugLogger;
import com.lanretia.sandbox.EMMInternalUtil;
import com.lanretia.sandbox.container.DataContainer;
import com.seldarex.sdk.HttpRequestUtil;
import com.seldarex.sdk.TunnelConfig;
import com.seldarex.sdk.TunnelDisabledException;

public class InitGatewayTask extends AsyncTask<String, Integer, GatewayResponse> {

	private TunnelConfig param;
	private InitGatewayCallback callback;
	private Context context;

	public InitGatewayTask(Context context, TunnelConfig param, InitGatewayCallback callback) {
		this.callback = callback;
		this.param = param;
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(callback != null){
			callback.onStart(isNetworkConnected(context));
		}
	}

	/**
	 * Returns false for a null context or when there is no active network; otherwise returns
	 * whether the active network is available.
	 */
	public static boolean isNetworkConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	@Override
	protected GatewayResponse doInBackground(String... params) {
		GatewayResponse response = null;
		// The non-session path passes only address, port and credentials. HttpRequestUtil.init
		// then fixes a 60-second timeout with authentication on, so cfg.timeout is not passed
		// along here.
		if(param.isSessionAuth()){
			response = HttpRequestUtil.socket_auth(param);
		}else{
			try{
				response = HttpRequestUtil.init(param.serverAddress, param.port, param.userName,param.appId,param.caCert,param.devId);
			}catch(TunnelDisabledException e){
				// Reported through onError(0, msg) instead of ending the task.
				response = new GatewayResponse();
				response.msg = e.getMessage();
			}
		}
		return response;
	}

	@Override
	protected void onPostExecute(GatewayResponse response) {
		super.onPostExecute(response);
		// 2000 is the only status treated as success. The stored token matches the path taken in
		// doInBackground: socket_token for session auth, http_token otherwise.
		if(response.status == 2000){
			DataContainer dataContainer = EMMInternalUtil.getDataContainer(context,"emm_gateway");
			if(dataContainer != null){
				if(param.isSessionAuth()){
					dataContainer.put("socket_token",response.session_id);
				}else{
					dataContainer.put("http_token",response.verify_string);
				}
			}
			if(callback != null){
				callback.onSuccess();
			}
		}else{
			if(callback != null){
                // Any non-200 HTTP status goes to onError with that status. For example,
                // http_status 200 with status 1001 goes to onFailure(1001, msg) and logs the raw
                // body.
                if (response.http_status != 200) {
                    callback.onError(response.http_status,response.msg);
                } else {
                    callback.onFailure(response.status,response.msg);
                    DebugLogger.log(Log.DEBUG,InitGatewayTask.class.getSimpleName()+" onFailure","onPostExecute content:"+response.rawData);
                }

			}
		}

	}
}
