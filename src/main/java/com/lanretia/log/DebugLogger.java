/*
 * Passes messages straight to Log.println; the throwable form appends a newline and the
 * exception's stack trace text to the message.
 */
package com.lanretia.log;

import android.util.Log;

/**
 * 写入android.util.Log的调试日志.
 */
public final class DebugLogger {

	private DebugLogger() {
	}

	public static void log(int priority, String tag, String msg) {
		Log.println(priority, tag, msg);
	}

	public static void log(int priority, String tag, String msg, Throwable tr) {
		Log.println(priority, tag, msg + '\n' + Log.getStackTraceString(tr));
	}
}
