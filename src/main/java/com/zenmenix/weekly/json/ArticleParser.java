/*
 * Reads a magazine's catalog, magazine and per-article JSON files through StorageUtils2, at paths
 * from MagazinePaths, and turns them into category, ad, article-id, ArticleBean, image and
 * related-article objects. The file readers share toJsonObject, which gives null for empty or
 * unparseable text, so each caller returns an empty or null result instead of raising an error.
 * parseArticle maps one article's metadata, vblocks and slideshow into an ArticleBean, and
 * loadArticles applies it across a list of ids. buildPages and the instance method
 * buildArticleItems split HTML text into paragraph items, place images from parseImageItems
 * between them, and add header and paging markers for display.
 */
package com.zenmenix.weekly.json;

import android.text.TextUtils;

import com.zenmenix.weekly.entity.ArticleBean;
import com.zenmenix.weekly.entity.ArticleCategoryBean;
import com.zenmenix.weekly.entity.ArticleHeaderItem;
import com.zenmenix.weekly.entity.ArticleImageItem;
import com.zenmenix.weekly.entity.ArticleInfo;
import com.zenmenix.weekly.entity.ArticleItem;
import com.zenmenix.weekly.entity.ArticlePagingItem;
import com.zenmenix.weekly.entity.ArticleSlideShow;
import com.zenmenix.weekly.entity.ArticleTextItem;
import com.zenmenix.weekly.entity.ContentAdsBean;
import com.zenmenix.weekly.entity.IndexArticleBean;
import com.zenmenix.weekly.entity.IndexBean;
import com.zenmenix.weekly.entity.IndexImageBean;
import com.zenmenix.weekly.entity.RelationArticleBean;
import com.zenmenix.weekly.utils.MagazinePaths;
import com.zenmenix.weekly.utils.StorageUtils2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 杂志段落文章解析
 * 
 * <p>将段落生成的JSON数据读出并解析为杂志文章。
 * 使用JSONObject解析文章详情json数据
 * 
 */
public class ArticleParser {
    
    /**
     * 获取杂志的栏目分类列表
     * 
     * @param magazine_id 杂志ID
     * @return 栏目分类列表
     */
    public static List<ArticleCategoryBean> getCategories(final long magazine_id) {
		// The result comes from the "category" object, whose keys are parent ids that each map to
		// an array of child categories. A missing file, bad JSON or an absent "category" returns
		// this empty list.
		List<ArticleCategoryBean> categories = new ArrayList<ArticleCategoryBean>();
		String jsonPath = MagazinePaths.getInstance()
				.getCatalogPath(magazine_id);
		StorageUtils2 storageUtils = StorageUtils2.getInstance();
		String content = storageUtils.readFileOrFetch(jsonPath, magazine_id
				+ "");
		JSONObject jsonObject = toJsonObject(content);
		if (jsonObject == null) {
			return categories;
		}

		JSONObject jsonCategory = jsonObject.optJSONObject("category");
		if (jsonCategory == null) {
			return categories;
		}

		// Each key becomes parentId through Long.parseLong, so keys must be decimal integers. For
		// example {"12":[{"id":5,"title":"A","cateorder":2}]} yields one bean with parentId 12,
		// categoryId 5 and order 2. The list follows the key iteration order of the JSON object,
		// not cateorder.
		Iterator<String> iter = jsonCategory.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			JSONArray jsonList = jsonCategory.optJSONArray(key);
			if (jsonList == null || jsonList.length() <= 0) {
				continue;
			}

			for (int i = 0; i < jsonList.length(); i++) {
				// An element that is not a JSON object gives null here and adds nothing, so the
				// list can hold fewer entries than the array.
				JSONObject categoryObj = jsonList.optJSONObject(i);
				ArticleCategoryBean category = null;
				if (categoryObj != null) {
					category = new ArticleCategoryBean();
					category.categoryId = categoryObj.optLong("id");
					category.order = categoryObj.optInt("cateorder");
					category.parentId = Long.parseLong(key);
					category.categoryName = categoryObj.optString("title");
					category.magazineId = magazine_id;
                }
				if (category != null) {
					categories.add(category);
				}
			}
		}

		return categories;
	}
    
    
    /**
     * 获取杂志内容页广告
     * 
     * @param magazine_id 杂志ID
     * @return 广告数据，没有有效广告链接时为null
     */
    public static ContentAdsBean getContentAd(final String magazine_id) {
		// Reads the magazine JSON, not the catalog. magazine_id is parsed as a long to build the
		// path, so a non-numeric id throws NumberFormatException before any file is read.
		String jsonPath = MagazinePaths.getInstance().getMagazineJsonPath(
				Long.parseLong(magazine_id));
		StorageUtils2 storageUtils = StorageUtils2.getInstance();
		String content = storageUtils.readFileOrFetch(jsonPath, magazine_id);
		JSONObject jsonObject = toJsonObject(content);
		ContentAdsBean entity = null;
		if (jsonObject != null) {
			JSONObject ad = jsonObject.optJSONObject("ad");
			if (ad != null) {
				entity = new ContentAdsBean();
				entity.ad_pic = ad.optString("ad_pic");
				entity.ad_url = ad.optString("ad_url");
				// An empty ad_url, or one holding the text "null", discards the whole entity even
				// when ad_pic is set. Callers then get null rather than an ad with no link.
				if (TextUtils.isEmpty(entity.ad_url)
						|| "null".equals(entity.ad_url)) {
					entity = null;
				}
			}
		}
		return entity;
	}
    
    /**
     * 获取杂志中的文章ID列表
     * 
     * @param magazine_id 杂志ID
     * @return 文章ID列表
     */
    public static ArrayList<String> getArticleIds(final String magazine_id) {
        // Reads the same magazine JSON as getContentAd and takes ids from the "articles" array in
        // array order.
        String jsonPath = MagazinePaths.getInstance().getMagazineJsonPath(Long.parseLong(magazine_id));
        ArrayList<String> articleIds = new ArrayList<String>();
        StorageUtils2 storageUtils = StorageUtils2.getInstance();
        String content = storageUtils.readFileOrFetch(jsonPath, magazine_id);
        JSONObject jsonObject = toJsonObject(content);
        if (jsonObject != null) {
            JSONArray jsonList = jsonObject.optJSONArray("articles");
            if (jsonList != null && jsonList.length() > 0) {
                for (int i = 0; i < jsonList.length(); i++) {
                    JSONObject jsonArticle = jsonList.optJSONObject(i);
                    if (jsonArticle != null) {
                        String id = jsonArticle.optString("id");
                        // Empty ids and "0" are dropped, so ids "7", "0" and "" give the list
                        // ["7"].
                        if (!TextUtils.isEmpty(id) && !id.equals("0")) {
                            articleIds.add(id);
                        }
                    }
                }
            }
        }
        return articleIds;
    }
    
    /**
     * 读取杂志文章（多篇）
     * 
     * <p>解析每篇文章的JSON为杂志文章内容。
     * 
     * @param magazine_id          杂志ID
     * @param articleIds           文章ID列表
     * @return 多篇文章数据
     */
    public static ArticleInfo loadArticles(final ArrayList<String> articleIds,final String magazine_id) {
        // Each id's article JSON is read, parsed and kept in articleIds order. An id is dropped
        // when its file is empty or unparseable, when parsing throws, or when parseArticle filters
        // its type out and returns null. rows can therefore be shorter than articleIds.
        ArticleInfo articles = new ArticleInfo();
        ArrayList<ArticleBean>  mArticleBeans= new ArrayList<ArticleBean>();
        for (int i = 0; i < articleIds.size(); i++) {
			String articleId = articleIds.get(i);
            String jsonPath = MagazinePaths.getInstance().getArticleJsonPath(magazine_id, articleId);
            StorageUtils2 storageUtils = StorageUtils2.getInstance();
            String content = storageUtils.readFileOrFetch(jsonPath, magazine_id);
            JSONObject jsonObject = toJsonObject(content);
            ArticleBean  mArticleBean = null;
            if (jsonObject != null) {
                try {
                    // parseArticle throws JSONException when a field has the wrong type. Catching
                    // it here stops one bad article from halting the rest of the loop.
                    mArticleBean = parseArticle(jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(mArticleBean!=null){
                	mArticleBeans.add(mArticleBean);
                }
            }
        }
        articles.rows = mArticleBeans;
        return articles;
    }
    
    /**
     * Copies string fields from "metadata" only when they are present, so absent keys leave the
     * ArticleBean defaults in place; title, subtitle and summary instead default to "". Returns
     * null for filtered article types, so callers must check for null. vblocks and slideshow are
     * read from the top-level object after metadata.
     */
    public static ArticleBean parseArticle(JSONObject jsonObject) throws JSONException{
    	ArticleBean  entity = new ArticleBean ();
    	// 处理主稿  
	    if (jsonObject!=null&&jsonObject.has("metadata")) {  
	        JSONObject metadataObj = jsonObject.getJSONObject("metadata");
	        if (metadataObj != null) {
	        	if (metadataObj.has("id")) {  
	        		entity.id = metadataObj.getString("id");  
	            } 
	        	// Runs after the "id" check, so when both keys exist magazine_article_id wins.
	        	if (metadataObj.has("magazine_article_id")) {  
	        		entity.id = metadataObj.getString("magazine_article_id");  
	            } 
	        	if (metadataObj.has("magazineid")) {  
	        		entity.magazineid = metadataObj.getString("magazineid");  
	            } 
	        	if (metadataObj.has("periodicalid")) {  
	        		entity.periodicalid = metadataObj.getString("periodicalid");  
	            }
	        	if (metadataObj.has("categoryid")) {  
	        		entity.categoryid = metadataObj.getString("categoryid");  
	            }
	        	if (metadataObj.has("type")) {  
	        		entity.type = metadataObj.getString("type");  
	            }
	        	if (metadataObj.has("contentlength")) {  
	        		entity.contentlength = metadataObj.getString("contentlength");  
	            }
	        	if (metadataObj.has("artitype")) {  
	        		entity.artitype = metadataObj.getString("artitype");  
	            }
	        	
	        	entity.title = metadataObj.optString("title", "");
	    		entity.subtitle = metadataObj.optString("subtitle", "");
	    		entity.summary = metadataObj.optString("summary", "");
	    		
	        	
	        	if (metadataObj.has("author")) {  
	        		entity.author = metadataObj.getString("author");  
	            }
	        	if (metadataObj.has("artiorder")) {  
	        		entity.artiorder = metadataObj.getString("artiorder");  
	            }
	        	if (metadataObj.has("status")) {  
	        		entity.status = metadataObj.getString("status");  
	            }
	        	if (metadataObj.has("isfree")) {  
	        		entity.isfree = metadataObj.getString("isfree");  
	            }
	        	if (metadataObj.has("relatedids")) {  
	        		entity.relatedids = metadataObj.getString("relatedids");
	            }
	        	if (metadataObj.has("audio")) {  
	        		entity.audio = metadataObj.getString("audio");
	            }
	        	if (metadataObj.has("video")) {  
	        		entity.video = metadataObj.getString("video");
	            }
	        	if (metadataObj.has("video2")) {  
	        		entity.video2 = metadataObj.getString("video2");
	            }
	        	if (metadataObj.has("video3")) {  
	        		entity.video3 = metadataObj.getString("video3");
	            }
	        	if (metadataObj.has("createtime")) {  
	        		entity.createtime = metadataObj.getString("createtime");
	            }
	        	if (metadataObj.has("modifytime")) {  
	        		entity.modifytime = metadataObj.getString("modifytime");
	            }
	        	if (metadataObj.has("publishtime")) {  
	        		entity.publishtime = metadataObj.getString("publishtime");
	            }
	        	if (metadataObj.has("headertemp")) {  
	        		entity.headertemp = metadataObj.getString("headertemp");
	            }
	        	if (metadataObj.has("contenttemp")) {  
	        		entity.contenttemp = metadataObj.getString("contenttemp");
	            }
	        	if (metadataObj.has("footertemp")) {  
	        		entity.footertemp = metadataObj.getString("footertemp");
	            }
	        	if (metadataObj.has("parentid")) {  
	        		entity.parentid = metadataObj.getString("parentid");
	            }
	        	if (metadataObj.has("sourceid")) {  
	        		entity.sourceid = metadataObj.getString("sourceid");
	            }
	        	if (metadataObj.has("video2")) {  
	        		entity.video2 = metadataObj.getString("video2");
	            }
	        	if (metadataObj.has("video3")) {  
	        		entity.video3 = metadataObj.getString("video3");
	            }
	        	if (metadataObj.has("hcolumns")) {  
	        		entity.hcolumns = metadataObj.getString("hcolumns");
	            }
	        	
	        	if (metadataObj.has("vcolumns")) {  
	        		entity.vcolumns = metadataObj.getString("vcolumns");
	            }
	        	if (metadataObj.has("sharesiteurl")) {  
	        		entity.sharesiteurl = metadataObj.getString("sharesiteurl");
	            }
	        	if (metadataObj.has("grabvideo")) {  
	        		entity.grabvideo = metadataObj.getString("grabvideo");
	            }
	        	if (metadataObj.has("coordinates")) {  
	        		entity.coordinates = metadataObj.getString("coordinates");
	            }
	        	if (metadataObj.has("pageable")) {  
	        		entity.pageable = metadataObj.getString("pageable");
	            }
	        	if (metadataObj.has("scrollable")) {  
	        		entity.scrollable = metadataObj.getString("scrollable");
	            }
	        	if (metadataObj.has("mulu_pic")) {  
	        		entity.mulu_pic = metadataObj.getString("mulu_pic");
	            }
	        	if (metadataObj.has("mulu_pic_place")) {  
	        		entity.mulu_pic_place = metadataObj.getString("mulu_pic_place");
	            }
	        	if (metadataObj.has("mulu_pic_author")) {  
	        		entity.mulu_pic_author = metadataObj.getString("mulu_pic_author");
	            }
	        	if (metadataObj.has("tag")) {  
	        		entity.tag = metadataObj.getString("tag");
	            }
	        	if (metadataObj.has("mulu_url")) {  
	        		entity.mulu_url = metadataObj.getString("mulu_url");
	            }
	        	if (metadataObj.has("catename")) {  
	        		entity.catename = metadataObj.getString("catename");
	            }
	        	// Falls back to tag only when catename was absent, so an explicit catename, even
	        	// an empty one, is kept.
	        	if(entity.catename == null && entity.tag != null){
	        		entity.catename = entity.tag;
	        	}
	        	
	        	// These defaults are set before vblocks are scanned. A blocktype "0" block with a
	        	// leftimage later replaces them with "1" and that image.
	        	entity.article_type = "0";
	    	    entity.author_image = "";
	    	    		
	        	// The filter applies only when both type and artitype are present. For example,
	        	// type "video" with artitype "1" returns null, type "video" with no artitype
	        	// passes, and type "html" with any artitype passes.
	        	if(entity.type!=null&&entity.artitype!=null){
	        		if(!(entity.type.equals("cortext")||entity.type.equals("html")||entity.artitype.equals("2")||entity.artitype.equals("4"))){
	        			return null;
	        		}
	        	}
	        }  
	    }  
	    
	    // 处理分块  
	    if (jsonObject.has("vblocks")) {  
	        // The array under every key is scanned in key iteration order, and blocks without a
	        // blocktype are ignored.
	        JSONObject vblocksObj = jsonObject.getJSONObject("vblocks");
	        Iterator iterator = vblocksObj.keys();
	        while (iterator.hasNext()) {
				String key = (String)iterator.next();
				JSONArray  vblocksArr= vblocksObj.getJSONArray(key);
				
				int length = vblocksArr.length();
				for (int i = 0; i < length; i++) {
					JSONObject object = vblocksArr.getJSONObject(i);
					if(object!=null&&object.has("blocktype")){
						if(object.getString("blocktype").equals("0")){
							if(object.has("leftimage")){
								entity.author_image = object.getString("leftimage");
								entity.article_type = "1";
							}
						}else{
							if(object.has("url")){
								// Each block that is not blocktype "0" appends its url after a
								// "##" separator, so article_image gathers every block url in scan
								// order.
								entity.article_image = entity.article_image+"##"+object.getString("url");
							}
						}
					}
				}
	        }
	    }
	    
	    if (jsonObject.has("slideshow")) {  
	        // getString throws JSONException when an entry lacks vsrc, hsrc, title or link, so one
	        // incomplete slideshow entry ends the whole parse with that exception.
	        JSONArray  slideshowArr = jsonObject.getJSONArray("slideshow");
	        	int length = slideshowArr.length();
				for (int i = 0; i < length; i++) {
					JSONObject object = slideshowArr.getJSONObject(i);
					/**
					 * vsrc : 竖版图片地址
					 * hsrc : 横版图片地址
					 * title : 标题
					 * link : 跳转链接
					 */
					String vsrc = object.getString("vsrc");
					String hsrc = object.getString("hsrc");
					String title = object.getString("title");
					String link = object.getString("link");
					
					ArticleSlideShow slideshow = new ArticleSlideShow();
					slideshow.vsrc = vsrc;
					slideshow.hsrc = hsrc;
					slideshow.title = title;
					slideshow.link = link;
					entity.slideShowList.add(slideshow);
				}
	       
	    }
	    return entity;
    }
    
    /**
     * 构建文章分页数据结构
     * 
     * <p>将文章内容，拆分为适合显示的段落集合。
     * 
     * @param magazine_id 杂志ID
     * @param articleId 文章ID
     * @param json      文章里包含的列表
     * 
     * @return 分页后的文章信息集合
     */
    public static List<List<ArticleItem>> buildPages(final long magazine_id, final long articleId, final JSONObject json) {
        // Pages are read from the HTML files numbered 0 to pageCount-1. The image cursor imgI runs
        // across all pages and does not restart for each page.
        List<List<ArticleItem>> pages = new ArrayList<List<ArticleItem>>();

        // 获取文章页数
        int pageCount = getPageCount(json);

        // 获取文章配图
        List<ArticleImageItem> vblocks = getImageItems(json);

        // The surplus loop below drains every remaining image into the current page. All images
        // therefore land on the first page that has article tags, and later pages get none.
        // Example: with 3 images and a first page of 2 non-blank paragraphs, the order is text,
        // image 0, text, image 1, image 2.
        int imgI = 0;
        for (int pageI = 0; pageI < pageCount; pageI++) {
            List<ArticleItem> page = new ArrayList<ArticleItem>();
            // 获取每页内容
            String content = getPageContent(magazine_id, articleId, pageI);


            // 查找文章开始结束标签
            int articleStartIndex = content.indexOf("<article>");
            int articleEndIndex = content.lastIndexOf("</article>");

            // A page without both article tags adds no entry, so the result can hold fewer pages
            // than pageCount.
            if (articleStartIndex < 0 || articleEndIndex < 0) {
                // 未找到文章标签
                continue;
            }

            // 加入文章头部
            page.add(new ArticleHeaderItem());

            // 已经取得文章标签里的内容，取出<div>或者<br/>标签分解文章段落, 并且加入配图.
            String article = content.substring(articleStartIndex + "<article>".length(), articleEndIndex)
                    .replaceAll("<div>", "")                    // 去掉div标签
                    .replaceAll("</div>", "<br />"); // 包围区域标签替换为换行标记

            
            // Only the text between the first <article> and the last </article> is used. Removing
            // <div> and turning </div> into <br /> makes both kinds of tag paragraph breaks, so
            // "<div>a</div>b<br />c" splits into "a", "b" and "c".
            String[] split = article.split("<br />");

            for (int j = 0; j < split.length; j++) {
            	
            	String string = split[j];
            	
            	// A fragment that is empty after trimming and removing spaces is skipped and does
            	// not move the image cursor.
            	if(string.trim().replace(" ", "").equals(""))continue;
            	
            	// 居中内容单独作为一段
            	if(string.contains("</center>")){
            		// Text up to and including the first </center> becomes its own item, and the
            		// rest is kept only if it is not blank. So "<center>T</center>body" yields the
            		// items "<center>T</center>" and "body".
            		int centerEndIndex = string.indexOf("</center>");
            		//从文段开始到</center>之间的字符串
            		String substring = string.substring(0, centerEndIndex+"</center>".length());
            		//去除掉</center>及之前的字符，剩下当前段落的其他字符
            		string = string.substring(string.indexOf("</center>")+"</center>".length());
	            	// 文章片段加入显示列表
	            	page.add(new ArticleTextItem(substring));
            	}
            	
            	if(!string.trim().replace(" ", "").equals(""))
	            	// 文章片段加入显示列表
	            	page.add(new ArticleTextItem(string));
            	
                // 配图添加
                if (imgI < vblocks.size()) {
                    // One image follows each non-blank fragment, even a fragment that held only
                    // centred text.
                    page.add(vblocks.get(imgI));
                }
                // 配图计数
                imgI++;
            }

            // 剩余配图加入
            for (; imgI < vblocks.size(); imgI++) {
                // 配图添加
                page.add(vblocks.get(imgI));
            }

            // 加分页标识
            if (pageCount > 1) {
                // The paging item carries the zero-based page index and the total page count. It
                // is added only when there is more than one page.
                ArticlePagingItem paging = new ArticlePagingItem();
                paging.setMaxPage(pageCount);
                paging.setCurrPage(pageI);
                page.add(paging);
            }

            pages.add(page);
        }

        return pages;
    }

    /**
     * 获取文章页数
     * 
     * @param json 文章JSON数据里包含的列表
     * 
     * @return 文章页数
     */
    public static int getPageCount(final JSONObject json) {
        // Never returns less than 1. A null json, a missing "page" array or an empty one each
        // count as a single page; otherwise the array length is returned.
        int pageCount = 1;
        if (json != null) {
            JSONArray pageArr = json.optJSONArray("page");
            if (pageArr != null && pageArr.length() != 0) {
                pageCount = pageArr.length();
            }
        }
        return pageCount;
    }

    /**
     * 获取文章里的所有配图
     * 
     * @param json 文章JSON数据里包含的列表
     * 
     * @return 文章配图列表
     */
    public static List<ArticleImageItem> getImageItems(final JSONObject json) {
        // Same result as parseImageItems, including the empty list for null json.
        return parseImageItems(json);
    }
    
    public static List<RelationArticleBean> getRelatedArticles(final JSONObject json) {
        // Same result as parseRelatedArticles, including its null result.
        return parseRelatedArticles(json);
    }

    /**
     * 从本地读取杂志内容
     * 
     * @param magazine_id 杂志ID
     * @param articleId 文章ID
     * @param pageNum   页码
     * 
     * @return 文章内容
     */
    public static String getPageContent(final long magazine_id, final long articleId, final int pageNum) {
        // Reads only the local file, while the other readers here go through readFileOrFetch.
        String htmlPath = MagazinePaths.getInstance()
                                .getArticleHtmlPath(magazine_id, articleId, pageNum);
        StorageUtils2 storageUtils = StorageUtils2.getInstance();
        return storageUtils.readFileText(htmlPath);
    }
    
    /**
     * 解析图片
     * 
     * @param json 介绍图片及相关
     * 
     * @return 图片相关列表
     */
    public static List<ArticleImageItem> parseImageItems(final JSONObject json) {
        // Images from "iphone_vblocks" come first, then images from "vblocks". When both keys
        // exist, both sets are appended.
        List<ArticleImageItem> images = new ArrayList<ArticleImageItem>();
        if (json == null) {
            return images;
        }
        
        String[] vblockStrs = new String[]{"iphone_vblocks", "vblocks"};
        for (String vKey : vblockStrs) {
            if (json.has(vKey)) {  
                JSONObject vblocksObj = json.optJSONObject(vKey); 
                if (vblocksObj != null) {
                    Iterator<String> iterator = vblocksObj.keys();
                    
                    List<String> keys = new ArrayList<String>();
                    while (iterator.hasNext()) {
                        keys.add(iterator.next());
                    }
                    
                    // Keys are sorted numerically, so "10", "2", "-1" and "0" become -1, 0, 2, 10
                    // rather than text order. Integer.parseInt requires every key to be an integer
                    // string.
                    Collections.sort(keys, new Comparator<Object>() {

                        @Override
                        public int compare(Object lhs, Object rhs) {
                            return compareKeys((String)lhs, (String)rhs);
                        }
                        
                        public int compareKeys(String a, String b) {
                            return Integer.parseInt(a) - Integer.parseInt(b);
                        }
                    });
                    
                    for (String key : keys) {
                        // 跳过键为0和-1的分块
                        if (key.equals("0") 
                                || key.equals("-1")) {
                            continue;
                        }
                        
                        JSONArray  vblocksArr= vblocksObj.optJSONArray(key);
                        if (vblocksArr != null && vblocksArr.length() > 0) {
                            
                            int length = vblocksArr.length();
                            for (int i = 0; i < length; i++) {
                                JSONObject object = vblocksArr.optJSONObject(i);
                                // Only entries with a non-null url become images. width and height
                                // fall back to 0 through optInt, and controlType keeps the bean's
                                // default when it is absent or null.
                                if (object != null
                                        && object.has("url")
                                        && !object.isNull("url")) {
                                    ArticleImageItem image = new ArticleImageItem();
                                    image.width = object.optInt("width");
                                    image.height = object.optInt("height");
                                    if (object.has("controltype")
                                            && !object.isNull("controltype")) {
                                        image.controlType = object.optInt("controltype");
                                    }
                                    image.imageText = object.optString("title");
                                    image.imageUrl = object.optString("url");
                                    images.add(image);
                                }
                            }
                        }
                    }
                    
                }
            }  
        }
        
        return images;
    }
    
    /**
     * 解析抓取到的相关文章信息
     * 
     */
    public static List<RelationArticleBean> parseRelatedArticles(final JSONObject json) {
        // Returns null when json is null or has no "hrefs" array, and an empty list when the array
        // is empty, so callers must handle both.
        List<RelationArticleBean> relatedArticles = null;
        if (json != null) {
            JSONArray  hrefArr= json.optJSONArray("hrefs");
            if (hrefArr != null) {
                relatedArticles = new ArrayList<RelationArticleBean>();
                for (int i = 0; i < hrefArr.length(); i++) {
                    RelationArticleBean related = new RelationArticleBean ();
                    JSONObject hObject = hrefArr.optJSONObject(i);
                    // Each field is copied one to one through optString, so a missing key becomes
                    // an empty string rather than null.
                    related.id = hObject.optString("id");
                    related.articleid = hObject.optString("articleid");
                    related.herftitle = hObject.optString("herftitle");
                    related.herfsource = hObject.optString("herfsource");
                    related.herfid = hObject.optString("herfid");
                    related.herfurl = hObject.optString("herfurl");
                    related.createtime = hObject.optString("createtime");
                    relatedArticles.add(related);
                }
            }
        }
        return relatedArticles;
        
    }
    
    public static JSONObject toJsonObject(String data) {
        // Every file reader here relies on this, so null, an empty string or malformed JSON all
        // come back as null rather than as an exception.
        JSONObject json = null;
        if (!TextUtils.isEmpty(data)) {
            try {
                json = new JSONObject(data);
            } catch (JSONException e) {
                // 解析失败时返回null
            }
        }
        return json;
    }

	public static IndexArticleBean parseIndexArticle(String json) {
		// Never returns null. A parse failure is printed and yields a bean holding whatever fields
		// were set before the exception.
		IndexArticleBean indexArticle = new IndexArticleBean();
		try {
			JSONObject obj = new JSONObject(json);
			if (obj != null) {
				// 此处作为article解析的特殊情况处理，将article的内容json对象替换成metadata的内容
				obj.put("metadata", obj.getJSONObject("article"));
				obj.remove("article");
				indexArticle.json = obj.toString();
				JSONObject metadataObj = obj.getJSONObject("metadata");
				// id, summary, author, title, subTitle, createTime and mp4_url are read from the
				// top level, while content comes from the moved article object.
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
				if (metadataObj.has("content")) {
					indexArticle.content = metadataObj.getString("content");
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
					// Each images entry becomes an IndexImageBean, with desc as txt and url as
					// img, added in array order.
					IndexImageBean img = new IndexImageBean();
					for (int i = 0; i < len; i++) {
						JSONObject jsonObject = jsonArr.getJSONObject(i);
						if (null != jsonObject) {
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
	 * @param indexBean
	 *            要格式化的文章
	 * @param num
	 *            页码（未使用）
	 */
	public String formatContent(IndexBean indexBean, int num) {
		// This is an instance method, unlike the static readers, so callers need an ArticleParser
		// instance. buildArticleItems calls it for page 0 only, and it produces the same markers
		// that buildPages builds inline from HTML.
		String s = null;
		s = indexBean.content.replaceAll("<div>", "");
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
		// Returns a blank ArticleBean when json cannot be parsed or parseArticle throws. Returns
		// null when parseArticle filters the type out, so callers must handle both outcomes.
		ArticleBean bean = new ArticleBean();
		try {
			JSONObject mJsonObj = new JSONObject(curIndexBean.json);
			bean = ArticleParser.parseArticle(mJsonObj);
		} catch (Exception e) {
			e.printStackTrace();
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
		// go at the end.
		List<List<ArticleItem>> data = new ArrayList<List<ArticleItem>>();
		JSONObject mJsonObj = null;
		try {
			mJsonObj = new JSONObject(curIndexBean.json);
		} catch (Exception e) {
			e.printStackTrace();
			return data;
		}
		List<ArticleImageItem> imgs = ArticleParser.parseImageItems(mJsonObj);
		// Unlike buildPages, the text comes from indexBean.content rather than HTML files, with no
		// <article> tag cut and no paging item.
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
				if (t.trim().replace(" ", "").equals("")) {
					continue;
				}
				// 把</center>及其之前的内容单独作为一个段落
				if (t.contains("</center>")) {
					// Same centred-text split as buildPages: the part up to and including the
					// first </center> is one item, and the rest is kept only if it is not blank.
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
		// Stays null when json fails to parse. Otherwise this is parseRelatedArticles' result,
		// which is itself null when there is no "hrefs" array.
		List<RelationArticleBean> data = null;
		JSONObject mJsonObj = null;
		try {
			mJsonObj = new JSONObject(curIndexBean.json);
		} catch (Exception e) {
			e.printStackTrace();
			return data;
		}
		data = ArticleParser.parseRelatedArticles(mJsonObj);
		return data;
	}
}
