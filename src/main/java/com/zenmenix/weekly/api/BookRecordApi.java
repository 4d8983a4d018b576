/*
 * Fetches the subscription records of the user given by uid and code. On failure it returns an
 * empty BookRecordInfo whose errorcode and msg hold the request's status and data.
 */
package com.zenmenix.weekly.api;

import com.zenmenix.weekly.api2.ApiRequests;
import com.zenmenix.weekly.api2.ApiResult;
import com.zenmenix.weekly.entity.BookRecordInfo;
import com.zenmenix.weekly.json.UserResponseParser;

/**
 * 订阅记录
 */
public class BookRecordApi {
	public static BookRecordInfo fetchBookRecords(String uid, String code) {
		BookRecordInfo result = new BookRecordInfo();
		ApiResult apiResult = ApiRequests.getBookRecords(uid, code);
		if (apiResult.success) {
			result = UserResponseParser.parseBookRecordInfo(apiResult.message);
		} else {
			result.errorcode = apiResult.status;
			result.msg = apiResult.data;
		}
		return result;
	}
}
