/*
 * Settings screen that shows the combined size of the image cache and the magazine download
 * directory, lets the user wipe both along with stored articles, switches push delivery on or off,
 * and opens the about page. init wires the views and starts CacheSizeTask, whose result fills the
 * size label on the UI thread. Confirming the clear dialog starts ClearCacheTask, which empties
 * caches, downloads, the article table and the magazine directory off the UI thread, then resets
 * the label to 0B. The activity registers with ActivityStack in init, leaves it in onDestroy, and
 * reports page start and end to the analytics and push SDKs in onResume and onPause.
 */
package com.zenmenix.weekly.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.zenmenix.weekly.R;
import com.zenmenix.weekly.db.DaoHelper;
import com.zenmenix.weekly.entity.ArticleBean;
import com.zenmenix.weekly.prefs.AppPreferences;
import com.zenmenix.weekly.service.DownloadManager;
import com.zenmenix.weekly.utils.ActivityStack;
import com.zenmenix.weekly.utils.FileSizeUtil;
import com.zenmenix.weekly.utils.LogUtil;
import com.zenmenix.weekly.utils.MagazinePaths;
import com.zenmenix.weekly.utils.ToastUtils;
import com.zenmenix.weekly.view.MailDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

	private Context context;
	private LinearLayout backButton;
	private RelativeLayout clearLayout;
	private RelativeLayout aboutLayout;
	private CheckBox pushCheckBox;
	/**
	 * Set by CacheSizeTask on its background thread from MagazinePaths; it holds the magazine list
	 * directory whose size is added to the cache total.
	 */
	private String cachePath;
	private TextView cacheSizeText;
	private AppPreferences settings;
	private String pageName = "SettingActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_setting);
		init(this);
	}

	public void init(Context context) {
		this.context = context;
		ActivityStack.getInstance().addActivity(this);
		settings = AppPreferences.getInstance();
		backButton = (LinearLayout) findViewById(R.id.btn_back);
		pushCheckBox = (CheckBox) findViewById(R.id.zenmenix_check);
		clearLayout = (RelativeLayout) findViewById(R.id.clear_layout);
		aboutLayout = (RelativeLayout) findViewById(R.id.about_layout);
		cacheSizeText = (TextView) findViewById(R.id.text_size);
		// Placeholder shown until CacheSizeTask posts its result; the size is computed in the
		// background because it walks whole directory trees.
		cacheSizeText.setText("正在计算中...");
		new CacheSizeTask().execute();
		clearLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		backButton.setOnClickListener(this);
		// The box is set from the stored preference before the listener is attached, so this first
		// setChecked logs no event and makes no JPush call.
		pushCheckBox.setChecked(settings.isAutoPushNews());
		pushCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							MobclickAgent
									.onEvent(SettingActivity.this.context,
											"setting_commonSetting_pushOn");
						} else {
							MobclickAgent
									.onEvent(SettingActivity.this.context,
											"setting_commonSetting_pushOff");
						}
						// The choice is stored first and JPush is then resumed or stopped to match
						// it, so the saved flag and the push state agree.
						settings.setAutoPushNews(isChecked);
                        if(isChecked){
                            JPushInterface.resumePush(SettingActivity.this);
                        } else {
                            JPushInterface.stopPush(SettingActivity.this);
                        }
					}
				});
	}

	@Override
	public void onClick(View v) {
		// These are independent ifs rather than else-if, but each view id matches at most one
		// branch, so one click runs one action.
		if (v.getId() == R.id.btn_back) {
			MobclickAgent.onEvent(context, "setting_commonSetting_back");
			finish();
		}
		if (v.getId() == R.id.clear_layout) {
			showClearDialog();
		}
		if (v.getId() == R.id.about_layout) {
			MobclickAgent.onEvent(context, "setting_commonSetting_about");
			Intent intent = new Intent(this, SettingAboutActivity.class);
			this.startActivity(intent);
		}
	}

	public void showClearDialog() {
		MailDialog.MailDialogBuilder builder = new MailDialog.MailDialogBuilder(this);
		builder.setTitle("提示");
		builder.setMessage("立即清理将删除所有杂志的文章数据，确定清理？");
		// The button set through setPositiveButton carries the cancel label and only dismisses;
		// the one set through setNegativeButton carries the submit label and starts the clear.
		builder.setPositiveButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.submit,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Clearing runs in ClearCacheTask so disk and database work stays off the
						// UI thread; the dialog closes at once while the task keeps going.
						new ClearCacheTask().execute();
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	class CacheSizeTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			long fileSize = 0;
			cachePath = MagazinePaths.getInstance().getMagazineListDir();
			File cacheDir = StorageUtils.getCacheDirectory(context);
			// Only the folder walk is guarded: if it throws, its share stays zero and the magazine
			// directory is still counted.
			try {
				fileSize += FileSizeUtil.getFolderSize(cacheDir);
			} catch (Exception e) {
				e.printStackTrace();
			}
			fileSize += FileSizeUtil.getFileSize(cachePath);
			return FileSizeUtil.formatSize(fileSize);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// An empty formatted string falls back to "0B", so the label never stays on the
			// placeholder.
			if (!TextUtils.isEmpty(result)) {
				cacheSizeText.setText(result);
			} else {
				cacheSizeText.setText("0B");
			}
		}
	}

	/**
	 * Clears local content in this order: image memory cache, image disk cache, downloads, the
	 * article table, then the magazine directory on disk.
	 */
	class ClearCacheTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Disabling the row stops a second tap from opening the dialog and queuing another
			// clear while this one runs.
			clearLayout.setEnabled(false);
			cacheSizeText.setText("清理中...");
		}

		@Override
		protected Void doInBackground(Void... params) {
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().clearDiskCache();
			DownloadManager.getInstance().clearAll();
			DaoHelper<ArticleBean> daoHelper = new DaoHelper<ArticleBean>(
					ArticleBean.class);
			daoHelper.clearTable("article");
			File magazineDir = new File(MagazinePaths.getInstance()
					.getMagazineListDir());
			deleteDirectory(magazineDir);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			clearLayout.setEnabled(true);
			cacheSizeText.setText("0B");
			// Sent only after the files and the table are gone, so DownloadManager's listeners
			// refresh against the emptied state.
			DownloadManager.getInstance().notifyDeleted();
			ToastUtils.showToast(context, "清理完成");
		}

	}

	/**
	 * 递归删除指定文件夹
	 */
	private void deleteDirectory(File dir) {
		if (dir.exists()) {
			// 先重命名目录，再删除重命名后的目录
			File realDir = new File(dir.getAbsolutePath()
					+ System.currentTimeMillis());
			// The directory is first moved to its path plus the current millisecond time (for
			// example /a/list becomes /a/list123 when the clock reads 123), and only the renamed
			// copy is then emptied and deleted. If the rename does not succeed, realDir is not a
			// directory and nothing below runs.
			dir.renameTo(realDir);
			if (realDir.isDirectory()) {
				// list() returns null on an I/O error, which skips the loop; each subdirectory
				// goes through the recursive call, which renames it the same way before emptying
				// it.
				String[] files = realDir.list();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						File file = new File(realDir, files[i]);
						if (file.isDirectory()) {
							// 递归删除子目录中的文件
							deleteDirectory(file);
						} else {
							// A failed delete is only logged and the loop goes on to the remaining
							// entries.
							boolean success = file.delete();
							if (!success) {
								LogUtil.i("deleteDirectory",
										"deleteDirectory DELETE FAIL");
							}
						}
					}
				}
				// File.delete removes a directory only when it is empty, so this succeeds only if
				// every child above was removed.
				realDir.delete();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
		MobclickAgent.onPageStart(pageName);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
		MobclickAgent.onPageEnd(pageName);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		ActivityStack.getInstance().removeActivity(this);
		super.onDestroy();
	}

}
