/*
 * Order number paired with its status string.
 */
package com.zenmenix.weekly.entity;

public class GoodsOrderStatus {
	
	public String order_sn;
	public String status;
	public GoodsOrderStatus() {
		super();
	}
	
}
