// Stand-in for ShareSDK's WechatFavorite platform: never authorised, shares nothing (see cn.sharesdk.framework.Platform).
package cn.sharesdk.wechat.favorite;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class WechatFavorite extends Platform {
	public static final String NAME = "WechatFavorite";

	public WechatFavorite(Context context) {
		super(context);
	}

	@Override
	public String getName() {
		return NAME;
	}
}
