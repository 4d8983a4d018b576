/*
 * Shows one article's comment list with paged loading, and lets a signed-in user post a comment or
 * a reply, optionally shared to linked weibo accounts. CommentLoadTask fetches page pageIndex of
 * pageSize rows from CommentService and feeds the adapter. Pull-to-refresh and a posted comment
 * restart at page 1, while scrolling to the footer asks for the next page, with canLoadMore and
 * hasMore gating that. Picking a list item can set replyToId, replyUser and replyContent, which
 * CommentPublishTask folds into the sent text. An expired Sina binding starts ShareSDK
 * authorization, whose callbacks fill thirdAccount and post messages to messageHandler, which runs
 * ThirdInfoUpdateTask and then re-enables the Sina box.
 */
package com.zenmenix.weekly.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.umeng.analytics.MobclickAgent;
import com.zenmenix.weekly.R;
import com.zenmenix.weekly.adapter.CommentAdapter;
import com.zenmenix.weekly.api.CommentService;
import com.zenmenix.weekly.api.ThirdAccountService;
import com.zenmenix.weekly.api2.DialogAsyncTask;
import com.zenmenix.weekly.entity.CommentBean;
import com.zenmenix.weekly.entity.CommentInfo;
import com.zenmenix.weekly.entity.CommentResult;
import com.zenmenix.weekly.entity.ThirdAccountEntiy;
import com.zenmenix.weekly.entity.ThirdUpdateInfo;
import com.zenmenix.weekly.prefs.AppPreferences;
import com.zenmenix.weekly.utils.ActivityStack;
import com.zenmenix.weekly.utils.JsonUtils;
import com.zenmenix.weekly.utils.NetworkUtil;
import com.zenmenix.weekly.utils.ToastUtils;
import com.zenmenix.weekly.utils.WeakHandler;
import com.zenmenix.weekly.view.MailDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as its own click, item-click and PlatformActionListener, so the platform callbacks at the
 * end of the class reach the same instance whose thirdAccount and messageHandler they use.
 */
public class TopnewsCommentActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, PlatformActionListener {
	protected static final String TAG = "TopnewsCommentActivity";
	private Context context;
	private CommentService commentService;
	private PullToRefreshListView listView;
	private ListView listContent;
	private ProgressBar loadingProgress;
	private CommentAdapter adapter;
	private View footerView;
	private Button publishButton;
	private EditText commentInput;
	private CheckBox sinaCheckBox;
	private CheckBox tencentCheckBox;
	private ProgressBar footerProgress;
	private TextView footerText;
	private LinearLayout backButton;
	private String commentId;
	private String commentSource;
	private String content;
	private String pageName = "TopnewsCommentActivity";
	/**
	 * Rows asked for per request; a page with fewer rows than this is taken as the last one.
	 * pageIndex is 1-based and only the scroll listener advances it.
	 */
	private int pageSize = 20;
	private int pageIndex = 1;
	/**
	 * Static, so the press point is shared by every instance; only the touch listener writes it on
	 * ACTION_DOWN and reads it on ACTION_UP.
	 */
	private static float touchDownX = 0, touchDownY = 0;
	/**
	 * Zero means a plain comment; a positive id makes sendComment append the quoted reply and send
	 * the id along.
	 */
	private int replyToId = 0;
	/**
	 * Message codes posted by the platform callbacks and ThirdInfoUpdateTask, handled by
	 * messageHandler.
	 */
	private static final int MSG_AUTH_CANCEL = 3;
	private static final int MSG_AUTH_ERROR = 4;
	private static final int MSG_AUTH_SUCCESS = 5;
	private static final int MSG_UPDATE_BINDING = 6;
	private AppPreferences userSession;
	/**
	 * Filled by onComplete and uploaded by ThirdInfoUpdateTask; later authorizations overwrite its
	 * fields, and fromId keeps its old value for a platform name not matched in onComplete.
	 */
	private ThirdAccountEntiy thirdAccount = new ThirdAccountEntiy();
	/**
	 * When true, the next load result clears the adapter before adding rows. canLoadMore is false
	 * while a load is pending and true after any result. hasMore turns false once a short, failed
	 * or empty page arrives.
	 */
	private boolean isRefreshing = false;
	private boolean canLoadMore = false;
	private boolean hasMore = true;
	/**
	 * Set in onPreExecute and cleared in onSendResult, so a second tap on publish during a send
	 * only shows a toast.
	 */
	private boolean isPublishing = false;
	private String replyContent, replyUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userSession = AppPreferences.getInstance();
		ActivityStack.getInstance().addActivity(this);
		View view = createView(this);

		setContentView(view);
		Intent intent = getIntent();
		commentId = intent.getStringExtra("ex_comment_id");
		commentSource = intent.getStringExtra("ex_comment_source");
		commentService = new CommentService();
		// First load: page 1 with isRefreshing false, into an empty adapter.
		new CommentLoadTask(this, false).execute(new Boolean[] { true });
	}

	/** Reloads the list from page 1, as a pull does and a posted comment does. */
	private void reloadFirstPage() {
		isRefreshing = true;
		// Restarts from page 1 and blocks scroll paging until the result arrives, so the two
		// loads cannot overlap.
		pageIndex = 1;
		canLoadMore = false;
		new CommentLoadTask(TopnewsCommentActivity.this, false)
				.execute(new Boolean[] { true });
		// These run after execute() but before the result, because onPostExecute is delivered
		// later on the same UI thread that runs this method.
		footerText.setText("正在加载...");
		hasMore = true;
	}

	public View createView(Context context) {
		this.context = context;
		View view = LayoutInflater.from(this).inflate(
				R.layout.view_topnews_comments_list, null);
		backButton = (LinearLayout) view.findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		listView = (PullToRefreshListView) view
				.findViewById(R.id.listview_topnews_comments);
		// The inner ListView carries the adapter, footer and listeners; the pull-to-refresh
		// wrapper supplies the pull gesture and onRefreshComplete.
		listContent = listView.getRefreshableView();
		adapter = new CommentAdapter(TopnewsCommentActivity.this);
		listContent.setFooterDividersEnabled(false);
		listContent.setHeaderDividersEnabled(false);
		listContent.setAdapter(adapter);
		listContent.setOnItemClickListener(this);
		// Hidden until the first load result arrives; loadingProgress shows meanwhile.
		listContent.setVisibility(View.GONE);
		loadingProgress = (ProgressBar) view
				.findViewById(R.id.pb_loading_progress);
		sinaCheckBox = (CheckBox) view.findViewById(R.id.checkBox_sina);
		tencentCheckBox = (CheckBox) view.findViewById(R.id.checkBox_tecent);
		publishButton = (Button) view.findViewById(R.id.button_comment_publish);
		publishButton.setOnClickListener(this);
		commentInput = (EditText) view.findViewById(R.id.edittext_topnews_comments);
		commentInput.setHint("发表评论");
		commentInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		tencentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Passes 1 for the Tencent box, the same number as shareMode 1; an expired account
				// just undoes the check with a toast, while the Sina box offers re-authorization.
				if (isChecked && !CommentService.isThirdAccountValid(1,true)) {
					tencentCheckBox.setChecked(false);
					ToastUtils.showToast(context, "账号信息已过期");
				}
			}
		});
		sinaCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The box is unchecked first; if re-authorization and the binding update succeed,
				// MSG_UPDATE_BINDING checks it again.
				if (isChecked && !CommentService.isThirdAccountValid(2,true)) {
					sinaCheckBox.setChecked(false);
					showExpiredAccountDialog();
				}
			}
		});
		footerView = LayoutInflater.from(this).inflate(
				R.layout.pull_to_refresh_footer2, null);
		footerText = (TextView) footerView.findViewById(R.id.text_footerview);
		footerProgress = (ProgressBar) footerView
				.findViewById(R.id.progress_footerview);
		listContent.addFooterView(footerView);
		// Kept invisible until the first result, which makes it visible.
		footerView.setVisibility(View.INVISIBLE);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				reloadFirstPage();
			}
		});
		// A horizontal swipe to the right closes the page
		listContent.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchDownX = event.getX();
					touchDownY = event.getY();
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					float x = event.getX();
					float y = event.getY();
					float dx = x - touchDownX;
					float dy = y - touchDownY;
					// Example: down at (100, 200), up at (180, 230) gives dx 80 and dy 30, which
					// closes the page; a leftward or mostly vertical move does not.
					if (dx > 50 && Math.abs(dy) < 50) {
						finish();
						overridePendingTransition(R.anim.left_in, R.anim.right_out);
					}
				}
				// Returning false leaves the event to the list, so scrolling and item clicks still
				// work alongside the swipe check.
				return false;
			}
		});
		listContent.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// totalItemCount includes the footer row, so this holds once the footer is on
				// screen.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					if (hasMore && canLoadMore) {
						// Cleared before the task starts so further onScroll calls while the
						// footer stays visible cannot start another request; onCommentsResult sets
						// it back.
						canLoadMore = false;
						// Clearing isRefreshing makes the result append to the rows already shown
						// instead of replacing them.
						isRefreshing = false;
						pageIndex++;
						new CommentLoadTask(TopnewsCommentActivity.this, false)
								.execute(new Boolean[] { true });
					}
				}
			}
		});
		// The Sina box appears only when isThirdAccountValid(2, false) passes; MSG_UPDATE_BINDING
		// reruns this after a new binding.
		updateSinaCheckBox();
		return view;
	}

	private void updateSinaCheckBox() {
		if (CommentService.isThirdAccountValid(2,false))
			sinaCheckBox.setVisibility(View.VISIBLE);
		else
			sinaCheckBox.setVisibility(View.GONE);
	}

	/**
	 * Returns at once when NetworkUtil reports no network; otherwise registers this activity for
	 * callbacks, turns SSO off and requests user info, whose outcome arrives through onComplete,
	 * onError or onCancel with ACTION_USER_INFOR.
	 */
	private void authorizePlatform(Platform plat) {
		if (!NetworkUtil.isNetworkAvailable(this, true)) {
			return;
		}
		if (plat != null) {
			// 设置分享事件回调
			plat.setPlatformActionListener(this);
			plat.SSOSetting(false);
			plat.showUser(null);
		}
	}

	public void showExpiredAccountDialog() {
		MailDialog.MailDialogBuilder myBuilder = new MailDialog.MailDialogBuilder(
				TopnewsCommentActivity.this);
		myBuilder.setTitle("提示");
		myBuilder.setMessage("您绑定的的第三方账号已过期，是否重新授权？");
		myBuilder.setPositiveButton("重新授权", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
				// Clears the platform's saved account before authorizing again.
				ShareSDK.initSDK(context);
				Platform plat = new SinaWeibo(context);
				/** 移除授权 */
				plat.removeAccount();
				authorizePlatform(plat);
			}
		});
		myBuilder.setNegativeButton("取消授权", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		myBuilder.create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i("jdoe", "keyCode==" + keyCode);
		// Any key, not only back, drops a pending reply target, so the next post is a plain
		// comment.
		replyToId = 0;
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Log.i("jdoe", "KEYCODE_BACK");
			finish();
			ret = true;
			break;
		}
		// Back is consumed here; other keys fall through to the default handling.
		return (ret || super.onKeyDown(keyCode, event));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// getCurrentFocus() is null when no view has focus; the empty catch absorbs the
			// resulting exception so finish() still runs.
			try {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						getCurrentFocus().getApplicationWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception e) {
			}
			finish();
			break;
		case R.id.button_comment_publish:
			// A blank or whitespace-only uid counts as not signed in; the dialog's second button
			// opens LoginActivity with setting_flag.
			if (userSession.getUid().trim().length()<1) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("用户登录提示");
				builder.setMessage("您还没有登录,请先登录帐号再评论");
				builder.setPositiveButton("以后再说",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
				builder.setNegativeButton("马上登录",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent();
								intent.putExtra("setting_flag", "setting_account");
								intent.setClass(context, LoginActivity.class);
								context.startActivity(intent);
								dialog.cancel();
							}
						});
				builder.show();
			} else {
				content = commentInput.getText().toString();
				if (TextUtils.isEmpty(content)) {
					ToastUtils.showToast(this, "输入内容不能为空");
				} else {
					// isPublishing stays true from onPreExecute until the result, so only one send
					// runs at a time.
					if (!isPublishing)
						new CommentPublishTask(this, false)
								.execute(new Boolean[] { true });
					else
						ToastUtils.showToast(context, "评论发送中");
				}
			}
			break;
		default:
			break;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int position,
			long id) {
		// A tap on the footer returns its null data object, which showCommentMenu rejects.
		CommentBean comment = (CommentBean) parent.getItemAtPosition(position);
		showCommentMenu(comment);
	}

	private void showCommentMenu(final CommentBean comment) {
		if (comment == null) {
			Log.i(TAG, "没有评论项");
			return;
		}
		Log.i(TAG, "CommentBean : " + comment.toString());
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final String[] menu = { "回复", "复制" };
		builder.setTitle("请选择");
		builder.setItems(menu, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(commentInput, 0);
					// Only records the target and opens the keyboard; the reply goes out on the
					// next publish, and onKeyDown or a successful send resets replyToId.
					replyToId = comment.commentId;
					replyContent = comment.commentContent;
					replyUser = comment.userName;
					break;
				case 1:
					copyToClipboard(comment.commentContent);
					break;

				default:
					break;
				}
			}
		});
		builder.show();
	}

	/**
	 * Writes the bitmap as a quality-100 JPEG to path; if the file can't be opened it returns,
	 * while other I/O errors are only printed.
	 */
	public void saveBitmap(String path, Bitmap bitmap) {
		File f = new File(path);
		try {
			f.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	private void copyToClipboard(String from) {
		ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		cmb.setText(from);
	}

	/**
	 * Returns null when encoding throws.
	 */
	public String urlEncode(String str) {
		String comment = null;
		try {
			comment = URLEncoder.encode(str, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.e("asmith", "comment=" + comment);
		return comment;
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

	/**
	 * Runs the UI side of authorization; when isAlive() is false it drops every queued message
	 * instead.
	 */
	WeakHandler messageHandler = new WeakHandler(this) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (isAlive()) {
				switch (msg.what) {
				case MSG_AUTH_CANCEL:
					Toast.makeText(context, R.string.auth_cancel,
							Toast.LENGTH_SHORT).show();
					break;
				case MSG_AUTH_ERROR:
					Toast.makeText(context, R.string.auth_error,
							Toast.LENGTH_SHORT).show();
					break;
				case MSG_AUTH_SUCCESS:
					Toast.makeText(context, "授权成功，正在更新绑定账号信息",
							Toast.LENGTH_SHORT).show();
					// Runs with its progress dialog shown, uploading the thirdAccount that
					// onComplete just filled.
					new ThirdInfoUpdateTask(TopnewsCommentActivity.this, true)
							.execute(new Boolean[0]);
					break;
				case MSG_UPDATE_BINDING:
					updateSinaCheckBox();
					// setChecked(true) fires the Sina listener again, so the box stays checked
					// only if isThirdAccountValid(2, true) now passes.
					sinaCheckBox.setChecked(true);
					break;
				default:
					break;
				}
			} else {
				messageHandler.removeCallbacksAndMessages(null);
			}
		}
	};

	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
		}
	};

	/**
	 * Uploads thirdAccount; doInBackground and onPostExecute only cast and forward, and
	 * onUpdateResult calls the base onPostExecute before reading err_code.
	 */
	class ThirdInfoUpdateTask extends DialogAsyncTask {
		public ThirdInfoUpdateTask(Activity activity, boolean showDialog) {
			super(activity, cancelListener, true, true, showDialog);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchUpdateInfo((Boolean[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onUpdateResult((ThirdUpdateInfo) result);
		}

		protected ThirdUpdateInfo fetchUpdateInfo(Boolean... flag) {
			return ThirdAccountService.updateThirdAccount(thirdAccount);
		}

		protected void onUpdateResult(ThirdUpdateInfo result) {
			super.onPostExecute(result);
			// err_code 0 posts MSG_UPDATE_BINDING; 1007 gets its own toast; any other code shows
			// err_msg, or a generic message when that is empty.
			if (result.err_code == 0) {
				if (messageHandler != null)
					messageHandler.sendEmptyMessage(MSG_UPDATE_BINDING);
			} else if (result.err_code == 1007)
				ToastUtils.showToast(context, "重新授权的账号和绑定的第三方账号不一致");
			else {
				if (TextUtils.isEmpty(result.err_msg))
					ToastUtils.showToast(context, "更新授权信息失败,请稍后重试");
				else
					ToastUtils.showToast(context, result.err_msg);
			}
		}

	}

	class CommentLoadTask extends DialogAsyncTask {
		public CommentLoadTask(Activity activity, boolean showDialog) {
			super(activity, cancelListener, true, true, showDialog);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchComments((Boolean[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onCommentsResult((CommentInfo) result);
		}

		/**
		 * Reads pageIndex and pageSize when the background work runs, so the value set just before
		 * execute() is what the request asks for.
		 */
		protected CommentInfo fetchComments(Boolean... refresh) {
			return commentService.getComments(commentSource, commentId,
					String.valueOf(pageIndex), String.valueOf(pageSize));
		}

		protected void onCommentsResult(CommentInfo result) {
			super.onPostExecute(result);
			loadingProgress.setVisibility(View.GONE);
			if (listView != null && listContent != null) {
				listContent.setVisibility(View.VISIBLE);
				listView.onRefreshComplete();
			}

			footerView.setVisibility(View.VISIBLE);
			footerProgress.setVisibility(View.VISIBLE);
			// Re-enabled on every result, failed ones included; hasMore then decides whether
			// scrolling loads again.
			canLoadMore = true;
			ArrayList<CommentBean> rows = null;
			if (result == null) {
				ToastUtils.showToast(TopnewsCommentActivity.this,
						"网络连接失败，请尝试连接网络后再试");
			} else {
				rows = result.rows;
			}
			if (result != null && !result.equals("") && result.success) {
				if (result != null && result.success) {
					listView.setVisibility(View.VISIBLE);
					// Null or short rows mark the last page.
					if (rows == null || (rows != null && rows.size() < pageSize)) {
						hasMore = false;
						footerText.setText("没有更多内容...");
						footerProgress.setVisibility(View.GONE);
					}
					// A pull or a post set isRefreshing, so page 1 replaces the old rows rather
					// than adding to them.
					if (isRefreshing) {
						adapter.clearComments();
					}
					// A list shorter than one page is reloaded from scratch
					boolean shorterThanPage = (adapter.getCount() < pageSize) ? true : false;
					if (shorterThanPage) {
						adapter.clearComments();
					}
				} else {
					if (pageIndex == 1) {
						listView.setVisibility(View.INVISIBLE);
					}
				}
			} else {
				// A null result or success false also ends paging; only a pull or a post resets
				// hasMore.
				hasMore = false;
				footerText.setText("没有更多内容...");
				footerProgress.setVisibility(View.GONE);
			}
			adapter.addComments(rows);
			adapter.notifyDataSetChanged();
		}
	}

	class CommentPublishTask extends DialogAsyncTask {
		/**
		 * 0 shares nowhere, 1 to the Tencent box's account, 2 to Sina, 3 to both; chosen from the
		 * check boxes in onPreExecute, on the UI thread before the background send.
		 */
		private int shareMode = 0;

		public CommentPublishTask(Activity activity, boolean showDialog) {
			super(activity, cancelListener, true, true, showDialog);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return sendComment((Boolean[]) params);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isPublishing = true;
			if (tencentCheckBox.isChecked() && sinaCheckBox.isChecked()) {
				shareMode = 3;
			} else if (tencentCheckBox.isChecked()) {
				shareMode = 1;
			} else if (sinaCheckBox.isChecked()) {
				shareMode = 2;
			} else {
				shareMode = 0;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			onSendResult((CommentResult) result);
		}

		protected CommentResult sendComment(Boolean... flag) {

			String send_comment_content = "";
			if (replyToId > 0) {
				// Example: content "yes", replyUser "u1" and replyContent "hi" send "yes//@u1:hi".
				send_comment_content = content + "//@" + replyUser + ":" + replyContent;
			} else {
				send_comment_content = content;
			}
			// Uid, code and nickname are read from AppPreferences when the send runs.
			return CommentService.publishComment(commentSource, commentId,
					send_comment_content, userSession.getUid(),
					userSession.getCode(), userSession.getNickName(),
					String.valueOf(replyToId), shareMode);
		}

		protected void onSendResult(CommentResult result) {
			super.onPostExecute(result);
			isPublishing = false;
			if (result.errorcode == 0) {
				if (result.success) {
					// Clears the reply target and reloads page 1 so the new comment shows; the
					// input is emptied only on success, so text from a failed send stays for a
					// retry.
					replyToId = 0;
					reloadFirstPage();
					commentInput.setText("");
					ToastUtils.showToast(TopnewsCommentActivity.this, "发送成功");
				} else {
					if (TextUtils.isEmpty(result.message))
						ToastUtils.showToast(TopnewsCommentActivity.this,
								"发送失败");
					else
						ToastUtils.showToast(TopnewsCommentActivity.this,
								result.message);
				}
			} else {
				// A non-zero errorcode shows the generic failure toast and ignores result.message.
				ToastUtils.showToast(TopnewsCommentActivity.this, "发送失败");
			}

		}

	}

	@Override
	public void onCancel(Platform plat, int action) {
		// Only user-info requests, the kind authorizePlatform starts, are reported.
		if (action == Platform.ACTION_USER_INFOR && messageHandler != null) {
			messageHandler.sendEmptyMessage(MSG_AUTH_CANCEL);
		}
	}

	@Override
	public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
		// The platform name decides fromId: TencentWeibo gives "1", SinaWeibo "2", QQ "3". For
		// Tencent, userId is replaced by the response's name field while openid keeps the stored
		// user id.
		String userplatform = plat.getDb().getPlatformNname();
		if (action == Platform.ACTION_USER_INFOR) {
			thirdAccount.portrait = plat.getDb().getUserIcon();
			thirdAccount.nickname = plat.getDb().getUserName();
			thirdAccount.expiretime = String.valueOf(plat.getDb()
					.getExpiresTime());
			thirdAccount.stoken = plat.getDb().getToken();
			thirdAccount.userId = plat.getDb().getUserId();
			thirdAccount.openid = plat.getDb().getUserId();
			thirdAccount.userlink = plat.getDb().get("snsUserUrl");
			thirdAccount.userinfo = JsonUtils.mapToJsonString(res);
			if (userplatform.equals("TencentWeibo")) {
				thirdAccount.userId = (String) res.get("name");
				thirdAccount.fromId = "1";
			}
			if (userplatform.equals("SinaWeibo")) {
				thirdAccount.fromId = "2";
			}
			if (userplatform.equals("QQ")) {
				thirdAccount.fromId = "3";
			}
			// Posting to messageHandler moves the toast and the update task onto the handler's
			// thread.
			if (messageHandler != null)
				messageHandler.sendEmptyMessage(MSG_AUTH_SUCCESS);
		}
	}

	@Override
	public void onError(Platform plat, int action, Throwable t) {
		if (action == Platform.ACTION_USER_INFOR && messageHandler != null) {
			messageHandler.sendEmptyMessage(MSG_AUTH_ERROR);
		}
	}
}
