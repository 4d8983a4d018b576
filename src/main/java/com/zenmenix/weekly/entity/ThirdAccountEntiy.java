/*
 * Serializable third-party account record. Every field starts non-null: expirein and expiretime
 * start as "0", and the rest start as empty text.
 */
package com.zenmenix.weekly.entity;

import java.io.Serializable;

/**
 * 第三方账号信息类
 * 
 */
public class ThirdAccountEntiy implements Serializable {

	private static final long serialVersionUID = -6847600551489926564L;

	public String fromId = "";// 第三方id
	public String userId = "";// 用户id
	public String openid = "";
	public String stoken = "";
	public String rtoken = "";
	public String expirein = "0";
	public String expiretime = "0";
	public String nickname = "";// 昵称
	public String userlink = "";// 用户连接
	public String portrait = "";// 头像
	public String userinfo = "";
}
