/*
 * Redemption code reply: the CommonData fields plus a ReaderCodeBean created up front.
 */
package com.zenmenix.weekly.entity;

/**
 * 兑换码信息
 * 
 */
public class ReaderCodeInfo extends CommonData {
	public ReaderCodeBean readerCodeBean = new ReaderCodeBean();
}
