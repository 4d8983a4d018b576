package com.zenmenix.weekly.entity;

/**
 * 推送消息实体类
 */
public class PushMessageBean {
	
	/**
	 * No defaults, so any field may be null until set.
	 */
	public String id; // 文章id
	public String pushname; // 标题
	public String pushtype; // 文章类型
	public String content;
}
