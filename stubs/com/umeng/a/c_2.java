// Stand-in for the Umeng analytics class the shrunk build calls c_2: the same calls as MobclickAgent under their
// shrunk names, forwarded to it.
package com.umeng.a;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.Map;

public class c_2 {
	/** onPageStart */
	public static void a(String page) {
		MobclickAgent.onPageStart(page);
	}

	/** onPageEnd */
	public static void b(String page) {
		MobclickAgent.onPageEnd(page);
	}

	/** onPause */
	public static void a(Context context) {
		MobclickAgent.onPause(context);
	}

	/** onResume */
	public static void b(Context context) {
		MobclickAgent.onResume(context);
	}

	/** onEvent */
	public static void b(Context context, String eventId) {
		MobclickAgent.onEvent(context, eventId);
	}

	/** onEventValue */
	public static void a(Context context, String eventId, Map<String, String> values, int value) {
		MobclickAgent.onEventValue(context, eventId, values, value);
	}

	/** openActivityDurationTrack */
	public static void d(boolean track) {
		MobclickAgent.openActivityDurationTrack(track);
	}

	/** setDebugMode */
	public static void e(boolean debug) {
		MobclickAgent.setDebugMode(debug);
	}
}
