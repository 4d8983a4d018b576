/*
 * Requests a check code for a named account. On failure, err_code and err_msg are filled from the
 * request status and data.
 */
package com.zenmenix.weekly.api;

import com.zenmenix.weekly.api2.ApiRequests;
import com.zenmenix.weekly.api2.ApiResult;
import com.zenmenix.weekly.entity.VerifyCodeInfo;
import com.zenmenix.weekly.json.UserResponseParser;

public class VerifyCodeApi {
	public static VerifyCodeInfo requestVerifyCode(String name,String account) {
		VerifyCodeInfo verifyCodeInfo = new VerifyCodeInfo();

		// Accounts containing "@" use type "1" and all others "2", the same rule ResetPwdApi uses.
		String type = (account.contains("@") ? "1" : "2");
		ApiResult apiResult = ApiRequests.sendCheckCode(type, name, account);
		if (apiResult.success) {
			verifyCodeInfo = UserResponseParser.parseVerifyCodeInfo(apiResult.message);
		}
		else{
			verifyCodeInfo.err_code = apiResult.status;
			verifyCodeInfo.err_msg = apiResult.data;
		}
		return verifyCodeInfo;
	}
}
