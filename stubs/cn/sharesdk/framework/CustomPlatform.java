// Stand-in for the ShareSDK sharing framework's CustomPlatform: the base of platforms an app adds itself (none here).
package cn.sharesdk.framework;

import android.content.Context;

public abstract class CustomPlatform extends Platform {
	protected CustomPlatform(Context context) {
		super(context);
	}
}
