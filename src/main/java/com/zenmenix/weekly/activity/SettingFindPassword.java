/*
 * Password recovery screen: the user enters an account, it is checked locally, and a verification
 * code is requested from the server; on success the activity opens ResetPasswordActivity with the
 * same account and closes itself. AccountTextWatcher keeps the find button disabled while the
 * input is empty. VerifyCodeTask makes the network call and reports through the WeakHandler, which
 * either shows the error in errorText or does the navigation. onDestroy clears and nulls the
 * handler, so results that arrive after the screen is gone are dropped.
 */
package com.zenmenix.weekly.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.zenmenix.weekly.R;
import com.zenmenix.weekly.api.VerifyCodeApi;
import com.zenmenix.weekly.api2.DialogAsyncTask;
import com.zenmenix.weekly.entity.VerifyCodeInfo;
import com.zenmenix.weekly.utils.ActivityStack;
import com.zenmenix.weekly.utils.FormValidator;
import com.zenmenix.weekly.utils.StringUtils;
import com.zenmenix.weekly.utils.ToastUtils;
import com.zenmenix.weekly.utils.WeakHandler;
import com.umeng.analytics.MobclickAgent;

public class SettingFindPassword extends BaseActivity implements View.OnClickListener {

	private Context context;
	private LinearLayout backButton;
	private EditText accountEdit;
	private Button findButton;
	/**
	 * Read from the edit box in requestVerifyCode and reused both for the request and as the
	 * "account" extra given to ResetPasswordActivity.
	 */
	private String account;
	private TextView errorText;
	protected static final int MSG_CODE_SENT = 2;
	protected static final int MSG_ERROR = 3;
	private String pageName = "SettingFindPassword";

	WeakHandler handler = new WeakHandler(this) {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages that arrive once the activity is no longer alive are skipped, so no toast,
			// navigation or text update runs on a dead screen.
			if (!isAlive())
				return;
			switch (msg.what) {

			case MSG_CODE_SENT:
				ToastUtils.showToast(SettingFindPassword.this.context, "验证码已发送");
				Intent intent = new Intent(SettingFindPassword.this.context, ResetPasswordActivity.class);
				// The reset screen gets the exact string that was validated and sent, not a fresh
				// read of the edit box.
				intent.putExtra("account", account);
				startActivity(intent);
				finish();
				break;
			case MSG_ERROR:
				if (msg.obj != null) {
					errorText.setText(msg.obj.toString());
				}
				break;

			default:
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_findpwd);
		init(this);
	}

	private void init(Context context) {
		this.context = context;
		ActivityStack.getInstance().addActivity(this);
		backButton = (LinearLayout) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		errorText = (TextView) findViewById(R.id.tv_account_error);
		accountEdit = (EditText) findViewById(R.id.account_edit);
		accountEdit.addTextChangedListener(new AccountTextWatcher(
				R.id.account_edit));
		findButton = (Button) findViewById(R.id.button_findpwd);
		findButton.setClickable(false);
		findButton.setEnabled(false);
		findButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			MobclickAgent.onEvent(context, "findPWD_back");
			finish();
			break;
		case R.id.button_findpwd:
			MobclickAgent.onEvent(context, "setting_findPWD");
			requestVerifyCode();
			break;
		default:
			break;
		}

	}

	private void requestVerifyCode() {
		account = accountEdit.getText().toString();
		// Only a locally valid account starts a request; otherwise checkAccount has already put
		// the reason in errorText.
		if (checkAccount(account)) {
			new VerifyCodeTask(this, true).execute();
		}
	}

	private boolean checkAccount(String account) {
		// Any earlier message is cleared first, so a passing check leaves the error line blank.
		errorText.setText("");
		if (TextUtils.isEmpty(StringUtils.trimToEmpty(account))) {
			errorText.setText("通行证不能为空");
			return false;
		} else if (!account.contains("@")) {
			if (!FormValidator.isAccepted(account)) {
				errorText.setText("通行证格式不正确");
				return false;
			}
		} else if (!FormValidator.isEmail(account)) {
			errorText.setText("通行证格式不正确");
			return false;
		}
		return true;
	}

	class VerifyCodeTask extends DialogAsyncTask<Void, Void, VerifyCodeInfo> {

		public VerifyCodeTask(Activity context, boolean showDialog) {
			// cancelListener is a field set up with the activity, so it already exists when a
			// click builds this task.
			super(context, cancelListener, true, true, showDialog);
		}

		@Override
		protected VerifyCodeInfo doInBackground(Void... params) {
			return VerifyCodeApi.requestVerifyCode("2", account);
		}

		@Override
		protected void onPostExecute(VerifyCodeInfo info) {
			super.onPostExecute(info);
			// err_code 0 means the code was sent; any other value is shown as an error, with a
			// fixed fallback text when the server gave no err_msg.
			if (info.err_code == 0) {
				// handler is null once onDestroy has run, so a result that arrives after the
				// activity is destroyed is ignored.
				if (handler != null) {
					handler.sendEmptyMessage(MSG_CODE_SENT);
				}
			} else {
				if (handler != null) {
					Message msg = handler.obtainMessage();
					msg.what = MSG_ERROR;
					if (TextUtils.isEmpty(info.err_msg)) {
						msg.obj = "验证码获取失败";
					} else {
						msg.obj = info.err_msg;
					}
					handler.sendMessage(msg);
				}
			}
		}
	}

	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {

		}
	};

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
		if (handler != null) {
			// Passing null removes every pending message and callback on this handler before the
			// reference is dropped.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		ActivityStack.getInstance().removeActivity(this);
		super.onDestroy();
	}

	class AccountTextWatcher implements TextWatcher {
		int viewId;

		public AccountTextWatcher(int id) {
			viewId = id;
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Every edit clears the previous error. The button is enabled for any non-empty text,
			// whitespace included, and checkAccount then rejects whitespace-only input as empty.
			errorText.setText("");
			if (!TextUtils.isEmpty(accountEdit.getText().toString())) {
				findButton.setClickable(true);
				findButton.setEnabled(true);
				findButton.setBackgroundColor(getResources().getColor(
						R.color.app_blue));
			} else {
				findButton.setClickable(false);
				findButton.setEnabled(false);
				findButton.setBackgroundColor(getResources().getColor(
						R.color.app_gray));
			}
		}

	}

}
