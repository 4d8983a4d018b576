package com.zenmenix.weekly.utils;

import android.content.Context;

import com.zenmenix.weekly.ZenmenixWeekly;

public class NetworkUtil {

	/**
	 * 网络是否可用，不可用且 showTip 为 true 时提示
	 */
	public static boolean isNetworkAvailable(Context context, boolean showTip) {
		boolean connected = ZenmenixWeekly.isNetworkConnected();
		if (!connected && showTip) {
			ToastUtils.showToast(context, ZenmenixWeekly.NETWORK_ERROR_TIP);
		}
		return connected;
	}
}
