/*
 * Asks the server for the startup activity info of the channel stored in AppPreferences. It
 * returns the parsed CXActivityInfo, or on failure an empty one whose errorcode and msg hold the
 * request's status and data.
 */
package com.zenmenix.weekly.api;

import android.content.Context;

import com.zenmenix.weekly.api2.ApiRequests;
import com.zenmenix.weekly.api2.ApiResult;
import com.zenmenix.weekly.entity.CXActivityInfo;
import com.zenmenix.weekly.json.UserResponseParser;
import com.zenmenix.weekly.prefs.AppPreferences;

/**
 * 启动时是否弹出活动页
 */
public class ActivityInfoApi {
	public static CXActivityInfo getActivityInfo(Context context) {
		CXActivityInfo result = new CXActivityInfo();
		ApiResult apiResult = ApiRequests.getActivityInfo(AppPreferences.getInstance().getChannel());
		if (apiResult.success) {
			result = UserResponseParser.parseCXActivityInfo(apiResult.message);
		} else {
			result.errorcode = apiResult.status;
			result.msg = apiResult.data;
		}
		return result;
	}
}
