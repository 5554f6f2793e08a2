/*
 * Reads what the EMM client leaves in sandbox containers: username, token and device_id in
 * emm_account, and a per-app gateway flag in emm_gateway. Every getter goes through getValue, so a
 * null context gives null (or false) instead of an exception.
 */
package com.lanretia.sandbox;

import android.content.Context;

import com.lanretia.sandbox.container.DataContainer;

/**
 * EMM客户端保存在应用沙箱中的账号与网关状态.
 */
public final class EMMInternalUtil {

	private EMMInternalUtil() {
	}

	/**
	 * @return 名为name的容器, context为null时为null
	 */
	public static DataContainer getDataContainer(Context context, String name) {
		return context == null ? null : new DataContainer(context, name);
	}

	public static String getUsername(Context context) {
		return getValue(context, "emm_account", "username");
	}

	public static String getToken(Context context) {
		return getValue(context, "emm_account", "token");
	}

	public static String getDeviceID(Context context) {
		return getValue(context, "emm_account", "device_id");
	}

	/**
	 * @return EMM客户端为该应用保存的网关状态为"true"时为true
	 */
	public static boolean getGateWayState(Context context, String appId) {
		// Only the exact string "true" counts; an unset app ID gives null and "TRUE" differs in
		// case, so both read as false.
		return "true".equals(getValue(context, "emm_gateway", appId));
	}

	private static String getValue(Context context, String name, String key) {
		DataContainer container = getDataContainer(context, name);
		return container == null ? null : container.get(key);
	}
}
