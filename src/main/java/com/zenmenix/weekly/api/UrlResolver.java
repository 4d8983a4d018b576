/*
 * Asks the server for a short form of a URL. The input is returned unchanged when the request
 * fails or the reply is empty.
 */
package com.zenmenix.weekly.api;

import android.text.TextUtils;

import com.zenmenix.weekly.api2.ApiRequests;
import com.zenmenix.weekly.api2.ApiResult;

public class UrlResolver {
	public static String resolveUrl(String url) {
		ApiResult apiResult = ApiRequests.getShortUrl(url);
		String shortUrl = url;

		if (apiResult.success && !TextUtils.isEmpty(apiResult.message)) {
			shortUrl = apiResult.message;
        }
		return shortUrl;
	}
}
