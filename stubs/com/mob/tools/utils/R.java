// Stand-in for the MobTools resource helper R: looks resources up by name in the app's own resources and gives the
// app's cache folder and dip sizes.
package com.mob.tools.utils;

import android.content.Context;

import java.io.File;

public class R {
	public static String getCachePath(Context context, String category) {
		File dir = category == null ? context.getCacheDir() : new File(context.getCacheDir(), category);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public static int dipToPx(Context context, int dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getBitmapRes(Context context, String name) {
		// Resource file names are lower case, while callers pass platform names such as "logo_SinaWeibo".
		return context.getResources().getIdentifier(name.toLowerCase(), "drawable", context.getPackageName());
	}

	public static int getStringRes(Context context, String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}
}
