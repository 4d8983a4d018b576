/*
 * Background task that sends the device and channel values from AppPreferences to CensusUploader,
 * but only when ZenmenixWeekly reports a network connection. Offline it does nothing.
 */
package com.zenmenix.weekly.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.zenmenix.weekly.ZenmenixWeekly;
import com.zenmenix.weekly.api.CensusUploader;
import com.zenmenix.weekly.prefs.AppPreferences;

public class StatisticsReportTask extends AsyncTask<Void, Void, Void> {
	private AppPreferences dataManager;
	private Context context;

	@Override
	protected Void doInBackground(Void... params) {
		return reportStatistics(params);
	}

	public StatisticsReportTask(Context ctx) {
		context = ctx;
		// The preferences singleton is fetched once, on the thread that constructs the task.
		dataManager = AppPreferences.getInstance();
	}

	protected Void reportStatistics(Void... v) {
		if (ZenmenixWeekly.isNetworkConnected())
			CensusUploader.upload(dataManager.getDevice(),
					dataManager.getChannel());
		return null;
	}
}
