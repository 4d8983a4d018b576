/*
 * Shows one magazine's pages in a ViewPager and manages the toolbar, sharing, cover saving, font
 * size and comment counts around the current page. A worker thread builds an ArticlePagerAdapter
 * for the magazine id from the intent, then posts MSG_LOAD_PAGES to a main-looper Handler, which
 * attaches the adapter, installs the page-change listener and jumps to the requested article. Each
 * page change recomputes commentId and commentSource, swaps cover and article controls, uploads a
 * browse record, and either shows a cached comment count or schedules a delayed fetch through
 * CommentCountTask, which reports back with MSG_COMMENT_READY. Login and payment broadcasts
 * rebuild the adapter through the same message path.
 */
package com.zenmenix.weekly.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.zenmenix.weekly.R;
import com.zenmenix.weekly.adapter.ArticleContentListAdapter;
import com.zenmenix.weekly.adapter.ArticlePagerAdapter;
import com.zenmenix.weekly.api.CommentApi;
import com.zenmenix.weekly.api.CensusUploader;
import com.zenmenix.weekly.api2.LoadingDialog;
import com.zenmenix.weekly.entity.ArticleBean;
import com.zenmenix.weekly.entity.CensusBean;
import com.zenmenix.weekly.entity.CommentInfo;
import com.zenmenix.weekly.prefs.AppPreferences;
import com.zenmenix.weekly.utils.ActivityStack;
import com.zenmenix.weekly.utils.BitmapUtil;
import com.zenmenix.weekly.utils.MagazinePaths;
import com.zenmenix.weekly.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ArticlePagesActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Message codes read by the Handler built in initViews: MSG_LOAD_PAGES and MSG_FINISH come
	 * from the loader thread, MSG_FETCH_COMMENT from a delayed post after a page change, and
	 * MSG_COMMENT_READY from CommentCountTask.
	 */
	private static final int MSG_LOAD_PAGES = 1;
	private static final int MSG_FINISH = 2;
	private static final int MSG_FETCH_COMMENT = 3;
	private static final int MSG_COMMENT_READY = 4;
	
	/**
	 * magazineId stays fixed after the intent is read, while articleId is overwritten on every
	 * page change, so it names the current article and is the key into commentCounts.
	 */
	private long magazineId;
	private long articleId;
	
	private LinearLayout backButton;
	private ImageView downloadButton;
	private ImageView fontButton;
	private ImageView shareButton;
	private ImageView commentButton;
	private View commentLayout;
	private TextView commentCountView;
	private ViewPager pager;
	private ArticlePagerAdapter pagerAdapter;
	private LoadingDialog pageLoader;
	private boolean isRecommend;
	
	private Context context;
	private AppPreferences fontSettings;
	
	/**
	 * Both are set in onPageSelected and feed the comment screen, the comment-count request and
	 * the share source and app ids; before any page change they are 0.
	 */
	private long commentId;
	private long commentSource;
	
	/**
	 * Comment counts keyed by article id, written only by a successful CommentCountTask; once a
	 * key is present, that article is not fetched again while this activity lives.
	 */
	private HashMap<Long, Integer> commentCounts;
	/**
	 * Created in initViews on the main looper, so work posted from the loader thread or from
	 * CommentCountTask touches views on the UI thread.
	 */
	private Handler handler;
	/**
	 * Directory where the fallback share image temp.jpg is written.
	 */
	private String cachePath;
	
	private String pageName = "ArticlePagesActivity";
	
	public ArticlePagesActivity(){
		commentCounts = new HashMap<Long, Integer>();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article_pages);
		// The hardware-acceleration window flag is added only on API level 11 and later.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {  
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);  
		}
		cachePath = com.mob.tools.utils.R.getCachePath(this, null);
		initViews(this);
	}
	
	private void initViews(Context context) {
		this.context = context;
		// 加入Activity栈管理
		ActivityStack.getInstance().addActivity(this);
		fontSettings = AppPreferences.getInstance();
		
		// 注册广播接收
		registerLoginReceiver();
		
		// 返回按钮
		backButton = (LinearLayout) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		
		// Missing extras default to 0 and false; the initial articleId decides which page opens
		// once loading ends.
		magazineId = getIntent().getLongExtra("magazineId", 0);
		articleId = getIntent().getLongExtra("articleId", 0);
		isRecommend = getIntent().getBooleanExtra("isrecommend", false);
		
		// 下载/分享/字体调整按钮
		pager = (ViewPager) findViewById(R.id.article_pager);
		// Keeps two pages on each side of the current one alive; refreshPageViews and scrollToTop
		// can find only pages the pager still holds.
		pager.setOffscreenPageLimit(2);
		
		downloadButton = (ImageView) findViewById(R.id.button_download);
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// pagerAdapter is assigned on a worker thread, so taps before loading finishes, or
				// with no articles, do nothing.
				if (pager!=null && pagerAdapter!=null && pagerAdapter.hasArticles()) {
					Map<String, String> values = new HashMap<String, String>();
					values.put("magazine_id", String.valueOf(magazineId));
					MobclickAgent.onEventValue(context, "cover_download", values, 0);
					saveCover(context);
				}
			}
		});
		fontButton = (ImageView) findViewById(R.id.button_font);
		fontButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(ArticlePagesActivity.this, "articlePage_font");
				showFontDialog();
			}
		});
		commentLayout = findViewById(R.id.comment_layout);
		commentButton = (ImageView) findViewById(R.id.button_comment);
		commentCountView = (TextView) findViewById(R.id.comment_count);
		commentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(ArticlePagesActivity.this, "articlePage_comment");
				Intent intent = new Intent(context, TopnewsCommentActivity.class);
				// Ids are sent as strings and hold whatever the last onPageSelected computed.
				intent.putExtra("ex_comment_id" , ""+commentId);
				intent.putExtra("ex_comment_source" , ""+commentSource);
				context.startActivity(intent);
			}
		});
		shareButton = (ImageView) findViewById(R.id.button_share);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pager!=null && pagerAdapter!=null && pagerAdapter.hasArticles()) {
					// The cover page shares the magazine cover; any other page shares its article.
					if (pager.getCurrentItem() == pagerAdapter.indexOfCover())
						shareCover();
					else {
						MobclickAgent.onEvent(ArticlePagesActivity.this, "articlePage_share");
						shareArticle();
					}
				}
			}
		});
		// The cover toolbar shows until the first page selection switches it.
		showCoverControls();
		
		
		handler = new Handler(context.getMainLooper()){
			public void handleMessage(android.os.Message msg) {
				if (msg.what == MSG_LOAD_PAGES) {
					if (pageLoader != null)
						pageLoader.dismiss();
					// Page views are built before setAdapter so the pager has pages as soon as it
					// is attached.
					pagerAdapter.buildPageViews();
					pager.setAdapter(pagerAdapter);
					if (pagerAdapter != null)  {
						pagerAdapter.notifyDataSetChanged();
						if (pagerAdapter.contentAdapter != null)
							pagerAdapter.contentAdapter.notifyDataSetChanged();
					}
					// The listener is installed after the adapter, so the setCurrentItem call
					// below fires it when the position actually changes.
					pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						@Override
						public void onPageSelected(int position) {
							ArticleBean article = pagerAdapter.getArticle(position);
							// Comments are keyed by sourceid with source 100. When sourceid is
							// null, empty or "0", the article id is used with source 103, each time
							// the page shows. Both ids must be decimal strings, or parseLong throws.
							commentSource = 100L;
							articleId = Long.parseLong(article.id);
							String sourceid = article.sourceid;
							if( article.sourceid==null || article.sourceid.equals("0") || article.sourceid.equals("") ){
								sourceid = article.id;
								commentSource = 103L;
							}
							commentId = Long.parseLong(sourceid);
							
							// Cover-titled pages and pages with artitype 2 or 4 get the cover
							// toolbar; types 2 and 4 also lose download and share, and clearing
							// the handler drops a comment fetch still queued for a previous page.
							ArticleBean nowArticle=pagerAdapter.getArticle(position);
							if(nowArticle.title.equals("封面") || nowArticle.artitype.equals("2") || nowArticle.artitype.equals("4") ){
								showCoverControls();
								if( nowArticle.artitype.equals("2") || nowArticle.artitype.equals("4") ){
									downloadButton.setVisibility(View.GONE);
									shareButton.setVisibility(View.GONE);
								}
								if (handler!=null) {
									handler.removeCallbacksAndMessages(null);
								}
							}else{
								showArticleControls();
								// A browse record is uploaded only when the magazine is paid or
								// the article is free, and only when id, title and periodicalid
								// are all non-empty; recommended articles use entity type 3,
								// others 1.
								if (pagerAdapter.isPaid() || "1".equals(article.isfree)) {
									if (!TextUtils.isEmpty(article.id) && !TextUtils.isEmpty(article.title) && !TextUtils.isEmpty(article.periodicalid)) {
										CensusUploader uploader = new CensusUploader();
										CensusBean censusBean = new CensusBean();
										censusBean.entity_id = article.id; // 文章id
										censusBean.entity_title = article.title; // 文章名
										if (isRecommend)
											censusBean.entity_type = "3";	// -- 3 推荐文章
										else
											censusBean.entity_type = "1";	// -- 1 文章
										censusBean.visit_type = "1"; // -- 浏览
										censusBean.magazine_id = article.periodicalid; // 杂志版本id
										uploader.upload(censusBean);
										
									}
								}
								
								// A cached count is shown at once, capped so 1500 shows "999+",
								// and 0 hides the badge; an uncached article clears pending
								// messages and schedules MSG_FETCH_COMMENT 1 second later, so
								// paging quickly only fetches for a page left in view that long.
								if ( commentCounts.containsKey(articleId) ) {
									int count = commentCounts.get( articleId );
									if ( count>0 ) {
										commentCountView.setVisibility(View.VISIBLE);
										if (count > 999)
											commentCountView.setText("999+");
										else
											commentCountView.setText(""+count);
									} else {
										commentCountView.setVisibility(View.GONE);
										commentCountView.setText("0");
									}
									if (handler!=null) {
										handler.removeCallbacksAndMessages(null);
									}
								} else {
									commentCountView.setVisibility(View.GONE);
									commentCountView.setText("0");
									if (handler!=null) {
										handler.removeCallbacksAndMessages(null);
										handler.sendEmptyMessageDelayed(MSG_FETCH_COMMENT, 1000);
									}
								}
							}
							pagerAdapter.updateVideoPlayback( pager.getCurrentItem(), false, true );
						}
						@Override
						public void onPageScrolled(int arg0, float arg1, int arg2) {
						}
						
						@Override
						public void onPageScrollStateChanged(int arg0) {
						}
					});
					// After each load the pager moves to articleId, which is the intent's article
					// first and the current article after a broadcast reload; a negative index
					// leaves the pager where it is.
					int position = pagerAdapter.indexOfArticle(articleId);
					if (position >= 0)
						pager.setCurrentItem(position);
				} else if (msg.what == MSG_FINISH) {
					// Sent when the loader found no article info or no rows, so the screen closes.
					finish();
				} else if (msg.what == MSG_FETCH_COMMENT) {
					// The cache is checked again because a result may have arrived since the fetch
					// was scheduled; otherwise the task captures the current articleId,
					// commentSource and commentId.
					if ( commentCounts.containsKey(articleId) ) {
						int count = commentCounts.get( articleId );
						if (count > 0) {
							commentCountView.setVisibility( View.VISIBLE );
							if (count > 999)
								commentCountView.setText("999+");
							else
								commentCountView.setText(""+count);
						} else {
							commentCountView.setVisibility( View.GONE );
							commentCountView.setText("0");
						}
					} else {
						commentCountView.setVisibility( View.GONE );
						commentCountView.setText("0");
						new CommentCountTask(articleId, commentSource, commentId).execute();
					}
					
				} else if ( msg.what == MSG_COMMENT_READY ) {
					// msg.obj is the boxed article id the result belongs to; the badge changes
					// only if that article is still current, and otherwise the count waits in the
					// cache for the next time the page shows.
					if ( ((Long)msg.obj) == articleId ) {
						int count = commentCounts.get( articleId );
						if (count > 0) {
							commentCountView.setVisibility( View.VISIBLE );
							if (count > 999)
								commentCountView.setText("999+");
							else
								commentCountView.setText(""+count);
						} else {
							commentCountView.setVisibility( View.GONE );
							commentCountView.setText("0");
						}
					}
				}
			}
		};
		
		//开始加载页面
		pageLoader = new LoadingDialog(this);
		pageLoader.show();
		// The adapter is constructed and checked on a worker thread; only a message crosses back
		// to the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				pagerAdapter = new ArticlePagerAdapter(ArticlePagesActivity.this, magazineId);
				if (pagerAdapter.getArticleInfo()!=null && pagerAdapter.getArticleInfo().rows != null)
					handler.sendEmptyMessage(MSG_LOAD_PAGES);
				else
					handler.sendEmptyMessage(MSG_FINISH);
			}
		}).start();
	}
	/**
	 * Shares the article at the current position and returns silently when there is none or it has
	 * no share URL. It uploads a share record (visit type 4), builds a title and two message
	 * texts, picks an image, and customizes fields per platform before showing the share sheet.
	 */
	@SuppressWarnings("static-access")
	public void shareArticle() {
		// 启动分享GUI
		ArticleBean article=pagerAdapter.getArticle(pager.getCurrentItem());
		if (article == null || TextUtils.isEmpty(article.sharesiteurl)) {
			return;
		}
		if (!TextUtils.isEmpty(article.id) && !TextUtils.isEmpty(article.title) && !TextUtils.isEmpty(article.periodicalid)) {
			CensusUploader uploader = new CensusUploader();
			CensusBean censusBean = new CensusBean();
			censusBean.entity_id = article.id; // 文章id
			censusBean.entity_title = article.title; // 文章名
			if (isRecommend)
				censusBean.entity_type = "3";	// -- 3 推荐文章
			else
				censusBean.entity_type = "1";	// -- 1 文章
			censusBean.visit_type = "4"; // -- 分享
			censusBean.magazine_id = article.periodicalid; // 杂志版本id
			uploader.upload(censusBean);
		}
		
		StringBuffer caption = new StringBuffer();
		caption.append(article.title+" | "+"晨光杂志");
		
		final String wechatText = new StringBuffer()
				.append("《").append(article.title).append("》").append("，我在#晨光杂志#中看到了这篇文章，十分精彩，与大家一同分享。").append(" | "+"晨光杂志").toString();
		
		final String shortMessageText =  new StringBuffer()
				.append("《").append(article.title).append("》").append("我在#晨光杂志#中看到了这篇文章，十分精彩，与大家一同分享。").append(" | "+"晨光杂志").toString();
		
		ShareSDK.initSDK(ArticlePagesActivity.this);
		final OnekeyShare share = new OnekeyShare();
		share.setTitle(caption.toString());
		share.setText(shortMessageText);
		
		share.addHiddenPlatform(TencentWeibo.NAME);
		share.addHiddenPlatform(QQ.NAME);
		
		// A non-empty cover image URL is resolved into the local article resource path for
		// magazineId and articleId; otherwise the default logo drawable is written to
		// cachePath/temp.jpg and used.
		String coverImageUrl = pagerAdapter.getCoverImageUrl(pager.getCurrentItem());
		if( !TextUtils.isEmpty(coverImageUrl) ){
			share.setImagePath(MagazinePaths.getInstance().getArticleResourcePath(magazineId+"", articleId+"", coverImageUrl));
		}else{
			String imgPath = cachePath+"/temp.jpg";
			BitmapUtil.saveBitmap(imgPath, ImageLoader.getInstance().loadImageSync("drawable://" + R.drawable.share_default_logo));
			share.setImagePath(imgPath);
		}
		// The comment id and source travel with the share as source id and app id.
		share.setSourceId(String.valueOf(commentId));
		share.setAppId(String.valueOf(commentSource));
		share.setUrl(article.sharesiteurl);
		share.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
			
			@Override
			public void onShare(Platform platform, Platform.ShareParams params) {
				String name = platform.getName();
				// WeChat-family targets always get the default logo, the article title and
				// wechatText; other targets except Sina Weibo get the URL appended to their text,
				// and short messages get an empty title.
				if( Wechat.NAME.equals(name) || WechatFavorite.NAME.equals(name) || 
						WechatMoments.NAME.equals(name) ) {
					String imgPath = cachePath+"/temp.jpg";
					BitmapUtil.saveBitmap(imgPath, ImageLoader.getInstance().loadImageSync("drawable://" + R.drawable.share_default_logo));
					params.setImagePath(imgPath);
					params.setTitle(article.title+" | "+"晨光杂志");
					params.setText(wechatText);
				}else{
					if (!platform.getName().equals(SinaWeibo.NAME))
						params.setText(params.getText() + params.getUrl());
				}
				if (platform.getName().equals(ShortMessage.NAME))
					params.setTitle("");
			}
		});
		share.setCallback(new PlatformActionListener() {
			public void onError(Platform platform, int action, Throwable t) {
				share.onError(platform, action, t);
			}
			
			public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
				share.onComplete(platform, action, res);
				// shareSDK-事件
				String eventId = "share_" + platform.getName();
				if (WechatMoments.NAME.equals(platform.getName()))
					eventId = "share_weixinfriend";
				if (Wechat.NAME.equals(platform.getName()))
					eventId = "share_weixin";
				if (SinaWeibo.NAME.equals(platform.getName()))
					eventId = "share_sinaweibo";
				if (TencentWeibo.NAME.equals(platform.getName()))
					eventId = "share_tencentweibo";
				MobclickAgent.onEvent(ArticlePagesActivity.this, eventId);
			}
			
			public void onCancel(Platform platform, int action) {
				share.onCancel(platform, action);
			}
		});
		share.show(this);
	}
	@SuppressWarnings("static-access")
	private void shareCover() {
		ArticleBean article = pagerAdapter.getArticle(pager.getCurrentItem());
		if (article == null)
			return;
		ShareSDK.initSDK(this);
		final OnekeyShare share = new OnekeyShare();
		share.setTitle(" ");
		share.setText("【晨光杂志】周周重磅，先睹为快，可信可引，收藏必选 "+"\nhttp://mobile.news.example/upload/apps/app.html");
		
		share.addHiddenPlatform(TencentWeibo.NAME);
		share.addHiddenPlatform(WechatMoments.NAME);
		share.addHiddenPlatform(WechatFavorite.NAME);
		share.addHiddenPlatform(Email.NAME);
		share.addHiddenPlatform(ShortMessage.NAME);
		share.addHiddenPlatform(QQ.NAME);
		
		String coverPath = MagazinePaths.getInstance().getCoverImagePath(magazineId, 3, 1);
		File file = new File(coverPath);
		if(!file.exists()){
			coverPath = MagazinePaths.getInstance().getCoverImagePath(magazineId, 3, 0);
		}
		share.setImagePath(coverPath);
		
		share.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
			
			@Override
			public void onShare(Platform platform, Platform.ShareParams params) {
				String name = platform.getName();
				if( Wechat.NAME.equals(name) || WechatFavorite.NAME.equals(name) 
						 || WechatMoments.NAME.equals(name)){
					// WeChat-family targets get an empty text, so only the cover image is sent.
					params.setText("");
				}
				if (platform.getName().equals(ShortMessage.NAME))
					params.setTitle("");
			}
		});
		share.setCallback(new PlatformActionListener() {
			public void onError(Platform platform, int action, Throwable t) {
				share.onError(platform, action, t);
			}
			
			public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
				share.onComplete(platform, action, res);
				// shareSDK-事件
				Map<String, String> values = new HashMap<String, String>();
				values.put("magazine_id", String.valueOf(magazineId));
				MobclickAgent.onEventValue(context, "cover_share", values, 0);
			}
			
			public void onCancel(Platform platform, int action) {
				share.onCancel(platform, action);
			}
		});
		share.show(this);
	}
	/**
	 * Copies the cover into a folder under the public Pictures directory and asks the media
	 * scanner to index it. The first cover variant is saved as .gif when it exists, otherwise the
	 * second as .jpg, named "cover" plus the current millis; if neither file exists nothing
	 * happens and no toast shows.
	 */
	private void saveCover(final Context context) {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			ToastUtils.showToast(context, "外部存储不可用");
			return;
		}
		String extension = "";
		String coverPath = MagazinePaths.getInstance().getCoverImagePath(magazineId, 3, 1);
		File coverFile = new File(coverPath);
		if (coverFile.exists())
			extension = ".gif";
		else {
			coverPath = MagazinePaths.getInstance().getCoverImagePath(magazineId, 3, 0);
			coverFile = new File(coverPath);
			extension = ".jpg";
		}
		if (coverFile.exists()) {
			File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MorningLight");
			if (!file.exists()) {
				file.mkdir();
			}
			String destFileName = "cover" + System.currentTimeMillis() + extension;
			File destFile = new File(file, destFileName);
			boolean success = copyFile(coverPath, destFile.getAbsolutePath());
			if (success) {
				try {
					MediaScannerConnection.scanFile(this.context, new String[] { destFile.getAbsolutePath() }, null, null);
					ToastUtils.showToast(context, "保存成功");
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.showToast(context, "保存失败");
				}
			} else {
				ToastUtils.showToast(context, "保存失败");
			}
		}
	}
	/**
	 * Returns true unless an IOException occurs, which includes a missing source file.
	 */
	private boolean copyFile(String srcFileName, String destFileName) {
		boolean copied = true;
		try (FileInputStream fileInput = new FileInputStream(srcFileName);
				FileOutputStream fileOutput = new FileOutputStream(destFileName)) {
			int read;
			byte[] buffer = new byte[1024];
			// Copies in 1 KB chunks until read returns -1 at end of file. Any IOException makes
			// the copy report false; both files are closed either way.
			while ((read = fileInput.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, read);
			}
		} catch (IOException exception) {
			copied = false;
		}
		return copied;
	}
	
	/**
	 * Callers may hide download and share again afterwards for page types 2 and 4.
	 */
	public void showCoverControls() {
		fontButton.setVisibility(View.GONE);
		downloadButton.setVisibility(View.VISIBLE);
		shareButton.setVisibility(View.VISIBLE);
		commentLayout.setVisibility(View.GONE);
	}
	public void showArticleControls() {
		fontButton.setVisibility(View.VISIBLE);
		downloadButton.setVisibility(View.GONE);
		shareButton.setVisibility(View.VISIBLE);
		commentLayout.setVisibility(View.VISIBLE);
	}
	/**
	 * A new dialog is created for every tap.
	 */
	private void showFontDialog() {
		new FontSizeDialog(this).show();
	}
	/**
	 * Font picker pinned to the top of the window at full width with no dimming. Each of the three
	 * buttons stores "1", "2" or "3" in AppPreferences, re-highlights the choice and refreshes the
	 * nearby pages; tapping the top view or outside dismisses it.
	 */
	private class FontSizeDialog extends AlertDialog {
		public FontSizeDialog(Context context) {
			super(context, R.style.Theme_Transparent);
		}
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.article_change_font);
			View top = findViewById(R.id.view_top);
			View fontSmallBtn = findViewById(R.id.font_small_btn);
			View fontMiddleBtn = findViewById(R.id.font_middle_btn);
			View fontBigBtn = findViewById(R.id.font_big_btn);
			
			//点击外部，可以消失
			setCanceledOnTouchOutside(true);
			
			WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
			 // 在窗口顶部显示提示框
			attributes.gravity = Gravity.TOP;
			attributes.dimAmount = 0;
			// 窗口大小
			attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
			attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
			this.getWindow().setAttributes(attributes);
			
			updateFontSelection();
			
			top.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FontSizeDialog.this.dismiss();
				}
			});
			fontSmallBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(ArticlePagesActivity.this, "font_small");
					fontSettings.setFontSize("1");
					updateFontSelection();
					refreshPageViews();
				}
			});
			fontMiddleBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(ArticlePagesActivity.this, "font_medium");
					fontSettings.setFontSize("2");
					updateFontSelection();
					refreshPageViews();
				}
			});
			fontBigBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(ArticlePagesActivity.this, "font_big");
					fontSettings.setFontSize("3");
					updateFontSelection();
					refreshPageViews();
				}
			});
		}
		/**
		 * All three backgrounds are reset before the stored size is highlighted; a value other
		 * than "1", "2" or "3" leaves none highlighted.
		 */
		private void updateFontSelection() {
			View fontSmallBtn = findViewById(R.id.font_small_btn);
			View fontMiddleBtn = findViewById(R.id.font_middle_btn);
			View fontBigBtn = findViewById(R.id.font_big_btn);
			fontSmallBtn.setBackgroundResource(R.drawable.font_small);
			fontMiddleBtn.setBackgroundResource(R.drawable.font_middle);
			fontBigBtn.setBackgroundResource(R.drawable.font_big);
			String fontSize = fontSettings.getFontSize();
			if (fontSize.equals("1")) {
				fontSmallBtn.setBackgroundResource(R.drawable.font_small2);
			} else if (fontSize.equals("2")) {
				fontMiddleBtn.setBackgroundResource(R.drawable.font_middle2);
			} else if (fontSize.equals("3")) {
				fontBigBtn.setBackgroundResource(R.drawable.font_big2);
			}
		}
	}
	/**
	 * Opens the video screen with the URL, then uploads a browse record with entity type 6 for the
	 * current article when its id, title and periodicalid are non-empty.
	 */
	public void playVideo(String videoUrl) {
		Intent intent = new Intent(this, ArticleVideoActivity.class);
		intent.putExtra("videoUrl", videoUrl);
		startActivity(intent);
		ArticleBean article = pagerAdapter.getArticle(pager.getCurrentItem());
		if (article != null && !TextUtils.isEmpty(article.id) && !TextUtils.isEmpty(article.title) && !TextUtils.isEmpty(article.periodicalid)) {
			CensusUploader uploader = new CensusUploader();
			CensusBean censusBean = new CensusBean();
			censusBean.entity_id = article.id; // 文章id
			censusBean.entity_title = article.title; // 文章名
			censusBean.entity_type = "6";	// -- 6 视频
			censusBean.visit_type = "1"; // -- 浏览
			censusBean.magazine_id = article.periodicalid; // 杂志版本id
			uploader.upload(censusBean);
		}
	}
	/**
	 * The back key goes to handleBack; this method returns false for every key and never calls the
	 * superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			handleBack();
		}
		return false;
	}
	/**
	 * When the adapter's video call returns true, nothing more happens. Otherwise the activity
	 * finishes on the category page, on the cover, or when there is no category page, and from any
	 * other page it jumps to the category page. Before the adapter exists it just finishes.
	 */
	private void handleBack() {
		if (pager!=null && pagerAdapter!=null) {
			if (!pagerAdapter.updateVideoPlayback(pager.getCurrentItem(), false, false)) {
				if (pager.getCurrentItem() == pagerAdapter.indexOfCategory()) {
					finish();
				} else {
					if (pagerAdapter.indexOfCategory()<0 || pagerAdapter.indexOfCover()==pager.getCurrentItem()) {
						finish();
					} else {
						pager.setCurrentItem(pagerAdapter.indexOfCategory());
					}
				}
			}
		} else 
			finish();
	}
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back)
			handleBack();
	}
	/**
	 * An article id with no page (-1) is ignored.
	 */
	public void selectArticle(long articleId) {
		int position = pagerAdapter.indexOfArticle(articleId);
		if (position != -1)
			pager.setCurrentItem(position);
	}
	/**
	 * Page views are tagged "position" plus their index; only a current page that is itself a
	 * ListView is scrolled to its first row and invalidated.
	 */
	public void scrollToTop() {
		View view = pager.findViewWithTag("position" + pager.getCurrentItem());
		if (view instanceof ListView) {
			((ListView) view).setSelection(0);
			((ArticleContentListAdapter) ((ListView)view).getAdapter()).notifyDataSetInvalidated();
		}
	}
	/**
	 * Notifies the pager adapter and then each nearby content list adapter, so a font change
	 * reaches pages that are already built.
	 */
	public void refreshPageViews() {
		pager.getAdapter().notifyDataSetChanged();
		int p = pager.getCurrentItem();
		// Visits pages p-3 up to p+2. Only pages the pager still holds can be found by tag, and
		// positions with no article or with cover-style pages are skipped.
		for (int i = p - 3; i < p + 3; i++) {
			if (i < 0)
				continue;
			ArticleBean article = pagerAdapter.getArticle(i);
			if (article == null || "封面".equals(article.title)|| "2".equals(article.artitype) || "4".equals(article.artitype))
				continue;
			View view = pager.findViewWithTag("position" + i);
			if (view != null) {
				((ArticleContentListAdapter) ((ListView)view.findViewById(R.id.article_content_list)).getAdapter()).notifyDataSetChanged();
			}
		}
	}
	/**
	 * 注册广播接收器
	 */
	private void registerLoginReceiver() {
		// Registered from initViews before the views are looked up; the loginReceiver field is
		// initialized before the constructor body runs, so it is set by then.
		IntentFilter filter = new IntentFilter();
		filter.addAction("登陆成功");
		filter.addAction("支付成功");
		// 注册接收器
		context.registerReceiver(loginReceiver, filter);
	}
	/**
	 * 广播接收器，当用户登陆或支付成功时重新加载页面
	 */
	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Either action rebuilds the adapter exactly like the first load, with a new loading
			// dialog, and MSG_LOAD_PAGES re-attaches it and returns to the current articleId.
			String action = intent.getAction();
			if (action.equals("登陆成功") || action.equals("支付成功")) {
				pageLoader = new LoadingDialog(ArticlePagesActivity.this);
				pageLoader.show();
				new Thread(new Runnable() {
					@Override
					public void run() {
						pagerAdapter = new ArticlePagerAdapter(ArticlePagesActivity.this, magazineId);
						
						if (pagerAdapter.getArticleInfo()!=null && pagerAdapter.getArticleInfo().rows != null)
							handler.sendEmptyMessage(MSG_LOAD_PAGES);
						else
							handler.sendEmptyMessage(MSG_FINISH);
						
					}
				}).start();
			}
		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 注销广播
		unregisterReceiver(loginReceiver);
		// 退出Activity栈
		ActivityStack.getInstance().removeActivity(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Videos resume only once the loader has built the adapter.
		if (pager != null && pagerAdapter != null)
			pagerAdapter.resumeAllVideos();
		JPushInterface.onResume(this);
		MobclickAgent.onPageStart(pageName);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Before the adapter exists there is no playback to pause.
		if (pager != null && pagerAdapter != null)
			pagerAdapter.updateVideoPlayback( pager.getCurrentItem(), true, false );
		JPushInterface.onPause(this);
		MobclickAgent.onPageEnd(pageName);
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Carries the ids captured when the fetch was started. doInBackground asks CommentApi for the
	 * count using commentId and sourceType, and onPostExecute runs on the main thread. On success
	 * it stores record_count under articleId and posts MSG_COMMENT_READY; on failure nothing is
	 * cached, so the next time the page shows, a fetch is scheduled again.
	 */
	class CommentCountTask extends AsyncTask<Void, Void, CommentInfo> {
		private Long articleId;
		private Long sourceType;
		private Long commentId;
		
		public CommentCountTask(Long articleId, Long sourceType, Long commentId) {
			this.articleId = articleId;
			this.sourceType = sourceType;
			this.commentId = commentId;
		}

		@Override
		protected CommentInfo doInBackground(Void... params) {
			return fetchCommentCount( params );
		}
		@Override
		protected void onPostExecute(CommentInfo commentInfo) {
			applyCommentCount(commentInfo);
		}
		protected CommentInfo fetchCommentCount(Void... params) {
			return CommentApi.getCommentInfo( 
					String.valueOf(commentId ),
					String.valueOf( sourceType));
		}
		protected void applyCommentCount(CommentInfo info) {
			super.onPostExecute(info);
			if (info.success) {
				commentCounts.put( articleId, info.record_count );
				if (handler != null) {
					Message m = handler.obtainMessage();
					m.what = MSG_COMMENT_READY;
					m.obj = articleId;
					handler.sendMessage(m);
				}
			}
		}
	}
	
}
