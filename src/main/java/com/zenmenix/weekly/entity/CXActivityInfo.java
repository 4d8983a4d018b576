/*
 * Activity popup reply with a target url. The constructor sets pop to 0, the no-popup value.
 */
package com.zenmenix.weekly.entity;

public class CXActivityInfo extends CommonData{
	/**
	 * 0:不弹出活动运
	 * 1：弹出活动页
	 */
	public int pop;
	public String url;

	public CXActivityInfo() {
		pop=0;
	}
}
