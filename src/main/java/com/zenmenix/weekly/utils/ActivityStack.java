/*
 * Lazily created singleton that keeps a list of activities in the order they were added. Lookups
 * scan the list from the front. The finish methods take entries out of the list before calling
 * finish.
 */
package com.zenmenix.weekly.utils;

import android.app.Activity;

import com.zenmenix.weekly.activity.IndexActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开的 Activity 的登记表：onCreate 时加入，onDestroy 时移除，最后加入的在栈顶
 */
public class ActivityStack {

	private static ActivityStack instance;

	private final List<Activity> activities = new ArrayList<Activity>();

	private ActivityStack() {
	}

	/**
	 * Synchronized so that two first calls cannot each create an instance.
	 */
	public static synchronized ActivityStack getInstance() {
		if (instance == null) {
			instance = new ActivityStack();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * 栈中是否有该类的 Activity
	 */
	public boolean containsActivity(Class<?> cls) {
		for (Activity activity : activities) {
			// getClass().equals matches the exact class only, not subclasses.
			if (activity.getClass().equals(cls)) {
				return true;
			}
		}
		return false;
	}

	public int getActivityCount() {
		return activities.size();
	}

	/**
	 * 栈顶（最后加入）的 Activity，栈空时返回 null
	 */
	public Activity getTopActivity() {
		if (activities.isEmpty()) {
			return null;
		}
		return activities.get(activities.size() - 1);
	}

	/**
	 * 栈中的首页，没有时返回 null
	 */
	public IndexActivity getIndexActivity() {
		// If several IndexActivity instances are present, the earliest added is returned.
		for (Activity activity : activities) {
			if (activity instanceof IndexActivity) {
				return (IndexActivity) activity;
			}
		}
		return null;
	}

	/**
	 * 关闭该类的所有 Activity
	 */
	public void finishActivity(Class<?> cls) {
		// Iterates over a copy because the loop removes entries from the live list.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			if (activity.getClass().equals(cls)) {
				activities.remove(activity);
				activity.finish();
			}
		}
	}

	/**
	 * 关闭栈中所有 Activity
	 */
	public void finishAll() {
		List<Activity> all = new ArrayList<Activity>(activities);
		// The list is cleared before finishing, so the later removeActivity calls from each
		// onDestroy find nothing left to remove.
		activities.clear();
		for (Activity activity : all) {
			activity.finish();
		}
	}
}
