/*
 * Maps the client's negative transport error codes (-2 to -9, without -4) to Chinese messages; any
 * other code, 0 included, gets the generic unknown-error text.
 */
package com.lanretia.config.constant;

/**
 * 错误码及其说明.
 */
public final class ErrorCode {

	private ErrorCode() {
	}

	/**
	 * @param code 错误码
	 * @return 错误信息, 未知错误码返回通用信息
	 */
	public static String getMsg(int code) {
		switch (code) {
		case -2:
			return "网络协议错误";
		case -3:
			return "参数为空或编码不支持";
		case -5:
			return "连接状态异常";
		case -6:
			return "参数错误";
		case -7:
			return "连接超时";
		case -8:
			return "无法解析服务器地址";
		case -9:
			return "服务器拒绝连接";
		default:
			return "未知错误";
		}
	}
}
