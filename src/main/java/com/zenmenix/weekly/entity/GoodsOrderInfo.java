/*
 * Order reply holding order details and payment parameters, which stay null until set.
 */
package com.zenmenix.weekly.entity;

public class GoodsOrderInfo extends CommonData{
	
	public GoodsOrder goodsOrder = null;	
	public WXOutParams wxoutParams = null;
	public String alipaypackage;	
	public GoodsOrderInfo() {
		super();
	}
}
