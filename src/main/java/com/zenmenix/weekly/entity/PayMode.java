/*
 * One payment option: an int image, a title and a payment name, all set by the constructor.
 */
package com.zenmenix.weekly.entity;

/**
 * 支付方式实体类
 * 
 */
public class PayMode {

	/** 支付图片 */
	public int image;

	/** 标题 */
	public String title;

	/** 支付方式名称 */
	public String payname;

	public PayMode(int image, String title, String payname) {
		this.image = image;
		this.title = title;
		this.payname = payname;
	}

}
