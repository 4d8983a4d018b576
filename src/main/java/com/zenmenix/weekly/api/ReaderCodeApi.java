/*
 * Redeems a card code with the server for a user. On success the response is parsed into the
 * result. On failure a fresh result carries the request status as errorcode and its data as msg.
 */
package com.zenmenix.weekly.api;

import com.zenmenix.weekly.api2.ApiRequests;
import com.zenmenix.weekly.api2.ApiResult;
import com.zenmenix.weekly.entity.ReaderCodeInfo;
import com.zenmenix.weekly.json.ReaderCodeParser;

public class ReaderCodeApi {
	public static ReaderCodeInfo fetchReaderCode(String cardId,String uid,String code) {
		ReaderCodeInfo result = new ReaderCodeInfo();
		
		ApiResult apiResult = ApiRequests.useCard(cardId, uid, code);
		if (apiResult.success) {
			result = ReaderCodeParser.parseReaderCode(apiResult.message);
		}
		else{
			result.errorcode = apiResult.status;
			result.msg = apiResult.data;
		}
		return result;
	}
}
