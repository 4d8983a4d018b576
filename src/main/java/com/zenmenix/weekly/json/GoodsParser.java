/*
 * Parses a goods-list response into a GoodsInfo. Each object in data.goods becomes a Goods
 * appended to info.list, then the pay mode, pay URL and shared errorcode/msg are copied.
 * Unparsable input returns a fresh GoodsInfo with an empty list.
 */
package com.zenmenix.weekly.json;

import android.text.TextUtils;

import com.zenmenix.weekly.entity.CommonData;
import com.zenmenix.weekly.entity.Goods;
import com.zenmenix.weekly.entity.GoodsInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsParser {

	public static GoodsInfo parseGoodsInfo(String response) {
		GoodsInfo info = new GoodsInfo();
		JSONObject rootObj = toJsonObject(response);
		if (rootObj != null) {
			JSONObject dataObj = rootObj.optJSONObject("data");
			if (dataObj != null) {
				JSONArray goodsArray = dataObj.optJSONArray("goods");
				if (goodsArray != null && goodsArray.length() > 0) {
					for (int index = 0; index < goodsArray.length(); index++) {
						// optJSONObject gives null for an entry that is not an object, and
						// parseGoods returns null for it, so such entries are skipped rather than
						// added.
						JSONObject goodsObj = goodsArray.optJSONObject(index);
						Goods good = parseGoods(goodsObj);
						if (good != null) {
							info.list.add(good);
						}
					}
				}
				// Integer.MAX_VALUE stands in for a missing userpaymode, so a missing field can be
				// told apart from an explicit 0.
				info.userpaymode = dataObj.optInt("userpaymode", Integer.MAX_VALUE);
				info.payurl = dataObj.optString("payurl");
			}
			// fillCommonData returns the same GoodsInfo, so the list and pay fields survive the
			// cast.
			info = (GoodsInfo) fillCommonData(rootObj, info);
		}
		return info;
	}
	
	public static Goods parseGoods(JSONObject goodsObj) {
		Goods good = null;
		if (goodsObj != null) {
			good = new Goods();
			// All four fields are kept as strings, and price is not converted to a number.
			good.spec_id = goodsObj.optString("spec_id");
			good.goods_id = goodsObj.optString("goods_id");
			good.price = goodsObj.optString("price");
			good.title = goodsObj.optString("title");
		}
		return good;
	}
	
	public static CommonData fillCommonData(JSONObject jsonObj, CommonData data) {
		if (jsonObj != null) {
			data.errorcode = jsonObj.optInt("errorcode");
			data.msg = jsonObj.optString("msg");
		}
		return data;
	}
	
	public static JSONObject toJsonObject(String jsonStr) {
		JSONObject rootObj = null;
		if (!TextUtils.isEmpty(jsonStr)) {
			try {
				rootObj = new JSONObject(jsonStr);
			} catch (JSONException e) {
			}
		}
		return rootObj;
	}

}
