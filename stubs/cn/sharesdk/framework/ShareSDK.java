// Stand-in for the ShareSDK sharing framework's entry class: there is no sharing service here. It keeps the context
// it is started with and lists the platforms the app names, none of them authorised.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public final class ShareSDK {
	private static Context context;

	private ShareSDK() {
	}

	public static void initSDK(Context c) {
		context = c.getApplicationContext();
	}

	public static Platform[] getPlatformList() {
		return new Platform[] { new SinaWeibo(context), new TencentWeibo(context), new QQ(context),
				new Wechat(context), new WechatMoments(context), new WechatFavorite(context),
				new ShortMessage(context), new Email(context) };
	}
}
