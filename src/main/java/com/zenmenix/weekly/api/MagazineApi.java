/*
 * Keeps the magazine list in memory, in a local table and from the server, and hands out filtered
 * views of it. fetchMagazines tries the server or the local copy first and falls back to the
 * other. requestMagazines refreshes the static list and replaces the table rows, while
 * getMagazines loads the static list from the table only once. Each read through getMagazines, and
 * each successful refresh, re-links every magazine to its matching download record, which the
 * shelf filter then tests.
 */
package com.zenmenix.weekly.api;

import com.zenmenix.weekly.api2.ApiRequests;
import com.zenmenix.weekly.api2.ApiResult;
import com.zenmenix.weekly.db.DaoHelper;
import com.zenmenix.weekly.entity.DownloadBean;
import com.zenmenix.weekly.entity.MagazinesListBean;
import com.zenmenix.weekly.entity.MagazinesListInfo;
import com.zenmenix.weekly.json.MagazineListParser;
import com.zenmenix.weekly.prefs.AppPreferences;
import com.zenmenix.weekly.service.DownloadManager;
import com.zenmenix.weekly.service.HttpStatus;

import java.util.ArrayList;
import java.util.List;

public class MagazineApi {
	/**
	 * Shared in-memory list. It stays null until it is loaded from the table or replaced by a
	 * successful network refresh.
	 */
	public static List<MagazinesListBean> magazines = null;
	/**首页杂志获取，isNetworkFirst参数决定是使用网络还是本地优先
	 */
	public static MagazinesListInfo fetchMagazines(boolean isNetworkFirst, String uid,
			String dln) {
		MagazinesListInfo result = new MagazinesListInfo();
		// Network first: only a null result falls back to the cached full list. A failed request
		// still returns a non-null object carrying errorcode and msg, so it is returned as is.
		if (isNetworkFirst) {
			result = requestMagazines(uid, dln);
			if (result == null){
				result = getMagazinesByType("store");
			}
		} else {
			result = getMagazinesByType("store");
			// Local first: a missing or empty cache triggers a network request.
			if (result == null || result.rows == null || result.rows.size()<=0) {
				result = requestMagazines(uid, dln);
			}
		}
		return result;
	}

	/**
	 * 从网络获取杂志列表，成功后缓存到本地
	 */
	public static synchronized MagazinesListInfo requestMagazines(String uid, String dln) {
		DaoHelper<MagazinesListBean> dao = new DaoHelper<MagazinesListBean>(MagazinesListBean.class);
		MagazinesListInfo result = new MagazinesListInfo();
		ApiResult apiResult = ApiRequests.getEmailListMagazines(uid, dln);
		// The refresh time is recorded before the outcome is checked, so failed requests update it
		// too.
		AppPreferences.getInstance().setFirstPageFreshTime(System.currentTimeMillis());
		if (apiResult.success) {
			result = MagazineListParser.parseMagazinesList(apiResult.message);
			// Only a non-empty parsed list replaces the memory list and the table. An empty server
			// list leaves the old cache in place.
			if (result != null && result.rows != null && result.rows.size()>0) {
				magazines = result.rows;
				attachDownloads();
				// The table is emptied before saving, so rows the server no longer sends do not
				// stay behind.
				dao.clearTable("magazineslist");
				dao.saveAll(result.rows);
			}
		}
		else{
			result.errorcode = apiResult.status;
			result.msg = apiResult.data;
		}
		return result;
	}

	public static List<MagazinesListBean> getMagazines() {
		// Double-checked lock: only a caller that still finds the list null inside the lock reads
		// the table.
		if (magazines == null) {
			synchronized (MagazineApi.class) {
				if (magazines == null) {
					DaoHelper<MagazinesListBean> dao = new DaoHelper<MagazinesListBean>(MagazinesListBean.class);
					magazines = dao.queryLimit(0, 0, null, "publication_time", false);
				}
			}
		}
		// Download links are recomputed on every call, so changes in download state show up in the
		// returned beans.
		attachDownloads();
		return magazines;
	}
	
	private static void attachDownloads()
	{
		// Works on a copy, so the manager's list can change while this loop runs.
		List<DownloadBean> downloads = new ArrayList<DownloadBean>(DownloadManager.getInstance().downloads);
		if (magazines != null) {
			for (MagazinesListBean magazinesListBean : magazines) {
				// Reset first, so a magazine whose download is gone loses its old link. If several
				// downloads share an id, the last one wins.
				magazinesListBean.element = null;
				if (downloads != null
						&& downloads.size() > 0) {
					for (DownloadBean downloadBean : downloads) {
						// Magazine ids are strings and download ids are longs, so id "42" matches
						// mId 42.
						if (magazinesListBean.id.equals(String
								.valueOf(downloadBean.mId))) {
							magazinesListBean.element = downloadBean;
						}
					}
				}
			}
		}
	}

	public static MagazinesListInfo getMagazinesByType(String type) {

		MagazinesListInfo result = null;
		List<MagazinesListBean> magazineListBeans = getMagazines();
		if (magazineListBeans != null) {
			result = new MagazinesListInfo();
			// Rows are copied, so removing shelf entries leaves the shared list unchanged.
			result.rows.addAll(magazineListBeans);
			// Any type other than "shelf" returns every magazine. For "shelf", a magazine stays
			// when power or isfree is "1": power "0" with isfree "1" is kept, but both "0" is
			// removed.
			if (type.equals("shelf")) {
				for (MagazinesListBean magazinesListBean : magazineListBeans) {
					if (!"1".equals(magazinesListBean.power)
							&& !"1".equals(magazinesListBean.isfree)) {
						result.rows.remove(magazinesListBean);
					}
				}
			}
		} else {
			return null;
		}
		return result;
	}

	public static MagazinesListInfo getShelfMagazines() {
		MagazinesListInfo result = getMagazinesByType("shelf");
		//下载状态获取
		if (result != null && result.rows != null && result.rows.size()>0) {
			List<MagazinesListBean> delMagazinesListBeans = new ArrayList<MagazinesListBean>();
			for (MagazinesListBean magazinesListBean : result.rows) {
				// Keeps only magazines whose linked download ended with STATUS_SUCCESS. Unlinked
				// or unfinished ones are dropped.
				if ((magazinesListBean.element == null)
						|| ((magazinesListBean.element != null)
						&& (magazinesListBean.element.mStatus != HttpStatus.STATUS_SUCCESS))) {
					delMagazinesListBeans.add(magazinesListBean);
				}
			}
			if (delMagazinesListBeans.size() > 0) {
				result.rows.removeAll(delMagazinesListBeans);
			}
		}
		return result;
	}

	public static ArrayList<String> getYears() {
		ArrayList<String> years = new ArrayList<String>();
		DaoHelper<MagazinesListBean> dao = new DaoHelper<MagazinesListBean>(MagazinesListBean.class);
		// Reads the distinct year values straight from the table, not from the memory list.
		List<MagazinesListBean> rows = dao.queryDistinct(0, 0, "year",
				"year", false);
		for (int i = 0; i < rows.size(); i++) {
			years.add(rows.get(i).year);
		}
		return years;
	}

	public static Boolean isPurchased(String mId) {
		DaoHelper<MagazinesListBean> dao = new DaoHelper<MagazinesListBean>(MagazinesListBean.class);
		List<MagazinesListBean> rows = dao.queryWithBuilder(0, 0, "id",
				mId, null, false);
		if (rows != null && rows.size() > 0) {
			MagazinesListBean magazine = rows.get(0);
			// Same rule as the shelf filter: power or isfree must equal "1".
			if (magazine.power.equals("1") || magazine.isfree.equals("1")) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	public static MagazinesListBean findMagazine(long mId){
		List<MagazinesListBean> rows = getMagazines();
		// With no match, a new empty bean is returned instead of null.
		MagazinesListBean dest = new MagazinesListBean();
		for (MagazinesListBean m : rows) {
			if (String.valueOf(mId).equals(m.id)) {
				dest = m;
				break;
			}
		}
		return dest;
	}
	
	
	public static List<MagazinesListBean> getMagazinesByTime(long time){
		DaoHelper<MagazinesListBean> helper = new DaoHelper<MagazinesListBean>(MagazinesListBean.class);
		// Returns the magazines whose publication_time is at or after time.
		return helper.queryGreaterEqual("publication_time", time, "publication_time", true);
	}
}
