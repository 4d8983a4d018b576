/*
 * Asks the server to reset an account's password with a code. When the request fails, its status
 * and data are copied into err_code and err_msg.
 */
package com.zenmenix.weekly.api;

import com.zenmenix.weekly.api2.ApiRequests;
import com.zenmenix.weekly.api2.ApiResult;
import com.zenmenix.weekly.entity.ResetPwdInfo;
import com.zenmenix.weekly.json.UserResponseParser;

public class ResetPwdApi {
	public static ResetPwdInfo resetPassword(String account,String code,String newPwd){
		ResetPwdInfo result = new ResetPwdInfo();

		// An account containing "@" is sent as type "1" and any other as "2", so "x@y" gives "1".
		String type = (account.contains("@") ? "1" : "2");
		ApiResult apiResult = ApiRequests.resetPassword(type, account, code, newPwd);
		if (apiResult.success) {
			result = UserResponseParser.parseResetPwdInfo(apiResult.message);
		}
		else{
			result.err_code = apiResult.status;
			result.err_msg = apiResult.data;
		}
		return result;
	}
}
