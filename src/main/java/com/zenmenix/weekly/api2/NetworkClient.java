/*
 * Sends blocking HTTP GET and form POST requests through one shared OkHttp client and turns each
 * reply into an ApiResult. Both methods add an appinfo header: the app info is read from
 * AppPreferences, passed through DesUtils.encrypt and URL-encoded. The app info is cached in a
 * static field once a non-empty value is read. A 2xx reply gives success true with the body text
 * as message. Any other status or any exception gives success false with status -1. Because
 * execute() blocks, these calls belong off the Android main thread, such as in doInBackground.
 */
package com.zenmenix.weekly.api2;

import android.text.TextUtils;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.zenmenix.weekly.prefs.AppPreferences;
import com.zenmenix.weekly.utils.DesUtils;

import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 网络客户端
 */
public class NetworkClient {

	/**
	 * 网络标签
	 */
	public static final String NETWORK_TAG = "NETWORK";
	/**
	 * 默认限制
	 */
	public static final int DEFAULT_LIMIT = 100;
	/**
	 * 程序信息，加密后放入请求的appinfo头
	 */
	private static String appInfo;

	/**
	 * Built on first use by getClient and reused by get, post and cancel, so all share one
	 * dispatcher and connection pool.
	 */
	private static OkHttpClient client;

	private static synchronized OkHttpClient getClient() {
		if (null == client) {
			synchronized (NetworkClient.class) {
				if (null == client) {
					client = new OkHttpClient();
					// Timeouts are 15 s to connect and 30 s for each read and write.
					client = client
							.newBuilder()
							.readTimeout(30000L, TimeUnit.MILLISECONDS)
							.connectTimeout(15000L, TimeUnit.MILLISECONDS)
							.writeTimeout(30000L, TimeUnit.MILLISECONDS)
					.build();
				}
			}
		}
		return client;
	}

	/** 基本GET请求，参数拼接在URL上*/
	public static ApiResult get(String url, Map<String, String> params) {
		ApiResult result = new ApiResult();
		try {
			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append(url);
			// Picks the separator so params join any existing query, e.g. "a?x=1" plus k=v gives
			// "a?x=1&k=v".
			if (!url.contains("?")) {
				urlBuilder.append("?");
			} else {
				urlBuilder.append("&");
			}
			if (null != params && !params.isEmpty()) {
				for (String key : params.keySet()) {
					// Only values are URL-encoded; keys go in as given. A null value makes encode
					// throw, which ends in the failed result.
					String value = URLEncoder.encode(params.get(key), "utf-8");
					urlBuilder.append(key).append("=").append(value).
							append("&");
				}
			}
			// Drops the trailing separator: the last "&" after the params, or the lone "?" or "&"
			// when there are none. For example, "u" with {k: "v w"} gives "u?k=v+w".
			urlBuilder.deleteCharAt(urlBuilder.length() - 1);
			// An empty stored value makes every call read preferences again.
			if (TextUtils.isEmpty(appInfo)) {
				appInfo = AppPreferences.getInstance().getAppInfo();
			}
			Request request = new Request.Builder().url(urlBuilder.toString()).
					addHeader("appinfo", URLEncoder.encode(DesUtils.encrypt(appInfo), "utf-8")).build();
			Response response = getClient().newCall(request).execute();
			if (response.isSuccessful()) {
				result.success = true;
				// string() reads the whole body and closes the response.
				result.message = response.body().string();
			} else {
				// Closed here because the error body is never read.
				response.close();
				result.success = false;
				result.status = -1;
			}
		} catch (Exception e) {
			result.success = false;
			result.status = -1;
		}
		return result;
	}

	/** 基本POST请求*/
	public static ApiResult post(String url, Map<String, String> params) {
		ApiResult result = new ApiResult();
		try {
			FormBody.Builder formEncodingBuilder = new FormBody.Builder();
			if (null != params && !params.isEmpty()) {
				for (String key : params.keySet()) {
					// Prefixing "" turns a null value into the text "null" instead of failing.
					formEncodingBuilder.add(key, "" + params.get(key));
				}
			}
			if (TextUtils.isEmpty(appInfo)) {
				appInfo = AppPreferences.getInstance().getAppInfo();
			}
			Request request = new Request.Builder().url(url)
					.addHeader("appinfo", URLEncoder.encode(DesUtils.encrypt(appInfo), "utf-8"))
					.post(formEncodingBuilder.build()).build();
			Response response = getClient().newCall(request).execute();
			if (response.isSuccessful()) {
				result.success = true;
				result.message = response.body().string();
			} else {
				response.close();
				result.success = false;
				result.status = -1;
			}
		} catch (Exception e) {
			result.success = false;
			result.status = -1;
		}
		return result;
	}

	/** 取消带有指定标签的排队中和执行中的请求 */
	public static void cancel(Object tag) {
		OkHttpClient httpClient = getClient();
		for (Call call : httpClient.dispatcher().queuedCalls()) {
			// tag must be non-null here, or equals throws; queued calls are checked before running
			// ones.
			if (tag.equals(call.request().tag())) {
				call.cancel();
			}
		}
		for (Call call : httpClient.dispatcher().runningCalls()) {
			if (tag.equals(call.request().tag())) {
				call.cancel();
			}
		}
	}
}
