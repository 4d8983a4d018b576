/*
 * Order summary. toString prints the order number, subject and fee on one bracketed line.
 */
package com.zenmenix.weekly.entity;

public class GoodsOrder {
	
	public String subject;
	public String total_fee;
	public String order_sn;
	public GoodsOrder() {
		super();
	}
	
	@Override
	public String toString() {
		return "GoodsOrder [order_sn=" + order_sn + ", subject=" + subject
				+ ", total_fee=" + total_fee + "]";
	}
}
