/*
 * Keeps string values in a private SharedPreferences file named after the container, so two
 * containers opened with one name share their data.
 */
package com.lanretia.sandbox.container;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 沙箱中的命名键值容器, 保存在应用同名的SharedPreferences中.
 */
public class DataContainer {

	private final SharedPreferences preferences;

	public DataContainer(Context context, String name) {
		preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public void put(String key, String value) {
		// commit writes synchronously before returning, so a value put here can be read back at
		// once.
		preferences.edit().putString(key, value).commit();
	}

	/**
	 * @return 值, 未设置时为null
	 */
	public String get(String key) {
		return preferences.getString(key, null);
	}
}
