/*
 * Reply wrapping one order status, which stays null until filled.
 */
package com.zenmenix.weekly.entity;

public class GoodsOrderStatusInfo extends CommonData{
	public GoodsOrderStatus goodsOrderStatus = null;
	public GoodsOrderStatusInfo() {
		super();
	}
}
