package com.zenmenix.weekly.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * 限制输入长度，一个汉字算 2 个字符
 */
public class ChineseLengthFilter implements InputFilter {

	private int max;

	public ChineseLengthFilter(int max) {
		this.max = max;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		String kept = dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length());
		int room = max - length(kept);
		int i = start;
		while (i < end) {
			room -= length(String.valueOf(source.charAt(i)));
			if (room < 0) {
				break;
			}
			i++;
		}
		if (i == end) {
			return null; // 全部接受
		}
		return source.subSequence(start, i);
	}

	private static int length(String str) {
		return str.length() + StringUtils.chineseLength(str);
	}
}
