/*
 * Static regex checks on strings. The Chinese helpers count or keep characters in the range U+4E00
 * to U+9FA5.
 */
package com.zenmenix.weekly.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

	private static final String CHINESE_PATTERN = "[\u4e00-\u9fa5]";

	/**
	 * 是否只由中文、数字和英文字母组成
	 */
	public static boolean isAlphanumeric(String str) {
		// Needs at least one character, so an empty string returns false. A null string throws
		// NullPointerException.
		Pattern pattern = Pattern.compile("^[\u4E00-\u9FA50-9A-Za-z]+$");
		Matcher matcher = pattern.matcher(str.toString());
		if (matcher.matches()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 计算字符串中中文字符的个数
	 */
	public static int chineseLength(String str) {
		Pattern pattern = Pattern.compile(CHINESE_PATTERN);
		Matcher matcher = pattern.matcher(str);
		int length = 0;
		// Each match is one character, so "ab中文1" gives 2.
		while (matcher.find()) {
			length += matcher.group(0).length();
		}
		return length;
	}

	/**
	 * 只留下中文
	 */
	public static String extractChinese(String str) {
		String result;
		if (str != null) {
			Pattern pattern = Pattern.compile(CHINESE_PATTERN);
			Matcher matcher = pattern.matcher(str);
			StringBuffer sb = new StringBuffer();
			// Keeps only the matching characters, in order: "a中b文" gives "中文".
			while (matcher.find()) {
				sb.append(matcher.group(0));
			}
			result = sb.toString();
		} else {
			result = "";
		}
		return result;
	}

	public static boolean isEmail(String strEmail) {
		// The lookahead rejects two adjacent '-', '|' or '.' characters before '@'. The local part
		// must start and end alphanumeric, so it needs at least two characters. The domain must
		// end in two or more letters.
		String strPattern = "^(?![^@]*[-|\\.]{2})[a-z0-9A-Z][-|\\.a-z0-9A-Z]*[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";

		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(strEmail);
		return m.matches();
	}

	/**
	 * 去掉字符串首尾的空白字符，null 返回空串
	 */
	public static String trimToEmpty(String str) {
		if (str != null) {
			str = str.trim();
		} else {
			str = "";
		}
		return str;
	}

}
