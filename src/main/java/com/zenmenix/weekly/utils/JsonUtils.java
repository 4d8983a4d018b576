package com.zenmenix.weekly.utils;

import org.json.JSONObject;

import java.util.Map;

public class JsonUtils {

	/**
	 * Map 转成 JSON 字符串，键须为 String，嵌套的 Map、List 一并转换
	 */
	public static String mapToJsonString(Map<?, ?> map) {
		return new JSONObject(map).toString();
	}
}
