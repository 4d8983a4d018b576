/*
 * Turns an order-status response into a GoodsOrderStatusInfo that holds order_sn and status from
 * "data" plus errorcode and msg from the root. Input that is empty or is not a JSON object yields
 * a fresh info with nothing set here.
 */
package com.zenmenix.weekly.json;

import android.text.TextUtils;

import com.zenmenix.weekly.entity.CommonData;
import com.zenmenix.weekly.entity.GoodsOrderStatus;
import com.zenmenix.weekly.entity.GoodsOrderStatusInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodsOrderStatusParser {
	
	public static GoodsOrderStatusInfo parseGoodsOrderStatusInfo(String response) {
		GoodsOrderStatusInfo info = new GoodsOrderStatusInfo();
		JSONObject rootObj = toJsonObject(response);
		if (rootObj != null) {
			JSONObject dataObj = rootObj.optJSONObject("data");
			if (dataObj != null) {
				GoodsOrderStatus order = new GoodsOrderStatus();
				order.order_sn = dataObj.optString("order_sn");
				order.status = dataObj.optString("status");
				info.goodsOrderStatus = order;
			}
			// fillCommonData returns the same object it was given, so the cast keeps the status
			// already attached.
			info = (GoodsOrderStatusInfo) fillCommonData(rootObj, info);
		}
		return info;
	}
	
	public static CommonData fillCommonData(JSONObject jsonObj, CommonData data) {
		if (jsonObj != null) {
			// A missing errorcode reads as 0 and a missing msg as an empty string.
			data.errorcode = jsonObj.optInt("errorcode");
			data.msg = jsonObj.optString("msg");
		}
		return data;
	}
	
	public static JSONObject toJsonObject(String jsonStr) {
		JSONObject rootObj = null;
		// Parse failures are caught silently and reported as null.
		if (!TextUtils.isEmpty(jsonStr)) {
			try {
				rootObj = new JSONObject(jsonStr);
			} catch (JSONException e) {
			}
		}
		return rootObj;
	}

}
