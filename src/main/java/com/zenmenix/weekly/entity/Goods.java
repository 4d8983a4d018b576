package com.zenmenix.weekly.entity;

/**
 * All fields, including price, are kept as strings.
 */
public class Goods {
	
	/**
	 * 订阅ID_nday，
	 * 订阅ID_all，
	 * 杂志_杂志ID_buy
	 */
	public String goods_id;
	public String title;
	/**
	 * 价格，以元为单位
	 */
	public String price;
	/**
	 * 声音 目录nid
	 */
	public String spec_id;
}
