package com.zenmenix.weekly.entity;

/**
 * 首页实体多图
 * 
 */
public class IndexImageBean {
	/**
	 * Plain holder with no parsing; both fields stay null until assigned.
	 */
	public String txt;//简介
	public String img;// 图片地址
}
