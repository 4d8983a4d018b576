/*
 * Article shown on the index page, with text fields, a video URL, a json string and an image list
 * that starts empty.
 */
package com.zenmenix.weekly.entity;

import java.util.ArrayList;

public class IndexArticleBean {
	public String id;
	public String title;
	public String subTitle;
	public String author;
	public String content;
	public String summary;
	public String createTime;
	public ArrayList<IndexImageBean> img = new ArrayList<IndexImageBean>();
	public String mp4Url;
	public String json;

	public IndexArticleBean() {
	}

}
