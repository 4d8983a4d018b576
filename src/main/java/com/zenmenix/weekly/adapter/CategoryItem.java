/*
 * Category list entry; its articleId string is parsed when the row is clicked.
 */
package com.zenmenix.weekly.adapter;

class CategoryItem extends ListItem {
	public String name, description, articleId, url;
}
