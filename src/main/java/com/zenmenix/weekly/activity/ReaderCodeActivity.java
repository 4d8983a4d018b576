/*
 * Lets the user bind a 15-character reader code to their account, with an introduction page shown
 * in a WebView. The submit button is enabled only while the field holds text, and a tap on it
 * validates the code. If no uid is stored, the user is sent to LoginActivity, and the submission
 * resumes in onActivityResult with the returned LoginInfo. BindReaderCodeTask sends the code with
 * either the stored credentials or that LoginInfo. On success the login is persisted, three update
 * broadcasts are sent and the screen closes. Links tapped in the WebView never load inside it.
 */
package com.zenmenix.weekly.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.zenmenix.weekly.ZenmenixWeekly;
import com.zenmenix.weekly.R;
import com.zenmenix.weekly.api.ReaderCodeApi;
import com.zenmenix.weekly.api2.DialogAsyncTask;
import com.zenmenix.weekly.entity.LoginInfo;
import com.zenmenix.weekly.entity.ReaderCodeInfo;
import com.zenmenix.weekly.prefs.AppPreferences;
import com.zenmenix.weekly.utils.ActivityStack;
import com.zenmenix.weekly.utils.StringUtils;
import com.zenmenix.weekly.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;

public class ReaderCodeActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request code that routes the LoginActivity result back into submit() through
	 * onActivityResult.
	 */
	private static final int REQUEST_LOGIN = 1101;
	private Context context;
	private LinearLayout backButton;
	private Button submitButton;
	private EditText codeEdit;
	private TextView errorText;
	private String readerCode;
	private AppPreferences userManager;
	private WebView webView;
	/**
	 * Set only by a login started from this screen. queryReaderCode reads it when no uid is
	 * stored, and saveUserInfo clears it after persisting it.
	 */
	private LoginInfo loginInfo;
	private String pageName = "ReaderCodeActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_readercode);
		init(this);
	}

	private void init(Context context) {
		this.context = context;
		ActivityStack.getInstance().addActivity(this);
		userManager = AppPreferences.getInstance();
		backButton = (LinearLayout) findViewById(R.id.btn_back);
		errorText = (TextView) findViewById(R.id.tv_read_code_error);
		codeEdit = (EditText) findViewById(R.id.code_edit);
		codeEdit.addTextChangedListener(new CodeTextWatcher(R.id.code_edit));
		submitButton = (Button) findViewById(R.id.button_submit);
		webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new ReaderWebViewClient());
		// Submit starts disabled, and CodeTextWatcher toggles it as the field changes between
		// empty and non-empty.
		submitButton.setClickable(false);
		submitButton.setEnabled(false);
		// The watcher is already attached, so this prefill also enables submit. readerCodeFromLink is used
		// once and then cleared, so later openings start empty. The cursor is placed at the end of
		// the text.
		if (ZenmenixWeekly.readerCodeFromLink != null) {
			codeEdit.setText(ZenmenixWeekly.readerCodeFromLink);
			codeEdit.setSelection(ZenmenixWeekly.readerCodeFromLink.length());
			ZenmenixWeekly.readerCodeFromLink = null;
		}

		backButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		webView.loadUrl("file:///android_asset/introduction.html");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.button_submit:
			MobclickAgent.onEvent(context, "setting_rederOrder_submit");
			readerCode = codeEdit.getText().toString();
			if (validateCode()) {
				// Validation runs before the login detour, so an invalid code never triggers a
				// login. readerCode keeps its value for the later submit().
				if (userManager.getUid().equals("")) {
					Intent in = new Intent(this, LoginActivity.class);
					in.putExtra("UerLoginComeFromWhere", "duzhebianhao");
					startActivityForResult(in, REQUEST_LOGIN);
				} else {
					submit();
				}
			}
			break;
		default:
			break;
		}

	}

	private void submit() {
		// Validates again because onActivityResult calls submit() directly. The network check
		// comes after validation, so an invalid code shows its error rather than the network
		// toast.
		if (validateCode()) {
			if (!ZenmenixWeekly.isNetworkConnected()) {
				ToastUtils.showToast(context, context.getString(R.string.toast_network));
				return;
			}
			new BindReaderCodeTask(this, true).execute(new Void[0]);
		}
	}

	/**
	 * Clears the error first, then shows at most one message. Input that is blank or only spaces
	 * fails the first check. Otherwise the untrimmed length must be exactly 15, so 14 characters
	 * fail while 15 pass even if some are spaces.
	 */
	private boolean validateCode() {
		boolean valid = false;
		errorText.setText("");
		if (TextUtils.isEmpty(StringUtils.trimToEmpty(readerCode))) {
			errorText.setText("读者编号不能为空");
		} else if (readerCode.length() != 15) {
			errorText.setText("请输入15位读者编号");
		} else {
			valid = true;
		}
		return valid;
	}

	class BindReaderCodeTask extends DialogAsyncTask {

		public BindReaderCodeTask(Activity act, boolean cancelable) {
			super(act, cancelListener, true, true, cancelable);
		}

		@Override
		protected Object doInBackground(Object... params) {
			return queryReaderCode((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((ReaderCodeInfo) result);
		}

		protected ReaderCodeInfo queryReaderCode(Void... params) {
			ReaderCodeInfo codeInfo;
			// A stored uid takes priority. Otherwise loginInfo from onActivityResult supplies uid
			// and code, so this branch relies on a login having just completed here.
			if (!TextUtils.isEmpty(userManager.getUid())) {
				codeInfo = ReaderCodeApi.fetchReaderCode(readerCode, userManager.getUid(), userManager.getCode());

			} else {
				codeInfo = ReaderCodeApi.fetchReaderCode(readerCode, loginInfo.uid, loginInfo.code);

			}
			return codeInfo;
		}

		protected void handleResult(ReaderCodeInfo codeInfo) {
			super.onPostExecute(codeInfo);
			if (codeInfo.errorcode == 0) {
				// errorcode 0 alone is not success: a zero starttime or endtime in the returned
				// bean counts as a failed bind. That failure is reported with the server message,
				// or with a fallback text when the message is empty.
				if (codeInfo.readerCodeBean.starttime == 0 || codeInfo.readerCodeBean.endtime == 0) {
					if (TextUtils.isEmpty(codeInfo.msg)) {
						ToastUtils.showToast(context, "绑定读者编号失败");
					} else {
						ToastUtils.showToast(context, codeInfo.msg);
					}
				} else {
					saveUserInfo();
					broadcastUpdate();
					ToastUtils.showToast(context, "绑定读者编号成功");
					finish();
				}
			} else {
				ToastUtils.showToast(context, codeInfo.msg);
			}

		}
	}

	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
		}
	};

	/**
	 * Acts only when a login came through this screen. With an already stored uid, preferences are
	 * left unchanged.
	 */
	private void saveUserInfo() {
		if (loginInfo != null) {
			// The login time is stored as epoch milliseconds in string form.
			Date date = new Date();
			long time = date.getTime();
			userManager.setLoginTime(String.valueOf(time));
			userManager.setUid(loginInfo.uid);
			// Email and mobile are written only when non-empty, so an absent value keeps whatever
			// was stored before. The nickname is written unconditionally.
			if (!TextUtils.isEmpty(loginInfo.email)) {
				userManager.setEmail(loginInfo.email);
			}
			if (!TextUtils.isEmpty(loginInfo.mobile)) {
				userManager.setMobile(loginInfo.mobile);
			}
			userManager.setNickName(loginInfo.nickname);
			loginInfo = null;
		}

	}

	public static int dpToPx(Context context, float dp) {
		// Rounds to the nearest pixel: 10 dp at density 3.0 gives 30.5, and the cast yields 30.
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (density * dp + 0.5f);
	}

	private void broadcastUpdate() {
		if (context != null) {
			// Sends three separate broadcasts, each an action-only Intent with no extras.
			final Intent intent = new Intent();
			intent.setAction("首页popupwinow更新");
			context.sendBroadcast(intent);
			context.sendBroadcast(new Intent("商店和书架页popupwinow更新"));
			context.sendBroadcast(new Intent("通过读者编号获取到了权限"));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_LOGIN:
			// A cancelled login or missing data leaves loginInfo null, and nothing is submitted.
			if (data != null && resultCode == RESULT_OK) {
				loginInfo = (LoginInfo) data.getSerializableExtra("logininfo");
				submit();
			}
			break;
		default:
			break;
		}
	}

	class CodeTextWatcher implements TextWatcher {
		int viewId;

		public CodeTextWatcher(int viewId) {
			this.viewId = viewId;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			errorText.setText("");
			if (!TextUtils.isEmpty(codeEdit.getText().toString())) {
				submitButton.setClickable(true);
				submitButton.setEnabled(true);
				submitButton.setBackgroundColor(getResources().getColor(R.color.app_blue));
			} else {
				submitButton.setClickable(false);
				submitButton.setEnabled(false);
				submitButton.setBackgroundColor(getResources().getColor(R.color.app_gray));
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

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

	private class ReaderWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("mail://")) {
				final Intent mail = new Intent(Intent.ACTION_SENDTO);
				mail.setData(Uri.parse("mailto:service@publisher.example"));
				mail.putExtra(Intent.EXTRA_SUBJECT, " ");
				mail.putExtra(Intent.EXTRA_TEXT, " ");
				try {
					startActivity(mail);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Any other link opens ZenmenixAdActivity with a fixed page URL; the url that was
				// tapped is not used.
				Intent intent = new Intent(context, ZenmenixAdActivity.class);
				intent.putExtra("adurl", "http://mobile.publisher.example/upload/exp_video.html" + "?from=android_weekly");
				startActivity(intent);

			}
			return true;

		}
	}

	@Override
	protected void onDestroy() {
		ActivityStack.getInstance().removeActivity(this);
		super.onDestroy();
	}

}
