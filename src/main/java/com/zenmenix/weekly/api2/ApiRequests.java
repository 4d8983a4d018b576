/*
 * Each method builds a new HashMap of parameters and passes it with an endpoint URL to
 * NetworkClient.get or NetworkClient.post, returning that ApiResult unchanged. Endpoints come from
 * AppConstants: API_BASE_URL, MAPI_BASE_URL, SHOP_URL, STATS_URL and two comment URLs. Calls tied
 * to the login session send the login code under the key "dln", whatever the Java parameter is
 * called. The third-party calls start from thirdParams and then add their own keys.
 */
package com.zenmenix.weekly.api2;

import com.zenmenix.weekly.entity.CensusBean;
import com.zenmenix.weekly.entity.ThirdAccountEntiy;
import com.zenmenix.weekly.prefs.AppConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * 所有网络请求：每个方法对应服务端的一个路径，同步执行，须在后台线程调用
 */
public class ApiRequests {

	/** 杂志列表，uid为空时为匿名用户，dln为登录返回的code */
	public static ApiResult getEmailListMagazines(String uid, String dln) {
		// Both keys are always put, so a null uid or dln becomes a null map value, which HashMap
		// accepts.
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("dln", dln);
		// API_BASE_URL paths are appended with no '/', while the MAPI_BASE_URL and SHOP_URL paths
		// below add one themselves.
		return NetworkClient.get(AppConstants.API_BASE_URL + "getEmailListMagazines", params);
	}

	/** 首页推荐 */
	public static ApiResult getIndex() {
		// null is passed as the parameter map here and in getAds, since these requests take no
		// parameters.
		return NetworkClient.get(AppConstants.API_BASE_URL + "getIndex", null);
	}

	/** 广告：1 启动页，2、3 首页 */
	public static ApiResult getAds() {
		return NetworkClient.get(AppConstants.API_BASE_URL + "getAds", null);
	}

	/** 文章详情 */
	public static ApiResult getArticle(String id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", id);
		return NetworkClient.get(AppConstants.API_BASE_URL + "getArticle", params);
	}

	/** 评论列表，page从1开始 */
	public static ApiResult getCommentList(String source, String id, String page, String pageSize) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("source", source);
		params.put("id", id);
		params.put("page", page);
		// The Java name pageSize is sent under the lowercase key "pagesize".
		params.put("pagesize", pageSize);
		return NetworkClient.get(AppConstants.COMMENT_LIST_URL, params);
	}

	/** 发表评论，replyId为"0"时不是回复 */
	public static ApiResult addComment(String source, String id, String content, String uid,
			String code, String nickname, String replyId, int shareMode) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("source", source);
		params.put("id", id);
		params.put("content", content);
		params.put("uid", uid);
		// Unlike the other session calls, addComment sends the login code under "code" rather than
		// "dln".
		params.put("code", code);
		params.put("nickname", nickname);
		params.put("reply_id", replyId);
		// replyId goes out as "reply_id", and shareMode as its decimal string, so 3 becomes "3".
		params.put("share", "" + shareMode);
		return NetworkClient.post(AppConstants.ADD_COMMENT_URL, params);
	}

	/** 分享完成 */
	public static ApiResult shareComplete(String appId, String sourceId, String userId,
			String weiboTopicId, String type) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appid", appId);
		params.put("sourceid", sourceId);
		// userId is sent as "uid" and weiboTopicId as "topicid".
		params.put("uid", userId);
		params.put("topicid", weiboTopicId);
		params.put("type", type);
		return NetworkClient.post(AppConstants.API_BASE_URL + "shareComplete", params);
	}

	/** 帐号密码登录 */
	public static ApiResult login(String account, String password) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("account", account);
		params.put("password", password);
		return NetworkClient.post(AppConstants.MAPI_BASE_URL + "/login", params);
	}

	/** 第三方帐号登录 */
	public static ApiResult thirdLogin(String platform, String userId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("platform", platform);
		params.put("userid", userId);
		return NetworkClient.post(AppConstants.MAPI_BASE_URL + "/thirdLogin", params);
	}

	/** 手机注册 */
	public static ApiResult register(String mobile, String code, String nickname, String password) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("mobile", mobile);
		// Here "code" is the verification code for the mobile number, not a session code.
		params.put("code", code);
		params.put("nickname", nickname);
		params.put("password", password);
		return NetworkClient.post(AppConstants.MAPI_BASE_URL + "/register", params);
	}

	/** 邮箱注册，激活前不能登录 */
	public static ApiResult registerEmail(String email, String username, String password) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("email", email);
		params.put("username", username);
		params.put("password", password);
		return NetworkClient.post(AppConstants.MAPI_BASE_URL + "/registerEmail", params);
	}

	/** 已登录用户绑定邮箱或手机 */
	public static ApiResult bindAccount(String uid, String token, String account, String password,
			String verifyCode) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		// The token argument is sent as "dln", the key the other session calls use for the login
		// code.
		params.put("dln", token);
		params.put("account", account);
		params.put("password", password);
		params.put("verifycode", verifyCode);
		return NetworkClient.post(AppConstants.MAPI_BASE_URL + "/bindAccount", params);
	}

	/** 发送验证码，type 1邮箱 2手机，name 1注册/绑定 2找回密码 */
	public static ApiResult sendCheckCode(String type, String name, String account) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", type);
		params.put("name", name);
		params.put("account", account);
		return NetworkClient.post(AppConstants.MAPI_BASE_URL + "/sendCheckCode", params);
	}

	/** 发送激活邮件 */
	public static ApiResult sendActiveMail(String email) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("email", email);
		return NetworkClient.post(AppConstants.MAPI_BASE_URL + "/sendActiveMail", params);
	}

	/** 用验证码重设密码 */
	public static ApiResult resetPassword(String type, String account, String code, String newPwd) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", type);
		params.put("account", account);
		params.put("code", code);
		// newPwd is sent under the key "password".
		params.put("password", newPwd);
		return NetworkClient.post(AppConstants.MAPI_BASE_URL + "/resetPassword", params);
	}

	/** 用第三方帐号注册 */
	public static ApiResult registerThirdAccount(ThirdAccountEntiy third) {
		// Sends only the fields that thirdParams copies from the entity.
		return NetworkClient.post(AppConstants.MAPI_BASE_URL + "/registerThirdAccount",
				thirdParams(third));
	}

	/** 注册新帐号并绑定第三方帐号 */
	public static ApiResult bindThirdAccount(String account, String verifyCode, String password,
			ThirdAccountEntiy third) {
		// A key put after thirdParams would replace a same-named third-party key. account,
		// verifycode and password do not clash with any of them.
		Map<String, String> params = thirdParams(third);
		params.put("account", account);
		params.put("verifycode", verifyCode);
		params.put("password", password);
		return NetworkClient.post(AppConstants.MAPI_BASE_URL + "/bindThirdAccount", params);
	}

	/** 登录已有帐号并绑定第三方帐号 */
	public static ApiResult loginAndBind(String account, String password, ThirdAccountEntiy third) {
		Map<String, String> params = thirdParams(third);
		params.put("account", account);
		params.put("password", password);
		return NetworkClient.post(AppConstants.MAPI_BASE_URL + "/loginAndBind", params);
	}

	/** 更新第三方帐号授权 */
	public static ApiResult updateThirdAccount(String uid, String code, ThirdAccountEntiy third) {
		Map<String, String> params = thirdParams(third);
		// uid and dln are added on top of the third-party fields; neither clashes with a
		// thirdParams key.
		params.put("uid", uid);
		params.put("dln", code);
		return NetworkClient.post(AppConstants.MAPI_BASE_URL + "/updateThirdAccount", params);
	}

	/** 查询已绑定的第三方帐号 */
	public static ApiResult queryThirdAccounts(String uid, String code) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("dln", code);
		return NetworkClient.get(AppConstants.MAPI_BASE_URL + "/queryThirdAccounts", params);
	}

	/**
	 * Copies each entity field under a lowercase key, for example fromId as "fromid" and expirein
	 * as "expirein". A null field becomes a null value, and a null entity throws
	 * NullPointerException on the first read.
	 */
	private static Map<String, String> thirdParams(ThirdAccountEntiy third) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("fromid", third.fromId);
		params.put("userid", third.userId);
		params.put("openid", third.openid);
		params.put("stoken", third.stoken);
		params.put("rtoken", third.rtoken);
		params.put("expirein", third.expirein);
		params.put("expiretime", third.expiretime);
		params.put("nickname", third.nickname);
		params.put("userlink", third.userlink);
		params.put("portrait", third.portrait);
		params.put("userinfo", third.userinfo);
		return params;
	}

	/** 短网址，返回纯文本 */
	public static ApiResult getShortUrl(String url) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("url", url);
		return NetworkClient.get(AppConstants.MAPI_BASE_URL + "/getShortUrl", params);
	}

	/** 启动时的活动页弹窗 */
	public static ApiResult getActivityInfo(String channel) {
		Map<String, String> params = new HashMap<String, String>();
		// The channel value matches the one getGoods takes for the goods list.
		params.put("channel", channel);
		return NetworkClient.get(AppConstants.MAPI_BASE_URL + "/getActivityInfo", params);
	}

	/** 使用读者编号 */
	public static ApiResult useCard(String card, String uid, String code) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("card", card);
		params.put("uid", uid);
		// card, uid and the login code as "dln" are posted to the useCard path under SHOP_URL.
		params.put("dln", code);
		return NetworkClient.post(AppConstants.SHOP_URL + "/useCard", params);
	}

	/** 订阅记录 */
	public static ApiResult getBookRecords(String uid, String code) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("dln", code);
		return NetworkClient.get(AppConstants.SHOP_URL + "/getBookRecords", params);
	}

	/** 渠道的商品列表 */
	public static ApiResult getGoods(String channel) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("channel", channel);
		return NetworkClient.get(AppConstants.SHOP_URL + "/getGoods", params);
	}

	/** 创建订单 */
	public static ApiResult createOrder(String uid, String code, String goodsId, String specId,
			String payMode, String magazineId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("dln", code);
		params.put("goods_id", goodsId);
		params.put("spec_id", specId);
		// paymode carries the same value the pay screen compares with ALIPAY_PAY_KEY to choose the
		// payment path.
		params.put("paymode", payMode);
		params.put("magazine_id", magazineId);
		return NetworkClient.post(AppConstants.SHOP_URL + "/createOrder", params);
	}

	/** 订单状态 */
	public static ApiResult getOrderStatus(String uid, String code, String orderSn) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("dln", code);
		// order_sn is the serial of the order returned by createOrder, taken from its goodsOrder.
		params.put("order_sn", orderSn);
		return NetworkClient.get(AppConstants.SHOP_URL + "/getOrderStatus", params);
	}

	/** 上传一条访问统计 */
	public static ApiResult uploadCensus(CensusBean bean) {
		Map<String, String> params = new HashMap<String, String>();
		// log_time is sent with the other fields, and CensusUploader also uses it to delete the
		// queued row once the server accepts it.
		params.put("log_time", bean.log_time);
		params.put("entity_id", bean.entity_id);
		params.put("entity_title", bean.entity_title);
		params.put("entity_type", bean.entity_type);
		params.put("app_type", bean.app_type);
		params.put("magazine_id", bean.magazine_id);
		params.put("visit_type", bean.visit_type);
		params.put("parent_entity_id", bean.parent_entity_id);
		// Census records are posted to STATS_URL itself; device info goes to STATS_URL +
		// "/device".
		return NetworkClient.post(AppConstants.STATS_URL, params);
	}

	/** 上传设备信息 */
	public static ApiResult uploadDevice(String device, String channel) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("device", device);
		params.put("channel", channel);
		return NetworkClient.post(AppConstants.STATS_URL + "/device", params);
	}
}
