// Stand-in for the JPush push client's CustomPushNotificationBuilder: holds the icons the Application sets; with no
// push service no notification is ever built from it.
package cn.jpush.android.api;

import android.content.Context;

public class CustomPushNotificationBuilder {
	public int statusBarDrawable;
	public int layoutIconDrawable;

	public CustomPushNotificationBuilder(Context context, int layout, int iconId, int titleId, int textId) {
	}
}
