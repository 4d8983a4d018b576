/*
 * Turns an order-creation response into a GoodsOrderInfo: the order from "data", payment
 * parameters from "outparams", the root "package" text, and the shared errorcode/msg pair.
 * toJsonObject gates all parsing; when it gives null, the caller gets a fresh GoodsOrderInfo with
 * nothing set here. Each sub-object is optional and stays unset when absent.
 */
package com.zenmenix.weekly.json;

import android.text.TextUtils;

import com.zenmenix.weekly.entity.CommonData;
import com.zenmenix.weekly.entity.GoodsOrder;
import com.zenmenix.weekly.entity.GoodsOrderInfo;
import com.zenmenix.weekly.entity.WXOutParams;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodsOrderParser {

	public static GoodsOrderInfo parseGoodsOrderInfo(String response) {
		GoodsOrderInfo info = new GoodsOrderInfo();
		JSONObject rootObj = toJsonObject(response);
		if (rootObj != null) {
			JSONObject dataObj = rootObj.optJSONObject("data");
			if (dataObj != null) {
				GoodsOrder order = new GoodsOrder();
				order.order_sn = dataObj.optString("order_sn");
				order.subject = dataObj.optString("subject");
				order.total_fee = dataObj.optString("total_fee");
				info.goodsOrder = order;
			}
			JSONObject outParamsObj = rootObj.optJSONObject("outparams");
			if (outParamsObj != null) {
				WXOutParams params = new WXOutParams();
				params.retcode = outParamsObj.optInt("retcode");
				params.retmsg = outParamsObj.optString("retmsg");
				params.appid = outParamsObj.optString("appid");
				params.noncestr = outParamsObj.optString("noncestr");
				// The key "package" is read twice and the two reads are independent: inside
				// "outparams" it becomes packagevalue, and at the root it becomes alipaypackage.
				params.packagevalue = outParamsObj.optString("package");
				params.prepayid = outParamsObj.optString("prepayid");
				params.timestamp = outParamsObj.optString("timestamp");
				params.sign = outParamsObj.optString("sign");
				params.partnerid = outParamsObj.optString("partnerid");
				info.wxoutParams = params;
			}
			info.alipaypackage = rootObj.optString("package");
			// fillCommonData writes into the object it is given and returns that same object, so
			// the cast back cannot fail.
			info = (GoodsOrderInfo) fillCommonData(rootObj, info);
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
		// Null or empty input and text that is not a JSON object all give null, because the parse
		// error is swallowed.
		if (!TextUtils.isEmpty(jsonStr)) {
			try {
				rootObj = new JSONObject(jsonStr);
			} catch (JSONException e) {
			}
		}
		return rootObj;
	}
}
