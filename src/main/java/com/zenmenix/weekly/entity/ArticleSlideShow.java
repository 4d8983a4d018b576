/*
 * One slide of an article slide show with title, sources and link. It is serializable, but no
 * table stores it.
 */
package com.zenmenix.weekly.entity;

import java.io.Serializable;

public class ArticleSlideShow implements Serializable{
	
	private static final long serialVersionUID = 3176782156447897953L;
	
	public String title;
	public String vsrc;
	public String hsrc;
	public String link;

	public ArticleSlideShow() {
	}

}
