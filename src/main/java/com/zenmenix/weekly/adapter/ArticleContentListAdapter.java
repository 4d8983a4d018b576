/*
 * Supplies the rows of a ListView that shows one article split into pages. The rows are a header,
 * HTML text rows with clickable related-article titles, image rows with play or gallery badges, a
 * paging row, a subscription prompt and an optional ad footer. The constructor takes the first
 * page's item list from articlePages. It also decides once, from purchase state, home-page entry
 * and the article's free flag, whether the whole page may be shown. getView binds every row to one
 * shared layout through ArticleViewHolder, hides all sections with showOnly and reveals the one
 * that fits the item's type. The paging buttons call switchPage or flattenItems; both replace
 * items and call notifyDataSetChanged so the list asks getCount and getView again.
 */
package com.zenmenix.weekly.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmenix.weekly.R;
import com.zenmenix.weekly.activity.ArticleImageActivity;
import com.zenmenix.weekly.activity.ArticlePagesActivity;
import com.zenmenix.weekly.activity.ZenmenixAdActivity;
import com.zenmenix.weekly.activity.GoodsListPayActivity;
import com.zenmenix.weekly.activity.IndexArticleActivity;
import com.zenmenix.weekly.activity.LoginActivity;
import com.zenmenix.weekly.api.CensusUploader;
import com.zenmenix.weekly.api.MagazineApi;
import com.zenmenix.weekly.entity.ArticleBean;
import com.zenmenix.weekly.entity.ArticleHeaderItem;
import com.zenmenix.weekly.entity.ArticleImageItem;
import com.zenmenix.weekly.entity.ArticleItem;
import com.zenmenix.weekly.entity.ArticlePagingItem;
import com.zenmenix.weekly.entity.ArticleSlideShow;
import com.zenmenix.weekly.entity.ArticleTextItem;
import com.zenmenix.weekly.entity.CensusBean;
import com.zenmenix.weekly.entity.ContentAdsBean;
import com.zenmenix.weekly.entity.MagazinesListBean;
import com.zenmenix.weekly.entity.RelationArticleBean;
import com.zenmenix.weekly.prefs.AppPreferences;
import com.zenmenix.weekly.utils.AsyncBitmapLoader;
import com.zenmenix.weekly.utils.AsyncBitmapLoader.BitmapLoadListener;
import com.zenmenix.weekly.utils.BitmapUtil;
import com.zenmenix.weekly.utils.ColorLinkSpan;
import com.zenmenix.weekly.utils.ImageOptions;
import com.zenmenix.weekly.utils.LogUtil;
import com.zenmenix.weekly.utils.MagazinePaths;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArticleContentListAdapter extends BaseAdapter{

	private String logTag = "ArticleContentListAdapter";
	
	protected Context context;
	/**
	 * The list that getCount and getView read: one entry of articlePages after construction or
	 * switchPage, or a merged list after flattenItems. It stays null when articlePages is empty,
	 * and getCount then returns 0.
	 */
	protected List<ArticleItem> items;
	protected ArticleBean article;
	/**
	 * One inner list per page. The prev and next buttons move pageIndex only within the bounds of
	 * this outer list.
	 */
	protected List<List<ArticleItem>> articlePages = null;
	protected List<RelationArticleBean> relations = null;
	/**
	 * Starts at 0, so a new adapter always shows the first page. The header hides its summary and
	 * author whenever this is above 0.
	 */
	protected int pageIndex = 0;
	/**
	 * Used only to check whether a related article's id is already loaded, so the host activity
	 * can select it instead of opening a new screen.
	 */
	protected ArticlePagerAdapter pageNavigator;
	/**
	 * When non-null, the last row given by getCount also shows this ad under its own content.
	 */
	protected ContentAdsBean adBean;
	boolean isHomePage;
	protected MagazinesListBean magazine;
	private AppPreferences userSettings;//用作判断用户登录状态
	private String periodicalId;//杂志id
	/**
	 * Set once in the constructor, so a purchase made while this adapter lives takes effect only
	 * in a new adapter.
	 */
	boolean hasPower=false;//判断用户是否有权限查看已购买的杂志
	/**
	 * Fixed in the constructor. When false, getCount caps the list at three rows and getView draws
	 * content only at position 1.
	 */
	protected boolean isFree=false;//是否可阅读全文（已购买、首页进入或文章免费）
	/*文章列表项的视图缓存*/
	static class ArticleViewHolder {
		
		/**
		 * Views found once per inflated row and kept as the row's tag. headerView, textItem,
		 * imageItem, pagingItem and payTipLayout are the sections that showOnly switches.
		 */
		View headerView;
		TextView categoryText;
		TextView titleText;
		TextView summaryText;
		TextView authorText;
		ImageView leftImage;
		TextView leftImageText;
		TextView textItem;
		
		View imageItem;
		ImageView imageView;
		TextView imageText;
		ImageView imageControl;
		
		View pagingItem;
		Button prevButton;
		Button nextButton;
		Button fullButton;
		View payTipLayout;
		Button subscribeButton;
		TextView loginTipText;
		LinearLayout loginTipLayout;
		/**
		 * The ad views sit in every row's layout, so getView sets their visibility on each bind,
		 * apart from showOnly.
		 */
		View adLayout;
		ImageView adImageView;
		
	}
	
	public ArticleContentListAdapter(Context context, List<List<ArticleItem>> articlePages,
			ArticleBean article, boolean isHomePage, List<RelationArticleBean> relations, ArticlePagerAdapter pageNavigator,
			ContentAdsBean adBean){
		this.articlePages = articlePages;
		// The guard leaves items null for an empty page list; pageIndex is still 0 here.
		if(this.articlePages.size() > 0 && pageIndex <this.articlePages.size()){
			this.items = articlePages.get(pageIndex);
		} 
		
		this.context = context;
		this.article = article;
		this.isHomePage = isHomePage;
		this.relations = relations;
		this.pageNavigator = pageNavigator;
		this.adBean = adBean;
		this.hasPower=MagazineApi.isPurchased(article.periodicalid);
		// Example: an article that is not purchased, opened from an issue rather than the home
		// page, with isfree "0", gives isFree false, so the list shows at most header, one content
		// row and the pay tip.
		this.isFree=hasPower||isHomePage||article.isfree.equals("1");
		userSettings = AppPreferences.getInstance();
		if(article!=null&&article.periodicalid!=null)
			periodicalId = article.periodicalid;
		else
			periodicalId = "";
		LogUtil.i("articleperiodicalid", "article.periodicalid:"+article.periodicalid);
		LogUtil.i("articleperiodicalid", "article.id:"+article.id);
		LogUtil.i("articleperiodicalid", "isHomeComePage:"+isHomePage);
		LogUtil.i("articleperiodicalid", "MagazinesPowerOrFree:"+hasPower);		
		LogUtil.i("articleperiodicalid", "article.isfree:"+article.isfree);		
		LogUtil.i("articleperiodicalid", "title:"+article.title+" "+isFree);
			
	}

	/* switch other article page */
	private void switchPage(int pageIndex) {
		
		// The callers keep pageIndex within articlePages.
		this.pageIndex = pageIndex;
		
		// Replacing items and calling notifyDataSetChanged makes the list rebind every row, so the
		// header re-checks summary and author visibility against the new pageIndex.
		items = articlePages.get(this.pageIndex);
		notifyDataSetChanged();
		
		// Only an ArticlePagesActivity host is scrolled back to the top; other hosts keep their
		// scroll position.
		if (context instanceof ArticlePagesActivity) { 
			((ArticlePagesActivity)context).scrollToTop();
		}
		
	}
	
	/**
	 * Returns the same list object the adapter reads, so changes made through it show up on the
	 * next redraw.
	 */
	public List<ArticleItem> getItems(){
		return items;
	}

	/* flatten article pages to articleItems */
	private void flattenItems() {
		
		// Builds one list from all pages. It drops every paging item, so no prev, next or full
		// buttons remain, and keeps only the first header. Example: pages [H, T1, P] and [H, T2,
		// P] become [H, T1, T2].
		List<ArticleItem> allItems = new ArrayList<ArticleItem>();
		
		boolean hasPageHeader = false;
		for (int i=0; i< articlePages.size(); i++) {
			List<ArticleItem> pageItems = articlePages.get(i);
			for (int j=0; j< pageItems.size(); j++) {
				ArticleItem item = pageItems.get(j);
				if (!(item instanceof ArticlePagingItem))  {
					// True for any non-header item, and for a header only while no header has been
					// added yet.
					if (!(item instanceof ArticleHeaderItem) || !hasPageHeader) {
						// remove duplicate headers
						allItems.add(item);
					}
					// The flag is set after the add, so the first header is kept and only later
					// ones are skipped.
					if (item instanceof ArticleHeaderItem) {
						hasPageHeader = true;
					}
				}
			}
		}
		
		this.items = allItems;
		// pageIndex is left as it was, so flattening from a later page still hides the header's
		// summary and author.
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		/*如果可阅读全文则显示全部，否则最多只显示3条*/
		int allItemCount = items == null ? 0 : items.size();
		// A locked article shows at most three rows: header, one content item and the pay tip.
		int lockedItemCount = items != null ? (items.size()>2 ? 3 : items.size()) : 0;
		// Example: a locked page of 5 items shows 3 rows, one of 2 items shows 2, and a null list
		// shows 0; a free page of 5 shows all 5.
		return isFree ? allItemCount: lockedItemCount;
	}

	@Override
	public Object getItem(int position) {
		// Reads items directly; the list only asks for positions below getCount.
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, so it refers to a different item whenever items is replaced.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		LogUtil.i(logTag, "getView pos:" + position);
		
		// Each row is drawn according to the runtime type of this item: header, text, image or
		// paging.
		final ArticleItem item = items.get(position);
		ArticleViewHolder holder = null;
		
		LayoutInflater mInflater = LayoutInflater.from(context);
		
		// A new row is inflated without a parent and its views are cached in a holder. A recycled
		// row takes its holder back from the tag, so every visibility and listener below must be
		// set again on each bind.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.article_content_list_adapter_item, null);
			
			holder = new ArticleViewHolder();
			holder.headerView = convertView.findViewById(R.id.article_content_header);
			
			holder.categoryText = (TextView) convertView.findViewById(R.id.article_category_text);
			holder.titleText = (TextView) convertView.findViewById(R.id.article_title_text);
			holder.summaryText = (TextView) convertView.findViewById(R.id.article_summary_text);
			holder.authorText = (TextView) convertView.findViewById(R.id.article_author_text);
			
			holder.leftImage = (ImageView)convertView.findViewById(R.id.article_left_image);
			holder.leftImageText = (TextView)convertView.findViewById(R.id.article_left_image_text);
			
			holder.textItem = (TextView) convertView.findViewById(R.id.article_text_item);
			holder.imageItem = convertView.findViewById(R.id.article_image_item);
			holder.imageView = (ImageView) convertView.findViewById(R.id.article_image_view);
			holder.imageText = (TextView) convertView.findViewById(R.id.article_image_text);
			holder.imageControl = (ImageView) convertView.findViewById(R.id.article_image_control);
			
			holder.pagingItem = convertView.findViewById(R.id.article_paging_item);
			holder.prevButton = (Button) convertView.findViewById(R.id.article_paging_prev);
			holder.nextButton = (Button) convertView.findViewById(R.id.article_paging_next);
			holder.fullButton = (Button) convertView.findViewById(R.id.article_paging_full);
			holder.payTipLayout = convertView.findViewById(R.id.tips_user_pay_layout);
			holder.subscribeButton = (Button) convertView.findViewById(R.id.btn_tip_subscribe);
			holder.loginTipText = (TextView) convertView.findViewById(R.id.tv_pay_tip_login);
			holder.loginTipLayout = (LinearLayout) convertView.findViewById(R.id.linearLayout_tip_login_for_pay);
			
			holder.adLayout = convertView.findViewById(R.id.ad_layout);
			holder.adImageView = (ImageView)convertView.findViewById(R.id.iv_ads);
			
			convertView.setTag(holder);
		}
		else {
			// The blank showOnly call below hides every section the recycled row last showed
			// before the item's own section is revealed.
			holder = (ArticleViewHolder) convertView.getTag();
		}
		//先隐藏所有内容视图
		showOnly(holder);
		
		/* show article header */
		if (item instanceof ArticleHeaderItem) {
			
			showOnly(holder, holder.headerView);
			
			//判断显示作者图片或者文字
			if(!TextUtils.isEmpty(article.author_image)){
				// When an author image exists it is shown with the author name in leftImageText,
				// and authorText is hidden; otherwise only the plain author line is used.
				final String url = article.author_image;
				LogUtil.i("authorUrl", "1:"+url);
				if(URLUtil.isHttpUrl(url)){
			        ImageLoader.getInstance().displayImage(url, holder.leftImage, ImageOptions.getDisplayOptions());
				}else{
					// holder is assigned twice in this method, so a final copy is needed for the
					// anonymous listener to use it.
					final ArticleViewHolder viewHolder = holder;
					final String authorUrl = MagazinePaths.getInstance().getArticleResourcePath(article.periodicalid, article.id, url);
					LogUtil.i("authorUrl", "authorUrl:"+authorUrl);
					ImageLoader.getInstance().displayImage("file:///"+authorUrl, holder.leftImage, ImageOptions.getDisplayOptions(), new ImageLoadingListener() {
						
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							
						}
						
						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							// If ImageLoader fails on the local file, the same file is decoded
							// directly as a fallback. When that also gives null, the image view
							// keeps whatever it had.
							String authorImage = article.author_image;
							Bitmap bmp = BitmapUtil.decodeFile(MagazinePaths.getInstance().getArticleResourcePath(article.periodicalid, article.id, authorImage));
							if(bmp!=null){
								viewHolder.leftImage.setImageBitmap(bmp);
							}
						}
						
						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							
						}
						
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							
						}
					});
				}
				holder.leftImage.setVisibility(View.VISIBLE);
				holder.leftImageText.setVisibility(View.VISIBLE);
				holder.leftImageText.setText(article.author);
				holder.authorText.setVisibility(View.GONE);
			}else{
				holder.leftImage.setVisibility(View.GONE);
				holder.leftImageText.setVisibility(View.GONE);
				holder.authorText.setVisibility(View.VISIBLE);
			}
			
			// Writes the empty title back into the shared ArticleBean, so the later census checks
			// see it as empty and skip the upload.
			if (TextUtils.isEmpty(article.title) ||article.title.equalsIgnoreCase("null")) {
				article.title = "";
			}
			
			holder.categoryText.setText(article.catename);
			holder.titleText.setText(article.title);
			holder.summaryText.setText(article.summary);
			holder.authorText.setText(article.author);
			
			if (TextUtils.isEmpty(article.catename) ||article.catename.equalsIgnoreCase("null")) {
				holder.categoryText.setVisibility(View.GONE);
			}
			// Category, summary and author are hidden when empty or the literal text "null".
			// Summary and author are also hidden on every page after the first.
			if (TextUtils.isEmpty(article.summary) ||article.summary.equalsIgnoreCase("null") || 
					pageIndex > 0) {
				holder.summaryText.setVisibility(View.GONE);
			} else {
				holder.summaryText.setVisibility(View.VISIBLE);
			}
			if (TextUtils.isEmpty(article.author) ||article.author.equalsIgnoreCase("null") || 
					pageIndex > 0) {
				holder.authorText.setVisibility(View.GONE);
			}
			
		}
		
		/* show article text */
		if(position == 1 || isFree == true){
			// The enclosing test lets a locked article draw exactly one content row, at position
			// 1. Other positions fall to the pay-tip branch, and getCount never asks for positions
			// above 2 in that mode.
			if(item instanceof ArticleTextItem) {
				showOnly(holder, holder.textItem);
				
				ArticleTextItem textItem = (ArticleTextItem) item;
				
				// A null text and the literal text "null" both become an empty string before
				// rendering.
				String textHtml = textItem.getText()==null ? "" :  textItem.getText();				
				textHtml = textHtml.equalsIgnoreCase("null") ? "" : textHtml;

				//clean the space in content text
				textHtml = textHtml.replaceAll("　", "").trim();
				
				//check if the textitem need to center by the html
				if(textHtml.contains("<center>"))
					holder.textItem.setGravity(Gravity.CENTER_HORIZONTAL);
				else
					holder.textItem.setGravity(Gravity.LEFT);

				//text containing "<strong>" starts with a line break
				if(textHtml.contains("<strong>"))
					textHtml = "<br/>" + textHtml;

				// The center and strong checks above read the raw markup, and full-width spaces
				// are stripped first. Html.fromHtml then turns the markup into styled text.
				holder.textItem.setText(Html.fromHtml(textHtml));
				
				// Every occurrence of each relation's herftitle in the rendered text becomes a
				// link. ss is shared across iterations, so spans from earlier relations stay while
				// later ones are added.
				if(relations != null) {
					/** 赋予ClickableSpan */
					SpannableString ss = new SpannableString(holder.textItem.getText());
					for (int i = 0; i < relations.size(); i++) {
						final String herftitle = relations.get(i).herftitle;
						// At click time the listener scans all relations for ones with the same
						// title. For source "0" it selects the article in ArticlePagesActivity
						// when pageNavigator already holds that id; otherwise it opens
						// IndexArticleActivity with relation_id and parent_id. Any other source
						// opens ZenmenixAdActivity with the relation's herfurl.
						RelationClickListener clickListener = new RelationClickListener() {
							
							@Override
							public void onRelationClick() {
								if (relations != null) {
									for (int i = 0; i < relations.size(); i++) {
										RelationArticleBean bean = relations.get(i);
										if (herftitle.equals(bean.herftitle) && context != null) {
											if ("0".equals(bean.herfsource)) {
												//在已加载的文章中查找看有没有该ID
												if (pageNavigator !=  null) {
													try {
														// Any exception here, such as a herfid that is not a
														// number, ends the click without opening a screen.
														long articleId = Long.valueOf(bean.herfid);
														// An id of 0, or one the pager does not hold, falls
														// through to opening a new IndexArticleActivity.
														if (articleId != 0 && pageNavigator.indexOfArticle(articleId) != -1) {
															((ArticlePagesActivity)context).selectArticle(articleId);
															return;
														}
													} catch (Exception e) {
														return;
													}
												}
												Intent intent = new Intent(context, IndexArticleActivity.class);
												intent.putExtra("relation_id", bean.herfid);
												intent.putExtra("parent_id", bean.articleid);
												context.startActivity(intent);
											} else {//广告对象
												Intent intent = new Intent(context, ZenmenixAdActivity.class);
												intent.putExtra("adurl", bean.herfurl);
												context.startActivity(intent);
											}
										}
									}
								}
							}
						};
						applySpanToAll(holder.textItem, ss, herftitle, clickListener);
					}
				}
				
				// text size
				int fontSize = 14;
				// Maps the stored setting "1", "2" or "3" to 14, 18 or 24. Any other value keeps
				// 14. setTextSize with a bare number uses scaled pixels.
				String fontSizeValue = userSettings.getFontSize();
				if(fontSizeValue.equals("1")){
					fontSize  = 14;
				}
				if(fontSizeValue.equals("2")){
					fontSize  = 18;
				}
				if(fontSizeValue.equals("3")){
					fontSize  = 24;
				}
				LogUtil.i(logTag, "fontSize:"+fontSizeValue);
				holder.textItem.setTextSize(fontSize);
				
			}

			/* show article image */
			if (item instanceof ArticleImageItem) {
				
				final ArticleImageItem imageItem = (ArticleImageItem) item;
				
				// A URL that is blank after removing spaces leaves the row with no visible
				// section.
				String url = imageItem.imageUrl;
				LogUtil.i("imageUrla", "1:"+url);
				if(TextUtils.isEmpty(url.replace(" ","").trim())) {
					showOnly(holder);
				} else {
					showOnly(holder, holder.imageItem);
					
					//网络图片与本地图片分别处理
					if(URLUtil.isHttpUrl(url)){
						// Entries 1 and 2 of the returned array become width and height, each 320
						// when missing. For remote images they are computed from the item's
						// declared width and height.
						SparseIntArray sizeArray = BitmapUtil.calcColumnWidths(imageItem.width, imageItem.height, context.getApplicationContext());
						int WidthSize = sizeArray.get(1, 320);
						int HeightSize = sizeArray.get(2, 320);
						
						ViewGroup.LayoutParams lp =  BitmapUtil.setViewSize(WidthSize, HeightSize, holder.imageView);
						holder.imageView.setLayoutParams(lp);
						holder.imageView.setScaleType(ScaleType.FIT_XY);
						// Clearing the drawable stops a recycled row from showing its previous
						// picture until the new download finishes.
						holder.imageView.setImageDrawable(null);
						ImageLoader.getInstance().displayImage(url, holder.imageView, ImageOptions.getDisplayOptions());
						LogUtil.i("imageUrla", "2:"+url);
					}else{
						// A local image path is resolved inside the article's resource folder,
						// sized from the file itself, and shows the loading drawable until
						// AsyncBitmapLoader calls back.
						final String bitmapUrl = MagazinePaths.getInstance().getArticleResourcePath(article.periodicalid, article.id, url);

						SparseIntArray sizeArray = BitmapUtil.calcColumnWidthsFromFile(bitmapUrl, 25, context.getApplicationContext());
						final int WidthSize = sizeArray.get(1, 320);
						final int HeightSize = sizeArray.get(2, 320);

						Bitmap bitmap = ImageOptions.decodeBitmap(context, R.drawable.icon_first_page_news_loading, true);// 默认的初始状态图片
						holder.imageView.setScaleType(ScaleType.FIT_XY);
						holder.imageView.setImageBitmap(bitmap);
						
						AsyncBitmapLoader loader = new AsyncBitmapLoader();
						loader.loadBitmap(bitmapUrl, WidthSize, HeightSize, holder.imageView, new BitmapLoadListener() {
							@Override
							public void onBitmapLoaded(Bitmap bitmap, ImageView imageView, String title) {
								// On a null bitmap the loading drawable stays. Otherwise the
								// bitmap is shown with the computed size and a scale matrix from
								// BitmapUtil.
								if (bitmap != null) {
									imageView.setScaleType(ScaleType.FIT_XY);
									imageView.setImageBitmap(bitmap);
									ViewGroup.LayoutParams layoutParams = BitmapUtil.setViewSize(WidthSize, HeightSize, imageView); // 设置视图大小
									imageView.setLayoutParams(layoutParams);
									imageView.setImageMatrix(BitmapUtil.createScaleMatrix(WidthSize, HeightSize, bitmap));
								}
							}
							
						});
					}

					// control type
					holder.imageControl.setVisibility(View.GONE);
					
					// The badge was hidden just above because the row may be recycled. Types 2, 7
					// and 8 get the play badge, type 1 the gallery badge, and any other type none.
					if (imageItem.controlType == 2 ||
						imageItem.controlType == 7 ||
						imageItem.controlType == 8){
						holder.imageControl.setImageResource(R.drawable.btn_article_play);
						holder.imageControl.setVisibility(View.VISIBLE);
					}
					
					if (imageItem.controlType == 1) {
						holder.imageControl.setImageResource(R.drawable.btn_article_picture_group);
						holder.imageControl.setVisibility(View.VISIBLE);
					}
					
					// click
					holder.imageView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							
							// Types 2, 7 and 8 pick video, video2 or video3 and hand it to the
							// host activity. When the chosen URL is null, the click falls through
							// and opens the image viewer instead.
							if (imageItem.controlType == 2 ||
								imageItem.controlType == 7 ||
								imageItem.controlType == 8) {
								
								String videoUrl = null; 
								if(imageItem.controlType == 2){
									videoUrl = article.video;
								}
								
								if(imageItem.controlType == 7){
									videoUrl = article.video2;
								}
								
								if(imageItem.controlType == 8){
									videoUrl = article.video3;
								}
								
								if(videoUrl != null){
									LogUtil.i("videoUrl", videoUrl);
									if(context instanceof ArticlePagesActivity){
										((ArticlePagesActivity)context).playVideo(videoUrl);
									}
									if(context instanceof IndexArticleActivity){
										((IndexArticleActivity)context).openVideo(videoUrl);
									}
									return;
								}
								
							}
							// The gallery opens only for type 1 with a non-empty slideshow.
							// Relative vsrc values are resolved to local paths on copies, so the
							// bean's own list is untouched. Every other case, including type 1
							// with an empty slideshow, opens this single image.
							if (imageItem.controlType == 1 && article.slideShowList.size() > 0) {
								
								//show all images
								List<ArticleSlideShow> imageList = new ArrayList<ArticleSlideShow>();
								for (ArticleSlideShow item : article.slideShowList) {
									ArticleSlideShow image = new ArticleSlideShow();
									//判断HTTPurl
									if(!URLUtil.isHttpUrl(item.vsrc)){
										image.vsrc = MagazinePaths.getInstance().getArticleResourcePath(article.periodicalid, article.id, item.vsrc);
									}else{
										image.vsrc = item.vsrc;
									}
									image.title = item.title;
									image.link = item.link;
									imageList.add(image);
								}
								
								Intent intent = new Intent();
								intent.putExtra("imageList", (ArrayList<ArticleSlideShow>)imageList);
								intent.setClass(context, ArticleImageActivity.class);
								context.startActivity(intent);
								
								//统计文章内图片集的点击
								if(!TextUtils.isEmpty(article.id) && !TextUtils.isEmpty(article.title)&&!TextUtils.isEmpty(article.periodicalid)){
									// The census record (entity type "6", visit type "1") is sent
									// only when id, title and periodicalid are all non-empty.
									CensusUploader uploader=new CensusUploader();
									CensusBean bean=new CensusBean();					
									bean.entity_id=article.id;
									bean.entity_title=article.title;	
									bean.entity_type="6";
									bean.visit_type="1";
									bean.magazine_id=article.periodicalid;	
									uploader.upload(bean);	
								}
							}else{
								
								// The single-image list holds only this image's path, with no
								// title or link.
								List<ArticleSlideShow> imageList = new ArrayList<ArticleSlideShow>();
								ArticleSlideShow image = new ArticleSlideShow();
								
								//判断httpUrl
								if(URLUtil.isHttpUrl(imageItem.imageUrl)){
									image.vsrc = imageItem.imageUrl;
								}else{
									image.vsrc = MagazinePaths.getInstance().getArticleResourcePath(article.periodicalid, article.id, imageItem.imageUrl);	
								}
								imageList.add(image);
								
								Intent intent = new Intent();
								intent.putExtra("imageList", (ArrayList<ArticleSlideShow>)imageList);
								intent.setClass(context, ArticleImageActivity.class);
								context.startActivity(intent);
								
								//统计文章内图片集的点击
								if(!TextUtils.isEmpty(article.id) && !TextUtils.isEmpty(article.title)&&!TextUtils.isEmpty(article.periodicalid)){
									CensusUploader uploader=new CensusUploader();
									CensusBean bean=new CensusBean();					
									bean.entity_id=article.id;
									bean.entity_title=article.title;	
									bean.entity_type="6";
									bean.visit_type="1";
									bean.magazine_id=article.periodicalid;	
									uploader.upload(bean);	
								}
							}
							
						}
					});
					
					// image text
					if (imageItem.imageText != null && !imageItem.imageText.equalsIgnoreCase("null")) {
						holder.imageText.setText(imageItem.imageText);					
					}
					else {
						holder.imageText.setText("");
					}
				}
				
			}
			
			/* show paging item */
			if (item instanceof ArticlePagingItem) {
				LogUtil.i("currPage", "currPage:"+pageIndex+" articlePages.size():"+articlePages.size());
				
				showOnly(holder, holder.pagingItem);
				// Example with three pages: page 0 shows full and next, page 1 shows all three
				// buttons, page 2 shows full and prev.
				if(pageIndex==0){
					holder.fullButton.setVisibility(View.VISIBLE);
					holder.nextButton.setVisibility(View.VISIBLE);
					holder.prevButton.setVisibility(View.GONE);
				}
				if(pageIndex==articlePages.size()-1){
					holder.nextButton.setVisibility(View.GONE);
					holder.fullButton.setVisibility(View.VISIBLE);
					holder.prevButton.setVisibility(View.VISIBLE);
				}
				if(pageIndex>0 && pageIndex<articlePages.size()-1){
					holder.fullButton.setVisibility(View.VISIBLE);
					holder.nextButton.setVisibility(View.VISIBLE);
					holder.prevButton.setVisibility(View.VISIBLE);
				}
				
				// Listeners are set again on every bind. The bounds checks keep each switchPage
				// call inside articlePages.
				holder.prevButton.setOnClickListener( new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(pageIndex > 0){
							switchPage(pageIndex - 1);
						}
					}				
				});
				
				holder.nextButton.setOnClickListener( new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(pageIndex < articlePages.size() - 1){
							switchPage(pageIndex + 1);
						}
					}				
				});
				
				holder.fullButton.setOnClickListener( new OnClickListener() {
					@Override
					public void onClick(View v) {
						// flattenItems drops every paging item, so this row disappears after the
						// merge.
						if(pageIndex < articlePages.size()){
							flattenItems();
						}
					}				
				});
			}
			
		}
		//添加订阅支付提示
		else if(position==2 && hasPower==false){
			// Reached only for a locked article at position 2, the last row there, so the pay tip
			// ends a partial read.
			showOnly(holder, holder.payTipLayout);			
			holder.subscribeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty uid means no user is signed in; that user goes to LoginActivity,
					// and a signed-in user goes to GoodsListPayActivity. Both get the magazine id
					// as partread_magazineid.
					if(userSettings.getUid().equals("")){
						//用户尚未登录，此时去登录界面
						Intent intent = new Intent(context, LoginActivity.class);
						intent.putExtra("IsCloseLoginWindos", false);
						intent.putExtra("partread_magazineid", article.periodicalid);
						context.startActivity(intent);
					}else{
						//用户已经登录,此时去购买界面
						Intent intent = new Intent(context, GoodsListPayActivity.class);
						intent.putExtra("partread_magazineid", article.periodicalid);
						context.startActivity(intent);
					}
				}
			});
			// The login hint is shown only when signed out. INVISIBLE keeps its space in the
			// layout for signed-in users.
			if(userSettings.getUid().equals("")){
				holder.loginTipLayout.setVisibility(View.VISIBLE);
				holder.loginTipText.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//用户尚未登录，此时去登录界面
						Intent intent = new Intent(context, LoginActivity.class);
						context.startActivity(intent);
					}
				});
			}else{
				holder.loginTipLayout.setVisibility(View.INVISIBLE);
			}
		}
		
		// The ad goes in the last row getCount reports: the pay-tip row for a locked article, the
		// final item row otherwise. A remote picture goes to ImageLoader; a local one is resolved
		// inside the magazine's folder and sized from the file before async loading.
		if(adBean!=null && position==getCount()-1){
			holder.adLayout.setVisibility(View.VISIBLE);
			holder.adImageView.setVisibility(View.VISIBLE);
			if(URLUtil.isHttpUrl(adBean.ad_pic)){
				ImageLoader.getInstance().displayImage(adBean.ad_pic, holder.adImageView, ImageOptions.getDisplayOptions());
			}else{
				final String url = MagazinePaths.getInstance().getMagazineFilePath(article.periodicalid, adBean.ad_pic);
				SparseIntArray sizeArray = BitmapUtil.calcColumnWidthsFromFile(url, 25, context.getApplicationContext());
				final int WidthSize = sizeArray.get(1, 320);
				final int HeightSize = sizeArray.get(2, 320);
				
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WidthSize, HeightSize);
				holder.adImageView.setLayoutParams(lp);
				
				AsyncBitmapLoader loader = new AsyncBitmapLoader();
				loader.loadBitmap(url, WidthSize, HeightSize, holder.adImageView, new BitmapLoadListener() {
					@Override
					public void onBitmapLoaded(Bitmap bitmap, ImageView imageView, String title) {
						if (bitmap != null) {
							imageView.setScaleType(ScaleType.FIT_XY);
							imageView.setImageBitmap(bitmap);
							ViewGroup.LayoutParams layoutParams = BitmapUtil.setViewSize(WidthSize, HeightSize, imageView); // 设置视图大小
							imageView.setLayoutParams(layoutParams);
							imageView.setImageMatrix(BitmapUtil.createScaleMatrix(WidthSize, HeightSize, bitmap));
						}
					}
					
				});
			}
			// A click opens ZenmenixAdActivity with the ad's target URL.
			holder.adImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(context != null && adBean != null){
						Intent intent = new Intent(context, ZenmenixAdActivity.class);
						intent.putExtra("adurl", adBean.ad_url);
						context.startActivity(intent);
					}
				}
			});
		}else{
			// Every other row hides the ad explicitly, because a recycled row may have shown it
			// before.
			holder.adLayout.setVisibility(View.GONE);
			holder.adImageView.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	/* hide all content views, then show only the given ones */
	private void showOnly(ArticleViewHolder holder, View ...views) {
		// 	 headerView textItem imageItem pagingItem,payTipLayout
		holder.headerView.setVisibility(View.GONE);
		// Hides the five content sections. Called with no views, it leaves the row blank.
		holder.textItem.setVisibility(View.GONE);
		holder.imageItem.setVisibility(View.GONE);
		holder.pagingItem.setVisibility(View.GONE);
		holder.payTipLayout.setVisibility(View.GONE);
		
		if (views == null || views.length == 0) {
			return;
		}
			
		for (int i=0; i < views.length; i++) {
			View view = views[i];
			view.setVisibility(View.VISIBLE);
		}
			
	}

	/**
	 * Callback that a ColorLinkSpan runs when a related-article title inside the text is tapped.
	 */
	public interface RelationClickListener {
		public void onRelationClick();
	}

	private void applySpanToAll(TextView tv, SpannableString builder,final String find, RelationClickListener clickListener) {

		// Pattern.quote makes the title match literally. Example: "A+B" in "see A+B" marks
		// characters 4 to 7 rather than being read as a regex. Each match gets its own
		// ColorLinkSpan around the same listener.
		Matcher matcher = Pattern.compile(Pattern.quote(find)).matcher(builder.toString());
		while (matcher.find()) {
			int startIndex = matcher.start();
			applySpanRange(tv, builder, startIndex, startIndex + find.length(), new ColorLinkSpan(clickListener));
		}
	}

	private void applySpanRange(TextView tv, final SpannableString builder, int start ,int end,ClickableSpan span) {

		// With SPAN_EXCLUSIVE_EXCLUSIVE, each span covers only the matched characters.
		builder.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// The text is set again after every span so the view shows all spans added so far.
		// LinkMovementMethod is needed for taps on ClickableSpan to reach the listener.
		tv.setText(builder);
		tv.setMovementMethod(LinkMovementMethod.getInstance()); 
	}
	
}
