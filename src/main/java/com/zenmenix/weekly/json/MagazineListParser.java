/*
 * Parses a JSON array of magazine issues into MagazinesListInfo rows, one MagazinesListBean per
 * object element. Fields are copied as strings, and a four-character year is derived from
 * publication_time.
 */
package com.zenmenix.weekly.json;

import android.text.TextUtils;

import com.zenmenix.weekly.entity.MagazinesListBean;
import com.zenmenix.weekly.entity.MagazinesListInfo;
import com.zenmenix.weekly.utils.DateFormatUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MagazineListParser {

	public static MagazinesListInfo parseMagazinesList(String response) {
		MagazinesListInfo info = new MagazinesListInfo();
		JSONArray rootArray = toJsonArray(response);
		// An empty array, non-array text or empty input leaves rows empty and errorcode untouched.
		// errorcode becomes 0 only after a non-empty array has been walked, even if none of its
		// elements were objects.
		if (rootArray != null && rootArray.length() > 0) {
			for (int index = 0; index < rootArray.length(); index++) {
				JSONObject magazineObj = rootArray.optJSONObject(index);
				if (magazineObj != null) {
					// A NumberFormatException from parseMagazine is not caught here, so one bad
					// publication_time ends the whole parse with no result.
					info.rows.add(parseMagazine(magazineObj));
				}
			}
			info.errorcode = 0;
		}
		return info;
	}

	public static MagazinesListBean parseMagazine(JSONObject magazineObj) {
		MagazinesListBean bean = new MagazinesListBean();
		bean.id = magazineObj.optString("id");
		bean.magzine_id = magazineObj.optString("magzine_id");
		bean.status = magazineObj.optString("status");
		bean.cover_title = magazineObj.optString("cover_title");
		bean.cover_description = magazineObj.optString("cover_description");
		bean.price_cn = magazineObj.optString("price_cn");
		bean.price_us = magazineObj.optString("price_us");
		bean.issue_number = magazineObj.optString("issue_number");
		bean.stage_number = magazineObj.optString("stage_number");
		bean.publication_time = magazineObj.optString("publication_time");
		bean.comment = magazineObj.optString("comment");

		bean.edit_time = magazineObj.optString("edit_time");
		bean.create_time = magazineObj.optString("create_time");
		bean.isfree = magazineObj.optString("isfree");
		bean.is_special_issue = magazineObj.optString("is_special_issue");
		bean.custom_issue_number = magazineObj.optString("custom_issue_number");
		bean.audio_url = magazineObj.optString("audio_url");

		bean.file_size = magazineObj.optString("file_size");
		bean.power = magazineObj.optString("power");
		// Each freshly parsed issue starts with downloadState and deletestate at "0"; neither
		// value is read from JSON.
		bean.downloadState = "0";
		bean.deletestate = "0";
		// publication_time must hold whole seconds as decimal text; otherwise Long.valueOf throws.
		// It is multiplied by 1000 to get milliseconds. The
		// year is the first four characters of the formatted date.
		bean.year = DateFormatUtils.formatDate(
				Long.valueOf(bean.publication_time) * 1000).substring(0, 4);
		return bean;
	}
	
	/**
	 * Malformed JSON is swallowed and reported as null, the same as empty input.
	 */
	public static JSONArray toJsonArray(String jsonStr) {
		JSONArray rootArray = null;
		if (!TextUtils.isEmpty(jsonStr)) {
			try {
				rootArray = new JSONArray(jsonStr);
			} catch (JSONException e) {
			}
		}
		return rootArray;
	}

}
