/*
 * Shows the signed-in user's purchase records in a list, newest first. onCreate builds the views
 * and starts RecordLoadTask only when a uid is stored. That task fetches records off the main
 * thread with the stored uid and code, then passes them to showRecords. A successful response with
 * entries is sorted and appended to the adapter. A successful empty response posts message 1 to
 * uiHandler, which swaps the list for the empty text and opens a dialog offering
 * GoodsListPayActivity or leaving. onDestroy clears and nulls uiHandler so a late result cannot
 * post to it.
 */
package com.zenmenix.weekly.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.zenmenix.weekly.R;
import com.zenmenix.weekly.adapter.PurchaseRecordAdapter;
import com.zenmenix.weekly.api.BookRecordApi;
import com.zenmenix.weekly.api2.DialogAsyncTask;
import com.zenmenix.weekly.entity.BookRecordInfo;
import com.zenmenix.weekly.entity.PurchaseRecode;
import com.zenmenix.weekly.prefs.AppPreferences;
import com.zenmenix.weekly.utils.ActivityStack;
import com.zenmenix.weekly.utils.WeakHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.Collections;
import java.util.Comparator;

public class PurchaseRecodeActivity extends BaseActivity implements View.OnClickListener {

	private Context context;
	private Dialog dialog;
	private PurchaseRecordAdapter adapter;
	private ListView listView;
	private LinearLayout backButton;
	private AppPreferences userManager;
	private String pageName = "PurchaseRecodeActivity";
	private TextView emptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_purchase);
		init(this);
	}

	private void init(Context context) {
		this.context = context;
		ActivityStack.getInstance().addActivity(this);
		listView = (ListView) findViewById(R.id.lv_purchase_recode);
		emptyView = (TextView) findViewById(R.id.tv_no_purchase_recode);
		adapter = new PurchaseRecordAdapter(context);
		listView.setAdapter(adapter);
		userManager = AppPreferences.getInstance();
		backButton = (LinearLayout) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);

		// Without a stored uid no request is made, so the list keeps its layout state and no
		// dialog appears.
		if (!TextUtils.isEmpty(userManager.getUid())) {
			new RecordLoadTask(this, true).execute(new Void[0]);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			MobclickAgent.onEvent(context, "setting_subscribeOrder_back");
			finish();
			break;

		default:
			break;
		}
	}

	class RecordLoadTask extends DialogAsyncTask {
		public RecordLoadTask(Activity act, boolean cancelable) {
			// The activity's no-op cancelListener is passed in, and the cancelable argument is
			// forwarded as the last flag.
			super(act, cancelListener, false, true, cancelable);
		}

		@Override
		protected Object doInBackground(Object... params) {
			return requestRecords((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showRecords((BookRecordInfo) result);
		}

		protected BookRecordInfo requestRecords(Void... params) {
			return BookRecordApi.fetchBookRecords(userManager.getUid(), userManager.getCode());
		}

		protected void showRecords(BookRecordInfo record) {
			// The base class receives the result first. A non-zero errorcode then leaves both the
			// list and the empty view unchanged.
			super.onPostExecute(record);
			if (record.errorcode == 0) {
				if (record.list.size() > 0) {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
					// Newest purchases first
					Collections.sort(record.list, new Comparator<Object>() {
						@Override
						public int compare(Object entity1, Object entity2) {

							return compareRecords((PurchaseRecode) entity1, (PurchaseRecode) entity2);
						}

						// Sorts descending by starttime. Comparing explicitly avoids casting a
						// subtraction of large values to int.
						public int compareRecords(PurchaseRecode entity1, PurchaseRecode entity2) {
							// Example: comparing starttimes 100 and 200 in that order returns 1,
							// so the record at 200 sorts ahead of the one at 100.
							if (entity2.starttime > entity1.starttime) {
								return 1;
							}
							if (entity2.starttime < entity1.starttime) {
								return -1;
							}
							return 0;
						}
					});
					adapter.addItems(record.list);
				} else {
					// uiHandler is null after onDestroy, so a result that arrives once the
					// activity is destroyed skips the empty-state message.
					if (uiHandler != null) {
						uiHandler.sendEmptyMessage(1);
					}
				}
			}
		}

	}

	/**
	 * Any message switches to the empty view and opens the dialog, but only while isAlive()
	 * reports true.
	 */
	WeakHandler uiHandler = new WeakHandler(this) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (isAlive()) {
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				showNoRecordDialog();
			}
		}
	};

	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
		}
	};

	/**
	 * Each call builds a fresh Dialog and stores it in dialog so both button listeners cancel the
	 * one that is shown. Both buttons also finish this activity; the second first starts
	 * GoodsListPayActivity.
	 */
	public void showNoRecordDialog() {
		if (context != null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialogview = inflater.inflate(R.layout.pop_tip_no_subscription_record, null, false);
			dialogview.findViewById(R.id.button_gotosubscriptecancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
					finish();
				}
			});
			dialogview.findViewById(R.id.button_gotosubscripte).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, GoodsListPayActivity.class);
					context.startActivity(intent);
					dialog.cancel();
					finish();
				}
			});
			dialog = new Dialog(context, R.style.verifyDialog);
			dialog.setContentView(dialogview);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setCancelable(true);
			Display display = getWindowManager().getDefaultDisplay();
			android.view.WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
			// The width leaves 120 px of the display width free, and the height is fixed at 201 dp
			// converted to pixels.
			wmlp.width = display.getWidth() - 120;
			wmlp.height = dpToPx(context, 201f);
			wmlp.gravity = Gravity.CENTER;
			wmlp.alpha = 1.0f;
			dialog.getWindow().setAttributes(wmlp);
			dialog.show();
		}
	}

	/**
	 * Rounds to the nearest pixel: at density 1.5, 201 dp is 301.5, adding 0.5 gives 302.0, and
	 * the cast yields 302.
	 */
	public static int dpToPx(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (density * dp + 0.5f);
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
		if (uiHandler != null) {
			// Dropping queued messages before nulling keeps an already posted empty-state message
			// from running after destruction.
			uiHandler.removeCallbacksAndMessages(null);
			uiHandler = null;
		}
		ActivityStack.getInstance().removeActivity(this);
		super.onDestroy();
	}
}
