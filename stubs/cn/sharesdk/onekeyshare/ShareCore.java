// Stand-in for OnekeyShare's ShareCore: tells which platforms give the signed-in user's details, that is those whose
// user details the app reads after a sign-in (SinaWeibo, TencentWeibo, QQ).
package cn.sharesdk.onekeyshare;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.weibo.TencentWeibo;

public class ShareCore {
	public static boolean canGetUserInfo(Context context, String platform) {
		return SinaWeibo.NAME.equals(platform) || TencentWeibo.NAME.equals(platform) || QQ.NAME.equals(platform);
	}
}
