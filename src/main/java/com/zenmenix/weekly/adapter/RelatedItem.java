/*
 * Related-article entry; its articleId string is parsed on click to open that article.
 */
package com.zenmenix.weekly.adapter;

class RelatedItem extends ListItem {
	public String name, description, imageUrl, articleId, url;
	public long timestamp;
}
