/*
 * Redemption code details: magazine type, a string type, and long start and end times.
 */
package com.zenmenix.weekly.entity;

/**
 * 兑换码信息实体类
 */
public class ReaderCodeBean {  
	public long endtime;
	public  String magazine_type;
	public long starttime;
	public String type;
}
