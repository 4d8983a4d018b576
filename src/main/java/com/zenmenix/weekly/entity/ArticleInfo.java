/*
 * Holder for a list of articles that starts empty rather than null.
 */
package com.zenmenix.weekly.entity;

import java.util.ArrayList;
import java.util.List;

public class ArticleInfo {
	
	public List<ArticleBean> rows = new ArrayList<ArticleBean>();
	

	public ArticleInfo() {
	}
}
