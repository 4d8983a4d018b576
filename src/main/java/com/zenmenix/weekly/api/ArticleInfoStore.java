/*
 * Loads a magazine's articles by first asking ArticleParser for the article ids, then loading
 * those ids from the same magazine.
 */
package com.zenmenix.weekly.api;

import com.zenmenix.weekly.entity.ArticleInfo;
import com.zenmenix.weekly.json.ArticleParser;

/**
 * 从解压后的杂志读取全部文章，按magazine.json中的页序
 */
public class ArticleInfoStore {
	public static ArticleInfo loadArticleInfo(String magazineId, boolean cached) {
		return ArticleParser.loadArticles(ArticleParser.getArticleIds(magazineId), magazineId);
	}
}
