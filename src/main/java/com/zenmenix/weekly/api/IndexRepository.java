/*
 * Keeps the home feed and ads in local tables. prefetch replaces the ads table and fills
 * ZenmenixWeekly.adsMap from the network. loadIndex either reads the cached index rows or
 * refreshes them from the network.
 */
package com.zenmenix.weekly.api;

import com.zenmenix.weekly.ZenmenixWeekly;
import com.zenmenix.weekly.api2.ApiRequests;
import com.zenmenix.weekly.api2.ApiResult;
import com.zenmenix.weekly.db.DaoHelper;
import com.zenmenix.weekly.entity.AdsBean;
import com.zenmenix.weekly.entity.IndexBean;
import com.zenmenix.weekly.entity.IndexInfo;
import com.zenmenix.weekly.json.IndexParser;

import java.util.List;

/**
 * 首页推荐与广告，缓存在indexlist与ads表中
 */
public class IndexRepository {

	/** 获取广告(1 启动页，2、3 首页)，保存到ads表和内存 */
	public static void prefetch() {
		ApiResult apiResult = ApiRequests.getAds();
		if (apiResult.success) {
			List<AdsBean> ads = IndexParser.parseAdsList(apiResult.message);
			// A null or empty list leaves the saved ads and the map untouched.
			if (ads != null && ads.size() > 0) {
				DaoHelper<AdsBean> dao = new DaoHelper<AdsBean>(AdsBean.class);
				// The table is cleared before saving so earlier ads do not stay in it. Map entries
				// with the same id are overwritten.
				dao.clearTable("ads");
				dao.saveAll(ads);
				for (AdsBean bean : ads) {
					ZenmenixWeekly.adsMap.put(bean.id, bean);
				}
			}
		}
	}

	/** 离线时读本地表，否则从网络获取并缓存；不返回null */
	public static IndexInfo loadIndex(boolean offline) {
		DaoHelper<IndexBean> dao = new DaoHelper<IndexBean>(IndexBean.class);
		IndexInfo result = new IndexInfo();
		if (offline) {
			// Offline mode makes no network call and returns the cached rows ordered by the id
			// column.
			result.rows = dao.queryWithBuilder(0, 0, null, null, "id", true);
			return result;
		}
		ApiResult apiResult = ApiRequests.getIndex();
		if (apiResult.success) {
			result = IndexParser.parseIndexInfo(apiResult.message);
			// 有数据时才替换缓存
			if (result.rows.size() > 0) {
				dao.clearTable("indexlist");
				dao.saveAll(result.rows);
			}
		} else {
			// On failure the cache is not read as a fallback; rows stay as a new IndexInfo leaves
			// them.
			result.errorcode = apiResult.status;
			result.msg = apiResult.data;
		}
		return result;
	}
}
