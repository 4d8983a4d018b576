package com.zenmenix.weekly.utils;

import android.util.Log;

/**
 * 日志工具，只输出级别不低于 level 的日志（级别取 android.util.Log 的常量，0 即全部输出）
 */
public class LogUtil {

	private static int level = Log.VERBOSE;

	public static void setLevel(int newLevel) {
		level = newLevel;
	}

	public static void i(String tag, String msg) {
		if (Log.INFO >= level) {
			Log.i(tag, msg);
		}
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (Log.ERROR >= level) {
			Log.e(tag, msg, tr);
		}
	}
}
