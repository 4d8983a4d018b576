// Stand-in for the OnekeyShare share sheet: there is no platform to share to, so what the app sets is dropped, and
// show() shares nothing and reports the share as cancelled to the callback (or to itself when none is set).
package cn.sharesdk.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;

public class OnekeyShare implements PlatformActionListener {
	private PlatformActionListener callback = this;

	public void setTitle(String title) {
	}

	public void setTitleUrl(String titleUrl) {
	}

	public void setText(String text) {
	}

	public void setUrl(String url) {
	}

	public void setImagePath(String imagePath) {
	}

	public void setSourceId(String sourceId) {
	}

	public void setAppId(String appId) {
	}

	public void setSilent(boolean silent) {
	}

	public void addHiddenPlatform(String platform) {
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void show(Context context) {
		// No platform is chosen, so the platform argument is null.
		callback.onCancel(null, Platform.ACTION_SHARE);
	}

	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
	}

	public void onError(Platform platform, int action, Throwable t) {
	}

	public void onCancel(Platform platform, int action) {
	}
}
