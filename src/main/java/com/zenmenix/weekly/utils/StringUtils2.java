package com.zenmenix.weekly.utils;

public class StringUtils2 {

	/**
	 * 去掉字符串首尾的空白字符，null 返回空串
	 */
	public static String trimToEmpty(String str) {
		// Whitespace-only input also ends up empty, e.g. "  " becomes "".
		if (str != null) {
			str = str.trim();
		} else {
			str = "";
		}
		return str;
	}


}
