/*
 * Turns a push payload string into a PushInfo by way of toJsonObject; a blank or malformed payload
 * still yields a PushInfo, just with its fields left at their defaults.
 */
package com.zenmenix.weekly.json;

import android.text.TextUtils;

import com.zenmenix.weekly.entity.PushInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class PushInfoParser {

	public static PushInfo parsePushInfo(String response) {
		JSONObject pushInfoObject = toJsonObject(response);
		PushInfo pushInfo = new PushInfo();
		if (pushInfoObject != null) {
			// A missing "open" key gives 1, while the other three keys give 0 when missing or not
			// numeric.
			pushInfo.open = pushInfoObject.optInt("open", 1);
			pushInfo.periodicalid = pushInfoObject.optInt("periodicalid");
			pushInfo.articleid = pushInfoObject.optInt("articleid");
			pushInfo.position = pushInfoObject.optInt("position");
		}
		return pushInfo;
	}
	
	/**
	 * Returns null for null, empty or unparsable input; the JSONException is swallowed, so callers
	 * only need a null check.
	 */
	public static JSONObject toJsonObject(String input) {
		JSONObject jsonObject = null;
		if (!TextUtils.isEmpty(input)) {
			try {
				jsonObject = new JSONObject(input);
			} catch (JSONException e) {
			}
		}
		return jsonObject;

	}
}
