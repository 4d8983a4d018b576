/*
 * Shows the full magazine catalogue in a pull-to-refresh list, keeps the hosting
 * MagazinesGridViewActivity's year in step with scrolling, and can jump to the first issue of a
 * year. LoadStoreTask fetches the list through MagazineApi.fetchMagazines. Its single Boolean
 * parameter decides whether older issues are requested and whether pendingId is cleared. On
 * success it can start a download of the magazine whose id is in pendingId, replaces the rows, and
 * broadcasts the refresh action that BookShelfFragment listens for. Download callbacks flow from
 * downloadListener through handler to the adapter. Calling setPendingId before the view is built
 * decides the parameter of the first load.
 */
package com.zenmenix.weekly.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.zenmenix.weekly.ZenmenixWeekly;
import com.zenmenix.weekly.activity.MagazinesGridViewActivity;
import com.zenmenix.weekly.adapter.MagazineListAdapter2;
import com.zenmenix.weekly.api.MagazineApi;
import com.zenmenix.weekly.api2.DialogAsyncTask;
import com.zenmenix.weekly.listener.DownloadListener2;
import com.zenmenix.weekly.entity.DownloadBean;
import com.zenmenix.weekly.entity.MagazinesListBean;
import com.zenmenix.weekly.entity.MagazinesListInfo;
import com.zenmenix.weekly.prefs.AppPreferences;
import com.zenmenix.weekly.service.DownloadManager;
import com.zenmenix.weekly.service.HttpStatus;
import com.zenmenix.weekly.utils.LogUtil;
import com.zenmenix.weekly.utils.MagazineInfoUploader;
import com.zenmenix.weekly.utils.ToastUtils;
import com.zenmenix.weekly.utils.WeakHandler;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class BookStoreFragment extends Fragment {

    private PullToRefreshListView pullList;
    private MagazineListAdapter2 adapter;
    private ListView listView;
    private Context context;
    private View rootView;
    /**
     * Id of a magazine to download once the store list arrives; 0 means none.
     */
    private long pendingId;
    private final static int MSG_PROGRESS = 1;
    private final static int MSG_RELOAD = 2;

    private WeakHandler handler = new WeakHandler(this) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isAlive()) {
                return;
            }
            switch (msg.what) {
                case MSG_PROGRESS:
                    DownloadBean data = (DownloadBean) msg.obj;
                    if (data != null && adapter != null) {
                        // Progress updates are applied to the visible rows of listView, which is
                        // passed in for that purpose.
                        adapter.updateDownloadItem(data, listView);
                    }
                    break;
                case MSG_RELOAD:
                    reloadStore();
                    break;
            }
        }
    };

    private DownloadListener2 downloadListener = new DownloadListener2() {

        @Override
        public void onUpdate(DownloadBean bean) {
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
        DownloadManager.getInstance().addListener(downloadListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        context = inflater.getContext();
        if (rootView == null) {
            rootView = inflater.inflate(com.zenmenix.weekly.R.layout.fragment_store, null);
            initViews();
        } else {
            ViewGroup p = (ViewGroup) rootView.getParent();
            p.removeView(rootView);
        }
        return rootView;
    }

    private void initViews() {
        LogUtil.i("caixinfragment", "BookStoreFragment onCreateView");
        pullList = (PullToRefreshListView) rootView.findViewById(com.zenmenix.weekly.R.id.store_list);
        pullList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull passes true, so older issues are requested when online and pendingId is
                // cleared afterwards.
                new LoadStoreTask((android.app.Activity) context, false).execute(new Boolean[]{Boolean.valueOf(true)});
            }
        });
        adapter = new MagazineListAdapter2(context);
        listView = pullList.getRefreshableView();
        listView.setAdapter(adapter);
        pullList.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // keep the year shown by the activity in step with the first visible item
                if (adapter.getMagazines() != null) {
                    // firstVisibleItem is made an adapter index by leaving out the pull header (as
                    // scrollToYear adds it); the size check keeps getMagazine(firstVisibleItem)
                    // in range.
                    firstVisibleItem = Math.max(firstVisibleItem - listView.getHeaderViewsCount(), 0);
                    if (adapter.getMagazines().size() > 0 && adapter.getMagazines().size() > firstVisibleItem) {
                        // The activity's year is updated only when it differs from the year of the
                        // first visible magazine.
                        if (!((MagazinesGridViewActivity) context).getYear().equals(adapter.getMagazine(firstVisibleItem).year)) {
                            ((MagazinesGridViewActivity) context).setYear(adapter.getMagazine(firstVisibleItem).year);
                        }
                    }
                }
            }
        });
        // With a pending id the first load passes true, so the pending magazine is handled once
        // and then forgotten; otherwise false keeps pendingId untouched.
        if (pendingId != 0) {
            new LoadStoreTask((android.app.Activity) context, true).execute(new Boolean[]{Boolean.valueOf(true)});
        } else {
            new LoadStoreTask((android.app.Activity) context, true).execute(new Boolean[]{Boolean.valueOf(false)});
        }
        LogUtil.i("fragment", " Store onCreateView");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @SuppressLint("NewApi")
    public void scrollToYear(String year) {

        if (adapter != null) {
            ArrayList<MagazinesListBean> magazines = adapter.getMagazines();
            if (magazines != null && magazines.size() > 0) {
                int selection = indexOfYear(year);
                // The list header is added to the index here, and onScroll subtracts it again.
                listView.setSelection(selection + listView.getHeaderViewsCount());
            }
        }
    }

    public void reloadStore() {
        // Passing false fetches without older issues and leaves pendingId as it is.
        new LoadStoreTask((android.app.Activity) context, false).execute(new Boolean[]{Boolean.valueOf(false)});
    }

    public void refreshStore() {
        if (pullList != null) {
            pullList.setRefreshing();
            // The header is shown first so that onDataLoaded's isRefreshing check can end it when
            // the load finishes.
            new LoadStoreTask((android.app.Activity) context, false).execute(new Boolean[]{Boolean.valueOf(true)});
        }
    }

    public void setPendingId(long pendingId) {
        this.pendingId = pendingId;
    }

    class LoadStoreTask extends DialogAsyncTask {
        /**
         * Written by loadData on the background thread and read by onDataLoaded after it.
         */
        private boolean clearPending = false;

        public LoadStoreTask(Activity context, boolean showDialog) {
            super(context, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            }, false, true, showDialog);

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadData((Boolean[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onDataLoaded((MagazinesListInfo) result);
        }

        protected MagazinesListInfo loadData(Boolean... params) {
            boolean loadOld = true;
            boolean online = ZenmenixWeekly.isNetworkConnected();
            if (params != null) {
                clearPending = params[0];
            } else {
                clearPending = false;
            }
            // Worked cases: true while online gives loadOld true and keeps pendingId for
            // onDataLoaded. True while offline gives loadOld false and zeroes pendingId now, so no
            // download starts. False gives loadOld false and keeps pendingId.
            if (!online || !clearPending) {
                loadOld = false;
            }
            if (clearPending && !loadOld) {
                BookStoreFragment.this.pendingId = 0;
            }
            return MagazineApi.fetchMagazines(loadOld, AppPreferences.getInstance().getUid(), AppPreferences.getInstance().getCode());
        }

        protected void onDataLoaded(MagazinesListInfo result) {
            super.onPostExecute(result);
            if (pullList != null && pullList.isRefreshing()) {
                pullList.onRefreshComplete();
            }
            // An errorcode of 0 means success; any other code shows result.msg as a toast and
            // leaves the current list unchanged.
            if (result.errorcode == 0) {
                if (BookStoreFragment.this.pendingId != 0) {
                    MagazinesListBean bean = MagazineApi.findMagazine(BookStoreFragment.this.pendingId);
                    if (!TextUtils.isEmpty(bean.id) && !TextUtils.isEmpty(bean.cover_title)) {
                        // A download starts only when the magazine has no download element or its
                        // element has not succeeded; with no element the state stays STATE_NONE.
                        if (bean.element == null || bean.element.mStatus != HttpStatus.STATUS_SUCCESS) {
                            int state = DownloadManager.STATE_NONE;
                            if (bean.element != null) {
                                state = DownloadManager.getDownloadState(bean.element);
                            }
                            // The event is FREE_READ_CLICK when neither power nor isfree is "1",
                            // and DOWNLOAD_CLICK otherwise.
                            String eventId = !"1".equals(bean.power) && !"1".equals(bean.isfree)?
                                    "FREE_READ_CLICK" : "DOWNLOAD_CLICK";
                            adapter.startDownload(bean.element, bean.id, state, eventId, bean.cover_title);
                        }
                    }
                }
                // An empty row list keeps the current entries and sends no broadcast.
                if (result.rows != null && result.rows.size() > 0) {
                    MagazineInfoUploader.startUpload(result);
                    if (adapter != null) {
                        adapter.clear();
                        adapter.addMagazines(result.rows);
                    }
                    sendRefreshBroadcast();
                }
            } else {
                ToastUtils.showToast(BookStoreFragment.this.context, result.msg);
            }
            // Whatever the outcome, a true parameter clears pendingId here, so a pending magazine
            // is acted on at most once.
            if (clearPending) {
                BookStoreFragment.this.pendingId = 0;
            }
        }

    }

    /**
     * Returns the first index whose year equals year, or 0 when none matches. For example, with
     * years A, A, B, asking for B gives 2.
     */
    private int indexOfYear(String year) {
        for (int i = 0; i < adapter.getMagazines().size(); i++) {
            if (year.equals(adapter.getMagazines().get(i).year)) {
                return i;
            }
        }
        return 0;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.i("fragment", " Store onDestroy");
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        DownloadManager.getInstance().removeListener(downloadListener);
    }

    private void sendRefreshBroadcast() {
        // context is only set in onCreateView, so nothing is sent before the view exists.
        if (context != null) {
            Intent intent = new Intent();
            intent.setAction("\u4e66\u5e97\u754c\u9762\u5237\u65b0");
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("BookStoreFragmentScreen");
    }


    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("BookStoreFragmentScreen");
    }

}
