// Stand-in for the Umeng update agent: there is no update server, so no update is ever found and no dialog shows
// (the dialog listener is never called).
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void update(Context context) {
	}

	public static void setDialogListener(UmengDialogButtonListener listener) {
	}
}
