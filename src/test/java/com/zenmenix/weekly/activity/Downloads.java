package com.zenmenix.weekly.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.zenmenix.weekly.Loopers;
import com.zenmenix.weekly.ZenmenixWeekly;
import com.zenmenix.weekly.entity.DownloadBean;
import com.zenmenix.weekly.service.DownloadManager;
import com.zenmenix.weekly.service.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support for the store, shelf and reader: a fresh app state (Screens.reset, the shelf's selection
 * and the store's popups), a device with mounted external storage and a connected mobile network (wifi
 * off), and an issue downloaded as the store's button does it.
 */
final class Downloads {
	static void prepare() throws Exception {
		Screens.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, "MOBILE", NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setActiveNetworkInfo(mobile);
		MagazinesGridViewActivity.yearPopup = null;
		MagazinesGridViewActivity.settingPopup = null;
		ZenmenixWeekly.selectedMagazineIds.clear();
	}

	/** Runs the download service the app has started, as the host does. */
	static void runService() {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		org.junit.Assert.assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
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
}
