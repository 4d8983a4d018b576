package com.zenmenix.weekly.json;

import com.zenmenix.weekly.entity.ArticleBean;
import com.zenmenix.weekly.entity.ArticleHeaderItem;
import com.zenmenix.weekly.entity.ArticleImageItem;
import com.zenmenix.weekly.entity.ArticleItem;
import com.zenmenix.weekly.entity.ArticleTextItem;
import com.zenmenix.weekly.entity.IndexArticleBean;
import com.zenmenix.weekly.entity.IndexBean;
import com.zenmenix.weekly.entity.IndexImageBean;
import com.zenmenix.weekly.entity.RelationArticleBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 使用JSONObject解析文章详情json数据
 * 
 * 
 */
public class ArticleParser2 {

	/**
	 * Moves "article" under "metadata" before storing json, giving the same shape IndexParser
	 * stores in bean.json. If "article" is missing, getJSONObject throws and is caught. Fields
	 * filled before any exception stay set on the returned bean.
	 */
	public static IndexArticleBean parseIndexArticle(String json) {
		IndexArticleBean indexArticle = new IndexArticleBean();
		try {
			JSONObject obj = new JSONObject(json);
			if (obj != null) {
				// 此处作为article解析的特殊情况处理，将article的内容json对象替换成metadata的内容
				obj.put("metadata", obj.getJSONObject("article"));
				obj.remove("article");
				indexArticle.json = obj.toString();
				// content comes from metadata, while every other field is read from the root.
				JSONObject obj0 = obj.getJSONObject("metadata");
				if (obj.has("id")) {
					indexArticle.id = obj.getString("id");
				}
				if (obj.has("summary")) {
					indexArticle.summary = obj.getString("summary");
				}
				if (obj.has("author")) {
					indexArticle.author = obj.getString("author");
				}
				if (obj.has("title")) {
					indexArticle.title = obj.getString("title");
				}
				if (obj0.has("content")) {
					indexArticle.content = obj0.getString("content");
				}
				if (obj.has("subTitle")) {
					indexArticle.subTitle = obj.getString("subTitle");
				}
				if (obj.has("createTime")) {
					indexArticle.createTime = obj.getString("createTime");
				}
				if (obj.has("mp4_url")) {
					indexArticle.mp4Url = obj.getString("mp4_url");
				}
				if (obj.has("images")) {
					JSONArray jsonArr = obj.getJSONArray("images");
					int len = jsonArr.length();
					IndexImageBean img = new IndexImageBean();
					for (int i = 0; i < len; i++) {
						JSONObject jsonObject = jsonArr.getJSONObject(i);
						if (null != jsonObject) {
							// Each image entry becomes a new bean: "desc" goes to txt and "url"
							// goes to img.
							img = new IndexImageBean();
							if (jsonObject.has("desc")) {
								img.txt = jsonObject.getString("desc");
							}
							if (jsonObject.has("url")) {
								img.img = jsonObject.getString("url");
							}
						}
						indexArticle.img.add(img);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return indexArticle;
	}

	/**
	 * 
	 * 格式化文章内容，去掉&lt;div&gt;，把&lt;/div&gt;换成换行符
	 * 
	 * @param content
	 *            要格式化的文章
	 * @param num
	 *            页码（未使用）
	 */
	public String formatContent(IndexBean content, int num) {
		String s = null;
		// For example, "<div>a</div><div>b</div>" becomes "a<br />b<br />". The num parameter
		// plays no part.
		s = content.content.replaceAll("<div>", "");
		// 用换行符替换掉</div>，后面以换行符作为段落分隔符
		s = s.replaceAll("</div>", "<br />");
		return s;
	}

	/**
	 * 
	 * 解析并生成一篇文章（ArticleBean）
	 * 
	 * @param curIndexBean
	 *            目前阅读的indexBean
	 */
	public ArticleBean parseArticleBean(IndexBean curIndexBean) {
		ArticleBean bean = new ArticleBean();
		try {
			// If json does not parse, the empty ArticleBean created above is returned instead of
			// null.
			JSONObject mJsonObj = new JSONObject(curIndexBean.json);
			bean = ArticleParser.parseArticle(mJsonObj);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		return bean;
	}

	/**
	 * 
	 * 构造文章里item列表
	 * 
	 */
	public List<List<ArticleItem>> buildArticleItems(IndexBean curIndexBean) {
		// Returns an empty outer list when json does not parse. The loop runs once, so there is
		// exactly one page. Image n follows the n-th non-blank paragraph, and any surplus images
		// go at the end. For example, 3 paragraphs and 5 images give p1 i1 p2 i2 p3 i3 i4 i5.
		List<List<ArticleItem>> data = new ArrayList<List<ArticleItem>>();
		JSONObject mJsonObj = null;
		try {
			mJsonObj = new JSONObject(curIndexBean.json);
		} catch (Exception e1) {
			e1.printStackTrace();
			return data;
		}
		List<ArticleImageItem> imgs = ArticleParser.parseImageItems(mJsonObj);
		for (int i = 0; i < 1; i++) {
			List<ArticleItem> articles = new ArrayList<ArticleItem>();
			String content = formatContent(curIndexBean, i);
			int idx = 0;// 记录已经填充的图片
			// 增加头布局
			ArticleItem head = new ArticleHeaderItem();
			articles.add(head);
			// 以换行符作为段落分隔符
			String[] split = content.split("<br />");
			for (String t : split) {
				// Paragraphs containing only spaces are skipped without using up an image.
				if (t.trim().replace(" ", "").equals("")) {
					continue;
				}
				// 把</center>及其之前的内容单独作为一个段落
				if (t.contains("</center>")) {
					int pos = t.indexOf("</center>");
					String labelString = t.substring(0, pos
							+ "</center>".length());
					pos = t.indexOf("</center>");
					t = t.substring(pos + "</center>".length());
					articles.add(new ArticleTextItem(labelString));
				}
				if (t.trim().replace(" ", "").equals("")) {
					// 文字为空，说明该段落只有图片
				} else {
					// 文字不为空，把段落加入到列表
					articles.add(new ArticleTextItem(t));
				}
				// A paragraph that held only a centered label still uses up an image slot.
				if (idx < imgs.size())
					// 加入到该段落后的图片
					articles.add(imgs.get(idx));
				idx++;
			}
			for (; idx < imgs.size(); idx++) {
				articles.add(imgs.get(idx));
			}
			data.add(articles);
		}
		return data;
	}

	public static List<RelationArticleBean> parseRelationArticles(
			IndexBean curIndexBean) {
		// Stays null, not an empty list, when json cannot be parsed.
		List<RelationArticleBean> data = null;
		JSONObject mJsonObj = null;
		try {
			mJsonObj = new JSONObject(curIndexBean.json);
		} catch (Exception e1) {
			e1.printStackTrace();
			return data;
		}
		data = ArticleParser.parseRelatedArticles(mJsonObj);
		return data;
	}

}
