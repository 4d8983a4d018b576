/*
 * Formats epoch milliseconds as a year-month-day string with Chinese unit characters in the
 * default time zone. Returns an empty string if formatting throws.
 */
package com.zenmenix.weekly.utils;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class DateFormatUtils {

	public static String formatDate(long time) {
		Date date = new Date(time);
		String format = "";
		try {
			format = new SimpleDateFormat("yyyy年MM月dd日").format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return format;
	}

}
