/*
 * Requests an activation email for an address. A successful response is parsed into the result. A
 * failed one leaves a blank result holding the request status in err_code and its data in err_msg.
 */
package com.zenmenix.weekly.api;

import com.zenmenix.weekly.api2.ApiRequests;
import com.zenmenix.weekly.api2.ApiResult;
import com.zenmenix.weekly.entity.SendActivationEmailResultInfo;
import com.zenmenix.weekly.json.UserResponseParser;

public class SendActivationEmailApi {
	public static SendActivationEmailResultInfo sendActivationEmail(String email) {
		SendActivationEmailResultInfo result = new SendActivationEmailResultInfo();
		ApiResult apiResult = ApiRequests.sendActiveMail(email);

		if (apiResult.success) {
			result = UserResponseParser.parseActivationEmailResult(apiResult.message);
        }
		else{
			result.err_code = apiResult.status;
			result.err_msg = apiResult.data;
		}
		return result;
	}
}
