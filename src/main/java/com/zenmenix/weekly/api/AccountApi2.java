package com.zenmenix.weekly.api;

import com.zenmenix.weekly.api2.ApiRequests;
import com.zenmenix.weekly.api2.ApiResult;
import com.zenmenix.weekly.entity.AccountInfo;
import com.zenmenix.weekly.json.UserResponseParser;

public class AccountApi2 {
	/**
	 * Sends ApiRequests.register. On failure the request's status and data are put into err_code
	 * and err_msg.
	 */
	public static AccountInfo login(String type, String account,
			String code, String password){
		AccountInfo accountInfo = new AccountInfo();
		ApiResult apiResult = ApiRequests.register(type, account, code, password);
		if (apiResult.success) {
			accountInfo = UserResponseParser.parseAccountInfo(apiResult.message);
		}
		else{
			accountInfo.err_code = apiResult.status;
			accountInfo.err_msg = apiResult.data;
		}
		return accountInfo;
	}
}
