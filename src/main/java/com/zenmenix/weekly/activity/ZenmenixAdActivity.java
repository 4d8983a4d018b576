/*
 * Shows a web page in a WebView with a top bar, a more-actions dialog, full-screen video and a
 * JavaScript bridge named zenmenix. The start URL comes from an "adurl" extra or from a deep-link
 * Uri whose scheme is rewritten. Bridge methods store page values in fields and post messages to
 * the handler, which updates the UI, opens the scan or login screens, and starts ShareTask,
 * InvitationShareTask or SaveImageTask. Each task prepares images and a short URL in the
 * background, then messages the handler to open the share panel. ownPage is recomputed at every
 * page start and gates the bridge calls that expose user data or actions.
 */
package com.zenmenix.weekly.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.umeng.analytics.MobclickAgent;
import com.zenmenix.weekly.ZenmenixWeekly;
import com.zenmenix.weekly.R;
import com.zenmenix.weekly.api.UrlResolver;
import com.zenmenix.weekly.prefs.AppConstants;
import com.zenmenix.weekly.prefs.AppPreferences;
import com.zenmenix.weekly.utils.ActivityStack;
import com.zenmenix.weekly.utils.BitmapUtil;
import com.zenmenix.weekly.utils.ToastUtils;
import com.zenmenix.weekly.view.VideoChromeClient;
import com.zenmenix.weekly.view.VideoEnabledWebView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * 
 * TODO 显示广告页
 * 
 */
@SuppressLint("NewApi")
public class ZenmenixAdActivity extends Activity implements View.OnClickListener, VideoChromeClient.OnProgressListener {

	/**
	 * Used as the analytics page name, with onPageStart in onResume and onPageEnd in onPause.
	 */
	private final String logTag = "ZenmenixAdActivity";
	/**
	 * Holds this activity and is assigned in onCreate before initViews, which inflates loadingView
	 * with it, so that order must stay.
	 */
	private Context context;
	/**
	 * Shown by onReceivedError; tapping it hides it and reloads the page.
	 */
	private View loadFailedView;
	/**
	 * Placeholder handed to VideoChromeClient; initViews sizes its progress view to the whole
	 * display.
	 */
	private View loadingView;
	private RelativeLayout backLayout, moreActionLayout;
	/**
	 * Driven only by onProgressChanged.
	 */
	private ProgressBar progressBar;
	private VideoEnabledWebView webView;
	private VideoChromeClient chromeClient;
	private TextView titleView;
	/**
	 * Rebuilt on every showShareDialog call; the dialog-button cases in onClick cancel it and
	 * assume it was shown.
	 */
	private Dialog shareDialog;
	
	/**
	 * Reassigned each time the dialog is inflated, so they always point at the current dialog's
	 * buttons.
	 */
	private Button shareAdButton, openInIeButton, refreshButton, cancelButton;
	/**
	 * Supplies uid, device id and channel to buildUserInfoJson and the uid check for login.
	 */
	private AppPreferences userManager;
	//url
	private String adUrl = "", currentUrl;
	// The host of the page the app opened, and whether the page shown is on it: the bridge gives
	// the user's data and actions to such pages only
	private String ownHost;
	/**
	 * Volatile because onPageStarted writes it on the main thread while bridge methods read it on
	 * the WebView's script thread.
	 */
	private volatile boolean ownPage;
	/**
	 * Cache files that the tasks write and the OnekeyShare calls read; wxImagePath is used only
	 * for the WeChat friends and moments platforms.
	 */
	String imagePath, wxImagePath;
	//share
	private String shareText, shareImageUrl, shareWxUrl, shareWxThumbUrl,shareWxTitle, shareWxText,pageTitle;
	/**
	 * Decoded by the share tasks and recycled in onDestroy.
	 */
	private Bitmap defaultBitmap, wxDefaultBitmap;
	// web JS看见数据的标记
	private boolean pageLoadSucceeded = true, topbarVisible;
	/**
	 * Shared by all three tasks; each cancels any dialog still showing before creating its own, so
	 * only the newest is visible.
	 */
	private ProgressDialog progressDialog;
	//横、竖屏
	private String orientation;
	//消息
	private static final int titleMessage = 5, shareMessage = 6, orientationMessage = 7, 
	scanMessage = 8, loginMessage = 9, saveCodeMessage = 10, shareCodeMessage = 11;
	//跳转
	private static final int scanRequestCode = 1, loginRequestCode = 2;
	//视频播放
	private RelativeLayout nonVideoContainer;
	/**
	 * Both containers go to VideoChromeClient, which moves video between them.
	 */
	private FrameLayout videoContainer;

	/**
	 * Order matters: the receiver, stack entry and cache paths are set up before initViews, and
	 * loadAdPage may finish the activity at once.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ads_share_layout); 
		//启用硬件加速
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){  
			// Hardware acceleration is only requested on API 11 and up, where the flag exists.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);  
		}
		userManager = AppPreferences.getInstance();
		registerShareReceiver();
		ActivityStack.getInstance().addActivity(this);
		// Both temp images live in one cache directory, so each share overwrites the files of the
		// previous one.
		String cache = com.mob.tools.utils.R.getCachePath(this, null);
		wxImagePath = cache + "/wx_temp.jpg";
		imagePath = cache + "/temp.jpg";
		
		// Must precede initViews, which uses context to inflate the loading view.
		context = this;
		initViews();
		loadAdPage();
	}

	/**
	 * TODO 界面初始化
	 */
	@SuppressLint("JavascriptInterface")
	private void initViews() {
		// Sets up views, WebView settings, the bridge, the video chrome client and the visibility
		// of the more-actions button.
		webView = (VideoEnabledWebView) findViewById(R.id.ads_webview);
		// 加载失败的view
		loadFailedView = findViewById(R.id.load_failed_layout);
		loadFailedView.setOnClickListener(this);
		backLayout = (RelativeLayout) findViewById(R.id.back_layout);
		moreActionLayout = (RelativeLayout) findViewById(R.id.more_action_layout);
		//进度条
		progressBar = (ProgressBar) findViewById(R.id.probar_webview);
		titleView = (TextView) findViewById(R.id.tv_title);
		//视频播放界面
		nonVideoContainer = (RelativeLayout) findViewById(R.id.nonVideoLayout);
		videoContainer = (FrameLayout) findViewById(R.id.videoLayout);
		
		//视频播放填充view
		loadingView = LayoutInflater.from(context).inflate(R.layout.loading_view, null);
		// Resized below so the loading placeholder fills the screen while video starts.
		View progressView = loadingView.findViewById(R.id.progress_view);
		
		// The size is read once here in pixels; for example a 1080 by 1920 display gives a 1080 by
		// 1920 progress view.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		progressView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
		
		backLayout.setOnClickListener(this);
		moreActionLayout.setOnClickListener(this);
		
		// JavaScript is required because the bridge and all javascript: calls depend on it; the
		// cache mode makes each load come from the network.
		WebSettings webSettings = webView.getSettings();
		//优先加载
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// 支持js
		webSettings.setJavaScriptEnabled(true);
		// 设置双击缩放
		webSettings.setSupportZoom(true);
		// setBuiltInZoomControls内置放大缩小控件
		webSettings.setBuiltInZoomControls(true);
		// setLoadWithOverviewMode设置全屏显示
		webSettings.setLoadWithOverviewMode(true);
		// 排版适应屏幕
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		// 设置缓存策略：不使用缓存，只从网络获取数据
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// 下载链接交给系统处理
		webView.setDownloadListener(new AdDownloadListener());
		// Handles page start and finish, navigation and load errors for every page shown here.
		webView.setWebViewClient(new AdWebViewClient());
		// Below 4.2 a page's script reaches any Java method of the bridge by reflection
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// On systems below 4.2 no bridge object is added, so the javascript: calls to zenmenix
			// fail in the page and the share and title fields keep their previous values.
			webView.addJavascriptInterface(new ShareJsBridge(), "zenmenix");
		}
	    // This activity is passed as the OnProgressListener that feeds the progress bar.
	    chromeClient = new VideoChromeClient(nonVideoContainer, videoContainer, loadingView, webView, this);
	    // Full screen and keep-screen-on are set and cleared together by a read-modify-write of
	    // the window attributes.
	    chromeClient.setFullscreenListener(new VideoChromeClient.FullscreenListener() {
	        @Override
	        public void onFullscreenChanged(boolean isFullscreen) {
	            if(isFullscreen) {
	                WindowManager.LayoutParams attrs = ((Activity)context).getWindow().getAttributes();
	                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
	                attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
	                ((Activity)context).getWindow().setAttributes(attrs);
	            } else {
	                WindowManager.LayoutParams attrs = ((Activity)context).getWindow().getAttributes();
	                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
	                attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
	                ((Activity)context).getWindow().setAttributes(attrs);
	            }
	        }
	    });
	    // Must be set after the fullscreen listener so video toggles reach it.
	    webView.setWebChromeClient(chromeClient);
		Intent intent = getIntent();
		// The extra defaults to true, so the more-actions button is made visible unless the caller
		// passes false.
		if(intent.getBooleanExtra("more_action", true)){
			moreActionLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 加载页面
	 */
	private void loadAdPage() {
		// Picks the start URL; a data Uri wins over the adurl extra, and the refresh button calls
		// this again, which returns to the start URL rather than the current page.
		Intent intent = getIntent();
		adUrl = intent.getStringExtra("adurl");
		Uri uri = intent.getData();
		//uri跳转
		if (uri != null) {
			// A deep link that arrives while IndexActivity is on the stack only closes this screen
			// and loads nothing.
			if(ActivityStack.getInstance().containsActivity(IndexActivity.class)){
				finish();
			}else{
				currentUrl = uri.toString();
				// The query is dropped, so no link parameter reaches the page; protocol is read
				// from the original Uri, which still has it.
				int queryIndex = currentUrl.indexOf("?");
				if (queryIndex >= 0) {
					currentUrl = currentUrl.substring(0, queryIndex);
				}
				String readProtocol = uri.getQueryParameter("protocol");
				if (readProtocol == null || readProtocol.equals("")) {
					currentUrl = currentUrl.replace("caixinad", "http");
				} else {
					currentUrl = currentUrl.replace("caixinad", readProtocol);
				}
				// a link from outside may name any host: only the site's own pages get the bridge
				ownHost = Uri.parse(AppConstants.SITE_BASE_URL).getHost();
				// Set here for the first load and recomputed by onPageStarted on every navigation.
				ownPage = ownHost.equals(Uri.parse(currentUrl).getHost());
				webView.loadUrl(currentUrl);
			}
		} else {
			if (adUrl != null) {
				currentUrl = adUrl;
				// For the adurl path the start page's own host becomes the trusted host.
				ownHost = Uri.parse(adUrl).getHost();
				ownPage = true;
				webView.loadUrl(currentUrl);
			} else {
				// With neither a Uri nor an adurl extra there is nothing to show, so the activity
				// closes.
				finish();
			}
		}
	}

	/**
	 * Resumes the WebView and pairs the analytics and push session calls with those in onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		webView.onResume();
		MobclickAgent.onPageStart(logTag);
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
	}
	

	@Override
	public void onPause() {
		super.onPause();
		// While a custom video view is showing it is hidden instead of pausing the WebView.
		if (chromeClient != null && chromeClient.isCustomViewShowing()) {
	        chromeClient.hideCustomView();
	    } else {
		    webView.onPause();
	    }
		MobclickAgent.onPageEnd(logTag);
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
	}
	

	/**
	 * Releases bitmaps, the receiver and the handler before destroying the WebView.
	 */
	@Override
	protected void onDestroy() {
		if(defaultBitmap != null){
			defaultBitmap.recycle();
			defaultBitmap = null;
		}
		if(wxDefaultBitmap != null){
			wxDefaultBitmap.recycle();
			wxDefaultBitmap = null;
		}
		if (shareReceiver != null) {
			unregisterReceiver(shareReceiver);
			shareReceiver = null;
		}
		// Pending messages are dropped and handler is nulled; tasks and bridge methods test
		// handler for null, so late results after this point do nothing.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		ActivityStack.getInstance().removeActivity(this);
		// Destroyed before super.onDestroy, after the receiver that calls webView.loadUrl is gone.
		webView.destroy();
		super.onDestroy();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Routes results back into the page through global JavaScript functions.
		switch (requestCode) {
		case scanRequestCode:
			if(resultCode == RESULT_OK){
				String result = intent.getExtras().getString("result");
				if (result != null) {
					// 转义扫描内容，防止注入脚本
					result = result.replace("\\", "\\\\").replace("'", "\\'")
							.replace("\n", "\\n").replace("\r", "\\r");
				}
				// The escaping above keeps the value a single-quoted literal: a scanned a'b
				// becomes a\'b, giving getCode('a\'b').
				webView.loadUrl("javascript:getCode('" + result + "')");
			}
			break;
		case loginRequestCode:
			if(resultCode == RESULT_OK){
				// Called only on RESULT_OK; a cancelled login leaves the page unaware.
				webView.loadUrl("javascript:loginSuccess()");
			}
			break;
		}
	}
	
	/**
	 * 获取用户信息
	 */
	private String buildUserInfoJson() {
		// Builds the JSON by concatenation, giving for example {"uid": "42","imei":
		// "...","channel": "...","app_type": ...,"mobile_type": "android"}; only getUserInfo
		// returns it, and only to ownPage pages.
		StringBuilder builder = new StringBuilder("{");
		//uid
		builder.append("\"uid\": \"").append(userManager.getUid()).append("\",");
		//设备号
		builder.append("\"imei\": \"").append(userManager.getDeviceId()).append("\",");
		//渠道
		builder.append("\"channel\": \"").append(userManager.getChannel()).append("\",");
		//APP类型
		builder.append("\"app_type\": ").append("\"CaixinWeekly\",");
		//设备类型android
		builder.append("\"mobile_type\": \"android\"}");
		return builder.toString();
	}
	
	private boolean isVideoUrl(String url) {
		// Case-insensitive substring test, so both a.MP4 and a.mp4?x=1 count as video, wherever
		// .mp4 appears in the URL.
		return (url != null && url.toLowerCase().contains(".mp4"));
	}
	
	/**
	 * Serves the top bar, the failed-load view and all four dialog buttons.
	 */
	@Override
	public void onClick(View v) {
		// 只需要点击返回按钮关闭页面就可以，不需要考虑最后一级从哪里点进来
		switch (v.getId()) {
		case R.id.back_layout:
			// Back first leaves full-screen video; only then does it close the screen.
			if(chromeClient != null && chromeClient.isCustomViewShowing()){
				chromeClient.hideCustomView();
			}else{
				closeActivity();
			}
			break;
		case R.id.more_action_layout:
			showShareDialog();
			break;
		case R.id.load_failed_layout:
			// Reset before reload so onPageFinished shows the WebView again; otherwise it would
			// stay hidden after a previous error.
			pageLoadSucceeded = true;
			loadFailedView.setVisibility(View.GONE);
			webView.reload();
			break;
		case R.id.btn_share_ad://先获取Js里面的数据,再分享
			// Each call reads a hidden element's innerHTML into a bridge setter; ShareTask reads
			// the resulting fields later, in its background step.
			webView.loadUrl("javascript:zenmenix.getShareText(document.getElementById('__cxnewsapp_sharetext').innerHTML)");
			webView.loadUrl("javascript:zenmenix.getShareImageUrl(document.getElementById('__cxnewsapp_sharephotourl').innerHTML)");
			webView.loadUrl("javascript:zenmenix.getShareWXUrl(document.getElementById('__cxnewsapp_sharewxurl').innerHTML)");
			webView.loadUrl("javascript:zenmenix.getShareWXThumbUrl(document.getElementById('__cxnewsapp_sharewxthumburl').innerHTML)");
			webView.loadUrl("javascript:zenmenix.getShareWXTitle(document.getElementById('__cxnewsapp_sharewxtitle').innerHTML)");
			webView.loadUrl("javascript:zenmenix.getShareWXText(document.getElementById('__cxnewsapp_sharewxtext').innerHTML)");
			// The dialog is closed before sharing starts, and no share is made when no page URL is
			// known.
			shareDialog.cancel();
			if (!TextUtils.isEmpty(currentUrl)) {
				new ShareTask(currentUrl).execute();
			}
			break;
		case R.id.btn_open_in_ie:
			shareDialog.cancel();
			try {
				// Opens the current URL in an external app; a bad URL or no matching app only
				// shows a toast.
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri uri = Uri.parse(currentUrl);
				intent.setData(uri);
				startActivity(intent);
			} catch (Exception e) {
				ToastUtils.showToast(context, "该链接地址无效");
			}
			break;
		case R.id.btn_fresh:
			shareDialog.cancel();
			// Reloads the start URL through loadAdPage, not the page currently shown.
			loadAdPage();
			break;
		case R.id.btn_cancle:
			shareDialog.cancel();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed in order: leave video, go back in WebView history, then close the
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if(chromeClient != null && chromeClient.isCustomViewShowing()){
				chromeClient.hideCustomView();
				return true;
			}
			// 要判断webView是否能返回，而不是Activity能返回。因为webView是打开的第一级页面
			if (webView.canGoBack()) {
				// The WebView keeps its own history, so back steps through pages before leaving.
				webView.goBack();
				return true;
			}else{
				closeActivity();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 关闭当前页面
	 */
	public void closeActivity() {
		// Finishes with a slide-down exit animation.
		finish();
		overridePendingTransition(R.anim.slide_invariant, R.anim.slide_bottom_out);
	}

	// -----------------------------------------分享-----------------------------------------

	/**
	 * 分享页面广播接收器
	 */
	private BroadcastReceiver shareReceiver = new BroadcastReceiver() {
		// Forwards a share result to the page as __cxnewsapp_share_done(true) or (false); a
		// missing extra counts as false.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean success = intent.getBooleanExtra("success", false);
			// Only the action registered in registerShareReceiver is acted on.
			if (action.equals("发送广播广告页")) {
				webView.loadUrl("javascript:__cxnewsapp_share_done("
						+ success + ")");
			}
		}
	};

	/**
	 * 注册分享页面广播接收器
	 */
	public void registerShareReceiver() {
		// Called from onCreate; onDestroy unregisters the same receiver.
		if (shareReceiver != null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("发送广播广告页");
			registerReceiver(shareReceiver, filter);
		}
	}
	
	/**
	 * 执行分享
	 * @param url
	 * @param shortUrl
	 */
	private void shareLink(final String url, final String shortUrl) {
		// Shows the share panel for the page; an empty short URL or one over 100 characters shows
		// nothing, so a failed shortening silently ends the share.
		if (TextUtils.isEmpty(shortUrl) || shortUrl.length() > 100) {
			return;
		}
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.setSilent(false);
		// With topbarVisible the page's own share fields are used: text falls back from shareText
		// to pageTitle to an empty string.
		if (topbarVisible) {
			if (!TextUtils.isEmpty(shareText)) {
				oks.setText(shareText);
			} else if(!TextUtils.isEmpty(pageTitle)) {
				oks.setText(pageTitle);
			}else{
				oks.setText("");
			}			
			
			// Title falls back from shareWxTitle to pageTitle to shareText.
			if (!TextUtils.isEmpty(shareWxTitle)) {
				oks.setTitle(shareWxTitle);
			} else if(!TextUtils.isEmpty(pageTitle)) {
				oks.setTitle(pageTitle);
			}else{
				oks.setTitle(shareText);
			}
		} else {
			// Without topbarVisible only the page title is used, or an empty string.
			if(!TextUtils.isEmpty(pageTitle)){
				oks.setText(pageTitle);
			}else{
				oks.setText("");
			}
			
			if(!TextUtils.isEmpty(pageTitle)){
				oks.setTitle(pageTitle);
			}else{
				oks.setTitle("");
			}
		}
		
		// The short URL and the general temp image are the defaults every platform starts with.
		oks.setUrl(shortUrl);
		oks.setImagePath(imagePath);
		// 隐藏的图标
		oks.addHiddenPlatform(Email.NAME);
		oks.addHiddenPlatform(ShortMessage.NAME);
		oks.addHiddenPlatform(TencentWeibo.NAME);
		oks.addHiddenPlatform(WechatFavorite.NAME);
		oks.addHiddenPlatform(QQ.NAME);
		
		// Called per platform before sending, to tailor text, URL and image.
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
			
			@Override
			public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
				// URL仅在微信（包括好友和朋友圈）中使用
				if (platform.getName().equals(Wechat.NAME) || platform.getName().equals(WechatMoments.NAME)) {
					// WeChat friends and moments get the full URL, then shareWxUrl if the page set
					// one.
					paramsToShare.setUrl(url);
					if (topbarVisible) {
						// 微信分享链接
						if (shareWxUrl != null) {
							// Only null is tested for shareWxUrl and shareWxText, so an empty
							// string from the page still replaces the default.
							paramsToShare.setUrl(shareWxUrl);
						}
						// 微信内容
						if (shareWxText != null) {
							// WeChat text falls back from shareWxText to shareText to pageTitle to
							// an empty string.
							paramsToShare.setText(shareWxText);
						} else if(!TextUtils.isEmpty(shareText)) {
							paramsToShare.setText(shareText);
						}else if(!TextUtils.isEmpty(pageTitle)){
							paramsToShare.setText(pageTitle);
						}else{
							paramsToShare.setText("");
						}
					}else{
						if(!TextUtils.isEmpty(pageTitle)){
							paramsToShare.setText(pageTitle);
						}else{
							paramsToShare.setText("");
						}
					}
					paramsToShare.setImagePath(wxImagePath);
				} else if (!platform.getName().equals(SinaWeibo.NAME)) {
					// Other platforms apart from Sina Weibo get the short URL appended with no
					// separator, so text Hello and short URL s become Hello followed directly by
					// s.
					paramsToShare.setText(paramsToShare.getText() + shortUrl);
				}
				//设置title
				if (platform.getName().equals(ShortMessage.NAME)) {
					paramsToShare.setTitle("");
				}
				
			}
		});
		oks.show(this);
	}
	
	/**
	 * 分享邀请码
	 * @param url
	 * @param shortUrl
	 * @param code
	 */
	private void shareInvitation(final String url, final String shortUrl, final String code) {
		// Shares an invitation; the same short URL length rule as shareLink applies.
		if (TextUtils.isEmpty(shortUrl) || shortUrl.length() > 100) {
			return;
		}
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.setSilent(false);
		// The default text adds the invitation code only when one is given.
		if (TextUtils.isEmpty(code)) {
			oks.setText("【从明天起 做一个阅读财新周刊的人】一起下载财新周刊，尽览移动时代最有阅读价值的财经新闻！ ");
		} else {
			oks.setText("【从明天起 做一个阅读财新周刊的人】一起下载财新周刊，尽览移动时代最有阅读价值的财经新闻！"
					+ "输入邀请码免费阅读：" + code + " ");
		}
		oks.setUrl(shortUrl);
		oks.setTitle("【从明天起 做一个阅读财新周刊的人】");
		// The title links to the short URL.
		oks.setTitleUrl(shortUrl);
		oks.setImagePath(imagePath);
		// 隐藏的图标
		oks.addHiddenPlatform(TencentWeibo.NAME);
		oks.addHiddenPlatform(WechatFavorite.NAME);
		// Tailors text and URL per platform; WeChat friends and moments use the full URL.
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
			
			@Override
			public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
				// URL仅在微信（包括好友和朋友圈）中使用
				if (platform.getName().equals(Wechat.NAME) || platform.getName().equals(WechatMoments.NAME)) {
					// Sina Weibo and QQ get neither the full URL nor the appended short URL.
					paramsToShare.setUrl(url);
				} else if (!platform.getName().equals(SinaWeibo.NAME) && !platform.getName().equals(QQ.NAME)) {
					// Short URL appended with no separator; for short message the replacement
					// below then overwrites this text.
					paramsToShare.setText(paramsToShare.getText() + shortUrl);
				}
				//设置内容
				if(platform.getName().equals(Wechat.NAME) ||
						platform.getName().equals(WechatMoments.NAME) ||
						platform.getName().equals(QQ.NAME) ||
						platform.getName().equals(ShortMessage.NAME)){
					// WeChat friends, moments, QQ and short message get fixed text, with the code
					// when present; moments also gets a matching title.
					if (TextUtils.isEmpty(code)) {
						if(platform.getName().equals(WechatMoments.NAME)){
							paramsToShare.setTitle("一起下载财新周刊，尽览移动时代最有阅读价值的财经新闻！");
						}
						paramsToShare.setText("一起下载财新周刊，尽览移动时代最有阅读价值的财经新闻！");
					}else{
						if(platform.getName().equals(WechatMoments.NAME)){
							paramsToShare.setTitle("从明天起做个阅读财新周刊的人!" + "输入邀请码免费阅读" + code);
						}
						paramsToShare.setText("一起下载财新周刊，尽览移动时代最有阅读价值的财经新闻！" 
								+ "输入邀请码免费阅读：" + code);
					}
				}
			}
		});
		oks.show(this);
	}
	
	/**
	 * Builds a new dialog each time with all four buttons routed to onClick.
	 */
	private void showShareDialog() {
		View view = getLayoutInflater().inflate(
				R.layout.share_ad_choose_dialog, null);
		shareAdButton = (Button) view.findViewById(R.id.btn_share_ad);
		openInIeButton = (Button) view.findViewById(R.id.btn_open_in_ie);
		refreshButton = (Button) view.findViewById(R.id.btn_fresh);
		cancelButton = (Button) view.findViewById(R.id.btn_cancle);

		shareAdButton.setOnClickListener(this);
		openInIeButton.setOnClickListener(this);
		refreshButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		// The style and window animation give it the sliding-in look.
		shareDialog = new Dialog(this, R.style.verifyDialog);
		shareDialog.setContentView(view, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		//弹出动画
		Window window = shareDialog.getWindow();
		window.setWindowAnimations(R.style.share_ad_dialog_animstyle);
		WindowManager.LayoutParams wl = window.getAttributes();

		// x 0 centres the dialog horizontally.
		wl.x = 0;// 这两句设置了对话框的位置.0为中间
		// 获取屏幕高度
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		// y set to the full screen height places the dialog at the bottom edge.
		wl.y = screenHeight;
		wl.width = WindowManager.LayoutParams.MATCH_PARENT;
		wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// Applies the edited attributes to the dialog window.
		shareDialog.onWindowAttributesChanged(wl);

		// Touching outside cancels it, like the cancel button.
		shareDialog.setCanceledOnTouchOutside(true);
		shareDialog.show();
	}
	
	/**
	 * Handles page lifecycle and navigation for every page loaded in the WebView.
	 */
	class AdWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// 自适应屏幕
			webView.getSettings().setUseWideViewPort(true);
			// The bridge check is per navigation, by host equality; two null hosts compare equal.
			ownPage = TextUtils.equals(ownHost, Uri.parse(url).getHost());
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Skipped after an error until the failed view is tapped and reload succeeds.
			if (pageLoadSucceeded) {
				webView.setVisibility(View.VISIBLE);
				// currentUrl tracks the last finished page; sharing and open-in-browser use it.
				currentUrl = url;
				// Asks the page for orientation, topbar and title; if an element is absent,
				// innerHTML on null throws in the page and that setter is not called.
				webView.loadUrl("javascript:zenmenix.getOrientation(document.getElementById('__cxnewsapp_orientation').innerHTML)");
				webView.loadUrl("javascript:zenmenix.getTopbar(document.getElementById('__cxnewsapp_topbar').innerHTML)");
				webView.loadUrl("javascript:zenmenix.getHtmlTitle(document.title)");
			} 
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returns true for every URL, so all navigation is handled here.
			if (isVideoUrl(url)) {
				Uri uri = Uri.parse(url); 
				Intent intent = new Intent(Intent.ACTION_VIEW); 
				intent.setDataAndType(uri,"video/mp4"); 
				try {
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (url.startsWith("share://")) {
				new ShareTask(currentUrl).execute();
			} else if (url.startsWith("return://")) {
				finish();
			} else {
				// Ordinary links load in this WebView rather than an external browser.
				view.loadUrl(url);
			}
			// True tells the WebView not to load the URL itself.
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// The WebView is hidden and the failed view shown; pageLoadSucceeded stays false until
			// the user taps to retry.
			pageLoadSucceeded = false;
			webView.setVisibility(View.GONE);
			loadFailedView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hands any download to an app that can view the URL.
	 */
	private class AdDownloadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// A URL with no matching app is only logged.
			try {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Page-callable methods; they run on a WebView script thread, so UI work goes through handler.
	 * The plain setters accept values from any page, while the methods touching user data or
	 * actions require ownPage.
	 */
	final class ShareJsBridge {
		@JavascriptInterface
		public void share(final String shareTitle, final String sharePicUrl,
				final String shareText, final String shortUrl) {

			// All four arguments are ignored; the current page is shared through ShareTask.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						new ShareTask(currentUrl).execute();
					}
				});
			}
		}
		
		@JavascriptInterface
		public void getShareText(String data) {
			// Stored as given; ShareTask and shareLink read these fields.
			shareText = data;
		}
		
		@JavascriptInterface
		public void getShareImageUrl(String data) {
			shareImageUrl = data;
		}
		
		@JavascriptInterface
		public void getShareWXUrl(String data) {
			shareWxUrl = data;
		}

		@JavascriptInterface
		public void getShareWXThumbUrl(String data) {
			shareWxThumbUrl = data;
		}
		
		@JavascriptInterface
		public void getShareWXTitle(String wxTitleShareText) {
			shareWxTitle = wxTitleShareText;
		}
		
		@JavascriptInterface
		public void getShareWXText(final String wxTextShareText) {
			shareWxText = wxTextShareText;
		}
		
		@JavascriptInterface
		public void getHtmlTitle(final String htmlPageTitle) {
			String title = htmlPageTitle;
			// The string undefined becomes empty; the title is shown on the main thread through
			// titleMessage.
			if("undefined".equals(title)){
				title = "";
			}
			pageTitle = title;
			if (handler != null) {
				handler.sendEmptyMessage(titleMessage);
			}
		}
		
		@JavascriptInterface
		public void getOrientation(String orientationText) {
			// The handler maps landscape, flexible (sensor) and any other value (portrait).
			orientation = orientationText;
			if (handler != null) {
				handler.sendEmptyMessage(orientationMessage);
			}
		}
		
		@JavascriptInterface
		public void getTopbar(final String topbarText) {
			// Empty text or the string undefined means the page gives no share data, which makes
			// shareLink fall back to the page title.
			if("undefined".equals(topbarText) || TextUtils.isEmpty(topbarText)){
                topbarVisible = false;
            }else{
            	topbarVisible = true;
            }
		}
		
		@JavascriptInterface
		public void shareInvitationCode(final String invitationShortUrl, final String invitationCode) {
			// Needs a non-empty URL, an own page and a live handler; the task is started on the
			// main thread through the handler.
			if(!TextUtils.isEmpty(invitationShortUrl) && ownPage && handler != null){
				handler.post(new Runnable() {
					@Override
					public void run() {
						new InvitationShareTask(invitationShortUrl, invitationCode).execute();
					}
				});
			}
		}
		
		@JavascriptInterface
		public void copyInvitationCode(String invitationCode) {
			// Other hosts cannot write to the clipboard.
			if (!ownPage) {
				return;
			}
			ToastUtils.showToast(context, "已复制至剪贴板");
			// Uses the text-only android.text clipboard manager.
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);  
			clipboard.setText(invitationCode);
		}
		
		@JavascriptInterface
		public String getUserInfo() {
			// Pages on other hosts receive null.
			return ownPage ? buildUserInfoJson() : null;
		}
		
		@JavascriptInterface
		public void qrCodeScan() {
			if (handler != null && ownPage) {
				handler.sendEmptyMessage(scanMessage);
			}
		}
		
		@JavascriptInterface
		public void login(int state) {
			// State 1 asks for login only when needed; any other value opens the login screen
			// without waiting for a result.
			if (handler != null && ownPage) {
				Message msg = handler.obtainMessage();
				msg.what = loginMessage;
				msg.obj = state;
				handler.sendMessage(msg);
			}
		}
		
		@JavascriptInterface
		public void saveInvitationCode(String qrCodeUrl) {
			// The image URL goes to SaveImageTask through saveCodeMessage.
			if (handler != null && ownPage) {
				Message msg = handler.obtainMessage();
				msg.what = saveCodeMessage;
				msg.obj = qrCodeUrl;
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Created during field setup on the main thread, so messages run there; handleMessage is where
	 * bridge and task results touch views and start activities.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case titleMessage:
				titleView.setText(pageTitle);
				break;
			case shareMessage:
				Bundle bd = msg.getData();
				String url = bd.getString("url");
				String shortUrl = bd.getString("shortUrl");
				shareLink(url, shortUrl);
				break;
			case orientationMessage:
				// landscape locks landscape, flexible follows the sensor, and anything else,
				// including null, locks portrait.
				if("landscape".equals(orientation)){
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else if("flexible".equals(orientation)){
                	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                } else{
                	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
				break;
			case scanMessage:
				Intent scanIntent = new Intent(context,
						ZXCaptureActivity.class);
				// CLEAR_TOP keeps a single scanner instance; its result returns through
				// onActivityResult with scanRequestCode.
				scanIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(scanIntent, scanRequestCode);
				break;
			case loginMessage:
				Intent loginIntent = new Intent(context,
						LoginActivity.class);
				loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The int passed to login comes back as an Integer object and is parsed from its
				// text.
				Integer stateCode = Integer.parseInt(msg.obj.toString());
				// With state 1 and a uid already stored, the page is told at once; without one,
				// onActivityResult calls loginSuccess after a successful login.
				if(stateCode == 1){
					if(TextUtils.isEmpty(userManager.getUid())){
						startActivityForResult(loginIntent, loginRequestCode);
					}else{
						webView.loadUrl("javascript:loginSuccess()");
					}
				}else{
					startActivity(loginIntent);
				}
				break;
			case saveCodeMessage:
				// The URL stored by saveInvitationCode.
				new SaveImageTask(msg.obj.toString()).execute();
				break;
			case shareCodeMessage:
				Bundle invitationData = msg.getData();
				String invitationUrl = invitationData.getString("url");
				String invitationShortUrl = invitationData.getString("shortUrl");
				String invitationCode = invitationData.getString("code");
				shareInvitation(invitationUrl, invitationShortUrl, invitationCode);
				break;
			}
		}
	};
	
	/**
	 * 
	 * TODO 生成分享图片并进行分享
	 * 
	 */
	public class InvitationShareTask extends AsyncTask<Void, Void, Void> {
		
		/**
		 * url and shortUrl start equal; shortUrl changes only for long URLs.
		 */
		private String url, invitationCode, shortUrl;
		private boolean networkOk = true;
		
		public InvitationShareTask(String originalUrl, String invitationCode){
			this.url = originalUrl;
			this.shortUrl = originalUrl;
			this.invitationCode = invitationCode;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Cancelling here means onPostExecute never runs, so no share panel opens without a
			// network.
			if (ZenmenixWeekly.isNetworkConnected()) {
				if (progressDialog != null
						&& progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage("加载中...");
				progressDialog.setCancelable(true);
				progressDialog.show();
			} else {
				ToastUtils.showToast(context, "网络连接失败，请尝试连接网络后再试");
				networkOk = false;
				cancel(true);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The default logo is written to imagePath so the share always has an image.
			defaultBitmap = ImageLoader.getInstance().loadImageSync(
					"drawable://" + R.drawable.share_default_logo);
			BitmapUtil.saveBitmap(imagePath, defaultBitmap);
			
			// Only URLs longer than 100 characters are shortened: a 150-character URL goes to
			// resolveUrl, an 80-character one is used as is.
			if (networkOk && url.length() > 100) {
				shortUrl = UrlResolver.resolveUrl(url);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressDialog != null
					&& progressDialog.isShowing()) {
				progressDialog.cancel();
			}
			// After onDestroy handler is null and the result is dropped.
			if(handler != null){
				Message msg = handler.obtainMessage();
				msg.what = shareCodeMessage;
				
				Bundle bd = new Bundle();
				bd.putString("url", url);
				bd.putString("shortUrl", shortUrl);
				bd.putString("code", invitationCode);
		        msg.setData(bd);
		        handler.sendMessage(msg);
			}
		}

	}
	
	/**
	 * 
	 * TODO 生成分享图片并进行分享
	 * 
	 */
	public class ShareTask extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Prepares images and a short URL for shareLink; url and shortUrl start equal.
		 */
		private String url;
		private String shortUrl;
		private boolean networkOk = true;
		
		public ShareTask(String originalUrl){
			this.url = originalUrl;
			this.shortUrl = originalUrl;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (ZenmenixWeekly.isNetworkConnected()) {
				if (progressDialog != null
						&& progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage("加载中...");
				progressDialog.setCancelable(true);
				progressDialog.show();
			} else {
				ToastUtils.showToast(context, "网络连接失败，请尝试连接网络后再试");
				networkOk = false;
				cancel(true);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Both files start as the default logo and may be overwritten below.
			defaultBitmap = ImageLoader.getInstance().loadImageSync(
					"drawable://" + R.drawable.share_default_logo);
			wxDefaultBitmap = ImageLoader.getInstance().loadImageSync(
					"drawable://" + R.drawable.share_default_logo);
			
			BitmapUtil.saveBitmap(imagePath, defaultBitmap);
			BitmapUtil.saveBitmap(wxImagePath, wxDefaultBitmap);
			
			// Without a network the default images and the original URL are kept.
			if (networkOk) {
				if (url.length() > 100) {
					shortUrl = UrlResolver.resolveUrl(url);
				}
				// With page share data, shareImageUrl fills both files, and shareWxThumbUrl then
				// overrides the WeChat file; with both set, imagePath holds the share image and
				// wxImagePath the thumbnail.
				if (topbarVisible) {
					if(shareImageUrl != null){
						//得到图片
						Bitmap bitmap = ImageLoader.getInstance().loadImageSync(
								shareImageUrl);
						if (bitmap != null) {
							//保存图片
							BitmapUtil.saveBitmap(imagePath, bitmap);
							BitmapUtil.saveBitmap(wxImagePath, bitmap);
						}
					}
					// A thumbnail that fails to load leaves the previous WeChat image in place.
					if(shareWxThumbUrl != null){
						Bitmap bitmap = ImageLoader.getInstance().loadImageSync(
								shareWxThumbUrl);
						if(bitmap != null){
							BitmapUtil.saveBitmap(wxImagePath, bitmap);
						}
					}
				} 
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressDialog != null
					&& progressDialog.isShowing()) {
				progressDialog.cancel();
			}
			// The handler turns this into a shareLink call on the main thread.
			if(handler != null){
				Message msg = handler.obtainMessage();
				msg.what = shareMessage;
				
				Bundle bd = new Bundle();
				bd.putString("url", url);
				bd.putString("shortUrl", shortUrl);
		        msg.setData(bd);
		        handler.sendMessage(msg);
			}
		}

	}

	@Override
	public void onProgressChanged(int progress) {
		// At 100 the bar is hidden; any lower value shows it again and updates it.
		if(progress == 100){
			progressBar.setVisibility(View.GONE);
		}else{
			if(progressBar.getVisibility() == View.GONE){
				progressBar.setVisibility(View.VISIBLE);
			}
			progressBar.setProgress(progress);
		}
	}
	
	/**
	 * 
	 * TODO 保存下载图片
	 * 
	 */
	private class SaveImageTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * savedPath is set only after an image has loaded, and the success toast shows it.
		 */
		private String imageUrl, savedPath;
		private boolean storageReady = false;
		
		public SaveImageTask(String url){
			this.imageUrl = url;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Cancelling here skips doInBackground and onPostExecute, so only the toast appears.
			String state = android.os.Environment.getExternalStorageState();
			if (!state.equals(android.os.Environment.MEDIA_MOUNTED)) {
				ToastUtils.showToast(context, "外部存储不可用");
				cancel(true);
			} else if (!ZenmenixWeekly.isNetworkConnected()) {
				ToastUtils.showToast(context, "网络连接失败，请尝试连接网络后再试");
				cancel(true);
			} else {
				storageReady = true;
				//显示进度条
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage("保存中...");
				progressDialog.setCancelable(true);
				progressDialog.show();
			}
		}


		@Override
		protected Integer doInBackground(Void... params) {
			// Stays -1 unless the file exists after saving.
			int result = -1;
			// The image goes to a folder under the public Pictures directory, named with a
			// millisecond timestamp.
			if (storageReady) {
				Bitmap bitmap = ImageLoader.getInstance().loadImageSync(imageUrl);
				if(bitmap != null){
					// 创建文件存储路径
					File appDir = new File(Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES), 
							"ZenmenixWeekly");
					// Only this last folder level is created.
					if (!appDir.exists()) {
						appDir.mkdir();
					}
					// 设置文件名称
					String fileName = "Code" + System.currentTimeMillis() + ".jpg";
					// 路径+文件名
					savedPath = appDir.getAbsolutePath() + File.separator + fileName;
					// The file check after saving is what sets success, not the absence of an
					// exception.
					try {
						// 保存图片
						BitmapUtil.saveBitmap(savedPath, bitmap);
						// 判断是否生成图片
						File file = new File(savedPath);
						// Scanning makes the new file show up in gallery apps.
						if (file.exists()) {
							// 通知相册更新
							MediaScannerConnection.scanFile(context, new String[] { savedPath }, null, null);
							// 保存图片成功
							result = 0;
						}
					} catch (Exception e) {
						// 保存图片失败
						result = -1;
					}
				}
				
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer stateCode) {
			super.onPostExecute(stateCode);
			//隐藏下载动画
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
			// 0 means saved; the toast names the path when it is known.
			if (stateCode == 0) {
				// 保存成功
				if(TextUtils.isEmpty(savedPath)){
					ToastUtils.showToast(context, "保存成功");
				}else{
					ToastUtils.showToast(context, "图片已保存至" + savedPath);
				}
			} else {
				// 出错
				ToastUtils.showToast(context, "保存失败");
			}
		}
	}
}
