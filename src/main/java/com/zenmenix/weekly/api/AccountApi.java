/*
 * Turns account requests from ApiRequests into entities. On success the parser builds the entity
 * from message. On failure a fresh entity takes the request's status and data as its error code
 * and message. login and register do this inline, while thirdPartyLogin and bindAccount share
 * toAccountInfo, which ThirdAccountService reuses.
 */
package com.zenmenix.weekly.api;

import com.zenmenix.weekly.api2.ApiRequests;
import com.zenmenix.weekly.api2.ApiResult;
import com.zenmenix.weekly.entity.AccountInfo;
import com.zenmenix.weekly.entity.LoginInfo;
import com.zenmenix.weekly.json.UserResponseParser;

/**
 * 帐号登录与绑定
 */
public class AccountApi {
	/**
	 * errorcode 0 为成功，1 且带有email为帐号未激活
	 */
	public static LoginInfo login(String account, String password) {
		// The empty LoginInfo is only kept on failure; on success it is replaced by the parser's
		// object.
		LoginInfo result = new LoginInfo();
		ApiResult apiResult = ApiRequests.login(account, password);
		if (apiResult.success) {
			result = UserResponseParser.parseLoginInfo(apiResult.message);
		} else {
			// Copying status and data into errorcode and msg gives callers one error shape for
			// both server and request failures.
			result.errorcode = apiResult.status;
			result.msg = apiResult.data;
		}
		return result;
	}

	/**
	 * platform 为 QQ、SinaWeibo、WeiXin；err_code 1007 为未绑定的帐号
	 */
	public static AccountInfo thirdPartyLogin(String platform, String userId) {
		return toAccountInfo(ApiRequests.thirdLogin(platform, userId));
	}

	/**
	 * 已登录用户(uid, token)绑定邮箱或手机
	 */
	public static AccountInfo bindAccount(String uid, String token, String account,
			String password, String verifyCode) {
		return toAccountInfo(ApiRequests.bindAccount(uid, token, account, password, verifyCode));
	}

	/**
	 * Sends ApiRequests.register. On failure the request's status and data are put into err_code
	 * and err_msg.
	 */
	public static AccountInfo register(String mobile, String code,
			String nickname, String password){
		AccountInfo accountInfo = new AccountInfo();
		ApiResult apiResult = ApiRequests.register(mobile, code, nickname, password);
		if (apiResult.success) {
			accountInfo = UserResponseParser.parseAccountInfo(apiResult.message);
		}
		else{
			accountInfo.err_code = apiResult.status;
			accountInfo.err_msg = apiResult.data;
		}
		return accountInfo;
	}

	/**
	 * Package-private so ThirdAccountService can reuse it. err_code and err_msg are AccountInfo's
	 * names for the same error pair that LoginInfo calls errorcode and msg.
	 */
	static AccountInfo toAccountInfo(ApiResult apiResult) {
		AccountInfo accountInfo = new AccountInfo();
		if (apiResult.success) {
			accountInfo = UserResponseParser.parseAccountInfo(apiResult.message);
		} else {
			accountInfo.err_code = apiResult.status;
			accountInfo.err_msg = apiResult.data;
		}
		return accountInfo;
	}
}
