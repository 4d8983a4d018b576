/*
 * Loads a web page given in the intent extra "url" in a WebView after adding the app's channel and
 * device id to its query, and lets the page's script log the user in through a bridge named
 * "weekly". The bridge writes the login data to AppPreferences and, like the page's close call,
 * posts a message to a WeakHandler so that leaving for IndexActivity happens on the main thread.
 * InnerWebViewClient keeps followed links inside the WebView and updates ownPage, which the bridge
 * checks before accepting a login. The back key, a successful login and close each end in
 * openIndex.
 */
package com.zenmenix.weekly.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.jpush.android.api.JPushInterface;

import com.zenmenix.weekly.R;
import com.zenmenix.weekly.prefs.AppPreferences;
import com.zenmenix.weekly.utils.ActivityStack;
import com.zenmenix.weekly.utils.ToastUtils;
import com.zenmenix.weekly.utils.WeakHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;

@SuppressLint("SetJavaScriptEnabled")
public class ActivityWebActivity extends BaseActivity {

	private String TAG = "ActivityWebActivity";
	private WebView webView;
	private String url;
	// Whether the page shown is on the host of the page the app opened; only then may the bridge log in
	private volatile boolean ownPage = true;
	private AppPreferences userPrefs;
	private final int MSG_CLOSE = 100;
    private final int MSG_FAILED = 200;
    /**
     * Cleared by a successful login so that a later close() from the page does not send a second
     * MSG_CLOSE and open IndexActivity twice.
     */
    boolean autoClose = true;

	/**
	 * Bridge methods run off the main thread, so they post messages here; messages are acted on
	 * only while isAlive() is true, otherwise all pending ones are dropped.
	 */
	WeakHandler handler = new WeakHandler(this) {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (isAlive()) {
				switch (msg.what) {
				case MSG_CLOSE:
					openIndex();
					break;
				case MSG_FAILED:
				    ToastUtils.showToast(ActivityWebActivity.this, "失败");
				    break;
				default:
					break;
				}
			} else {
				handler.removeCallbacksAndMessages(null);
			}
		}
	};

	@Override
	@SuppressLint("JavascriptInterface")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		ActivityStack.getInstance().addActivity(this);
		userPrefs = AppPreferences.getInstance();
		webView = (WebView) findViewById(R.id.activityWebview);

		// Resizes the window for the soft keyboard so page inputs stay visible, and keeps the
		// keyboard hidden when the activity opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		initWebSettings();

		if (getIntent() != null) {
			url = getIntent().getStringExtra("url");
			if (url == null)
				url = "";
		}

		String imei = userPrefs.getDeviceId();
		String channel = userPrefs.getChannel();
		// Append channel and device id to the page address
		if (!TextUtils.isEmpty(url) && url.length() > 0
				&& (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url))) {
			if (url.indexOf("?") > 0) {
				url = new StringBuffer().append(url).append("&channel=")
						.append(channel).append("&imei=").append(imei)
						.toString();
			} else {
				url = new StringBuffer().append(url).append("?channel=")
					.append(channel).append("&imei=").append(imei)
					.toString();
			}
		} else {
			// An empty, missing or non-http(s) address clears url and sends the user to
			// IndexActivity instead.
			url = "";
			openIndex();
		}
		
		
		
		webView.loadUrl(url);

		// Below 4.2 a page's script reaches any Java method of the bridge by reflection
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.addJavascriptInterface(new WeeklyJsBridge(), "weekly");
		}
		webView.setWebViewClient(new InnerWebViewClient());
	}

	private void initWebSettings() {
		WebSettings webSettings = webView.getSettings();
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
	}

	/**
	 * Opens IndexActivity with "type" 0 and finishes this activity, so the web page is not kept in
	 * the back stack.
	 */
	public void openIndex() {
		Intent intent = new Intent(this, IndexActivity.class);
		intent.putExtra("type", 0);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key never steps back through the WebView's history; it always leaves for
		// IndexActivity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			openIndex();
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		ActivityStack.getInstance().removeActivity(this);
		super.onDestroy();
	}

	class InnerWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Compares the host of each followed link with that of the address built in onCreate;
			// a link to another host sets ownPage false, and the bridge ignores login until a link
			// back to the first host sets it true again.
			ownPage = TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(ActivityWebActivity.this.url).getHost());
			view.loadUrl(url);
			// Returning true after loading the link in the same WebView keeps navigation out of
			// external browsers.
			return true;
		}

	}

	// Exposed to the page's JavaScript as "weekly"
	final class WeeklyJsBridge {

		@JavascriptInterface
		public void login(int userId, String email, String nickName,
				String mobile) {
			if (!ownPage) {
				return;
			}

			// The login time is stored as milliseconds since the epoch, as a string.
			Date date = new Date();

			userPrefs.setLoginTime(String.valueOf(date.getTime()));
			userPrefs.setUid("" + userId);
			userPrefs.setEmail(email);
			userPrefs.setMobile(mobile);
			userPrefs.setNickName(nickName);

			// A non-zero userId counts as success and leaves for IndexActivity; 0 is treated as a
			// failed login and only a toast is posted.
			if (userId != 0) {
				if (handler != null) {
				    autoClose = false;
					handler.sendEmptyMessage(MSG_CLOSE);
				}

			} else {// 登录失败
			    if (handler != null){
			        handler.sendEmptyMessage(MSG_FAILED);
			    }
			}

		}

		@JavascriptInterface
		public void close() {
		    // Does nothing after a successful login, which has already sent MSG_CLOSE.
		    if (autoClose){
			if (handler != null) {
				handler.sendEmptyMessage(MSG_CLOSE);
			}
		    }
		}
	}
}
