/*
 * Parses the index response, whose entries sit under the numeric keys "1" to "5", into IndexBean
 * rows. It also parses an ad response with keys "1" to "3" into AdsBean objects. For each index
 * entry, parseIndexBean copies the "article" fields, and the entry is rewritten to move "article"
 * under "metadata" before being stored as text in bean.json. Empty or malformed input leaves the
 * rows empty and makes parseAdsList return null.
 */
package com.zenmenix.weekly.json;

import android.text.TextUtils;

import com.zenmenix.weekly.entity.AdsBean;
import com.zenmenix.weekly.entity.IndexBean;
import com.zenmenix.weekly.entity.IndexInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexParser {

	public static IndexInfo parseIndexInfo(String response) {
		IndexInfo info = new IndexInfo();
		JSONObject rootObj = toJsonObject(response);
		if (rootObj != null) {
			int idCount = 1;
			// Only keys "1" through "5" are probed, and an entry that is missing or has no
			// "article" is skipped.
			for (int id = 1; id < 6; id++) {
				JSONObject articleObj = rootObj.optJSONObject("" + id);
				if (articleObj == null)
					continue;
				if (!articleObj.has("article"))
					continue;
				JSONObject metaObj = articleObj.optJSONObject("article");
				IndexBean bean = parseIndexBean(metaObj);
				if (articleObj.has("slideshow")) {
					JSONArray slideshowArray = articleObj
							.optJSONArray("slideshow");
					// The slideshow array is kept as its JSON text, not parsed into objects.
					bean.slideShow = slideshowArray.toString();
				}
				try {
					// "article" is moved under "metadata" so bean.json has the same shape
					// ArticleParser.parseIndexArticle produces.
					articleObj.put("metadata", metaObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Removal comes after put, so the article object lives on under "metadata". The
				// stored json then holds "metadata", any "slideshow" and the other keys, but no
				// "article".
				articleObj.remove("article");
				bean.json = articleObj.toString();
				// idCount advances only for kept rows, so ids stay consecutive: if key "2" is
				// skipped, entries "1" and "3" get ids "1" and "2".
				bean.id = "" + idCount++;
				info.rows.add(bean);
			}
		}
		return info;
	}

	public static IndexBean parseIndexBean(JSONObject metaObj) {
		IndexBean indexBean = new IndexBean();
		indexBean.position = metaObj.optString("position");
		indexBean.magazineid = metaObj.optString("magazineid");
		indexBean.index_title = metaObj.optString("index_title");
		indexBean.artitype = metaObj.optString("artitype");
		indexBean.index_img_url = metaObj.optString("index_img_url");
		indexBean.jump_article_url = metaObj.optString("jump_article_url");
		indexBean.intro = metaObj.optString("intro");
		indexBean.mp4Url = metaObj.optString("mp4_url");
		indexBean.summary = metaObj.optString("summary");
		indexBean.from = metaObj.optString("from");
		indexBean.content = metaObj.optString("content");
		indexBean.author = metaObj.optString("author");
		return indexBean;
	}

	public static List<AdsBean> parseAdsList(String response) {
		List<AdsBean> list = null;
		JSONObject rootObj = toJsonObject(response);
		if (rootObj != null) {
			list = new ArrayList<AdsBean>();
			int len = 3;
			for (int i = 1; i <= len; i++) {
				JSONObject articleObj = rootObj.optJSONObject("" + i);
				if (articleObj != null) {
					JSONObject metaObj = articleObj.optJSONObject("article");
					if (metaObj != null) {
						AdsBean bean = new AdsBean();
						// Unlike index rows, ad ids are the raw key numbers, so a gap stays
						// visible: entries "1" and "3" keep ids "1" and "3".
						bean.id = "" + i;
						bean.index_title = metaObj.optString("index_title");
						bean.jump_url = metaObj.optString("jump_url");
						bean.index_img_url = metaObj.optString("index_img_url");
						bean.intro = metaObj.optString("intro");
						list.add(bean);
					}
				}
			}
		}
		return list;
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
