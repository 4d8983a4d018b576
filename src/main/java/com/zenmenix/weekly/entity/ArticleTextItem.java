package com.zenmenix.weekly.entity;

/**
 * Class represent text item (a paragraph of html)
 */
public class ArticleTextItem extends ArticleItem {

	private String text;

	public ArticleTextItem(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

}
