/*
 * Push settings; open starts at 1 and the other three fields start at 0.
 */
package com.zenmenix.weekly.entity;

/**
 * 推送设置信息类
 *
 */
public class PushInfo {
	public int open = 1;
	public int periodicalid = 0;
	public int articleid = 0;
	public int position = 0;
}
