/*
 * The home screen: it shows the magazine index in a pull-to-refresh list and keeps it current
 * through two background tasks. MagazinesLoadTask fetches the magazine list and, whatever the
 * result, posts MSG_RELOAD_INDEX to the handler, which starts IndexLoadTask to load index rows
 * into IndexAdapter. Download progress from DownloadManager goes through downloadCallback, which
 * posts messages to the same handler, so adapter updates happen in handleMessage. Two receivers
 * react to app-wide actions and to system-dialog closes; the home-key flags they set make onResume
 * refresh the list. onCreate also clears other tracked activities, checks for a forced update from
 * an online parameter and replays a saved push.
 */
package com.zenmenix.weekly.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.zenmenix.weekly.ZenmenixWeekly;
import com.zenmenix.weekly.R;
import com.zenmenix.weekly.adapter.IndexAdapter;
import com.zenmenix.weekly.adapter.SettingAdapter;
import com.zenmenix.weekly.api.ThirdAccountService;
import com.zenmenix.weekly.api.IndexRepository;
import com.zenmenix.weekly.api.MagazineApi;
import com.zenmenix.weekly.api2.DialogAsyncTask;
import com.zenmenix.weekly.listener.DownloadListener2;
import com.zenmenix.weekly.entity.DownloadBean;
import com.zenmenix.weekly.entity.IndexInfo;
import com.zenmenix.weekly.entity.MagazinesListBean;
import com.zenmenix.weekly.entity.MagazinesListInfo;
import com.zenmenix.weekly.entity.PushInfo;
import com.zenmenix.weekly.prefs.AppPreferences;
import com.zenmenix.weekly.service.DownloadManager;
import com.zenmenix.weekly.service.DownloadService;
import com.zenmenix.weekly.service.HttpStatus;
import com.zenmenix.weekly.utils.ActivityStack;
import com.zenmenix.weekly.utils.FormValidator;
import com.zenmenix.weekly.utils.LogUtil;
import com.zenmenix.weekly.utils.MagazineInfoUploader;
import com.zenmenix.weekly.utils.NetworkUtil;
import com.zenmenix.weekly.utils.StatisticsReportTask;
import com.zenmenix.weekly.utils.ToastUtils;
import com.zenmenix.weekly.utils.WeakHandler;
import com.zenmenix.weekly.view.MailDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengUpdateAgent;

public class IndexActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The handler's switch reads all three codes; MSG_RELOAD_INDEX is posted at the end of every
     * magazine-list load.
     */
    private static final int MSG_UPDATE_ITEM = 1; //更新item
    private static final int MSG_NOTIFY_DATA = 2; //更新数据
    private static final int MSG_RELOAD_INDEX = 3; //重新网络加载杂志
    private LinearLayout backButton;
    private RelativeLayout settingButton;

    /**
     * Being static, one popup is shared by all instances; showSettingPopup creates it lazily on
     * the first tap of the settings button.
     */
    public static PopupWindow settingPopup;
    private View settingPopupView;
    /**
     * Both sizes stay 0 until initViews converts 100 dp and 250 dp to pixels.
     */
    private int popupWidth = 0;
    private int popupHeight = 0;
    private int launchType = 0; // 启动类型，为0时隐藏返回按钮
    /**
     * A value of -1 means no article is waiting to open. loadIndexAt stores a row position here,
     * and handleIndexResult opens it after new rows are in the adapter, then resets it to -1.
     */
    private int pendingPosition = -1;

    private PullToRefreshListView listView;
    private TextView topTitle;

    String logTag = "IndexActivity";

    /**
     * MagazinesLoadTask sets this to false in onPreExecute and back to true when its result is
     * handled, so refreshIndex does not start a second load while one is running.
     */
    private boolean refreshEnabled = true;

    private WeakHandler handler = new WeakHandler(this) {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Messages that arrive once isAlive() returns false are dropped before they reach the
            // adapter.
            if (!isAlive()) {
                return;
            }

            switch (msg.what) {
                case MSG_NOTIFY_DATA:
                    adapter.notifyDataSetChanged();
                    break;

                case MSG_UPDATE_ITEM:
                    DownloadBean downloadBean = (DownloadBean) msg.obj;
                    if (downloadBean != null && adapter != null) {
                        adapter.onDownloadUpdate(downloadBean, contentList);
                    }
                    break;
                case MSG_RELOAD_INDEX:
                    // The index load runs after each magazine-list load, so the rows reflect the
                    // newly fetched list.
                    new IndexLoadTask(IndexActivity.this, true).execute();
                    break;

            }
        }
    };

    private ListView contentList;

    private AppPreferences settings;

    private IndexAdapter adapter;

    private SettingAdapter settingAdapter;// 设置列表适配器

    private Context context;

    private DownloadListener2 downloadCallback = new DownloadListener2() {

        @Override
        public void onUpdate(DownloadBean downloadBean) {
            // The field is read on each call because onDestroy sets it to null; after that,
            // updates from DownloadManager are dropped instead of being posted.
            WeakHandler currentHandler = IndexActivity.this.handler;
            if (currentHandler != null) {
                Message message = currentHandler.obtainMessage();
                message.obj = downloadBean;
                message.what = MSG_UPDATE_ITEM;
                currentHandler.sendMessage(message);
            }

        }

        @Override
        public void onDelete() {
            WeakHandler currentHandler = IndexActivity.this.handler;
            if (currentHandler != null) {
                // A deletion redraws the whole list instead of a single row.
                currentHandler.sendEmptyMessage(MSG_NOTIFY_DATA);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_index);
        context = this;
        // Finishing every tracked activity before adding this one leaves the index as the only
        // entry in ActivityStack.
        ActivityStack.getInstance().finishAll();
        ActivityStack.getInstance().addActivity(this);
        registerHomeReceiver();
        // -------获取屏幕尺寸-------------
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The screen size goes into static fields so that other code can read it without its own
        // DisplayMetrics.
        ZenmenixWeekly.screenWidth = dm.widthPixels;
        ZenmenixWeekly.screenHeight = dm.heightPixels;
        settings = AppPreferences.getInstance();
        boolean isPush = settings.isAutoPushNews();
        // When the user has turned off auto-push, the push service is stopped for this launch.
        if (!isPush) {
            JPushInterface.stopPush(this);
        }

        settings.setFirstUse(false);


        registerActionReceiver();

        // 在线参数：强制更新的版本号
        MobclickAgent.updateOnlineConfig(IndexActivity.this);
        String forceUpdateCode = MobclickAgent.getConfigParams(IndexActivity.this,
                "version_force_update");

        // 获取当前版本
        PackageInfo info = null;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.update(this);
        // An empty online parameter leaves minVersion at 0, so no version is forced to update. A
        // non-empty value must be a plain decimal integer for Integer.valueOf.
        int minVersion = 0;
        if (!TextUtils.isEmpty(forceUpdateCode)) {
            minVersion = Integer.valueOf(forceUpdateCode);
        }
        // Example: if the online parameter is "42" and the installed versionCode is 40, then 40 <
        // 42 and the dialog listener below is installed. With an empty parameter, minVersion stays
        // 0 and no listener is set.
        if (info.versionCode < minVersion) {
            // 强制更新,用户未选择更新,则关闭程序
            UmengUpdateAgent.setDialogListener(new UmengDialogButtonListener() {
                @Override
                public void onClick(int status) {
                    switch (status) {
                        // Status 5 leaves the app running; any other button status finishes every
                        // tracked activity, which closes the app.
                        case 5:
                            break;

                        default:
                            LogUtil.i("umupdate", "用户未选择现在更新,关闭");
                            ActivityStack.getInstance().finishAll();
                            break;
                    }
                }
            });
        }

        // 处理保存的推送
        PushInfo pushInfo = settings.getPushInfo();
        // A push saved by earlier code is replayed now, with this activity as the target.
        if (pushInfo != null) {
            handlePush(pushInfo, this);
        }
        // launchType must be read before initViews, which uses it to show or hide the back button.
        launchType = this.getIntent().getIntExtra("type", 0);


        initViews(this);

        // The third-party account query runs on a plain thread, and only when the network is up
        // and a user id is stored; onResume repeats this after a home-key press.
        if (NetworkUtil.isNetworkAvailable(context, false) && !TextUtils.isEmpty(settings.getUid())) {
            new Thread(fetchRunnable).start();
        }

        // A reader code that arrived through a link opens ReaderCodeActivity on top of the index.
        if (ZenmenixWeekly.readerCodeFromLink != null) {
            Intent in = new Intent(this, ReaderCodeActivity.class);
            this.startActivity(in);
        }

        // The listener added here is removed in onDestroy, so DownloadManager stops calling into
        // this instance after it is destroyed.
        DownloadManager.getInstance().addListener(downloadCallback);

    }

    /**
     * Only pushes with open 3 or 4 are handled. The target activity is used if ActivityStack holds
     * its class; otherwise the dialogs and intents are anchored to this activity.
     */
    public void handlePush(PushInfo pushInfo, Activity targetActivity) {
        if (pushInfo.open != 3 && pushInfo.open != 4) {
            // 只处理 open == 3（在 app 中打开）和 open == 4（提醒用户有新推送）
            return;
        }

        final Activity activity;
        if (ActivityStack.getInstance().containsActivity(targetActivity.getClass())) {
            activity = targetActivity;
            LogUtil.i("SimpleName", activity.getClass().getSimpleName());

        } else {
            LogUtil.i("SimpleName", targetActivity.getClass().getSimpleName());
            activity = this;
        }

        // The saved push is cleared before the finishing check, so it is processed at most once
        // even if it ends up skipped below.
        AppPreferences.getInstance().setPushInfo(null);

        if (activity == null || activity.isFinishing()) {
            // 窗口已经不可用，跳过通知处理。
            return;
        }

        // open == 4 only asks the user; the row at pushInfo.position opens later through
        // loadIndexAt. Otherwise, the article opens directly, but only from one of the four listed
        // screens.
        if (pushInfo.open == 4) {
            showPushOpenDialog(activity, pushInfo.position);
        }
        // 跳转到 app 打开
        else if (activity instanceof IndexActivity//当前界面所在的activity
                | activity instanceof IndexArticleActivity
                | activity instanceof MagazinesGridViewActivity
                | activity instanceof ArticlePagesActivity) {
            //如果目标杂志存在的话
            MagazinesListBean magazine = MagazineApi.findMagazine(pushInfo.periodicalid);
            // A magazine without an id or cover title is treated as unknown, and the push is
            // ignored.
            if (TextUtils.isEmpty(magazine.id) ||
                    TextUtils.isEmpty(magazine.cover_title)) {
                return;
            }

            // The article is opened directly only when the magazine's element reports
            // STATUS_SUCCESS; in any other state, the user is offered a download first.
            if (magazine.element != null && magazine.element.mStatus == HttpStatus.STATUS_SUCCESS) {
                Intent pushIntent = new Intent(activity, ArticlePagesActivity.class);
                // Both ids are stored as long extras, so the receiving activity must read them
                // with getLongExtra.
                pushIntent.putExtra("magazineId", (long) pushInfo.periodicalid);
                pushIntent.putExtra("articleId", (long) pushInfo.articleid);
                activity.startActivity(pushIntent);
            } else {
                showDownloadDialog(activity, pushInfo.periodicalid);//做出下载界面
            }
        }

    }

    private void showPushOpenDialog(Activity activity, final int position) {
        MailDialog.MailDialogBuilder mailBuilder = new MailDialog.MailDialogBuilder(activity);
        mailBuilder.setTitle("提示");
        mailBuilder.setMessage("收到一篇推送文章，是否立即查看？");
        mailBuilder.setPositiveButton("立即查看", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // loadIndexAt starts a fresh index load, and the stored position is opened once
                // the rows arrive.
                loadIndexAt(position);
                dialog.dismiss();
            }
        });
        mailBuilder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mailBuilder.create().show();
    }

    private void showDownloadDialog(final Activity activity, final int magazineId) {

        MailDialog.MailDialogBuilder mailBuilder = new MailDialog.MailDialogBuilder(activity);
        mailBuilder.setTitle("提示");
        mailBuilder.setMessage("收到一篇推送文章，但您尚未下载该期杂志，是否立即下载？");
        mailBuilder.setPositiveButton("立即下载", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent pushIntent = new Intent(activity, MagazinesGridViewActivity.class);
                // Unlike the push intent above, the magazine id is passed as a String extra here.
                pushIntent.putExtra("downloadMagazineId", "" + magazineId);
                activity.startActivity(pushIntent);
                dialog.dismiss();
            }
        });
        mailBuilder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mailBuilder.create().show();
    }

    public void initViews(Context context) {
        settingButton = (RelativeLayout) findViewById(R.id.button_setting);
        backButton = (LinearLayout) findViewById(R.id.button_back);
        backButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);

        // A launchType of 0 hides the back button; onResume also hides it whenever a user id is
        // stored.
        if (launchType == 0) {
            backButton.setVisibility(View.GONE);
        } else {
            backButton.setVisibility(View.VISIBLE);
        }

        topTitle = (TextView) findViewById(R.id.index_top);
        topTitle.setVisibility(View.GONE);

        listView = (PullToRefreshListView) findViewById(R.id.index_list);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                // Passing true forces a network refresh of the magazine list, bypassing the
                // once-a-day check in MagazinesLoadTask.
                new MagazinesLoadTask(IndexActivity.this, true).execute(true);// 刷新杂志列表

            }
        });

        adapter = new IndexAdapter(this.context);

        contentList = listView.getRefreshableView();

        contentList.setAdapter(adapter);

        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
                .getInstance(), true, true));

        contentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // The top title appears once the third row is at the top. For example,
                // firstVisibleItem 2 shows it, while 0 or 1 hides it.
                if (firstVisibleItem >= 2) {
                    topTitle.setVisibility(View.VISIBLE);
                } else {
                    topTitle.setVisibility(View.GONE);
                }
            }

        });

        LogUtil.i(logTag, "onCreate 开启线程 LoadingMagazinesListsAsyncTask");
        // The first load passes false, so the network is used only if the list has not been
        // refreshed today. The dialog is shown, and the index load follows when the task posts
        // MSG_RELOAD_INDEX.
        new MagazinesLoadTask(IndexActivity.this, true).execute(false);

        settingPopupView = LayoutInflater.from(getApplicationContext()).inflate(
                R.layout.popwindow_setting, null);

        ListView settingList;
        settingList = (ListView) settingPopupView.findViewById(R.id.settinglist);

        settingAdapter = new SettingAdapter(this, 0);

        // For example, at density 2.0 the popup becomes 200 by 500 pixels.
        popupWidth = dpToPx(this, 100);
        popupHeight = dpToPx(this, 250);

        settingList.setAdapter(settingAdapter);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                MobclickAgent.onEvent(this, "homePage_back");
                if (settingPopup != null && settingPopup.isShowing()) {
                    settingPopup.dismiss();
                }
                // With launchType 0 the index is the root screen, so the app goes to the
                // background; otherwise this screen is closed, returning to the screen below it.
                if (launchType == 0) {
                    ZenmenixWeekly.runInBackground(this);
                } else {
                    // 返回杂志
                    finish();
                }
                break;

            case R.id.button_setting:
                MobclickAgent.onEvent(this, "homePage_setting");
                if (settingAdapter != null) {
                    settingAdapter.notifyDataSetChanged();
                }
                showSettingPopup();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back is always consumed. It closes the popup if shown, finishes a screen opened with a
        // non-zero type, or else moves the app to the background. If restartable downloads exist
        // and the network is up, the user is asked first whether to quit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            result = true;
            if (settingPopup != null && settingPopup.isShowing()) {
                settingPopup.dismiss();
            } else if (launchType != 0 && backButton.isShown()) {
                finish();
            } else {
                // 应用后台跑程序或退出之前,首先判断有没有正在下载的杂志
                if (!DownloadManager.getInstance().getRestartableDownloads().isEmpty()) {
                    if (ZenmenixWeekly.isNetworkConnected()) {
                        showExitConfirm();
                    } else {
                        // 后台跑程序
                        ZenmenixWeekly.runInBackground(this);
                    }
                } else {
                    ZenmenixWeekly.runInBackground(this);
                }
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    public void loadIndexAt(int position) {
        // The position is stored even if the activity is finishing, but the index is then not
        // loaded.
        pendingPosition = position;

        if (isFinishing()) {
            return;
        }
        new IndexLoadTask(IndexActivity.this, false).execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (settingPopup != null && settingPopup.isShowing()) {
            settingPopup.dismiss();
        }

        // Setting the handler to null after clearing its queue makes downloadCallback and
        // MagazinesLoadTask skip posting to this instance.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        // Destroying the index stops DownloadService as well.
        stopService(new Intent(this, DownloadService.class));

        unregisterReceiver(actionReceiver);

        unregisterHomeReceiver();

        new StatisticsReportTask(this).execute();

        DownloadManager.getInstance().removeListener(downloadCallback);

        ActivityStack.getInstance().removeActivity(this);
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel.
     */
    public static int dpToPx(Context context, float dp) {//根据手机的分辨率dp转成为px
        // Example: 100 dp at density 1.5 gives 150.0 + 0.5 = 150.5, which is cast to 150.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private void showSettingPopup() {
        // The popup is built once, with focusable set to true, and then reused for each show.
        if (settingPopup == null) {
            settingPopup = new PopupWindow(settingPopupView, popupWidth,
                    popupHeight, true);
        }

        // A showing popup is dismissed first, so showAsDropDown reopens it anchored just below
        // settingButton.
        if (settingPopup.isShowing()) {
            settingPopup.dismiss();
        }

        settingPopup.setBackgroundDrawable(new BitmapDrawable());
        settingPopup.setContentView(settingPopupView);

        settingPopup.showAsDropDown(settingButton, 0, 0);
    }

    public void registerActionReceiver() {
        // These custom action strings are handled by actionReceiver, which onDestroy unregisters.
        IntentFilter filter = new IntentFilter();
        filter.addAction("发送设置选项到首页");
        filter.addAction("退出登陆");
        filter.addAction("登陆成功");
        filter.addAction("通过读者编号获取到了权限");
        filter.addAction("支付成功");
        filter.addAction("首页popupwinow更新");
        filter.addAction("杂志下载成功");
        registerReceiver(actionReceiver, filter);
    }

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Each action is checked independently, so one broadcast runs only the block whose
            // action matches.
            if (action.equals("发送设置选项到首页")) {
                if (settingPopup.isShowing()) {
                    settingPopup.dismiss();
                }
            }
            // These three actions force a network reload of the magazine list, with a dialog
            // shown.
            if (action.equals("退出登陆") || action.equals("支付成功")
                    || action.equals("通过读者编号获取到了权限")) {
                // 退出登陆、支付成功或输入阅读编码之后，刷新杂志列表
                new MagazinesLoadTask(IndexActivity.this, true).execute(true);

            }

            if (action.equals("首页popupwinow更新")) {
                LogUtil.i("fresh_user", "首页 ok1");
                if (settingAdapter != null) {
                    settingAdapter.notifyDataSetChanged();
                    LogUtil.i("fresh_user", "首页 ok2");
                }
            }
            if (action.equals("登陆成功")) {
                // 全部刷新
                new MagazinesLoadTask(IndexActivity.this, true).execute(false);

            }
            if (action.equals("杂志下载成功")) {
                ToastUtils.showToast(IndexActivity.this.context,"下载完成");
            }

        }
    };

    /**
     * homeReceiver sets both flags. onResume clears homeKeyPressed after a refresh and always
     * clears recentAppsPressed, so the next recent-apps press reports statistics again.
     */
    private boolean homeKeyPressed = false;//home键
    private boolean recentAppsPressed = false;//多任务界面
    @Override
    public void onResume() {
        super.onResume();

        // 已登录时隐藏返回按钮
        if (!TextUtils.isEmpty(settings.getUid())) {
            backButton.setVisibility(View.GONE);
        }

        if (homeKeyPressed) {
            // 按过home键后，刷新首页
            homeKeyPressed = false;
            // Returning after a home-key press or a screen lock reloads the list and, with network
            // and a user id, repeats the account query.
            refreshIndex();


            if (NetworkUtil.isNetworkAvailable(context, false) && !TextUtils.isEmpty(settings.getUid())) {
                new Thread(fetchRunnable).start();
            }
        }
        recentAppsPressed = false;
        JPushInterface.onResume(this);
        // pageName marks the start of the statistics page here; onPause marks its end.
        MobclickAgent.onPageStart(pageName);
        MobclickAgent.onResume(this);
    }

    public void refreshIndex() {
        // Nothing happens without a network connection or while a magazine load is already
        // running.
        if (!ZenmenixWeekly.isNetworkConnected() || !refreshEnabled) {
            return;
        }
        // When the list is visible, the pull-to-refresh header shows while a forced magazine load
        // runs, as a pull does.
        if (contentList.getVisibility() == View.VISIBLE) {
            // 回到列表顶部并下拉刷新
            int count = adapter.getCount();
            // With rows present, the list is moved to position 1 before the refresh header is
            // shown.
            if (count > 0) {
                contentList.setSelection(1);
            }

            listView.setRefreshing();
            new MagazinesLoadTask(IndexActivity.this, true).execute(true);
        } else {
            // 刷新杂志列表
            new MagazinesLoadTask(IndexActivity.this, true).execute(false);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
        MobclickAgent.onPageEnd(pageName);
        MobclickAgent.onPause(this);

    }

    /**
     * 统计用的页面名称
     */
    private String pageName = "IndexActivity";

    private Runnable fetchRunnable = new Runnable() {

        @Override
        public void run() {
            // This call runs on the thread started in onCreate or onResume, not on the main
            // thread.
            ThirdAccountService.query();// 执行查询方法
        }
    };

    /**
     * Both task types receive this listener; cancelling their dialog runs no extra code here.
     */
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialogInterface) {
        }
    };

    //加载首页内容
    class IndexLoadTask extends DialogAsyncTask<Void, Void, IndexInfo> {

        public IndexLoadTask(Activity activity, boolean showDialog) {
            super(activity, cancelListener, true, true, showDialog);
        }

        /**
         * Without a connection, only loadIndex(true) runs; with one, IndexRepository.prefetch()
         * runs first, then loadIndex(false).
         */
        protected IndexInfo loadIndexInBackground(Void... voids) {
            LogUtil.i(logTag, "IndexAsyncTask doInBackground");
            boolean offline = true;
            if (ZenmenixWeekly.isNetworkConnected()) {
                offline = false;
            }
            if (!offline) {
                IndexRepository.prefetch();
            }
            return IndexRepository.loadIndex(offline);
        }

        @Override
        protected IndexInfo doInBackground(Void... voids) {
            return loadIndexInBackground(voids);
        }

        @Override
        protected void onPostExecute(IndexInfo indexInfo) {
            handleIndexResult(indexInfo);
        }

        protected void handleIndexResult(IndexInfo info) {
            // onPostExecute delegates here, so the parent's onPostExecute runs through this call.
            super.onPostExecute(info);
            LogUtil.i(logTag, "IndexAsyncTask onPostExecute");

            // The adapter gets the stored magazine before the result is checked, so this happens
            // even when the load fails.
            adapter.setMagazine(settings.getMagazine());

            // A null result is treated like success. Empty rows leave the adapter unchanged and
            // keep any pending position for a later load.
            if (info == null || info.errorcode == 0) {

                if (info == null || info.rows == null || info.rows.size() <= 0) {
                    return;
                }
                adapter.replaceItems(info.rows);

                // The pending article opens only after replaceItems, so the position refers to the
                // new rows.
                if (pendingPosition >= 0) {
                    adapter.openArticle(pendingPosition);
                    pendingPosition = -1;
                }

            } else {

                // On an error code, the server message is shown, and rows are still applied if
                // present; pendingPosition is not consumed.
                ToastUtils.showToast(context, info.msg);
                if (info == null || info.rows == null || info.rows.size() <= 0) {
                } else {
                    adapter.replaceItems(info.rows);
                }

            }
        }


    }

    //加载杂志列表
    class MagazinesLoadTask
            extends DialogAsyncTask<Boolean, Void, MagazinesListInfo> {

        public MagazinesLoadTask(Activity activity, boolean showDialog) {
            super(activity, cancelListener, false, true, showDialog);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Together with the reset in handleMagazinesResult, this marks a load as running, so
            // refreshIndex skips while it is in progress.
            refreshEnabled = false;
        }

        protected MagazinesListInfo loadMagazinesInBackground(Boolean... params) {

            // Callers must pass exactly one Boolean. True always refreshes; false refreshes only
            // when the stored first-page refresh time is not today.
            boolean forceRefresh = params[0];
            if (!forceRefresh) {
                long firstPageFreshTime = settings
                        .getFirstPageFreshTime();

                // Example: if the last first-page refresh was yesterday, isToday returns false and
                // forceRefresh becomes true.
                boolean refreshedToday = FormValidator
                        .isToday(firstPageFreshTime);
                forceRefresh = !refreshedToday;
            }

            // The stored uid and code go with the request, so the fetched list follows the current
            // login and reader code.
            return MagazineApi
                    .fetchMagazines(forceRefresh, settings.getUid(),
                            settings.getCode());
        }

        @Override
        protected MagazinesListInfo doInBackground(Boolean... params) {

            return loadMagazinesInBackground(params);
        }

        @Override
        protected void onPostExecute(MagazinesListInfo magazinesListInfo) {
            handleMagazinesResult(magazinesListInfo);
        }

        protected void handleMagazinesResult(MagazinesListInfo info) {
            super.onPostExecute(info);
            if (listView != null) {
                // This ends the pull-to-refresh header, whether the load began with a pull or with
                // setRefreshing in refreshIndex.
                listView.onRefreshComplete();
            }
            refreshEnabled = true;
            if (info == null || info.errorcode == 0) {

                if (info == null || info.rows == null || info.rows.size() <= 0) {

                } else {
                    // Only a successful result with at least one row is passed to the uploader.
                    MagazineInfoUploader.startUpload(info);
                }

            } else {
                // An error toast is shown only when the server sent a message.
                if (!TextUtils.isEmpty(info.msg)) {
                    ToastUtils.showToast(context, info.msg);
                }

            }
            if (handler != null) {
                // The index reload is posted after every magazine load, including failed ones,
                // unless onDestroy has already set the handler to null.
                handler.sendEmptyMessage(MSG_RELOAD_INDEX);
            }
        }
    }

    public void showExitConfirm() {
        MailDialog.MailDialogBuilder builder = new MailDialog.MailDialogBuilder(this);
        builder.setTitle("提示");
        builder.setMessage("正在下载杂志,如果退出则停止下载,确定退出财新周刊吗？");
        // The button labeled with R.string.cancel only closes the dialog, while the one labeled
        // with R.string.submit quits.
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Quitting pauses all downloads, frees the image memory cache and finishes every
                // tracked activity.
                DownloadManager.getInstance().pauseAll();
                ImageLoader.getInstance().clearMemoryCache();
                ActivityStack.getInstance().finishAll();
                dialog.dismiss();
            }
        });
        builder.create().show();

    }

//----------------------------home键 监听-----------------------------------------------

    private static final String HOME_TAG = "HomeReceiver";

    public void registerHomeReceiver(){
        IntentFilter filter = new IntentFilter();
        // Home-key presses, the recent-apps screen and screen locks all send
        // ACTION_CLOSE_SYSTEM_DIALOGS with a reason extra, which homeReceiver checks. onCreate
        // registers this receiver, and onDestroy unregisters it.
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeReceiver,filter);
    }
    public void unregisterHomeReceiver(){
        if(homeReceiver != null) {
            unregisterReceiver(homeReceiver);
        }
    }
    private BroadcastReceiver homeReceiver = new BroadcastReceiver() {
        private final String reasonKey = "reason";
        private final String recentAppsKey = "recentapps";
        private final String homeKeyKey = "homekey";
        private final String lockKey = "lock";
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.i(HOME_TAG, "onReceive: action: " + action);
            if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
                // The reason extra tells the three cases apart; any other reason, or a missing
                // one, is only logged.
                String reason = intent.getStringExtra(reasonKey);
                LogUtil.i(HOME_TAG, "reason: " + reason);
                //多任务界面为reason=recentapps，用标志位过滤重复动作
                if(recentAppsKey.equals(reason)){
                    LogUtil.i(HOME_TAG, "long press home key or activity switch");
                    // The flag stops repeated broadcasts from sending more than one report;
                    // onResume clears it.
                    if(!recentAppsPressed){
                        recentAppsPressed = true;//预防多次按下Home键
                        new StatisticsReportTask(IndexActivity.this.context).execute();
                    }
                }else if(homeKeyKey.equals(reason)){
                    LogUtil.i(HOME_TAG, "homekey");
                    // One report is sent per home-key press, and onResume then clears the flag and
                    // refreshes the index.
                    if(!homeKeyPressed) {
                        homeKeyPressed = true;
                        new StatisticsReportTask(IndexActivity.this.context).execute();
                    }
                }else if(lockKey.equals(reason)){
                    LogUtil.i(HOME_TAG, "lock");
                    // A screen lock sends no report but sets the home-key flag, so the index
                    // refreshes when the user returns.
                    homeKeyPressed = true;
                }
            }
        }
    };
}
