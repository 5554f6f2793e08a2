/*
 * Reads one string setting that the EMM client stored in the emm_config sandbox container; a null
 * context or an unset key both yield null instead of an exception.
 */
package com.lanretia.config.util;

import android.content.Context;

import com.lanretia.sandbox.EMMInternalUtil;
import com.lanretia.sandbox.container.DataContainer;

/**
 * EMM客户端写入沙箱容器emm_config的配置.
 */
public final class ConfigInfoUtils {

	private ConfigInfoUtils() {
	}

	/**
	 * @return 配置值, 未设置时为null
	 */
	public static String getConfigValue(Context context, String key) {
		DataContainer container = EMMInternalUtil.getDataContainer(context, "emm_config");
		return container == null ? null : container.get(key);
	}
}
