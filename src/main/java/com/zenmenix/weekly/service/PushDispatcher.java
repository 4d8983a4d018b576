/*
 * Routes an incoming push to the app's activities. When no activity is alive, it stores the push
 * and launches the loading screen in a new task. Otherwise it brings the app forward if another
 * app is on top, then lets the index activity handle the push or stores it for later.
 */
package com.zenmenix.weekly.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.zenmenix.weekly.activity.IndexActivity;
import com.zenmenix.weekly.activity.LoadingActivity;
import com.zenmenix.weekly.entity.PushInfo;
import com.zenmenix.weekly.prefs.AppPreferences;
import com.zenmenix.weekly.utils.ActivityStack;

import java.util.List;

public class PushDispatcher {

	/**
	 * Compares the package of the top activity in the first running task with the app's package
	 * name.
	 */
	protected static boolean isAppInForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(1);

		if (task.size() > 0) {
			ComponentName componentInfo = task.get(0).topActivity;
			if ("com.zenmenix.weekly".equals(componentInfo.getPackageName())) {
				return true;
			}
		}

		return false;
	}

	public static void dispatchPush(PushInfo pushInfo, Context context) {
		if (ActivityStack.getInstance().getActivityCount() == 0) {
			AppPreferences.getInstance().setPushInfo(pushInfo);
			Intent intent = new Intent(context, LoadingActivity.class);
			// FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that is
			// not an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else {
			IndexActivity indexActivity = ActivityStack.getInstance().getIndexActivity();
			Activity topActivity = ActivityStack.getInstance().getTopActivity();
			if (!isAppInForeground(context)) {
				// Relaunches the current top activity's class with the magazine and article ids as
				// long extras, bringing the existing task forward.
				Intent intent = new Intent(context, topActivity.getClass());
				intent.putExtra("magazineId", (long)pushInfo.periodicalid);
				intent.putExtra("articleId", (long)pushInfo.articleid);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				context.startActivity(intent);
			}
			if (indexActivity != null) {
				indexActivity.handlePush(pushInfo,topActivity);
			} else {
				// With no index activity alive, the push is kept in preferences for later.
				AppPreferences.getInstance().setPushInfo(pushInfo);
			}
		}
	}
}
