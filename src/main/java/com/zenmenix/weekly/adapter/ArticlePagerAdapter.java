/*
 * Builds one pager page per row of a magazine's article list. The constructor loads categories,
 * the magazine record, content ads and article info, then parses each ordinary article's stored
 * JSON into pages and related articles keyed by article id. buildPageViews must then be called to
 * inflate one view per row, choosing a category, cover, video-ad or content-list layout.
 * instantiateItem attaches that cached view and binds it each time the pager shows it. Video-ad
 * pages register a web controller in videoPlayers, which updateVideoPlayback and resumeAllVideos
 * later drive; if loadData stops early, articleInfo stays null and the pager has zero pages.
 */
package com.zenmenix.weekly.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmenix.weekly.R;
import com.zenmenix.weekly.activity.ArticlePagesActivity;
import com.zenmenix.weekly.api.ArticleInfoStore;
import com.zenmenix.weekly.api.MagazineApi;
import com.zenmenix.weekly.entity.ArticleBean;
import com.zenmenix.weekly.entity.ArticleCategoryBean;
import com.zenmenix.weekly.entity.ArticleImageItem;
import com.zenmenix.weekly.entity.ArticleInfo;
import com.zenmenix.weekly.entity.ArticleItem;
import com.zenmenix.weekly.entity.ContentAdsBean;
import com.zenmenix.weekly.entity.MagazinesListBean;
import com.zenmenix.weekly.entity.RelationArticleBean;
import com.zenmenix.weekly.json.ArticleParser;
import com.zenmenix.weekly.utils.ImageOptions;
import com.zenmenix.weekly.utils.BitmapUtil;
import com.zenmenix.weekly.utils.CoverLoadTask;
import com.zenmenix.weekly.utils.MagazinePaths;
import com.zenmenix.weekly.utils.StorageUtils2;
import com.zenmenix.weekly.view.ArticleWebController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ArticlePagerAdapter extends PagerAdapter {
	/**
	 * Inflated views in row order, filled by buildPageViews; pager position n shows
	 * pageViews.get(n), and views stay here after destroyItem so they can be re-added.
	 */
	private List<View> pageViews = new ArrayList<View>();
	/**
	 * Rows copied in order by buildPageViews; getCoverImageUrl and the category list adapter read
	 * this list, not articleInfo.rows.
	 */
	private ArrayList<ArticleBean> articles = new ArrayList<ArticleBean>();
	/**
	 * Parsed content pages keyed by article id string; only rows that are not artitype 2 or 4 and
	 * not titled 封面 get an entry.
	 */
	private Map<String, List<List<ArticleItem>>> articleContents = 
			new HashMap<String, List<List<ArticleItem>>>();
	/**
	 * Related articles per article id, filled for the same rows as articleContents.
	 */
	private Map<String, List<RelationArticleBean>> articleRelations = 
			new HashMap<String, List<RelationArticleBean>>();

	private long magazineId;
	private MagazinesListBean magazine;
	private List<ArticleCategoryBean> categories;
	/**
	 * Stays null if the magazine record is missing, which makes getCount and hasArticles report no
	 * pages.
	 */
	private ArticleInfo articleInfo = null;
	private ArticlePagesActivity activity;
	/**
	 * Lookup from categoryId to category, used in instantiateItem to fill an article's catename.
	 */
	private Map<Long, ArticleCategoryBean> categoryMap = 
			new HashMap<Long, ArticleCategoryBean>();
	private ContentAdsBean contentAds;

	/**
	 * Reassigned each time a content page is instantiated, so it holds the adapter of the most
	 * recently bound content page, which may not be the page on screen.
	 */
	public ArticleContentListAdapter contentAdapter;
	
	/**
	 * Web controllers of video-ad pages keyed by article id; instantiating a page again replaces
	 * its entry.
	 */
	private Map<String, ArticleWebController> videoPlayers = 
			new HashMap<String, ArticleWebController>();
	
	/**
	 * All loading runs inside the constructor, parsing the stored data for every content article
	 * before it returns.
	 */
	public ArticlePagerAdapter(ArticlePagesActivity activity, long magazineId) {
		this.magazineId = magazineId;
		this.activity = activity;
		loadData();
	}

	public ArticleInfo getArticleInfo() {
		return articleInfo;
	}
	
	/**
	 * Linear scan comparing each string id with the decimal form of articleId; for example 42
	 * matches id "42" but not "042". Returns -1 when no row matches.
	 */
	public int indexOfArticle(long articleId) {
		int index = 0;
		for (ArticleBean article : articleInfo.rows) {
			if (article.id.equals("" + articleId)) {
				return index;
			}
			index++;
		}
		return -1;
	}
	
	/**
	 * artitype "2" marks a category row, as in buildPageViews; an index at or past the end gives
	 * false instead of throwing.
	 */
	public boolean isCategoryAt(int idx) {
		if (idx >= articleInfo.rows.size()) {
			return false;
		}
		ArticleBean article = articleInfo.rows.get(idx);
		return article.artitype.equals("2");
	}
	
	/**
	 * Position of the first category row, or -1 if there is none.
	 */
	public int indexOfCategory() {
		int index = 0;
		for (ArticleBean article : articleInfo.rows) {
			if (article.artitype.equals("2")) {
				return index;
			}
			index++;
		}
		return -1;
	}
	
	/**
	 * Position of the first row titled 封面, or -1; buildPageViews gives such a row the cover layout
	 * only when it sits at position 0.
	 */
	public int indexOfCover() {
		int index = 0;
		for (ArticleBean article : articleInfo.rows) {
			if (article.title.equals("封面")) {
				return index;
			}
			index++;
		}
		return -1;
	}
	
	/**
	 * Scans the article's parsed pages in order and returns the URL of the first image item, or
	 * null if no page holds one; only rows with an articleContents entry have pages to scan.
	 */
	public String getCoverImageUrl(int pos) {
		ArticleBean article = articles.get(pos);
		for (List<ArticleItem> items : articleContents.get(article.id)) {
			for (ArticleItem item : items) {
				if (item instanceof ArticleImageItem) {
					return ((ArticleImageItem)item).imageUrl;
				}
			}
		}
		return null;
	}
	
	/**
	 * Same bound check as isCategoryAt but tests the title 封面, without the position-0 condition
	 * that buildPageViews and instantiateItem add.
	 */
	public boolean isCoverAt(int idx) {
		if (idx >= articleInfo.rows.size()) {
			return false;
		}
		ArticleBean article = articleInfo.rows.get(idx);
		return article.title.equals("封面");
	}

	/**
	 * True only when a magazine record was found and its power or isfree field is exactly "1"; a
	 * null field counts as not "1".
	 */
	public boolean isPaid() {
		return magazine != null &&
				("1".equals(magazine.power) || "1".equals(magazine.isfree));
	}
	
	/**
	 * Categories load before the magazine check, so categoryMap is filled even when the method
	 * returns early.
	 */
	private void loadData() {
		categories = ArticleParser.getCategories(magazineId);
		for (ArticleCategoryBean category : categories) {
			categoryMap.put(category.categoryId, category);
		}
		magazine = MagazineApi.findMagazine(magazineId);
		// An unknown magazine stops loading here, leaving contentAds and articleInfo null.
		if (magazine == null || TextUtils.isEmpty(magazine.id)) return;
		
		contentAds = ArticleParser.getContentAd("" + magazineId);
		
		articleInfo = ArticleInfoStore.loadArticleInfo("" + magazineId, true);
		// Null rows also leave nothing to build, and getCount then returns 0.
		if (articleInfo == null || articleInfo.rows == null) return;
		for (ArticleBean article : articleInfo.rows) {
			// artitype must be numeric, or parseInt throws and construction fails.
			int artType = Integer.parseInt(article.artitype);
			// Category, video-ad and 封面 rows are not parsed, so they get no articleContents or
			// articleRelations entry.
			if (artType == 2 || artType == 4 || "封面".equals(article.title)) continue;
			
			String jsonPath = MagazinePaths.getInstance().getArticleJsonPath(
					"" + magazineId, article.id);
			JSONObject data = ArticleParser.toJsonObject(
					StorageUtils2.getInstance().readFileText(jsonPath));
			// article.id must parse as a long here; the same JSON object feeds both the page list
			// and the related-article list.
			List<List<ArticleItem>> pages = ArticleParser.buildPages(
					magazineId, Long.parseLong(article.id), data);
			articleContents.put(article.id, pages);

			List<RelationArticleBean> relationArticles = 
					ArticleParser.getRelatedArticles(data);
			articleRelations.put(article.id, relationArticles);
		}
	}
	
	/**
	 * Must run once after construction and before the pager requests items, since instantiateItem
	 * only attaches views found in pageViews.
	 */
	public void buildPageViews() {
		for (int i = 0; i < articleInfo.rows.size(); i++) {
			ArticleBean article = articleInfo.rows.get(i);
			articles.add(article);
			int artType = Integer.parseInt(article.artitype);
			View view;
			// Later checks override earlier ones: artitype 4 beats the cover test, which beats
			// artitype 2. For example, row 0 with artitype 2 titled 封面 gets article_cover, while
			// the same row at index 3 gets article_category.
			int layout = R.layout.article_content_list;
			if (artType == 2) /* category */ {
				layout = R.layout.article_category;
			}
			if (article.title.equals("封面") && i == 0) {
				layout = R.layout.article_cover;
			} 
			if (artType == 4) /* ads video */ {
				layout = R.layout.magazine_content_ads_layout;
			}
			
			// Inflated with no parent; instantiateItem adds it to the pager later.
			view = LayoutInflater.from(activity).inflate(layout, null);
			pageViews.add(view);
		}
	}
	
	@Override
	public int getCount() {
		// Counts rows, not pageViews, so buildPageViews must have inflated one view per row.
		return articleInfo != null && articleInfo.rows != null ? 
				articleInfo.rows.size() : 0;
	}

	/**
	 * instantiateItem returns the page view itself, so identity is the match test.
	 */
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	/**
	 * Removes the view but keeps it in pageViews; instantiateItem later re-adds that same view and
	 * binds fresh adapters.
	 */
	@Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager)container).removeView(pageViews.get(position));
    }
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object res = null;
        // Positions outside pageViews, including every position before buildPageViews has run,
        // fall through to the empty TextView below.
        if (pageViews != null && position >= 0 && position < pageViews.size()) { 
            ((ViewPager)container).addView(pageViews.get(position));
            ArticleBean article = articleInfo.rows.get(position);
            View view = pageViews.get(position);
			int artType = Integer.parseInt(article.artitype);
        	// Binding depends on the row: a category list, a cover image, a video-ad web page, or
        	// an article content list.
        	if (artType == 2) /* category */ {
        		final ListView categoryListView = (ListView) 
        				view.findViewById(R.id.article_category_list);
    			if (categoryListView != null) {
    				final MagazineListAdapter categoryAdapter = 
    						new MagazineListAdapter(activity, 
    								magazine, categories, articles);
    				categoryListView.setAdapter(categoryAdapter);
    				// Clicks on category and related entries parse the entry's articleId and ask
    				// the activity to switch to it; a parse failure or an exception from
    				// selectArticle is swallowed, and other entry types do nothing.
    				categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    					public void onItemClick(AdapterView<?> parent, 
    							View view, int position, long id) {
    						ListItem item = (ListItem) categoryAdapter.getItem(position);
    						if (item instanceof CategoryItem) {
    							try {
    								long articleId = Long.parseLong(
    										((CategoryItem)item).articleId);
    		    					activity.selectArticle(articleId);
    							} catch (Exception ex) { /* ignore */ }
    						} else if (item instanceof RelatedItem) {
    							try {
    								long articleId = Long.parseLong(
    										((RelatedItem)item).articleId);
    		    					activity.selectArticle(articleId);
    							} catch (Exception ex) { /* ignore */ }
    						}
    					}
    				});
    				// Tags the page view with "position" plus its index, for example "position3".
    				view.setTag("position" + position);
    			}
        	} else if (article.title.equals("封面") && position == 0) {
        		// Prefers the cover path built with last argument 1 and falls back to last
        		// argument 0 when that file is absent; the fallback is used whether or not it
        		// exists.
        		String path = MagazinePaths.getInstance()
        				.getCoverImagePath(magazineId, 3, 1);
        		if (!new File(path).exists()) {
        			path = MagazinePaths.getInstance()
            				.getCoverImagePath(magazineId, 3, 0);        			
        		}
        		ImageView coverImage = (ImageView) view.findViewById(R.id.magazine_cover);
        		// Size keys 1 and 2 are read as width and height, each defaulting to 320 when
        		// absent.
        		SparseIntArray sizeArray = BitmapUtil.calcColumnWidthsFromFile(
        				path, 40, 
        				activity.getApplicationContext());
				int width = sizeArray.get(1, 320);
				int height = sizeArray.get(2, 320);
        		// A bundled cover drawable fills the view as its background at width by height
        		// before CoverLoadTask is started with the chosen path.
        		Bitmap bitmap = ImageOptions.decodeBitmap(activity, R.drawable.cover_560_723, true);
        		coverImage.setScaleType(ImageView.ScaleType.FIT_XY);
        		coverImage.setBackgroundDrawable(new BitmapDrawable(bitmap));
        		coverImage.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        		CoverLoadTask coverTask = new CoverLoadTask(
        				coverImage, "" + magazineId, path, activity);
                coverTask.execute();
        	} else if (artType == 4) /* ads video */ {
        		ArticleWebController webController = new ArticleWebController(
        				activity, view, article.video);
				// Builds a file URL to the article's HTML at index 0; replace swaps every
				// occurrence of "article" in the whole path, directory names included.
				String pageUrl = "file://" + MagazinePaths.getInstance()
				.getArticleHtmlPath(magazineId, 
						Long.valueOf(article.id), 0);            		
            		webController.loadUrl(pageUrl.replace("article","iphone_v"));
            		if (videoPlayers == null) {
            			videoPlayers = new HashMap<String, ArticleWebController>();
            		}
            		// Keyed by id so updateVideoPlayback can find the controller for the page at a
            		// given index.
            		videoPlayers.put(article.id, webController);
        	} else {
        		ListView contentListView = (ListView)view
    					.findViewById(R.id.article_content_list);
    			if (contentListView != null) {
    				// categoryid must be numeric when present; an unknown category leaves catename
    				// as it was.
    				if (article.categoryid != null) {
    					long categoryId = Long.parseLong(article.categoryid);
    					ArticleCategoryBean category = categoryMap.get(categoryId);
    					if (category != null) {
    						article.catename = category.categoryName;
    					}
    				}
    				// Both lookups return null for a 封面 row away from position 0, since loadData
    				// skipped it.
    				List<List<ArticleItem>> articlePages = articleContents.get(article.id);
    				List<RelationArticleBean> relations = articleRelations.get(article.id);
    				contentAdapter = new ArticleContentListAdapter(
    						activity, articlePages, article, 
    						false, relations, this, contentAds);
    				contentListView.setAdapter(contentAdapter);
    				view.setTag("position" + position);
    			}
        	}
            // The returned object is the view that was added, which isViewFromObject relies on.
            res = pageViews.get(position);
        } else {
        	// Not added to the container, so an out-of-range position yields a detached empty
        	// view.
        	TextView tv = new TextView(activity);
        	tv.setText("");
        	res = tv;
        }
        return res;
	}
	
	public boolean hasArticles() {
		return articleInfo != null && articleInfo.rows != null
				&& !articleInfo.rows.isEmpty();
	}
	
	/**
	 * Positions at or past the end return null.
	 */
	public ArticleBean getArticle(int pos) {
		if (pos >= articleInfo.rows.size()) {
			return null;
		}
		return articleInfo.rows.get(pos);
	}
	
	/**
	 * Returns the target controller's handleBackPressed result, or false when no players exist,
	 * when the target was resumed, or when its id has no controller. HashMap iteration order is
	 * unspecified, so the controllers counted as before the target do not follow page order.
	 */
	public boolean updateVideoPlayback(int idx, boolean playing, boolean isNear) {
		if (videoPlayers != null && !videoPlayers.isEmpty()) {
			ArticleBean article = getArticle(idx);
			// Other pages' controllers are paused as the loop passes them: all of them when the
			// page at idx resumes (not playing, near), else those before it, whose controller
			// then decides the result.
			for (String key :videoPlayers.keySet()) {
				ArticleWebController controller = videoPlayers.get(key);
				if (key.equals(article.id)) {
					if (!playing && isNear) {
						controller.onResume();
						continue;
					}
					return controller.handleBackPressed(playing);
				}
				controller.handleBackPressed(playing);
			}
		}
		return false;
	}
	
	/**
	 * Calls onResume on every registered video controller, whichever page is visible.
	 */
	public void resumeAllVideos() {
		if (videoPlayers != null && !videoPlayers.isEmpty()) {
			for (String key :videoPlayers.keySet()) {
				videoPlayers.get(key).onResume();
			}
		}
	}
}
