// Stand-in for the OnekeyShare share sheet: it keeps what the app sets, but there is no platform to share to, so
// show() shares nothing and reports the share as cancelled to the callback (or to itself when none is set).
package cn.sharesdk.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OnekeyShare implements PlatformActionListener {
	private String title;
	private String titleUrl;
	private String text;
	private String url;
	private String imagePath;
	private String sourceId;
	private String appId;
	private boolean silent;
	private final List<String> hiddenPlatforms = new ArrayList<String>();
	private ShareContentCustomizeCallback customizeCallback;
	private PlatformActionListener callback = this;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public void addHiddenPlatform(String platform) {
		hiddenPlatforms.add(platform);
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		customizeCallback = callback;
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
