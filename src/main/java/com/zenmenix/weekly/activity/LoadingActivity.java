/*
 * Shows the launch screen, picks the next screen, and may show a startup ad in a WebView before
 * the main screen. onCreate stores device info and starts a background lookup of an activity page.
 * Each outcome comes back as a Message to handleLoadResult: what 0 means no activity page, 99
 * means go to the main screen, and any other value opens the activity page whose URL is in
 * msg.obj. A first run goes to the guide screen instead. While the ad shows, a delayed 99 message
 * acts as a timeout, and touching the ad or a video-play call from the page cancels it.
 */
package com.zenmenix.weekly.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;

import com.zenmenix.weekly.ZenmenixWeekly;
import com.zenmenix.weekly.R;
import com.zenmenix.weekly.api.ActivityInfoApi;
import com.zenmenix.weekly.entity.AdsBean;
import com.zenmenix.weekly.entity.CXActivityInfo;
import com.zenmenix.weekly.prefs.AppPreferences;
import com.zenmenix.weekly.utils.ActivityStack;
import com.zenmenix.weekly.utils.ImageOptions;
import com.zenmenix.weekly.utils.JsonUtils;
import com.zenmenix.weekly.utils.MagazinePaths;
import com.zenmenix.weekly.utils.StatisticsReportTask;
import com.zenmenix.weekly.view.VideoChromeClient;
import com.zenmenix.weekly.view.VideoEnabledWebView;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@SuppressLint("HandlerLeak")
public class LoadingActivity extends BaseActivity implements View.OnClickListener, VideoChromeClient.OnProgressListener {

	private Context context;
	private Bitmap loadingBitmap;
	private View loadingBackground;
	private View loadFailedLayout;
	private View adLayout;
	private ImageView closeAdButton;
	private ProgressBar webProgressBar;
	private VideoEnabledWebView adsWebView;
	private VideoChromeClient fullscreenClient;
	private String pageName = "LoadingActivity";
	
	private View loadingView;
	private FrameLayout videoLayout;
	private RelativeLayout nonVideoLayout;
	
	private AppPreferences appPrefs;
	private File cacheDir;

	/**
	 * Read once in onCreate; it decides the delay when offline and whether handleLoadResult goes
	 * to the guide screen.
	 */
	private boolean firstRun;
	
	/**
	 * Set once the ad page finishes loading with no error; after that, a load error no longer
	 * jumps straight to the main screen.
	 */
	private boolean pageLoaded = false;
	/**
	 * Set by a touch on the ad or by the page's video callback; once true, the timeout is not
	 * rescheduled and the back key is no longer blocked.
	 */
	private boolean userTouched = false;
	/**
	 * Cleared by onReceivedError and set again by the retry tap, so a page that finishes after an
	 * error does not count as shown.
	 */
	private boolean adLoadOk = true;

	/**
	 * Every message, from the lookup thread, the ad timeout or a load error, goes to
	 * handleLoadResult. onDestroy clears it and sets it to null, so each sender checks for null
	 * first.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			handleLoadResult(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_loading);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		
		context = this;
		ActivityStack.getInstance().addActivity(this);
		MobclickAgent.openActivityDurationTrack(false);
		appPrefs = AppPreferences.getInstance();
		// The analytics channel is stored in preferences, where other code can read it.
		appPrefs.setChannel(AnalyticsConfig.getChannel(this));
		initViews();

		// 判断是否是首次运行
		firstRun = appPrefs.isFirstUse();
		
		// 统计设备类型等信息
		reportDeviceInfo();
		// 上报统计数据
		if (!firstRun && !appPrefs.getDevice().trim().equals("")) {
			new StatisticsReportTask(this).execute();
		}

		// 检查缓存目录是否存在，不存在则创建
		new CacheDirTask().execute();

		// The activity-info request runs off the main thread; its result reaches the UI only
		// through handler.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 0;
				if (ZenmenixWeekly.isNetworkConnected()) {
					CXActivityInfo activityInfo = ActivityInfoApi.getActivityInfo(context);
					// A zero errorcode passes the server's pop value on as the message code, so
					// pop 0 behaves like having no activity page.
					if (activityInfo.errorcode == 0) {
						msg.what = activityInfo.pop;
						msg.obj = activityInfo.url;
					} else {
						msg.what = 0;
					}
					if (handler != null) {
						handler.sendMessage(msg);
					}
				} else {
					// Offline, the message stays at what 0 and is only delayed, so the launch
					// image shows for 3 seconds on a first run or 1 second otherwise.
					if (handler != null) {
						// 首次运行延迟3秒显示引导页，默认情况下延迟1秒显示
						if (firstRun) {
							handler.sendMessageDelayed(msg, 3000);
						} else {
							handler.sendMessageDelayed(msg, 1000);
						}
					}
				}
			}
		}).start();
	}

	@SuppressLint("JavascriptInterface")
	private void initViews() {
		// 获取屏幕分辨率，使加载视图满屏显示
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Raw screen pixels, used below to size the progress view to the full screen.
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		
		loadingBackground = findViewById(R.id.loading_background);
		closeAdButton = (ImageView) findViewById(R.id.btn_close_ad);
		closeAdButton.setOnClickListener(this);
		loadingBitmap = ImageOptions.decodeBitmap(this, R.drawable.loading_bg, true);
		if (loadingBitmap != null) {
			loadingBackground.setBackgroundDrawable(new BitmapDrawable(
					getResources(), loadingBitmap));
		}

		loadFailedLayout = findViewById(R.id.load_failed_layout);
		loadFailedLayout.setOnClickListener(this);
		
		adLayout = findViewById(R.id.ad_layout);
		
		webProgressBar = (ProgressBar) findViewById(R.id.probar_webview);
		adsWebView = (VideoEnabledWebView) findViewById(R.id.ads_webview);
		nonVideoLayout = (RelativeLayout) findViewById(R.id.nonVideoLayout);
		videoLayout = (FrameLayout) findViewById(R.id.videoLayout);
		
		// Inflated with no parent and handed to VideoChromeClient; its progress view is sized to
		// the full screen.
		loadingView = LayoutInflater.from(context).inflate(R.layout.loading_view, null);
		loadingView.findViewById(R.id.progress_view).setLayoutParams(
				new FrameLayout.LayoutParams(screenWidth, screenHeight));
		
		WebSettings ws = adsWebView.getSettings();
		ws.setRenderPriority(WebSettings.RenderPriority.HIGH);
		ws.setJavaScriptEnabled(true);
		ws.setSupportZoom(false);
		ws.setBuiltInZoomControls(false);
		ws.setLoadWithOverviewMode(true);
		ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		// Cached copies of the ad page are used before the network, which helps the page finish
		// inside the short timeout.
		ws.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		// JavaScript in the ad page reaches VideoBridge under the name "zenmenix", from 4.2 on: below
		// it, a page's script reaches any Java method of the bridge by reflection.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			adsWebView.addJavascriptInterface(new VideoBridge(), "zenmenix");
		}
		adsWebView.setDownloadListener(new DownloadHandler());
		adsWebView.setWebViewClient(new PageWebViewClient());
		// The chrome client swaps the page and a full-screen video view between the two layouts,
		// and it reports load progress back through onProgressChanged.
		fullscreenClient = new VideoChromeClient(nonVideoLayout, videoLayout,
				loadingView, adsWebView, this);
		fullscreenClient.setFullscreenListener(new VideoChromeClient.FullscreenListener() {

			@Override
			public void onFullscreenChanged(boolean fullscreen) {
				// Entering full screen hides the status bar and keeps the screen on; leaving
				// clears both flags again.
				if (fullscreen) {
					WindowManager.LayoutParams attrs = ((Activity)context).getWindow()
							.getAttributes();
					attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
					attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					((Activity)context).getWindow().setAttributes(attrs);
				} else {
					WindowManager.LayoutParams attrs = ((Activity)context).getWindow()
							.getAttributes();
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					((Activity)context).getWindow().setAttributes(attrs);
				}
			}
		});
		adsWebView.setWebChromeClient(fullscreenClient);
		
		adsWebView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the ad removes every pending message, including the timeout.
				// Returning false still lets the WebView handle the touch.
				userTouched = true;
				if (handler != null) {
					handler.removeCallbacksAndMessages(null);
				}
				return false;
			}
		});
	}
	
	@Override
	public void onProgressChanged(int progress) {
		// Progress 100 hides the bar. For example, a reading of 40 shows it at 40.
		if (progress == 100) {
			webProgressBar.setVisibility(View.GONE);
		} else {
			webProgressBar.setVisibility(View.VISIBLE);
			webProgressBar.setProgress(progress);
		}
	}
	
	/**
	 * 处理加载启动页和引导页结果
	 * @param msg
	 */
	private void handleLoadResult(Message msg) {
		// On a first run every result leads to the guide screen, with activity "1" and the URL
		// only when a nonzero code came back.
		if (firstRun) {
			if (msg.what == 0) {
				Intent intent = new Intent(this, SettingGuideActivity.class);
				intent.putExtra("source", "0");
				intent.putExtra("activity", "0");
				startActivity(intent);
			} else {
				String url = (String) msg.obj;
				Intent intent = new Intent(this, SettingGuideActivity.class);
				intent.putExtra("source", "0");
				intent.putExtra("activity", "1");
				intent.putExtra("url", url);
				startActivity(intent);
			}
			finish();
		} else {
			// Code 0 loads the startup ad stored under key "1", if one exists. It then returns
			// without finishing, so the activity stays open to show it, and a 99 message is
			// scheduled 3 seconds later in case the page never finishes.
			if (msg.what == 0) {	//加载启动广告
				AdsBean startup= ZenmenixWeekly.adsMap.get("1");
				if (startup != null) {
					adsWebView.loadUrl(startup.jump_url);
					if (handler != null) {		//添加广告显示超时跳转功能
						handler.removeCallbacksAndMessages(null);
						Message timeoutMsg = new Message();
						timeoutMsg.what = 99;
						handler.sendMessageDelayed(timeoutMsg, 3000);
						System.out.println("start");
					}
					return;
				} else {
					Intent intent = new Intent(this, IndexActivity.class);
					intent.putExtra("type", 0);
					startActivity(intent);
				}
			} else if (msg.what == 99) {	//启动广告超时后跳转至主界面
				Intent intent = new Intent(this, IndexActivity.class);
				intent.putExtra("type", 0);
				startActivity(intent);
			} else {	//跳转至活动页面
				String url = (String) msg.obj;
				Intent intent = new Intent(this, ActivityWebActivity.class);
				intent.putExtra("url", url);
				startActivity(intent);
			}
			// Every branch that starts another screen ends this one, so back does not return to
			// the launch screen.
			finish();
		}
	}
	
	/**
	 * 采集设备相关信息并持久化
	 */
	private void reportDeviceInfo() {
		PackageManager pm = getPackageManager();
		String appVersion = "";
		try {
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
			appVersion = packageInfo.versionName;
			
			String deviceId = resolveDeviceId();
			// The same device facts are stored twice, once as a query string for the app info and
			// once as a JSON object for the device field.
			String dataValue = "systype=" + "android" + "&sysversion="
					+ android.os.Build.VERSION.RELEASE + "&apptype=" + "22"
					+ "&appversion=" + appVersion + "&device=" + deviceId;
			
			appPrefs.setAppInfo(dataValue);
			
			String osInfo = android.os.Build.VERSION.RELEASE;
			String device_model = android.os.Build.MODEL;
			Map<Object, Object> map = new HashMap<Object, Object>();
			map.put("device_type", "android");
			map.put("device_model", device_model);
			map.put("device_id", deviceId);
			map.put("os_info", osInfo);
			map.put("app_version", appVersion);
			
			dataValue = JsonUtils.mapToJsonString(map);
			appPrefs.setDevice(dataValue);
		} catch (Exception e) {
			e.printStackTrace();
			// An empty device string tells onCreate to skip the statistics upload.
			appPrefs.setDevice("");
		}
	}
	
	private String resolveDeviceId(){
		AppPreferences pre = AppPreferences.getInstance();
		// A stored id is reused, so the lookup below runs only until one has been saved.
		String deviceId = pre.getDeviceId();
		if (TextUtils.isEmpty(deviceId)) {
			try {
				TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				deviceId = tm.getDeviceId();
				// Without a telephony id, ANDROID_ID is used. If it equals the fixed value in the
				// check, a random UUID with prefix "cx" is used instead.
				if (TextUtils.isEmpty(deviceId)) {	//	无IMEI硬件的设备
					deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
					if ("9774d56d682e549c".equals(deviceId)) {
						deviceId = "cx" + UUID.randomUUID().toString();
					}
				}
			} catch (Exception e) {
				// If the telephony lookup throws, the same ANDROID_ID fallback applies.
				deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				if ("9774d56d682e549c".equals(deviceId)) {
					deviceId = "cx" + UUID.randomUUID().toString();
				}
			}
			// The resolved id is saved, so later runs return it at once.
			pre.setDeviceId(deviceId);
		}
		
		return deviceId;
	}

	/**
	 * 判断跳转地址类型
	 * @param url：需要跳转的地址
	 * @return 是否视频类型地址
	 */
	private boolean isVideoUrl(String url) {
		if (url.toLowerCase().contains(".mp4")) {
			return true;
		}
		return false;
	}
	
	/**
	 * 加载启动广告的WebView
	 *
	 */
	class PageWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Wide-viewport layout is switched on as each page starts, so it applies to every page
			// loaded in the ad view.
			adsWebView.getSettings().setUseWideViewPort(true);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// A page that finishes after an error is not shown and does not restart the timeout.
			if (adLoadOk) {
				pageLoaded = true;
				adLayout.setVisibility(View.VISIBLE);
				adsWebView.setVisibility(View.VISIBLE);
				System.out.println("end");
				//添加广告显示超时跳转功能
		    	if (!userTouched && handler != null) {	//	用户操作广告或开始播放视频后超时跳转即取消
		    		handler.removeCallbacksAndMessages(null);
					Message timeoutMsg = new Message();
					timeoutMsg.what = 99;
					// Each finished page restarts the timeout at 4 seconds, unless the user has
					// already interacted.
					handler.sendMessageDelayed(timeoutMsg, 4000);
		    	}
			}
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			//	适配视频播放窗口
			if (isVideoUrl(url)) {
				Intent it = new Intent(context, ArticleVideoActivity.class);
				it.putExtra("videoUrl", url);
				context.startActivity(it);
			} else {
				view.loadUrl(url);
			}
			
			// Returning true keeps every navigation inside this handler. Video URLs open the video
			// screen, and all other links load in the same ad view.
			return true;
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			adLoadOk = false;
			// An error before any page has loaded leaves at once through code 99. After a page has
			// loaded, the failed layout is shown instead, with a tap to retry.
			if (!pageLoaded && handler != null) {
				handler.removeCallbacksAndMessages(null);
				Message msg = new Message();
				msg.what = 99;
				handler.sendMessage(msg);
			}
			adsWebView.setVisibility(View.GONE);
			loadFailedLayout.setVisibility(View.VISIBLE);
		}
	}
	
	private class DownloadHandler implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			
			// A download link is handed to whatever activity views that URI. If nothing can start,
			// the error is only printed and the ad stays.
			try {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();
		adsWebView.onResume();
		JPushInterface.onResume(this);
		//	友盟统计
		MobclickAgent.onPageStart(pageName);
		MobclickAgent.onResume(this);
	}

	@SuppressLint("NewApi")
	@Override
	public void onPause() {
		super.onPause();
		// A full-screen video is closed when the activity pauses. Otherwise the WebView itself is
		// paused.
		if (fullscreenClient!= null && fullscreenClient.isCustomViewShowing()) {
			fullscreenClient.hideCustomView();
		} else {
			adsWebView.onPause();
		}
		JPushInterface.onPause(this);
		//	友盟统计
		MobclickAgent.onPageEnd(pageName);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadingBitmap != null) {
			loadingBitmap.recycle();
			loadingBitmap = null;
		}
		if (handler != null) {
			// Removing pending messages and nulling handler stops a late timeout or lookup result
			// from starting a screen after this one is gone.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		ActivityStack.getInstance().removeActivity(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.load_failed_layout:
			// A retry clears the error flag before reloading, so the next finished page counts as
			// loaded.
			adLoadOk = true;
			loadFailedLayout.setVisibility(View.GONE);
			adsWebView.reload();
			break;
		case R.id.btn_close_ad:
			// While a video is full screen, close only leaves full screen. Otherwise it goes to
			// the main screen.
			if (fullscreenClient!= null && fullscreenClient.isCustomViewShowing()) {
				fullscreenClient.hideCustomView();
			} else {
				Intent intent = new Intent(this, IndexActivity.class);
				intent.putExtra("type", 0);
				startActivity(intent);
				finish();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back does nothing until the user has touched the ad. After that it leaves full
			// screen, then steps back through the ad's history, and only then goes to the main
			// screen.
			if (!userTouched) {	//	没有用户操作，屏蔽返回键
				return true;
			}
			if (fullscreenClient!= null && fullscreenClient.isCustomViewShowing()) {
				fullscreenClient.hideCustomView();
				return true;
			}
			if (adsWebView.canGoBack()) {
				adsWebView.goBack();
				return true;
			} else {
				Intent intent = new Intent(this, IndexActivity.class);
				intent.putExtra("type", 0);
				startActivity(intent);
				finish();
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	class CacheDirTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// The directory is created in the background so disk access stays off the main thread.
			// cacheDir is written from that thread.
			cacheDir = new File(MagazinePaths.getInstance().getMagazineListDir());
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}

			return null;
		}
	}
	
	//	视频播放回调接口
	final class VideoBridge {
		
		@JavascriptInterface
		public void playVideoCallBack() {
			// Called from page script when a video starts. Like a touch, it cancels the pending
			// timeout so the video is not cut off.
			userTouched = true;
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
			}
		}
	}
}
