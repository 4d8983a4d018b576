/*
 * Fetches the goods list and pay modes for a channel. On failure it returns an empty GoodsInfo
 * whose errorcode and msg hold the request's status and data.
 */
package com.zenmenix.weekly.api;

import com.zenmenix.weekly.api2.ApiRequests;
import com.zenmenix.weekly.api2.ApiResult;
import com.zenmenix.weekly.entity.GoodsInfo;
import com.zenmenix.weekly.json.GoodsParser;

/**
 * 渠道的商品列表与支付方式
 */
public class GoodsInfoFetcher {
	public GoodsInfo getGoodsInfo(String channel, boolean refresh) {
		GoodsInfo result = new GoodsInfo();
		ApiResult apiResult = ApiRequests.getGoods(channel);
		if (apiResult.success) {
			result = GoodsParser.parseGoodsInfo(apiResult.message);
		} else {
			result.errorcode = apiResult.status;
			result.msg = apiResult.data;
		}
		return result;
	}
}
