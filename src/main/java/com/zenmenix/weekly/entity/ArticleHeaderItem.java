/*
 * Header item type that adds nothing to ArticleItem.
 */
package com.zenmenix.weekly.entity;

public class ArticleHeaderItem extends ArticleItem {
	
}
