/*
 * Shows the magazines on the user's shelf in a pull-to-refresh list and keeps that list current.
 * Every load goes through LoadShelfTask, whose result either replaces the adapter's rows or clears
 * them. A load starts when the view is first built, on a pull, on a reload message, and on several
 * broadcasts. Progress and delete callbacks from DownloadManager go through downloadListener,
 * which posts them as messages to handler; handler then updates the adapter or reloads. The
 * listener is added in onCreate and removed in onDestroy, while the broadcast receiver is
 * registered in initViews and unregistered in onDestroy.
 */
package com.zenmenix.weekly.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenmenix.weekly.adapter.BookShelfAdapter;
import com.zenmenix.weekly.api.MagazineApi;
import com.zenmenix.weekly.api2.DialogAsyncTask;
import com.zenmenix.weekly.listener.DownloadListener2;
import com.zenmenix.weekly.entity.DownloadBean;
import com.zenmenix.weekly.entity.MagazinesListInfo;
import com.zenmenix.weekly.service.DownloadManager;
import com.zenmenix.weekly.utils.LogUtil;
import com.zenmenix.weekly.utils.WeakHandler;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;

public class BookShelfFragment extends Fragment {
    /**
     * Message codes for handler: MSG_PROGRESS carries a DownloadBean in obj, and MSG_RELOAD
     * carries nothing.
     */
    private final static int MSG_PROGRESS = 1;
    private final static int MSG_RELOAD = 2;
    private PullToRefreshListView pullList;
    private BookShelfAdapter adapter;
    private ListView listView;
    private Context context;
    private View rootView;
    /**
     * Set to true by the store-refresh broadcast and to false by the four login-related
     * broadcasts; onDataLoaded only ends the pull animation while it is true.
     */
    boolean autoRefresh = true;
    /**
     * Read by loadData to choose which shelf API to call.
     */
    boolean editMode = false;

    private WeakHandler handler = new WeakHandler(this) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages are dropped whenever isAlive() reports false.
            if (!isAlive()) {
                return;
            }
            switch (msg.what) {
                case MSG_PROGRESS:
                    DownloadBean data = (DownloadBean) msg.obj;
                    if (data != null && adapter != null) {
                        adapter.updateDownloadProgress(data, listView);
                    }
                    break;
                case MSG_RELOAD:
                    reloadShelf();
                    break;
            }
        }
    };

    private DownloadListener2 downloadListener = new DownloadListener2() {

        @Override
        public void onUpdate(DownloadBean bean) {
            // onDestroy sets handler to null, so callbacks that arrive after it are ignored.
            if (handler != null) {
                Message msg = handler.obtainMessage();
                msg.obj = bean;
                msg.what = MSG_PROGRESS;
                handler.sendMessage(msg);
            }
        }

        @Override
        public void onDelete() {
            if (handler != null) {
                Message msg = handler.obtainMessage();
                msg.what = MSG_RELOAD;
                handler.sendMessage(msg);
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is tied to the fragment's lifetime, not its view's: it is added here and
        // removed in onDestroy.
        DownloadManager.getInstance().addListener(downloadListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = inflater.getContext();
        // The inflated view is kept when the view is recreated. On a later call it is detached
        // from its old parent before being returned again, so initViews (with receiver
        // registration and the first load) runs only once.
        if (rootView == null) {
            rootView = inflater.inflate(com.zenmenix.weekly.R.layout.fragment_book, null);
            initViews();
        } else {
            ViewGroup p = (ViewGroup) rootView.getParent();
            p.removeView(rootView);
        }
        return rootView;
    }

    private void initViews() {
        LogUtil.i("caixinfragment", "BookShelfFragment onCreateView");
        registerReceivers();
        pullList = (PullToRefreshListView) rootView.findViewById(com.zenmenix.weekly.R.id.store_list);
        pullList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // loadData ignores its parameters, so the "0" passed here has no effect on the
                // request.
                new LoadShelfTask((android.app.Activity) context, false).execute(new String[]{"0"});
            }
        });

        adapter = new BookShelfAdapter(context);
        listView = pullList.getRefreshableView();
        // The two true flags pause image loading while the list is being dragged or flung.
        pullList.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        listView.setAdapter(adapter);
        new LoadShelfTask((android.app.Activity) context, false).execute(new String[]{"0"});
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    public void reloadShelf() {
        // An empty parameter array behaves the same as {"0"}, because loadData does not read it.
        new LoadShelfTask((android.app.Activity) context, false).execute(new String[0]);
    }

    /**
     * Switches the adapter into or out of edit mode and clears its rows, and pull-to-refresh is
     * disabled while editing. No load is started here, so the list stays empty until the next
     * LoadShelfTask finishes.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if (adapter != null) {
            adapter.setEditMode(editMode);
            adapter.clear();
        }
        if (pullList != null && pullList.getRefreshableView() != null) {
            if (editMode) {
                pullList.setMode(PullToRefreshBase.Mode.DISABLED);
            } else {
                pullList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
        }
    }

    //加载书架信息
    class LoadShelfTask extends DialogAsyncTask {

        public LoadShelfTask(Activity context, boolean showDialog) {
            super(context, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            }, false, true, false);

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadData((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onDataLoaded((MagazinesListInfo) result);
        }

        protected MagazinesListInfo loadData(String... params) {
            // In edit mode the task calls getShelfMagazines; otherwise it calls
            // getMagazinesByType("shelf").
            return editMode ? MagazineApi.getShelfMagazines() : MagazineApi.getMagazinesByType("shelf");
        }

        protected void onDataLoaded(MagazinesListInfo result) {
            // onPostExecute is routed here, so the base class's onPostExecute is run first before
            // the list is updated.
            super.onPostExecute(result);
            if (autoRefresh && pullList != null && pullList.isRefreshing()) {
                pullList.onRefreshComplete();
            }
            if (adapter != null) {
                // A null result or null rows clears the list instead of keeping stale entries.
                if (result != null && result.rows != null) {
                    adapter.replaceMagazines(result.rows);
                } else {
                    adapter.clear();
                }
            }
        }

    }

    public void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        // This is the action that BookStoreFragment.sendRefreshBroadcast sends after a successful
        // store load.
        intentFilter.addAction("\u4e66\u5e97\u754c\u9762\u5237\u65b0");
        intentFilter.addAction("\u9000\u51fa\u767b\u9646");
        intentFilter.addAction("\u767b\u9646\u6210\u529f");
        intentFilter.addAction("\u901a\u8fc7\u8bfb\u8005\u7f16\u53f7\u83b7\u53d6\u5230\u4e86\u6743\u9650");
        intentFilter.addAction("\u6ce8\u518c\u6210\u529f");
        // The receiver is registered on the inflater's context, and the same context unregisters
        // it in onDestroy.
        context.registerReceiver(receiver, intentFilter);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The store-refresh action reloads directly and re-enables completion of the pull
            // animation.
            if (action.equals("\u4e66\u5e97\u754c\u9762\u5237\u65b0")) {
                autoRefresh = true;
                new LoadShelfTask((android.app.Activity) BookShelfFragment.this.context, false).execute(new String[]{"0"});
            }
            if (action.equals("\u9000\u51fa\u767b\u9646") || action.equals("\u767b\u9646\u6210\u529f") ||
                    action.equals("\u6ce8\u518c\u6210\u529f") || action.equals("\u901a\u8fc7\u8bfb\u8005\u7f16\u53f7\u83b7\u53d6\u5230\u4e86\u6743\u9650")) {
                autoRefresh = false;
                // setRefreshing shows the pull header, and through the OnRefreshListener set in
                // initViews this starts a load.
                pullList.setRefreshing();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        context.unregisterReceiver(receiver);
        if (handler != null) {
            // Pending messages are removed before handler is cleared, so no queued progress or
            // reload message runs after destruction.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        DownloadManager.getInstance().removeListener(downloadListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("BookShelfFragmentScreen");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("BookShelfFragmentScreen");
    }
}
