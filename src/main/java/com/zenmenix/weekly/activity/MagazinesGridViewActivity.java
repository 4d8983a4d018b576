/*
 * Hosts a two-page pager, with the store fragment on page 0 and the shelf fragment on page 1,
 * under a header whose buttons switch pages, open a year popup or a settings popup, and toggle a
 * delete mode on the shelf. onCreate registers a broadcast receiver, builds the views, and starts
 * loading the year list in the background. It also starts DownloadService when DownloadManager
 * reports restartable downloads. Broadcasts from other screens refresh or reload the store, leave
 * edit mode, scroll to a chosen year or close popups. Deletion goes through a confirm dialog,
 * which takes the ids in the shared ZenmenixWeekly.selectedMagazineIds set out of DownloadManager
 * and then removes their database rows and folders on a background task.
 */
package com.zenmenix.weekly.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.zenmenix.weekly.ZenmenixWeekly;
import com.zenmenix.weekly.R;
import com.zenmenix.weekly.adapter.ArticleFragmentAdapter;
import com.zenmenix.weekly.adapter.SettingAdapter;
import com.zenmenix.weekly.adapter.YearListAdapter;
import com.zenmenix.weekly.api.MagazineApi;
import com.zenmenix.weekly.db.DaoHelper;
import com.zenmenix.weekly.entity.ArticleBean;
import com.zenmenix.weekly.fragment.BookShelfFragment;
import com.zenmenix.weekly.fragment.BookStoreFragment;
import com.zenmenix.weekly.service.DownloadManager;
import com.zenmenix.weekly.service.DownloadService;
import com.zenmenix.weekly.utils.ActivityStack;
import com.zenmenix.weekly.utils.LogUtil;
import com.zenmenix.weekly.utils.MagazinePaths;
import com.zenmenix.weekly.utils.MyViewPager;
import com.zenmenix.weekly.utils.ToastUtils;
import com.zenmenix.weekly.view.MailDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class MagazinesGridViewActivity extends FragmentActivity implements View.OnClickListener {
	private ArrayList<String> years;
	private LinearLayout deleteButton;// 编辑按钮
	private RelativeLayout yearButton;// 填充年份的按钮
	private TextView yearText;// 年份的text
	/**
	 * Created lazily by showYearPopup with the sizes computed when the years loaded; the receiver,
	 * back button and back key dismiss it through this field.
	 */
	public static PopupWindow yearPopup;
	private RelativeLayout deleteLayout;// 完成的底部栏
	public BookStoreFragment storeFragment;
	private BookShelfFragment shelfFragment;
	private MyViewPager viewPager;
	private View datePopupView;
	private View settingPopupView;
	List<Fragment> fragments = new ArrayList<Fragment>();// 存放viewpager下的所有item
	/**
	 * Popup sizes are in pixels: the date pair is set once the years arrive, the setting pair in
	 * initViews.
	 */
	private int datePopupWidth = 0;
	private int datePopupHeight = 0;
	private int settingPopupWidth = 0;
	private int settingPopupHeight = 0;
	private TextView storeButton;
	private TextView shelfButton;
	private ImageView storeLine;
	private ImageView shelfLine;
	/**
	 * Tracks which page the header shows, so a tap on the tab already selected does nothing.
	 */
	private boolean inStore = true;
	/**
	 * Mirrors the edit mode last pushed to shelfFragment; the receiver and the delete button read
	 * it to decide whether to leave or enter that mode.
	 */
	private boolean editMode = false;
	/**
	 * Set by onNewIntent so that the next onResume reads the new intent's download id exactly
	 * once.
	 */
	private boolean newIntent = false;
	private LinearLayout backButton;
	private RelativeLayout settingButton;
	public static PopupWindow settingPopup;
	private Context context;
	private String tag="MagazinesGridViewActivity";
	private SettingAdapter settingAdapter;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The popups are static fields, so they outlive this activity and must be dismissed and
		// dropped before it goes away.
		if (settingPopup != null && settingPopup.isShowing()) {
			settingPopup.dismiss();
		} else if (yearPopup != null && yearPopup.isShowing()) {
			yearPopup.dismiss();
		}
		settingPopup = null;
		yearPopup = null;
		// Pairs with registerReceiver in registerActions; the receiver is registered once per
		// instance and must be unregistered once.
		unregisterReceiver(receiver);
		ActivityStack.getInstance().removeActivity(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_magazines_pager);
		ActivityStack.getInstance().addActivity(this);
		registerActions();
		context = this;
		initViews();
		// Restarts the service only when downloads are left to resume.
		if (!DownloadManager.getInstance().getRestartableDownloads().isEmpty()) {
			startService(new Intent(context, DownloadService.class));
		}
	}

	public void initViews() {
		inStore = true;
		backButton = (LinearLayout) findViewById(R.id.button_back);//返回键
		settingButton = (RelativeLayout) findViewById(R.id.button_setting);//设置按钮
		deleteButton = (LinearLayout) findViewById(R.id.button_delete);//编辑按钮
		yearButton = (RelativeLayout) findViewById(R.id.button_year);//筛选栏
		deleteLayout = (RelativeLayout) findViewById(R.id.delete_layout);//完成按钮
		backButton.setOnClickListener(this);
		settingButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		yearButton.setOnClickListener(this);
		deleteLayout.setOnClickListener(this);
		yearButton.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(View.GONE);
		deleteLayout.setVisibility(View.GONE);
		storeButton = (TextView) findViewById(R.id.button_store);
		shelfButton = (TextView) findViewById(R.id.button_shelf);
		yearText = (TextView) findViewById(R.id.text_year);
		storeLine = (ImageView) findViewById(R.id.line_store);
		shelfLine = (ImageView) findViewById(R.id.line_shelf);
		storeButton.setOnClickListener(this);
		shelfButton.setOnClickListener(this);
		// The result arrives later on the main thread; until then years is null and showYearPopup
		// returns without showing anything.
		new LoadYearsTask().execute();
		viewPager = (MyViewPager) findViewById(R.id.bookViewPager);
		storeFragment = new BookStoreFragment();
		shelfFragment = new BookShelfFragment();
		// The extra is a magazine id as a decimal string; Long.parseLong throws
		// NumberFormatException for anything else.
		String downloadId=getIntent().getStringExtra("downloadMagazineId");
		if(!TextUtils.isEmpty(downloadId)){
			storeFragment.setPendingId(Long.parseLong(downloadId));
		}
		
		// Order fixes the pages: index 0 is the store and index 1 the shelf, matching
		// setCurrentItem(0) and setCurrentItem(1) in onClick.
		fragments.add(storeFragment);
		fragments.add(shelfFragment);
		viewPager.setAdapter(new ArticleFragmentAdapter(getSupportFragmentManager(), fragments));

		// 设置按钮
		settingPopupView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popwindow_setting, null);
		ListView list = (ListView) settingPopupView.findViewById(R.id.settinglist);
		settingAdapter = new SettingAdapter(this,1);
		// Sizes in dp converted to pixels; at density 2.0 this gives 200 by 500 px.
		settingPopupWidth = dp2px(this, 100);
		settingPopupHeight = dp2px(this, 250);
		list.setAdapter(settingAdapter);
	}

	// 组件广播
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// These three actions refresh the store in place, while the login action below reloads
			// it instead.
			if (action.equals("支付成功") || action.equals("退出登陆") || action.equals("通过读者编号获取到了权限")) {
				storeFragment.refreshStore();
			}
			if (action.equals("登陆成功")) {
				storeFragment.reloadStore();
			}
			// Account changes end a delete session only when one is active, so the shelf is
			// redrawn without selection marks.
			if (editMode && (action.equals("退出登陆") || action.equals("登陆成功") || action.equals("注册成功") || action.equals("通过读者编号获取到了权限"))) {
				exitEditMode();
			}

			// The year comes from the list inside the year popup; the popup closes and the store
			// scrolls to that year, which also becomes the header text.
			if (action.equals("发送年份到列表页") && ActivityStack.getInstance().containsActivity(MagazinesGridViewActivity.class)) {
				
				if (yearPopup.isShowing()) {
					yearPopup.dismiss();
				}
				String year = intent.getStringExtra("year");
				storeFragment.scrollToYear(year);
				yearText.setText(year);
			}
			if (action.equals("发送设置选项到列表页") && ActivityStack.getInstance().containsActivity(MagazinesGridViewActivity.class)) {
				if (settingPopup.isShowing()) {
					settingPopup.dismiss();
				}
			}
			// Redraws the settings list so it reflects the current account state.
			if (action.equals("商店和书架页popupwinow更新")) {
				LogUtil.i("fresh_user", "商店 ok1");
				if (settingAdapter != null) {
					settingAdapter.notifyDataSetChanged();
					LogUtil.i("fresh_user", "商店 ok2");
				}

			}
		}

	};

	/**
	 * The header text is the only place the selected year is kept; getYear reads it back.
	 */
	public void setYear(String year) {
		yearText.setText(year);
	}

	public String getYear() {
		return yearText.getText().toString();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_back:
				MobclickAgent.onEvent(context, "shop_back");
				// Back closes an open popup first, the settings popup taking precedence; the
				// activity finishes only when neither popup is showing.
				if (settingPopup != null && settingPopup.isShowing()) {
					if (ActivityStack.getInstance().containsActivity(MagazinesGridViewActivity.class)) {
						settingPopup.dismiss();
					}
				} else if (yearPopup != null && yearPopup.isShowing()) {
					if (ActivityStack.getInstance().containsActivity(MagazinesGridViewActivity.class)) {
						yearPopup.dismiss();
					}
				} else {
					finish();
				}
				break;
			case R.id.button_setting:
				MobclickAgent.onEvent(context, "shop_setting");
				if (settingAdapter != null) {
					settingAdapter.notifyDataSetChanged();
				}
				showSettingPopup();
				break;
			case R.id.button_delete:
				MobclickAgent.onEvent(context, "book_edit");
				if (!editMode) {
					// selectedMagazineIds holds the magazines selected for deletion, so entering edit mode
					// starts with an empty selection.
					ZenmenixWeekly.selectedMagazineIds.clear();
					deleteButton.getChildAt(0).setVisibility(View.GONE);
					deleteButton.getChildAt(1).setVisibility(View.VISIBLE);
					editMode = true;
					shelfFragment.setEditMode(editMode);
					// setEditMode must come before reloadShelf so the reloaded items are drawn in
					// the new mode.
					shelfFragment.reloadShelf();
					deleteLayout.setVisibility(View.VISIBLE);
				} else {
					exitEditMode();
				}
				break;
			case R.id.button_year:
				MobclickAgent.onEvent(context, "shop_year");
				showYearPopup();
				break;
			case R.id.button_store:

				// Leaving the shelf also hides the delete bar, although editMode keeps its value
				// until the shelf tab resets it.
				if (!inStore) {
					storeLine.setImageResource(R.color.app_blue);
					shelfLine.setImageResource(R.color.app_dark_gray);
					viewPager.setCurrentItem(0);
					storeButton.setTextColor(Color.WHITE);
					shelfButton.setTextColor(context.getResources().getColor(R.color.app_gray));
					yearButton.setVisibility(View.VISIBLE);
					deleteButton.setVisibility(View.GONE);
					// 底部的完成栏不能显示
					deleteLayout.setVisibility(View.GONE);
					inStore = true;
				}
				break;
			case R.id.button_shelf:
				MobclickAgent.onEvent(context, "shop_book");
				if (inStore) {
					storeLine.setImageResource(R.color.app_dark_gray);
					shelfLine.setImageResource(R.color.app_blue);
					viewPager.setCurrentItem(1);
					storeButton.setTextColor(context.getResources().getColor(R.color.app_gray));
					shelfButton.setTextColor(Color.WHITE);
					yearButton.setVisibility(View.GONE);
					deleteButton.setVisibility(View.VISIBLE);
					deleteButton.getChildAt(0).setVisibility(View.VISIBLE);
					deleteButton.getChildAt(1).setVisibility(View.GONE);
					inStore = false;
					// The shelf is always entered in normal mode, whatever state it was left in.
					editMode = false;// 书架的状态为非编辑模式
					shelfFragment.setEditMode(editMode);
					shelfFragment.reloadShelf();
				}
				break;

			case R.id.delete_layout:
				// 删除
				if (ZenmenixWeekly.selectedMagazineIds.isEmpty()) {
					ToastUtils.showToast(context, "请选择杂志");
				} else {
					showDeleteDialog();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key when a popup was closed; otherwise the key goes to
		// the default handling, which finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (settingPopup != null && settingPopup.isShowing()) {
				if (ActivityStack.getInstance().containsActivity(MagazinesGridViewActivity.class)) {
					settingPopup.dismiss();
					return true;
				}
			} else if (yearPopup != null && yearPopup.isShowing()) {
				if (ActivityStack.getInstance().containsActivity(MagazinesGridViewActivity.class)) {
					yearPopup.dismiss();
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	// 展示年
	private void showYearPopup() {
		// Nothing is shown before the years load or when the list came back empty.
		if (years == null || years.size() == 0)
			return;
		if (ActivityStack.getInstance().containsActivity(MagazinesGridViewActivity.class)) {
			if (yearPopup == null) {
				// The focusable flag lets the popup take key and touch focus; the background
				// drawable lets a touch outside it dismiss it.
				yearPopup = new PopupWindow(datePopupView, datePopupWidth, datePopupHeight, true);
			}
			if (yearPopup.isShowing()) {
				yearPopup.dismiss();
			}
			yearPopup.setBackgroundDrawable(new BitmapDrawable());
			yearPopup.setContentView(datePopupView);
			yearPopup.showAsDropDown(yearButton, 0, 0);
		}
	}

	private void showSettingPopup() {
		if (ActivityStack.getInstance().containsActivity(MagazinesGridViewActivity.class)) {
			if (settingPopup == null) {
				// Built with the sizes from initViews; shown 40 px to the right of the settings
				// button.
				settingPopup = new PopupWindow(settingPopupView, settingPopupWidth, settingPopupHeight, true);
			}
			if (settingPopup.isShowing()) {
				settingPopup.dismiss();
			}
			settingPopup.setBackgroundDrawable(new BitmapDrawable());
			settingPopup.setContentView(settingPopupView);
			settingPopup.showAsDropDown(settingButton, 40, 0);
		}
	}

	// 退出编辑模式
	private void exitEditMode() {
		deleteButton.getChildAt(0).setVisibility(View.VISIBLE);
		deleteButton.getChildAt(1).setVisibility(View.GONE);
		deleteLayout.setVisibility(View.GONE);
		editMode = false;
		shelfFragment.setEditMode(editMode);
		shelfFragment.reloadShelf();
	}

	/**
	 * Each action string must match the one used by the sender exactly, since onReceive compares
	 * with equals.
	 */
	public void registerActions() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("发送年份到列表页");
		filter.addAction("发送设置选项到列表页");
		filter.addAction("登陆成功");
		filter.addAction("退出登陆");
		filter.addAction("支付成功");
		filter.addAction("通过读者编号获取到了权限");
		filter.addAction("商店和书架页popupwinow更新");
		filter.addAction("注册成功");
		registerReceiver(receiver, filter);
	}

	/**
	 * Example: density 1.5 and 140 dp give 210 + 0.5 = 210.5, which truncates to 210 px.
	 */
	public static int dp2px(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel.
		return (int) (density * dp + 0.5f);
	}

	// 删除下载的杂志
	private void deleteDirectory(File path, String id) {
		if (path.exists()) {
			// Renaming first frees the original path at once, so a new download into the same
			// folder does not mix with files still being removed. The result of renameTo is not
			// checked: if the rename fails, "to" does not exist and nothing below runs.
			File to = new File(path.getAbsolutePath() + System.currentTimeMillis());
			path.renameTo(to);
			if (to.isDirectory()) {
				String[] children = to.list();
				if (children != null) {
					for (int i = 0; i < children.length; i++) {
						File f = new File(to, children[i]);
						if (f.isDirectory()) {
							deleteDirectory(f, id);
						} else {
							if (!f.delete()) {
								LogUtil.i(tag, "deleteDirectory DELETE FAIL");
							}
						}
					}
				}
				// Runs only after the loop, once the directory is expected to be empty; a failure
				// here is not logged.
				to.delete();
			}
		}
	}

	public void showDeleteDialog() {
		MailDialog.MailDialogBuilder builder = new MailDialog.MailDialogBuilder(this);
		builder.setTitle("提示");
		builder.setMessage(R.string.submit_delete);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MobclickAgent.onEvent(context, "book_edit_delete");
				// Each id is parsed with Long.valueOf, so a non-numeric id throws before the
				// delete task starts.
				for (String magazineId : ZenmenixWeekly.selectedMagazineIds) {
					DownloadManager.getInstance().removeDownload(Long.valueOf(magazineId), false);
				}
				// The task copies the set in its constructor, which runs here before the clear on
				// the next line.
				new DeleteMagazinesTask(ZenmenixWeekly.selectedMagazineIds).execute();
				ZenmenixWeekly.selectedMagazineIds.clear();
				// Called after the selection is cleared, while the file deletion may still be
				// running in the background.
				DownloadManager.getInstance().notifyDeleted();
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	// 删除选中的杂志
	class DeleteMagazinesTask extends AsyncTask<Void, Void, Void> {
		private HashSet<String> pendingIds = null;

		public DeleteMagazinesTask(HashSet<String> set) {
			if (set != null) {
				// The set is copied because the caller clears ZenmenixWeekly.selectedMagazineIds right after
				// execute(); without the copy the background loop could see an empty or changing
				// set. A null set leaves pendingIds null, and nothing is deleted.
				pendingIds = new HashSet<String>(set);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (pendingIds != null) {
				Iterator<String> iterator = pendingIds.iterator();
				// One helper serves the whole run; for each id, the article rows whose
				// periodicalid matches are removed, then the magazine's folder.
				DaoHelper<ArticleBean> helper = new DaoHelper<ArticleBean>(ArticleBean.class);
				while (iterator.hasNext()) {
					String id = iterator.next();
					helper.deleteByField("periodicalid", id);
					File file = new File(MagazinePaths.getInstance().getMagazineDir(Long.parseLong(id)));
					deleteDirectory(file, id);
				}
			}
			return null;
		}
	}

	/**
	 * Fetches the years in the background and builds the year popup's content on the main thread.
	 */
	class LoadYearsTask extends AsyncTask<Void, Void, ArrayList<String>> {
		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			return MagazineApi.getYears();
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			super.onPostExecute(result);
			years = result;
			if (years == null) {
				// A null result becomes an empty list, so the popup view is still built and
				// showYearPopup returns early.
				years = new ArrayList<String>();
			}
			// 筛选栏
			datePopupView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popwindow_date, null);
			ListView list = (ListView) datePopupView.findViewById(R.id.yearlist);
			YearListAdapter adapter = new YearListAdapter(MagazinesGridViewActivity.this);
			list.setAdapter(adapter);
			adapter.addYears(years);
			if (years != null && years.size() > 0) {
				// The first year in the list becomes the default header text.
				yearText.setText(years.get(0));
			}
			datePopupWidth = dp2px(MagazinesGridViewActivity.this, 140);
			// The height is 1 dp plus 50 dp per year; three years give 151 dp, which is 302 px at
			// density 2.0 (302.5 truncated).
			datePopupHeight = dp2px(MagazinesGridViewActivity.this, (1 + 50 * years.size()));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
		// Only a new intent sets a fresh pending id; the intent from creation was handled once in
		// initViews.
		if (newIntent) {
			newIntent = false;
			String downloadId=getIntent().getStringExtra("downloadMagazineId");
			if(!TextUtils.isEmpty(downloadId)){
				storeFragment.setPendingId(Long.parseLong(downloadId));
				// The refresh makes the existing store fragment act on the new pending id.
				storeFragment.refreshStore();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		newIntent = true;
		// Replacing the intent makes getIntent in onResume return this one rather than the intent
		// from creation.
		setIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The analytics and push pause calls pair with the resume calls in onResume.
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
	}
}
