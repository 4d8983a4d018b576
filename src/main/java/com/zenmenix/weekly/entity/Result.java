/*
 * Base class for simple API results. err_code starts at -1 until set, and err_msg holds the text.
 * The constants 1000 to 1007 name known error codes. Each code except ERR_COMMON has a matching
 * message string.
 */
package com.zenmenix.weekly.entity;

/**
 * 结果信息类
 * 
 */
public class Result {

	public static final int ERR_COMMON = 1000;
	public static final int ERR_INVALID_CODE = 1001;// 无效的验证码
	public static final int ERR_PARAMS = 1002;
	public static final int ERR_MAXNUM_EXCEEDED = 1003;// 达到最大登录限制
	public static final int ERR_NEED_LOGIN = 1004;// 需要登陆
	public static final int ERR_ACTIVATION = 1005;// 帐号未激活
	public static final int ERR_NICKNAME = 1006;// 昵称错误
	public static final int ERR_NOTFOUND = 1007;// 用户不存在

	public static final String ERR_INVALID_MSG = "无效的验证码";
	public static final String ERR_PARAMS_MSG = "参数错误";
	public static final String ERR_MAXNUM_EXCEEDED_MSG = "达到最大登录限制";
	public static final String ERR_NEED_LOGIN_MSG = "需要登陆";
	public static final String ERR_ACTIVATION_MSG = "帐号未激活";
	public static final String ERR_NICKNAME_MSG = "昵称错误";
	public static final String ERR_NOTFOUND_MSG = "用户不存在";

	public int err_code = -1;// 错误码
	public String err_msg;// 错误信息
}
