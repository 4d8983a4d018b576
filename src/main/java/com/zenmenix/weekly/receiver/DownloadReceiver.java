/*
 * Turns system and alarm broadcasts into start requests for DownloadService; the service decides
 * what to run, so each matching action issues the same startService call.
 */
package com.zenmenix.weekly.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenmenix.weekly.service.DownloadService;
import com.zenmenix.weekly.utils.ServiceCallback;
import com.zenmenix.weekly.utils.SystemEnvironment;

/**
 * Starts the download service on boot, when the network becomes connected
 * and on scheduled download wake-ups.
 */
public class DownloadReceiver extends BroadcastReceiver {
	
	/**
	 * Created from the receiving context on the first broadcast this receiver instance handles.
	 */
	ServiceCallback downloadHelper = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (downloadHelper == null) {
			downloadHelper = new SystemEnvironment(context);
		}

		String action = intent.getAction();
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			startDownloadService(context);
		} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			// A connectivity change starts the service only when the attached NetworkInfo reports
			// a connection, so disconnects and a missing extra are ignored.
			NetworkInfo info = intent.getParcelableExtra(
					ConnectivityManager.EXTRA_NETWORK_INFO);
			if (info != null && info.isConnected()) {
				startDownloadService(context);
			}
		} else if (action.equals("android.intent.action.DOWNLOAD_WAKEUP")) {
			startDownloadService(context);
		} 
	}
	
	/**
	 * Starting an already running service just delivers another onStartCommand, which there
	 * triggers a new update pass.
	 */
	private void startDownloadService(Context context) {
		context.startService(new Intent(context, DownloadService.class));
	}
}
