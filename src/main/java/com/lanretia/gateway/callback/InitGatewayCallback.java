package com.lanretia.gateway.callback;

/**
 * onError also receives -3, before any task starts, when stored credentials are empty.
 */
public interface InitGatewayCallback {

	/**
	 * 当网关初始化成功时
	 */
	void onSuccess();
	/**
	 *
	 * 当网关初始化失败时，返回的错误码和错误信息
	 * @param status 错误码
	 * @param msg 错误信息
	 */
	void onFailure(int status,String msg);

	/**
	 *
	 * 当网关初始化时出现系统层异常，返回的错误码和错误信息
	 * @param status 错误码
	 * @param msg 错误信息
	 */
	void onError(int status,String msg);

	/**
	 * 初始化网关的任务开始时，返回网络状态
	 * @param isConnected 是否连接
     */
	void onStart(boolean isConnected);

}
