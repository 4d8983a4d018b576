package com.zenmenix.weekly.store;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.zenmenix.weekly.Loopers;
import com.zenmenix.weekly.ZenmenixWeekly;
import com.zenmenix.weekly.activity.MagazinesGridViewActivity;
import com.zenmenix.weekly.api.MagazineApi;
import com.zenmenix.weekly.db.CenturyDatabaseHelper;
import com.zenmenix.weekly.entity.DownloadBean;
import com.zenmenix.weekly.prefs.AppPreferences;
import com.zenmenix.weekly.service.DownloadManager;
import com.zenmenix.weekly.service.DownloadService;
import com.zenmenix.weekly.utils.ActivityStack;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Clears the app's singletons that outlive a Robolectric test (database, preferences, downloads,
 * issue list); gives the device mounted external storage and a connected mobile network (wifi off).
 */
final class Statics {
	static void reset() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, "MOBILE", NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setActiveNetworkInfo(mobile);
		ActivityStack.getInstance().finishAll();
		MagazinesGridViewActivity.yearPopup = null;
		MagazinesGridViewActivity.settingPopup = null;
		CenturyDatabaseHelper.instance = null;
		MagazineApi.magazines = null;
		ZenmenixWeekly.cachedIds.clear();
		clear(DownloadManager.class, "instance");
		clear(AppPreferences.class, "preference");
		clear(AppPreferences.class, "preferences");
	}

	/** Downloads an issue through the download manager and its service, as the store's button does. */
	static void download(long id) throws Exception {
		DownloadBean bean = new DownloadBean();
		bean.mId = id;
		bean.mUri = "http://ipadcms.zenmenix.com/android/magazine/1/" + id + "/true";
		bean.mStatus = 190;
		DownloadManager.getInstance().updateDownload(bean, true);
		Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
		Loopers.runUntil(() -> bean.mStatus == 200);
	}

	private static NetworkInfo network(int type, String name, NetworkInfo.State state) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true, state);
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	private static void clear(Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, null);
	}
}
