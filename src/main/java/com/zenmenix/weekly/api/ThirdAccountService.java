/*
 * Sends third-party account requests, most of them through AccountApi.toAccountInfo so they share
 * its success and failure handling. The calls tied to the current session take uid and code from
 * AppPreferences. query stores the returned binding string in AppPreferences, and
 * CommentService.isThirdAccountValid later reads it from there.
 */
package com.zenmenix.weekly.api;

import com.zenmenix.weekly.api2.ApiRequests;
import com.zenmenix.weekly.api2.ApiResult;
import com.zenmenix.weekly.entity.AccountInfo;
import com.zenmenix.weekly.entity.ThirdAccountEntiy;
import com.zenmenix.weekly.entity.ThirdUpdateInfo;
import com.zenmenix.weekly.json.UserResponseParser;
import com.zenmenix.weekly.prefs.AppPreferences;

/**
 * 第三方帐号的注册、绑定、授权更新与查询
 */
public class ThirdAccountService {

	/** 用第三方帐号注册新用户 */
	public static AccountInfo registerThirdAccount(ThirdAccountEntiy third) {
		return AccountApi.toAccountInfo(ApiRequests.registerThirdAccount(third));
	}

	/** 注册新帐号并绑定第三方帐号 */
	public static AccountInfo bindAccount(String account, String verifyCode, String password,
			ThirdAccountEntiy third) {
		return AccountApi.toAccountInfo(ApiRequests.bindThirdAccount(account, verifyCode, password, third));
	}

	/** 登录已有帐号并绑定第三方帐号 */
	public static AccountInfo loginAndBind(String userName, String password, ThirdAccountEntiy third) {
		return AccountApi.toAccountInfo(ApiRequests.loginAndBind(userName, password, third));
	}

	/** 更新当前用户的第三方授权，err_code 1007 为与已绑定的帐号不一致 */
	public static ThirdUpdateInfo updateThirdAccount(ThirdAccountEntiy third) {
		// Follows the toAccountInfo pattern, but for ThirdUpdateInfo. A failed request's status
		// and data land in err_code and err_msg.
		ThirdUpdateInfo result = new ThirdUpdateInfo();
		AppPreferences prefs = AppPreferences.getInstance();
		ApiResult apiResult = ApiRequests.updateThirdAccount(prefs.getUid(), prefs.getCode(), third);
		if (apiResult.success) {
			result = UserResponseParser.parseThirdUpdateInfo(apiResult.message);
		} else {
			result.err_code = apiResult.status;
			result.err_msg = apiResult.data;
		}
		return result;
	}

	/** 查询当前用户绑定的第三方帐号，保存为"fromid:valid#..." */
	public static void query() {
		AppPreferences prefs = AppPreferences.getInstance();
		AccountInfo info = AccountApi.toAccountInfo(ApiRequests.queryThirdAccounts(prefs.getUid(), prefs.getCode()));
		// The saved string is only replaced on success with a non-null weiboid, so a failed query
		// keeps the previous bindings.
		if (info.err_code == 0 && info.weiboid != null) {
			prefs.setWeiboId(info.weiboid);
		}
	}
}
