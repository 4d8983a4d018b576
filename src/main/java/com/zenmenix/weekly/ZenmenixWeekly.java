/*
 * Acts as the process-wide Application: onCreate initializes sharing, push, analytics flags and
 * the image loader, then copies stored ads into a static map. It also holds shared static state
 * used across screens: action name strings, screen size, selected magazine ids, ads keyed by id
 * and a reader code. The push setup runs in a fixed order: init, then delivery hours, then the
 * custom notification builder. Helpers check network and storage, and one shows the exit dialog.
 * The no-argument network helpers reach system services through getInstance, which returns the
 * instance stored at the start of onCreate.
 */
package com.zenmenix.weekly;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;

import cn.jpush.android.api.CustomPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.ShareSDK;

import com.zenmenix.weekly.db.DaoHelper;
import com.zenmenix.weekly.entity.AdsBean;
import com.zenmenix.weekly.service.DownloadManager;
import com.zenmenix.weekly.utils.ActivityStack;
import com.zenmenix.weekly.utils.LogUtil;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ZenmenixWeekly extends Application {
	public static String SELECTED_FONT_PATH;
	public static String CURRENT_FONT_PATH;

	/**
	 * Shared action names whose text values are what gets compared, so senders and receivers must
	 * both use these constants rather than copies of the text.
	 */
	public final static String ACTION_COVER_PAGE = "发送广播到封面页";
	public final static String ACTION_AD_PAGE = "发送广播广告页";
	public final static String ACTION_COVER_ADAPTER = "发送广播到封面ADAPTER页";
	public final static String ACTION_YEAR_TO_LIST = "发送年份到列表页";
	public final static String ACTION_SETTINGS_TO_HOME = "发送设置选项到首页";
	public final static String ACTION_SETTINGS_TO_LIST = "发送设置选项到列表页";
	public final static String ACTION_HOME_POPUP_UPDATE = "首页popupwinow更新";
	public final static String ACTION_STORE_SHELF_POPUP_UPDATE = "商店和书架页popupwinow更新";
	public final static String ACTION_MAGAZINE_DOWNLOADED = "杂志下载成功";
	public final static String ACTION_STORE_REFRESH = "书店界面刷新";
	public final static String ACTION_TO_IMAGE_PAGE = "发送到图片页";
	public final static String ACTION_LOGIN_SUCCESS = "登陆成功";
	public final static String ACTION_REGISTER_SUCCESS = "注册成功";
	public final static String ACTION_LOGOUT = "退出登陆";
	public final static String ACTION_PAY_SUCCESS = "支付成功";
	public final static String ACTION_ALIPAY_SUCCESS = "支付宝客户端提示支付成功";
	public final static String ACTION_WXPAY_SUCCESS = "微信客户端提示支付成功";
	public final static String ACTION_WXPAY_CANCEL = "微信客户端提示支付已取消";
	public final static String ACTION_WXPAY_FAIL = "微信客户端提示支付失败";
	public final static String ACTION_READER_NUMBER_AUTHORIZED = "通过读者编号获取到了权限";
	public final static String ACTION_TO_LOGIN_PAGE = "发送到登录界面";

	// 微信支付
	public final static String WX_APP_ID = "YOUR_WECHAT_APP_ID";
	// 微信支付秘钥
	public final static String WX_PAY_KEY = "YOUR_WECHAT_PAY_KEY";

	public static boolean hasCheckedVersion = true;
	public static final String NETWORK_ERROR_TIP = "网络连接失败，请尝试连接网络后再试";
	/**
	 * Both stay 0 until something assigns them, so a reader of these fields should treat 0 as not
	 * yet known.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;

	public static final String EXTRA_COMMENT_ID = "ex_comment_id";
	public static final String EXTRA_COMMENT_SOURCE = "ex_comment_source";

	/**
	 * Process-wide collections; adsMap is keyed by AdsBean.id and filled by loadAds during
	 * onCreate.
	 */
	public static HashSet<String> selectedMagazineIds = new HashSet<String>();
	public static Map<String, AdsBean> adsMap = new HashMap<String, AdsBean>();
	public static String readerCodeFromLink = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// Stored first so that getInstance, called by the static network helpers, returns this
		// running Application and never takes its construct-a-new-one branch.
		sInstance = this;
		LogUtil.setLevel(0);
		// A ShareSDK failure is only printed, so the push, image loader and ads setup below still
		// run.
		try {

			ShareSDK.initSDK(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		JPushInterface.setDebugMode(false); // 设置开启日志,发布时请关闭日志
		MobclickAgent.setDebugMode(false);
		// Init comes before initJPushTime and initPushNotification because those calls configure
		// the push service set up here.
		JPushInterface.init(this); // 初始化 JPush
		initImageLoader(getApplicationContext());
		initJPushTime();
		initPushNotification();
		loadAds();
		// On API 16 and below this forces AsyncTask's class to initialize now, on the main thread,
		// before any background thread can touch it first.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
			try {
				Class.forName("android.os.AsyncTask");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	private static ZenmenixWeekly sInstance = null;

	/**
	 * Double-checked creation under LOCK only happens if onCreate has not yet stored the instance;
	 * otherwise the stored one is returned.
	 */
	public static synchronized ZenmenixWeekly getInstance() {
		if (sInstance == null) {
			synchronized (LOCK) {
				if (sInstance == null) {
					sInstance = new ZenmenixWeekly();
				}
			}
		}
		return sInstance;
	}

	private static Object LOCK = new Object();

	/**
	 * Days 0 to 6 allow delivery on every weekday between hours 7 and 22, and 22:00 to 07:00 is
	 * also set as silent time, so notifications arrive quietly outside daytime.
	 */
	private void initJPushTime() {
		Set<Integer> set = new HashSet<Integer>();
		set.add(0);
		set.add(1);
		set.add(2);
		set.add(3);
		set.add(4);
		set.add(5);
		set.add(6);
		JPushInterface.setPushTime(getApplicationContext(), set, 7, 22);
		JPushInterface.setSilenceTime(getApplicationContext(), 22, 0, 7, 0);
	}

	/*
	 * 推送设置，自定义通知样式
	 */
	private void initPushNotification() {
		CustomPushNotificationBuilder builder = new CustomPushNotificationBuilder(
				getApplicationContext(),
				R.layout.customer_notitfication_layout, R.id.m_icon,
				R.id.m_title, R.id.m_text);
		builder.statusBarDrawable = R.drawable.logo_for_notification;
		builder.layoutIconDrawable = R.drawable.icon_push_logo;
		// Registers the custom layout under builder id 1, so pushes that ask for style 1 use this
		// icon, title and text layout.
		JPushInterface.setPushNotificationBuilder(1, builder); // 设置自定义的通知样式
	}

	/**
	 * 检测当的网络是否连接
	 * 
	 * @return 网络是否连接
	 */
	public static boolean isNetworkConnected() {

		// Scans every network, not only the active one, and returns true on the first in CONNECTED
		// state. A null service or a null list gives false.
		ConnectivityManager cm = (ConnectivityManager) ZenmenixWeekly
				.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {

			NetworkInfo[] nwi = cm.getAllNetworkInfo();
			if (nwi != null) {
				for (int i = 0; i < nwi.length; i++) {
					if (nwi[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] nwi = cm.getAllNetworkInfo();
			if (nwi != null) {
				for (int i = 0; i < nwi.length; i++) {
					// Requires the type name to match the text WIFI exactly and the link to be
					// connected, so a Wi-Fi that is still connecting gives false.
					if (nwi[i].getTypeName().equals("WIFI")
							&& nwi[i].isConnected()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 检测当前使用的网络类型
	 * 
	 * @return 当前使用网络类型
	 */
	public static int getNetworkType() {
		// Returns -1 when there is no service or no active network; otherwise it returns the
		// ConnectivityManager TYPE_ constant of the active network, for example TYPE_WIFI.
		final ConnectivityManager connectivityManager = (ConnectivityManager) ZenmenixWeekly
				.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager == null) {
			return -1;
		}
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info == null) {
			return -1;
		}
		return info.getType();
	}

	/**
	 * 检查SD卡是否可用
	 */
	public static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts, so a read-only mount returns false.
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * 程序转到后台运行，不结束
	 */
	public static void runInBackground(Activity activity) {
		// Moves the whole task back whether or not this activity is its root; nothing is finished.
		activity.moveTaskToBack(true);
	}

	public static void showExitDialog(final Activity activity) {

		AlertDialog.Builder ab = new AlertDialog.Builder(activity);
		ab.setTitle("确定要退出财新周刊吗?");

		// The positive button carries the cancel label and only closes the dialog; the negative
		// button carries the exit label and does the shutdown.
		ab.setPositiveButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		ab.setNegativeButton("退出", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Exit order: pause all downloads, drop cached bitmaps, then finish every activity
				// tracked by ActivityStack. The process itself is not killed here.
				DownloadManager.getInstance().pauseAll();
				ImageLoader.getInstance().clearMemoryCache();
				ActivityStack.getInstance().finishAll();
				dialog.dismiss();
			}
		});
		ab.show();
	}

	private static void initImageLoader(Context context) {
		// The 2 MB default applies only below ECLAIR. Otherwise the memory class in MB is capped
		// at 16 and divided by 8 with integer division, for example 16 -> 2 MB and 12 -> 1 MB.
		int memoryCacheSize = 2 * 1024 * 1024;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			int memClass = ((ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
			int max = 16;
			if (memClass > max) {
				memClass = max;
			}
			memoryCacheSize = memClass / 8 * 1024 * 1024;
		}
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCacheExtraOptions(720, 1280)
				.memoryCache(new UsingFreqLimitedMemoryCache(memoryCacheSize))
				.diskCacheExtraOptions(720, 1280, null)
				.diskCacheSize(0x1400000)
				.build();
		ImageLoader.getInstance().init(config);
	}

	/**
	 * 获取广告信息
	 */
	private void loadAds() {
		DaoHelper<AdsBean> daoHelper = new DaoHelper<AdsBean>(AdsBean.class);
		List<AdsBean> adsBeans = daoHelper.queryAll();
		// An empty or null query keeps whatever adsMap already holds. With duplicate ids, the bean
		// read last wins.
		if (adsBeans != null && adsBeans.size() > 0) {
			adsMap.clear();
			for (AdsBean bean : adsBeans) {
				adsMap.put(bean.id, bean);
			}
		}
	}

}
