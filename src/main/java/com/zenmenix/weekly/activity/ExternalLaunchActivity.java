/*
 * Handles a launch from a link and stores the link's number query parameter in
 * ZenmenixWeekly.readerCodeFromLink. If ActivityStack tracks no activities, it starts
 * LoadingActivity. If some are tracked and this is not first use, it brings up ReaderCodeActivity
 * with FLAG_ACTIVITY_CLEAR_TOP. It finishes itself in every case, including when the intent
 * carries no data.
 */
package com.zenmenix.weekly.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zenmenix.weekly.ZenmenixWeekly;
import com.zenmenix.weekly.prefs.AppPreferences;
import com.zenmenix.weekly.utils.ActivityStack;

public class ExternalLaunchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Uri uri = intent.getData();
		if (uri != null) {
			ZenmenixWeekly.readerCodeFromLink = uri.getQueryParameter("number");
			if (ActivityStack.getInstance().getActivityCount() == 0) {
				startActivity(new Intent(this, LoadingActivity.class));
			} else {
				AppPreferences prefs = AppPreferences.getInstance();
				if (!prefs.isFirstUse()) {
					Intent jumpToReader = new Intent(this, ReaderCodeActivity.class);
					jumpToReader.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(jumpToReader);
				}
			}
		}
		finish();
		
	}
}
