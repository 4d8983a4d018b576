/*
 * Registers an email account and builds the RegisterInfo by reading the JSON reply fields
 * directly, rather than through a parser method.
 */
package com.zenmenix.weekly.api;

import com.zenmenix.weekly.api2.ApiRequests;
import com.zenmenix.weekly.api2.ApiResult;
import com.zenmenix.weekly.entity.RegisterInfo;
import com.zenmenix.weekly.json.UserResponseParser;

import org.json.JSONObject;

/**
 * 邮箱注册
 */
public class UserApi {
	/**
	 * errorcode 0 为注册成功，帐号须激活后才能登录
	 */
	public static RegisterInfo register(String email, String username, String password) {
		RegisterInfo result = new RegisterInfo();
		ApiResult apiResult = ApiRequests.registerEmail(email, username, password);
		if (apiResult.success) {
			JSONObject rootObj = UserResponseParser.toJsonObject(apiResult.message);
			// -1 marks a reply that does not parse to a JSON object. optInt also yields -1 when
			// errorcode is missing.
			result.errorcode = -1;
			if (rootObj != null) {
				result.errorcode = rootObj.optInt("errorcode", -1);
				result.msg = rootObj.optString("msg");
				// uid, email and username are only filled when a data object is present; optString
				// gives an empty string for absent keys.
				JSONObject obj = rootObj.optJSONObject("data");
				if (obj != null) {
					result.uid = obj.optString("uid");
					result.email = obj.optString("email");
					result.username = obj.optString("username");
				}
			}
		} else {
			result.errorcode = apiResult.status;
			result.msg = apiResult.data;
		}
		return result;
	}
}
