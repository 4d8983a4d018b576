package com.zenmenix.weekly.entity;

/**
 * Class represent paging mark at the end of a page
 */
public class ArticlePagingItem extends ArticleItem {

	private int maxPage;
	private int currPage;

	public void setMaxPage(int maxPage) {
		this.maxPage = maxPage;
	}

	public void setCurrPage(int currPage) {
		this.currPage = currPage;
	}

}
