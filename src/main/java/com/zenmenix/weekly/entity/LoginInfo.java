/*
 * Serializable login reply: an outcome code and message, with msg starting as "", plus the
 * account's uid, nickname, contacts, avatar and weibo id.
 */
package com.zenmenix.weekly.entity;

import java.io.Serializable;

/**
 * 登录信息类
 */
public class LoginInfo implements Serializable {
	private static final long serialVersionUID = -5412698998285186286L;
	
	public int errorcode;//  "errorcode": 1,
	public String msg = "";//  "msg": "成功" 
	public String uid;
	public String nickname;
	public String email;//	用户邮箱
	public String mobile;//	用户手机号
	public String avatar;
	public String weiboid;
	public String code;//code随机码
}
