/*
 * Shows one magazine article as a scrolling list. It takes an IndexBean from the launching intent
 * and either builds the list straight from it (when its from field is "2") or fetches the full
 * article in LoadArticleTask, caches it in the database and then builds the adapter. After a
 * successful load, a message to the WeakHandler starts CommentCountTask, which fills the comment
 * badge. The share button runs SharePrepareTask, which writes a picture to sharePicPath before
 * shareArticle opens the share panel. The fields article, adapter and relationArticles are shared
 * by these tasks and listeners, and a receiver registered in onCreate reloads the article on login
 * or payment broadcasts.
 */
package com.zenmenix.weekly.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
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
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.zenmenix.weekly.ZenmenixWeekly;
import com.zenmenix.weekly.R;
import com.zenmenix.weekly.adapter.ArticleContentListAdapter;
import com.zenmenix.weekly.api.ArticleService;
import com.zenmenix.weekly.api.CensusUploader;
import com.zenmenix.weekly.api.CommentApi;
import com.zenmenix.weekly.api2.DialogAsyncTask;
import com.zenmenix.weekly.db.CenturyDatabaseHelper;
import com.zenmenix.weekly.entity.ArticleBean;
import com.zenmenix.weekly.entity.ArticleImageItem;
import com.zenmenix.weekly.entity.ArticleItem;
import com.zenmenix.weekly.entity.CensusBean;
import com.zenmenix.weekly.entity.CommentInfo;
import com.zenmenix.weekly.entity.IndexArticleBean;
import com.zenmenix.weekly.entity.IndexBean;
import com.zenmenix.weekly.entity.RelationArticleBean;
import com.zenmenix.weekly.json.ArticleParser;
import com.zenmenix.weekly.prefs.AppPreferences;
import com.zenmenix.weekly.utils.ActivityStack;
import com.zenmenix.weekly.utils.BitmapUtil;
import com.zenmenix.weekly.utils.ToastUtils;
import com.zenmenix.weekly.utils.WeakHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 每期文章内容展示
 *
 */
public class IndexArticleActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Null until the article list is built; the font and share buttons check it before use, and
     * each successful load replaces it with a new adapter.
     */
    private ArticleContentListAdapter adapter;

    /**
     * 新期刊API接口返回的数据
     */

    private IndexBean indexBean;
    /**
     * Parsed from indexBean in initViews and parsed again after every successful load; its
     * sourceid and id choose the comment and share target.
     */
    private ArticleBean article;


    /**
     * Category name from the first parse, used in showArticle when a reloaded article comes back
     * with an empty catename.
     */
    private String categoryName;

    /**字体调整按钮*/
    private ImageView fontButton;
    /**评论按钮*/
    private ImageView commentButton;
    /**分享按钮*/
    private ImageView shareButton;
    /**评论数量显示*/
    private TextView commentCountView;

    /**
     * Hidden together with showing loadFailedLayout when a load fails; tapping the failed layout
     * reverses this and retries.
     */
    private View contentLayout;
    private View loadFailedLayout;
    private LinearLayout backButton;
    private ListView articleList;

    /**
     * This activity, assigned in onCreate before registerRefreshReceiver registers through it.
     */
    private Context context;

    /** 分享图片地址 **/
    private String sharePicPath;


    /**
     * Holds the font size setting that FontSizeDialog writes and reads.
     */
    private AppPreferences fontSettings;

    /**是否为推荐*/
    private boolean recommend;

    /**
     * Message code that makes the handler start CommentCountTask once an article has loaded.
     */
    private static final int MSG_LOAD_COMMENT_COUNT = 1;

    /**
     * The same name goes to onPageStart in onResume and onPageEnd in onPause, so the two calls
     * pair up.
     */
    private String pageName = "";

    /**
     * When non-empty, LoadArticleTask fetches this id instead of the id parsed from
     * indexBean.json.
     */
    private String relationId;
    /**
     * Related articles from the first parse; a reload replaces them only when it parses a non-null
     * list.
     */
    List<RelationArticleBean> relationArticles;

    /**
     * Sent as parent_entity_id on view and share census records, but only when non-empty.
     */
    private String parentId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_article_content);


        fontSettings = AppPreferences.getInstance();
        context = this;

        // context must be assigned first, because registration goes through it; the receiver stays
        // registered until onDestroy.
        registerRefreshReceiver();
        // Registration lets SharePrepareTask check containsActivity before cancelling its dialog;
        // onDestroy removes the entry.
        ActivityStack.getInstance().addActivity(this);
        // 设置分享路径
        sharePicPath = com.mob.tools.utils.R.getCachePath(this, null) + "/temp.jpg";

        // 接受从上一个页面传过来的数据
        Bundle extras = getIntent().getExtras();
        // Without extras, every field keeps its default, so recommend stays false and relationId
        // and parentId stay null.
        if (extras != null) {
            // get data via the key
            indexBean = (IndexBean) extras.get("index_bean");
            relationId = extras.getString("relation_id");
            parentId = extras.getString("parent_id");
            recommend = extras.getBoolean("isrecommend", false);
        }

        // A non-null bean lets initViews parse it and lets LoadArticleTask write the fetched json
        // and content back into it.
        if (null == indexBean) {
            indexBean = new IndexBean();
        }

        // 显示文章内容
        initViews(this);

	}

    /**
     * @description 显示文章内容
     */
    public void initViews(Context context) {
        // 返回并关闭当前页
        backButton = (LinearLayout) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);


        contentLayout = findViewById(R.id.content_layout);
        articleList = (ListView) findViewById(R.id.article_content_list);
        loadFailedLayout = findViewById(R.id.load_failed_layout);
        loadFailedLayout.setOnClickListener(this);

        fontButton = (ImageView) findViewById(R.id.button_font);
        // The dialog opens only once an adapter exists, because every size button calls
        // adapter.notifyDataSetChanged.
        fontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adapter != null) {
                    new FontSizeDialog(IndexArticleActivity.this).show();
                }
            }
        });

        commentButton = (ImageView) findViewById(R.id.button_comment);
        commentCountView = (TextView) findViewById(R.id.comment_count);
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(article != null){
                    // The comment screen opens only when sourceid is neither null nor the literal
                    // text "null"; otherwise the tap does nothing.
                    if(article.sourceid != null && !"null".equals(article.sourceid)){
                        MobclickAgent.onEvent(context, "articlePage_comment");
                        Intent intent = new Intent(context, TopnewsCommentActivity.class);
                        String sourceid = article.sourceid;
                        int sourcetype = 100;
                        // Same target rule as shareArticle: a sourceid of "0" or empty switches to
                        // the article's own id with type 103. For example, sourceid "0" and id
                        // "57" send the extras "57" and "103".
                        if(article.sourceid == null || article.sourceid.equals("0") || article.sourceid.equals("")){
                            sourceid = article.id;
                            sourcetype = 103;
                        }
                        intent.putExtra("ex_comment_id", "" + sourceid);
                        intent.putExtra("ex_comment_source", "" + sourcetype);
                        context.startActivity(intent);
                    }
                }
            }
        });

        shareButton = (ImageView) findViewById(R.id.button_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(article != null && adapter != null){
                    // With no network, only a toast is shown; neither the census record nor the
                    // share task runs.
                    if(!ZenmenixWeekly.isNetworkConnected()) {
                        ToastUtils.showToast(IndexArticleActivity.this.context, "");
                    } else {
                        // The census record is sent only when id, title and periodicalid are all
                        // non-empty, but sharing goes ahead either way.
                        if (!TextUtils.isEmpty(article.id)
                                && !TextUtils.isEmpty(article.title)
                                && !TextUtils.isEmpty(article.periodicalid)) {

                            // 数据上传
                            CensusUploader uploader = new CensusUploader();
                            CensusBean censusBean = new CensusBean();
                            censusBean.entity_id = article.id;
                            censusBean.entity_title = article.title;

                            // Entity type "3" marks a recommended article and "1" a regular one;
                            // visit type "4" records a share.
                            if (recommend) {
                                censusBean.entity_type = "3";
                            } else {
                                censusBean.entity_type = "1";
                            }

                            censusBean.visit_type = "4"; // 访问类型：1:流览,2:出站,3:入站,4:分享
                            censusBean.magazine_id = article.periodicalid;
                            if (!TextUtils.isEmpty(parentId)) {
                                censusBean.parent_entity_id = parentId;
                            }
                            uploader.upload(censusBean);
                        }

                        // After the analytics event, SharePrepareTask prepares the picture file in
                        // the background and then calls shareArticle.
                        MobclickAgent.onEvent(context, "articlePage_share");
                        // 分享文章
                        new SharePrepareTask().execute();
                    }
                }
            }
        });

        // 设置内容数据
        ArticleParser parser = new ArticleParser();
        // Parsed synchronously from the bean passed in, so the comment and share buttons have an
        // article even before any network load.
        article = parser.parseArticleBean(indexBean);
        relationArticles = ArticleParser.parseRelationArticles(indexBean);
        categoryName = article.catename;

        // This empty list is only a starting value; the "2" branch replaces it.
        List<List<ArticleItem>> articleSectionLists = new ArrayList<List<ArticleItem>>();
        // Beans whose from is "2" build their items locally without a request; every other bean
        // triggers LoadArticleTask with its waiting dialog.
        if(indexBean!=null && indexBean.from!=null && indexBean.from.equals("2")){
            articleSectionLists = parser.buildArticleItems(indexBean);
            adapter = new ArticleContentListAdapter(this, articleSectionLists, article, recommend, relationArticles, null, null);
            articleList.setAdapter(adapter);
        } else {
            new LoadArticleTask(this, true).execute();
        }
    }

    /**
     * 分享相关实现
     */
    public void shareArticle() {
        // 已有分享地址
        if (null != article && !TextUtils.isEmpty(article.sharesiteurl)) {
            // Nothing is shared unless article has a non-empty sharesiteurl; in that case the
            // earlier census record and picture file are the only effects of the button.
            String shareTitle = new StringBuffer().append(article.title).append("").toString();
            StringBuffer shareText = new StringBuffer();
            // shareText is the panel's default text; content, which starts with a comma instead,
            // is used only for the Wechat platforms in the callback below.
            shareText.append("").append(article.title).append("").append("我在#晨星杂志#中看到了这篇文章，十分精彩，与大家一同分享。").append("");
            StringBuffer content = new StringBuffer();
            content.append("").append(article.title).append("").append("，我在#晨星杂志#中看到了这篇文章，十分精彩，与大家一同分享。").append("");

            // The SDK is initialised before OnekeyShare is built, on every share.
            ShareSDK.initSDK(this);
            final OnekeyShare share = new OnekeyShare();
            share.setTitle(shareTitle);
            share.setText(shareText.toString());
            // Points at the file SharePrepareTask just wrote, which holds either the downloaded
            // article image or the default logo.
            share.setImagePath(sharePicPath);
            // These two platforms are hidden from the share panel.
            share.addHiddenPlatform(TencentWeibo.NAME);
            share.addHiddenPlatform(QQ.NAME);

            String sourceid = article.sourceid;
            int type = 100;
            // Unlike the comment button, a null sourceid also falls back to the id here, so
            // setAppId receives "100" or "103".
            if (null == article.sourceid || article.sourceid.equals("0") || article.sourceid.equals("")) {
                sourceid = article.id;
                type = 103;
            }
            share.setSourceId(sourceid);
            share.setAppId(Integer.toString(type));
            share.setUrl(article.sharesiteurl);

            // Runs once for the platform the user picks, adjusting the parameters just before
            // sending.
            share.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

                @Override
                public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                    if (Wechat.NAME.equals(platform.getName()) || WechatFavorite.NAME.equals(platform.getName())
                            || WechatMoments.NAME.equals(platform.getName())) {
                        // For the three Wechat platforms, the picture file is overwritten with the
                        // default logo, so they always get the logo rather than the article image,
                        // plus the title and the comma text.
                        Bitmap bmp = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.share_default_logo), null, null);
                        BitmapUtil.saveBitmap(sharePicPath, bmp);
                        paramsToShare.setImagePath(sharePicPath);
                        paramsToShare.setTitle(article.title + "");
                        paramsToShare.setText(content.toString());
                    } else if (platform.getName().equals(SinaWeibo.NAME)) {

                    } else {
                        // Platforms other than Wechat and SinaWeibo get the URL appended directly
                        // after the text, with no separator; SinaWeibo's parameters are left
                        // unchanged.
                        paramsToShare.setText(paramsToShare.getText() + paramsToShare.getUrl());
                    }

                    // Checked after the branch above, so a short message keeps the text with the
                    // appended URL but has its title cleared.
                    if(platform.getName().equals(ShortMessage.NAME)){
                        paramsToShare.setTitle("");
                    }
                }
            });

            // Each callback first forwards to OnekeyShare's own handler so its normal feedback
            // still runs.
            share.setCallback(new PlatformActionListener() {
                @Override
                public void onError(Platform platform, int i, Throwable throwable) {
                    share.onError(platform, i, throwable);
                }

                @Override
                public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                    share.onComplete(platform, i, hashMap);

                    // The event code defaults to "share_" plus the platform name; the four checks
                    // below swap in fixed codes for those platforms.
                    String code = "share_" + platform.getName();
                    if (WechatMoments.NAME.equals(platform.getName())) {
                        code = "share_weixinfriend";
                    }
                    if (Wechat.NAME.equals(platform.getName())) {
                        code = "share_weixin";
                    }
                    if (SinaWeibo.NAME.equals(platform.getName())) {
                        code = "share_sinaweibo";
                    }
                    if (TencentWeibo.NAME.equals(platform.getName())) {
                        code = "share_tencentweibo";
                    }
                    MobclickAgent.onEvent(IndexArticleActivity.this, code);
                }

                @Override
                public void onCancel(Platform platform, int i) {
                    share.onCancel(platform, i);
                }
            });
            share.show(this);
        }
    }

    /**
     * @description 点击视频播放按钮后调用
     *
     * @param videoUrl
     */
    public void openVideo(String videoUrl) {
        // The video activity starts first; the census record after it is sent only if id, title
        // and periodicalid are non-empty.
        Intent intent = new Intent(this, ArticleVideoActivity.class);
        intent.putExtra("videoUrl", videoUrl);
        startActivity(intent);

        if (null != article) {
            if (!TextUtils.isEmpty(article.id) && !TextUtils.isEmpty(article.title)
                    && !TextUtils.isEmpty(article.periodicalid)) {

                // 数据上传
                CensusUploader uploader = new CensusUploader();
                CensusBean censusBean = new CensusBean();
                censusBean.entity_id = article.id;
                censusBean.entity_title = article.title;
                // Entity type "4" with visit type "1" marks a video view, whatever the recommend
                // flag; no parent id is attached.
                censusBean.entity_type = "4";
                censusBean.visit_type = "1"; // 访问类型：1:流览,2:出站,3:入站, 4:分享
                censusBean.magazine_id = article.periodicalid;
                uploader.upload(censusBean);
            }
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.load_failed_layout:
                // Retry restores the content layout before starting a new load with its dialog;
                // another failure hides it again.
                contentLayout.setVisibility(View.VISIBLE);
                loadFailedLayout.setVisibility(View.GONE);
                new LoadArticleTask(this, true).execute();
                break;
            default:
                break;
        }
    }

    /**
     * Passed to DialogAsyncTask as the dialog's cancel listener; it takes no action on cancel.
     */
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
        }
    };

    /**
     * 请求并显示文章的异步任务，继承DialogAsyncTask使请求时有转圈圈等待动画
     */
    class LoadArticleTask extends DialogAsyncTask<Void, Void, IndexBean> {

        public LoadArticleTask(Activity activity, boolean showDialog) {
            // Forwards the activity, cancel listener and flags to DialogAsyncTask; showDialog is
            // the last argument.
            super(activity, cancelListener, false, true, showDialog);
        }

        @Override
        protected IndexBean doInBackground(Void... arg0) {
            // Runs the network request and database write off the UI thread.
            return loadArticle();
        }

        @Override
        protected void onPostExecute(IndexBean data) {
            // Moves to showArticle on the UI thread, which handles both success and failure.
            showArticle(data);
        }

        /**
         * 加载选中文章的详细内容
         *
         * @return
         */
        protected IndexBean loadArticle(Void... params) {
            // Stays null unless content is usable; any exception (JSON parse, network, null data)
            // is caught, and the resulting null shows the failure layout.
            IndexBean result = null;

            IndexArticleBean data = null;
            try {
                ArticleService service = new ArticleService();

                // The id comes from relationId when it is set; otherwise it comes from the article
                // parsed out of indexBean.json.
                if (TextUtils.isEmpty(relationId)) {
                    ArticleBean articleBean = ArticleParser.parseArticle(new JSONObject(indexBean.json));
                    data = service.getArticle(articleBean.id);
                }else{
                    data = service.getArticle(relationId);
                }


                // Empty content or the literal text "null" counts as a failed load and returns
                // null.
                if (TextUtils.isEmpty(data.content) || "null".equals(data.content)){
                    return null;
                } else{
                    // 调用接口更新缓存
                    indexBean.json = data.json;
                    indexBean.content = data.content;
                    // cache 新缓存
                    CenturyDatabaseHelper dbHelper = new CenturyDatabaseHelper();
                    try {
                        // The cache is written only for a bean with an id; a SQLException is
                        // logged, and the fetched article is still returned.
                        if (indexBean.id != null)
                            dbHelper.getDao(IndexBean.class).createOrUpdate(indexBean);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    result = indexBean;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * 详细文章加载后更新视图
         *
         * @param data 加载的文章数据
         */
        protected void showArticle(IndexBean data) {
            // Calls DialogAsyncTask's own onPostExecute, which the override above does not
            // otherwise reach.
            super.onPostExecute(data);

            if (null != data) {
            	/*
            	 * 以下部分设置文章内容页所用到的内容数据
            	 */
                // 设置分类Title

                ArticleParser parser = new ArticleParser();
                // Parses the article again from the refreshed bean, replacing the one built in
                // initViews.
                article = parser.parseArticleBean(data);

                if (null == article.catename || article.catename.equals("")) {
                    article.catename = categoryName;
                }
                // 设置文章内容
                List<List<ArticleItem>> articleSectionLists = new ArrayList<List<ArticleItem>>();
                // Builds the items from indexBean, the same object that loadArticle returned and
                // updated.
                articleSectionLists = parser.buildArticleItems(indexBean);
                List<RelationArticleBean> rel = ArticleParser.parseRelationArticles(indexBean);
                // A null parse result keeps the relation list from initViews.
                if (null != rel) {
                    relationArticles = rel;
                }
                // A new adapter is installed on each load, and the font dialog and share task use
                // whichever is current.
                adapter = new ArticleContentListAdapter(
                        IndexArticleActivity.this, articleSectionLists, article, recommend, relationArticles, null, null);
                articleList.setAdapter(adapter);

                // 数据上传
                if (!TextUtils.isEmpty(article.id) && !TextUtils.isEmpty(article.title)
                        && !TextUtils.isEmpty(article.periodicalid)) {

                    CensusUploader uploader = new CensusUploader();
                    CensusBean censusBean = new CensusBean();
                    censusBean.entity_id = article.id;
                    censusBean.entity_title = article.title;
                    if (recommend) {
                        censusBean.entity_type = "3";
                    } else {
                        censusBean.entity_type = "1";
                    }
                    censusBean.visit_type = "1"; // 访问类型：1:流览,2:出站,3:入站
                    censusBean.magazine_id = article.periodicalid;
                    if (!TextUtils.isEmpty(parentId)) {
                        censusBean.parent_entity_id = parentId;
                    }
                    uploader.upload(censusBean);
                }

                // Comment count loading goes through the handler, which checks that the activity
                // is alive before starting the task.
                if (null != handler) {
                    handler.sendEmptyMessage(MSG_LOAD_COMMENT_COUNT);
                }
            } else {
                // On failure, the content is hidden and the tappable failed layout is shown for a
                // retry.
                contentLayout.setVisibility(View.GONE);
                loadFailedLayout.setVisibility(View.VISIBLE);
            }
        } //showArticle
    }

    /**
     * 字号调整对话框
     */

    private class FontSizeDialog extends AlertDialog {
        public FontSizeDialog(Context context) {
            // Uses a transparent theme so that only the font panel's own layout is visible.
            super(context, R.style.Theme_Transparent);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.article_change_font);

            View background = findViewById(R.id.view_top);

            View smallButton = findViewById(R.id.font_small_btn);
            View middleButton = findViewById(R.id.font_middle_btn);
            View bigButton = findViewById(R.id.font_big_btn);

            // 设置Dialog样式
            setCanceledOnTouchOutside(true);
            // Pins the panel to the top edge at full width, with no dimming of the article behind
            // it.
            Window window = getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // 显示位置
            params.gravity = Gravity.TOP;
            // 设置背景色黑暗度
            params.dimAmount = 0;
            // 设置显示宽度和高度
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);

            // Highlights the button for the stored size as soon as the dialog appears.
            updateFontButtons();

            // Tapping the view_top area closes the dialog without changing the size.
            background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FontSizeDialog.this.dismiss();
                }
            });

            smallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    MobclickAgent.onEvent(context, "font_small");
                    // Sizes are stored as "1", "2" and "3"; the adapter redraw is safe because the
                    // dialog only opens when an adapter exists.
                    fontSettings.setFontSize("1");
                    updateFontButtons();
                    adapter.notifyDataSetChanged();
                }
            });

            middleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    MobclickAgent.onEvent(context, "font_medium");
                    fontSettings.setFontSize("2");
                    updateFontButtons();
                    adapter.notifyDataSetChanged();
                }
            });

            bigButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    MobclickAgent.onEvent(context, "");
                    fontSettings.setFontSize("3");
                    updateFontButtons();
                    adapter.notifyDataSetChanged();
                }
            });
        }

        /**
         * Resets all three buttons to plain backgrounds, then highlights only the one matching the
         * stored size; any other value leaves none highlighted.
         */
        private void updateFontButtons() {
            View smallButton = findViewById(R.id.font_small_btn);
            View middleButton = findViewById(R.id.font_middle_btn);
            View bigButton = findViewById(R.id.font_big_btn);

            smallButton.setBackgroundResource(R.drawable.font_small);
            middleButton.setBackgroundResource(R.drawable.font_middle);
            bigButton.setBackgroundResource(R.drawable.font_big);

            String size = fontSettings.getFontSize();

            if (size.equals("1")) {
                smallButton.setBackgroundResource(R.drawable.font_small2);
            } else if (size.equals("2")) {
                middleButton.setBackgroundResource(R.drawable.font_middle2);
            } else if (size.equals("3")) {
                bigButton.setBackgroundResource(R.drawable.font_big2);
            }
        }
    }

    /**
     * 评论数量加载显示
     */
    class CommentCountTask extends AsyncTask<Void, Void, CommentInfo> {
        @Override
        protected CommentInfo doInBackground(Void... arg0) {
            return loadCommentCount();
        }

        @Override
        protected void onPostExecute(CommentInfo data) {
            showCommentCount(data);
        }

        protected CommentInfo loadCommentCount(Void... params) {
            // Uses TextUtils.isEmpty, so a null, empty or "0" sourceid falls back to the article
            // id with type "103". For example, sourceid "812" queries "812" with "100".
            String id = article.sourceid;
            String sourceType = "100";
            if (TextUtils.isEmpty(article.sourceid) || article.sourceid.equals("0")) {
                id = article.id;
                sourceType = "103";
            }
            return CommentApi.getCommentInfo(id, sourceType);
        }

        protected void showCommentCount(CommentInfo info) {
            super.onPostExecute(info);
            // Counts above 999 show "999+", so 1200 displays as "999+"; a zero count or an
            // unsuccessful response hides the badge and resets it to "0".
            if (info.success) {
                int count = info.record_count;
                if (count > 0) {
                    commentCountView.setVisibility(View.VISIBLE);
                    if (count > 999) {
                        commentCountView.setText("999+");
                    } else {
                        commentCountView.setText("" + count);
                    }
                } else {
                    commentCountView.setVisibility(View.GONE);
                    commentCountView.setText("0");
                }

            } else {
                commentCountView.setVisibility(View.GONE);
                commentCountView.setText("0");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onCreate and the stack entry added there.
        unregisterReceiver(refreshReceiver);
        ActivityStack.getInstance().removeActivity(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Push and analytics resume calls here pair with the pause calls in onPause.
        JPushInterface.onResume(this);
        MobclickAgent.onPageStart(pageName);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only calls super, so a new intent does not change the article on screen.
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
        MobclickAgent.onPageEnd(pageName);
        MobclickAgent.onPause(this);
    }

   public class SharePrepareTask extends AsyncTask<Void, Void, Void> {
        /**
         * URL of the last image item in the current adapter, read on the UI thread before the
         * background work.
         */
        private String imageUrl;
        private ProgressDialog progressDialog;

        @Override
        protected Void doInBackground(Void... params) {
            return buildSharePicture();
        }

        @Override
        protected void onPostExecute(Void data) {
            onSharePrepared(data);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Cancels this task's dialog if one is still showing before a new one may be created.
            if (ActivityStack.getInstance().containsActivity(IndexArticleActivity.class)) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
            }

            // 获取文章页的图片Url
            List<ArticleItem> articleItems = adapter.getItems();
            if (null != articleItems) {
                // Keeps overwriting imageUrl, so with three image items the third item's URL is
                // used.
                for (ArticleItem item : articleItems) {
                    if (item instanceof ArticleImageItem) {
                        imageUrl = ((ArticleImageItem)item).imageUrl;
                    }
                }
            }

            // 设置分享时加载动画
            if (null != imageUrl && imageUrl.startsWith("http://")) {
                progressDialog = new ProgressDialog(IndexArticleActivity.this);
                progressDialog.setMessage("");
                progressDialog.setCancelable(true);
                progressDialog.show();
            }
        }

        protected Void buildSharePicture(Void... params) {

            // 先保存默认分享图片
            Bitmap bmp = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.share_default_logo), null, null);
            // The default logo is saved first, so the file exists even when there is no image or
            // the download fails.
            BitmapUtil.saveBitmap(sharePicPath, bmp);
            if (null != imageUrl && imageUrl.startsWith("http://")) {
                // 加载在线图片
                bmp = ImageLoader.getInstance().loadImageSync(imageUrl);
                // A failed download returns early, leaving the default logo in place.
                if (null == bmp) {
                    return null;
                }
                try {
                    File file = new File(sharePicPath);
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Overwrites the logo with the downloaded image as a JPEG at quality 100.
                    FileOutputStream os = new FileOutputStream(file);
                    if (null != bmp) {
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
                    }
                    os.flush();
                    os.close();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        protected void onSharePrepared(Void data) {
            super.onPostExecute(data);
            // The dialog is cancelled before shareArticle opens the share panel.
            if (ActivityStack.getInstance().containsActivity(IndexArticleActivity.class)) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
            }

            shareArticle();
        }
    }

    /**
     * Either of the two actions reloads the article with the waiting dialog, so the content
     * reflects the user's new login or payment state.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if((action.equals("登陆成功") || action.equals("支付成功")) ){
                new IndexArticleActivity.LoadArticleTask(IndexArticleActivity.this, true).execute();
            }
        }
    };

    /**
     * The receiver is registered on the activity context for exactly the two actions it handles.
     */
    private void registerRefreshReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("登陆成功");
        intentFilter.addAction("支付成功");
        context.registerReceiver(refreshReceiver, intentFilter);
    }

    /**
     * Ignores messages once the activity is no longer alive, and starts the count task only when
     * an article has been parsed.
     */
    WeakHandler handler = new WeakHandler(this) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isAlive()) {
                return;
            }
            switch (msg.what) {
                case MSG_LOAD_COMMENT_COUNT:
                    if (article != null) {
                        new CommentCountTask().execute();
                    }
                    break;
            }
        }
    };
}
