/*
 * Holds the app's shared constants: keys for passing values between screens and stores, timeouts,
 * buffer and page sizes, debug switches, and the base addresses of remote services. It has no
 * state or methods. Several URLs are built by concatenating onto DEV_BASE_URL or API_BASE_URL, so
 * changing those bases moves every endpoint derived from them.
 */
package com.zenmenix.weekly.prefs;

/**
 * 功能描述：保存应用本地的一些常量数据
 * 
 */
public class AppConstants {
    /***
     * 微信支付
     */
    public static final String WEIXIN_PAY_KEY ="weixin_andrio";
    /***
     * 支付宝支付
     */
    public static final String  ALIPAY_PAY_KEY ="alipay_andrio";
    /***
     * 第三方支付
     */
    public static final String  THIRD_ACCOUNT_KEY ="third_account";

    /***
     * 用户登录第一步，传递值key
     */
    public static final String PAY_SELECT_GOODS_ID_KEY ="UerPayGoodsSelectGoodsId";
    /**
     * 用户登录第二步，商品规格，传递值key
     */
    public static final String PAY_SELECT_SPEC_ID_KEY ="UerPayGoodsSelectSpecId";
    /***
     * 第一次进入wekView 并支付时用到key
     */
    public static final String PAY_THROUGH_WEBVIEW_KEY ="UerPayGoodsThroughWebView";


    public final static int DEFAULT_TIMEOUT_SECONDS = 30;
    public final static String DATABASE_NAME = "century.db";

    public static final String SETTING_FLAG_KEY = "setting_flag";
    public static final String SETTING_ACCOUNT_KEY = "setting_account";

	public static final String MAGAZINE_LIST_REFRESH_TIME_KEY="magazines_list_ref_time";
    //下载时各种变量定义
    public static final String DOWNLOAD_WAKEUP_ACTION = "android.intent.action.DOWNLOAD_WAKEUP";
    public static final int BUFFER_SIZE = 1024;
    public static final int LARGE_BUFFER_SIZE = 4096;
    public static final long PROGRESS_INTERVAL_MS = 100;
    public static final int MILLIS_PER_SECOND = 1000;
    public static final int RETRY_COUNT = 3;
    public static final int EXTRA_RETRY_COUNT = 4;

    public static final int LIST_PAGE_SIZE = 30;
    /**
     * Computed at compile time as 86400.
     */
    public static final int SECONDS_PER_DAY = 60 * 60 * 24;

    public final static int PREVIEW_PAGE_COUNT = 5;

    /**
     * Equal to DEFAULT_TIMEOUT_SECONDS at 30, but a separate constant, so either one can change
     * without the other.
     */
    public final static int SHORT_TIMEOUT_SECONDS = 30;

    /**
     * Private base from which API_BASE_URL and SITE_BASE_URL are built, and through API_BASE_URL
     * both comment URLs.
     */
    private static final String DEV_BASE_URL = "http://cms.magazine.example/";

    /**
     * Ends with a slash, so endpoint names such as getCommentList are appended directly.
     */
    public static final String API_BASE_URL = DEV_BASE_URL + "android/";

    public static final String SITE_BASE_URL = DEV_BASE_URL;

    /**
     * Constant booleans like this one and OFFLINE_MODE are inlined by the compiler into the code
     * that reads them. Changing a value therefore needs those classes rebuilt, and branches that
     * test it may be dropped at compile time.
     */
    public static final boolean DEBUG_ENABLED = true;//是否调试模式,true为是
    public static final String APP_ID = "YOUR_APP_ID";

    //mapi base URL
    private static final String DEV_MAPI_BASE_URL = "http://mapi.magazine.example";
    /**
     * Unlike API_BASE_URL, this base has no trailing slash, so any path appended to it must start
     * with one.
     */
    public static final String MAPI_BASE_URL = DEV_MAPI_BASE_URL;

    public final static boolean OFFLINE_MODE = false;

//评论列表URL
    public static final String COMMENT_LIST_URL = API_BASE_URL + "getCommentList";
//添加评论URL
    public static final String ADD_COMMENT_URL = API_BASE_URL + "addComment";
    //商店URL
    public static final String SHOP_URL = "http://shop.magazine.example/index.php";

    // STATS URL
    public static final String STATS_URL = "http://stats.magazine.example/index.php/mobile_client_access/mobile_client";

    //微信获取access_token
    public static final String WEIXIN_ACCESS_TOKEN_URL = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=";
    //微信刷新access_token
    public static final String WEIXIN_REFRESH_TOKEN_URL = "https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=";
    //微信检验授权是否有效
    public static final String WEIXIN_AUTH_URL = "https://api.weixin.qq.com/sns/auth?";
    //微信获取用户信息
    public static final String WEIXIN_USER_INFO_URL = "https://api.weixin.qq.com/sns/userinfo?";

    public static final String FREE_READ_CLICK_EVENT = "FREE_READ_CLICK";
    public static final String DOWNLOAD_CLICK_EVENT = "DOWNLOAD_CLICK";

    /***
     *登录界面来源
     */
    public static final String LOGIN_SOURCE_KEY ="UerLoginComeFromWhere";
    /***
     * 订阅记录key
     */
    public static final String SUBSCRIPTION_RECORD_KEY ="dingyuejilu";
    /***
     * 读者号码
     */
    public static final String READER_NUMBER_KEY ="duzhebianhao";
    /***
     * 支付确认邮箱与帐号切换key
     */
    public static final String  PAY_EMAIL_SWITCH_KEY ="GoodsPayConfirmEmailSwitchAccount";
    /***
     * 关闭登录窗口弹出
     */
    public static final String IS_CLOSE_LOGIN_WINDOW_KEY ="IsCloseLoginWindos";
    /***
     * 读取时传递magazineId
     */
    public static final String READ_MAGAZINE_ID_KEY ="partread_magazineid";

    /***
     * 商品名称 key
     */
    public static final String  PAY_GOODS_NAME_KEY ="UerPayGoodsName";
    /***
     * 商品价格 key
     */
    public static final String PAY_GOODS_PRICE_KEY ="UerPayGoodsPrice";
    /**
     * 支付方式 key
     */
    public static final String  PAY_MODE_KEY ="UerPayGoodsPayMode";
    /***
     *用户登录时，第一次传递阅读id的KEY 
     */
    public static final String  PAY_SELECT_INFO_KEY="UerPayGoodsSelectInfo";
}
