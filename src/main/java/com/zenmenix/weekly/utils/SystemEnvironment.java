/*
 * ServiceCallback backed by an Android Context. It supplies wall-clock time and the active network
 * type, sends intents as broadcasts, and starts threads directly.
 */
package com.zenmenix.weekly.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class SystemEnvironment implements ServiceCallback {
	public Context context;

	public SystemEnvironment(Context context) {
		this.context = context;
	}

	@Override
	public long getTimeMillis() {
		return System.currentTimeMillis();
	}

	@Override
	public Integer getCode() {
		// Returns null when the connectivity service or an active network is missing, so callers
		// unboxing the Integer must check for null first. Otherwise the value is a
		// ConnectivityManager TYPE_ constant.
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return null;
		} else {
			NetworkInfo networkInfo = connectivityManager
					.getActiveNetworkInfo();

			if (networkInfo == null) {
				return null;
			}
			return networkInfo.getType();
		}

	}

	@Override
	public void handleIntent(Intent intent) {
		context.sendBroadcast(intent);
	}

	@Override
	public void handleThread(Thread thread) {

		thread.start();
	}

}
