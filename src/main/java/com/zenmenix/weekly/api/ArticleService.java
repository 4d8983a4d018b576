/*
 * Fetches one article by id and parses it into an IndexArticleBean. A failed request falls back to
 * a new, empty bean.
 */
package com.zenmenix.weekly.api;

import com.zenmenix.weekly.api2.ApiRequests;
import com.zenmenix.weekly.api2.ApiResult;
import com.zenmenix.weekly.entity.IndexArticleBean;
import com.zenmenix.weekly.json.ArticleParser;

/**
 * 首页文章详情
 */
public class ArticleService {
	/** 请求失败时返回的文章没有content */
	public IndexArticleBean getArticle(String articleId) {
		ApiResult apiResult = ApiRequests.getArticle(articleId);
		if (apiResult.success) {
			return ArticleParser.parseIndexArticle(apiResult.message);
		}
		return new IndexArticleBean();
	}
}
