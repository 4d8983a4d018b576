/*
 * In-content advertisement made of a picture and a target URL.
 */
package com.zenmenix.weekly.entity;

public class ContentAdsBean {
	public String ad_pic;
	public String ad_url;

	public ContentAdsBean() {
	}
	
}
