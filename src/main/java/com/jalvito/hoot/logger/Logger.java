/*
 * Writes debug, warning, info and error messages to the Android log, all under one fixed tag.
 */
package com.jalvito.hoot.logger;

import android.util.Log;

public class Logger {
	private static final String tag = "HootLog";
	
	public static void Debug(String m) { Log.d(tag, m); }

	public static void Warn(String m) { Log.w(tag, m); }
	
	public static void Info(String m) { Log.i(tag, m); }
	
	public static void Error(String msg) { Log.e(tag, msg); }
}
