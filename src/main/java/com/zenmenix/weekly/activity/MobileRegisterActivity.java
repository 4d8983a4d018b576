/*
 * Runs the phone sign-up screen: the user enters a mobile number, requests a verification code for
 * it, then submits the code, a nickname and a password. init gives each of the four fields a text
 * watcher and a focus listener. The watchers enable or disable the register button, and the focus
 * listeners check a field when the user leaves it. VerifyCodeTask and RegisterTask call the
 * account APIs off the UI thread. They report back by posting what-codes to handler, which runs
 * the resend countdown, finishes with a login result, or opens the nickname dialog. onDestroy
 * clears and nulls handler, and both tasks check it for null before posting.
 */
package com.zenmenix.weekly.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.zenmenix.weekly.ZenmenixWeekly;
import com.zenmenix.weekly.R;
import com.zenmenix.weekly.api.AccountApi;
import com.zenmenix.weekly.api.VerifyCodeApi;
import com.zenmenix.weekly.api2.DialogAsyncTask;
import com.zenmenix.weekly.entity.AccountInfo;
import com.zenmenix.weekly.entity.LoginInfo;
import com.zenmenix.weekly.entity.Result;
import com.zenmenix.weekly.entity.VerifyCodeInfo;
import com.zenmenix.weekly.utils.ActivityStack;
import com.zenmenix.weekly.utils.ChineseLengthFilter;
import com.zenmenix.weekly.utils.FormValidator;
import com.zenmenix.weekly.utils.StringUtils;
import com.zenmenix.weekly.utils.ToastUtils;
import com.zenmenix.weekly.utils.WeakHandler;
import com.zenmenix.weekly.view.MailDialog;
import com.umeng.analytics.MobclickAgent;

/**
 * 注册
 */
public class MobileRegisterActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * TAG also serves as the analytics page name in onResume and onPause.
	 */
	protected static final String TAG = "MobileRegisterActivity";
	/**
	 * What-codes for handler: 1 and 3 bracket a code request, 2, 4 and 5 drive the resend
	 * countdown, and 6 and 7 report the registration outcome.
	 */
	protected static final int MSG_SHOW_PROGRESS = 1;
	protected static final int MSG_START_COUNTDOWN = 2;
	protected static final int MSG_RESET_VERIFY_BUTTON = 3;
	protected static final int MSG_COUNTDOWN_TICK = 4;
	protected static final int MSG_COUNTDOWN_FINISHED = 5;
	protected static final int MSG_REGISTER_SUCCESS = 6;
	protected static final int MSG_NICKNAME_TAKEN = 7;
	
	/**
	 * Static, so every instance shares it and it outlives the activity; onCreate and
	 * MSG_START_COUNTDOWN both reset it to 60 before use.
	 */
	private static int countdownSeconds = 60; // 接收手机验证码的等待时间
	private TextView mobileErrorView;
	private TextView verifyCodeErrorView;
	private TextView passwordErrorView;
	private TextView userNameErrorView;
	private ProgressBar verifyCodeProgressBar;
	private TextView getVerifyCodeView;
	private ImageView passwordVisibilityIcon;
	private EditText userNameInput;
	private EditText passwordInput;
	private EditText mobileInput;
	private EditText verifyCodeInput;
	private Button registerButton;
	private LinearLayout backLayout;
	private CheckBox agreeCheckBox;
	private TextView serviceInfoView;
	private TextView statementView;
	private boolean passwordVisible = false;
	/**
	 * Counts only successful code sends, because only MSG_START_COUNTDOWN increments it; onClick
	 * refuses any request once it reaches 3.
	 */
	private int verifyCodeRequestCount = 0; // 获取验证码次数
	/**
	 * RegisterTask sets this on success just before it posts MSG_REGISTER_SUCCESS, which reads it
	 * to build the login result.
	 */
	private AccountInfo accountInfo;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_mobile_register);
		// Reset here because the static counter may still hold a leftover value from an earlier
		// instance that stopped mid-countdown.
		countdownSeconds = 60;
		init(this);
	}

	/**
	 * Binds views and listeners; context is the activity itself and is used later for toasts,
	 * dialogs and intents.
	 */
	public void init(Context context) {
		this.context = context;
		// Pairs with removeActivity in onDestroy.
		ActivityStack.getInstance().addActivity(this);
		mobileErrorView = (TextView) findViewById(R.id.tv_mobile_error);
		verifyCodeErrorView = (TextView) findViewById(R.id.tv_verify_code_error);
		getVerifyCodeView = (TextView) findViewById(R.id.tv_get_verify_code);
		verifyCodeProgressBar = (ProgressBar) findViewById(R.id.progress_verify_code);
		userNameErrorView = (TextView) findViewById(R.id.tv_user_name_error);
		passwordErrorView = (TextView) findViewById(R.id.tv_password_error);
		passwordVisibilityIcon = (ImageView) findViewById(R.id.iv_password_visit);

		mobileInput = (EditText) findViewById(R.id.input_mobile);
		// Caps the number at 11 as ChineseLengthFilter counts length, in line with the length
		// check in validateMobile.
		mobileInput.setFilters(new InputFilter[] { new ChineseLengthFilter(11) });
		mobileInput.addTextChangedListener(new FieldTextWatcher(
				R.id.input_mobile));
		mobileInput.setOnFocusChangeListener(new FieldFocusListener(
				R.id.input_mobile));

		verifyCodeInput = (EditText) findViewById(R.id.input_verify_code);
		verifyCodeInput.addTextChangedListener(new FieldTextWatcher(
				R.id.input_verify_code));
		verifyCodeInput.setOnFocusChangeListener(new FieldFocusListener(
				R.id.input_verify_code));

		userNameInput = (EditText) findViewById(R.id.input_user_name);
		userNameInput.setFilters(new InputFilter[] { new ChineseLengthFilter(
				16) });
		userNameInput.addTextChangedListener(new FieldTextWatcher(
				R.id.input_user_name));
		userNameInput.setOnFocusChangeListener(new FieldFocusListener(
				R.id.input_user_name));

		passwordInput = (EditText) findViewById(R.id.input_password);
		passwordInput.setFilters(new InputFilter[] { new ChineseLengthFilter(
				16) });
		passwordInput.addTextChangedListener(new FieldTextWatcher(
				R.id.input_password));
		passwordInput.setOnFocusChangeListener(new FieldFocusListener(
				R.id.input_password));

		registerButton = (Button) findViewById(R.id.input_register_go_button);
		agreeCheckBox = (CheckBox) findViewById(R.id.input_agree_check_box);
		serviceInfoView = (TextView) findViewById(R.id.input_server_info);
		statementView = (TextView) findViewById(R.id.input_statement);
		// The button starts disabled and gray; FieldTextWatcher enables it only once all four
		// fields are non-empty.
		registerButton.setClickable(false);
		registerButton.setEnabled(false);
		registerButton.setBackgroundColor(getResources().getColor(R.color.app_gray));
		
		getVerifyCodeView.setOnClickListener(this);
		registerButton.setOnClickListener(this);
		serviceInfoView.setOnClickListener(this);
		statementView.setOnClickListener(this);
		passwordVisibilityIcon.setOnClickListener(this);
		
		backLayout = (LinearLayout) findViewById(R.id.btn_back);
		backLayout.setOnClickListener(this);
	}

	/**
	 * Applies on the main thread every UI update that the tasks and the countdown post; when
	 * isAlive() is false it clears every queued message instead, which also ends a running
	 * countdown chain.
	 */
	WeakHandler handler = new WeakHandler(this) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (this.isAlive()) {
				switch (msg.what) {
				case MSG_SHOW_PROGRESS:
					verifyCodeProgressBar.setVisibility(View.VISIBLE);
					getVerifyCodeView.setEnabled(false);
					break;
				// Starts the resend countdown: the label shows 60s and the first tick is queued
				// one second later.
				case MSG_START_COUNTDOWN:
					countdownSeconds = 60;
					verifyCodeRequestCount++;
					verifyCodeProgressBar.setVisibility(View.INVISIBLE);
					getVerifyCodeView.setText(getString(R.string.register_again_verify_code) + "(" + countdownSeconds + "s)");
					getVerifyCodeView.setEnabled(false);
					handler.sendEmptyMessageDelayed(MSG_COUNTDOWN_TICK, 1000);
					break;
				case MSG_RESET_VERIFY_BUTTON:
					verifyCodeProgressBar.setVisibility(View.INVISIBLE);
					getVerifyCodeView.setText(R.string.register_get_verify_code);
					getVerifyCodeView.setEnabled(true);
					break;
				case MSG_COUNTDOWN_TICK:
					// Trace: the ticks show 59s down to 1s; the tick that reaches 0 leaves 1s on
					// screen and queues MSG_COUNTDOWN_FINISHED one more second later, so the
					// button comes back roughly 61 seconds after the send.
					countdownSeconds--;
					if (countdownSeconds > 0) {
						getVerifyCodeView.setText(getString(R.string.register_again_verify_code) + "(" + countdownSeconds + "s)");
						handler.sendEmptyMessageDelayed(MSG_COUNTDOWN_TICK, 1000);
					} else {
						handler.sendEmptyMessageDelayed(MSG_COUNTDOWN_FINISHED, 1000);
					}
					break;
				case MSG_COUNTDOWN_FINISHED:
					getVerifyCodeView.setText(R.string.register_get_verify_code);
					getVerifyCodeView.setEnabled(true);
					break;
				case MSG_REGISTER_SUCCESS:
					// If accountInfo is null the activity still finishes, just without setting a
					// result.
					if (accountInfo != null) {
						LoginInfo loginInfo = new LoginInfo();
						loginInfo.uid = accountInfo.uid;
						loginInfo.code = accountInfo.code;
						loginInfo.nickname = accountInfo.nickname;
						loginInfo.email = accountInfo.email;
						loginInfo.mobile = accountInfo.mobile;
						loginInfo.avatar = accountInfo.avatar;
						loginInfo.weiboid = accountInfo.weiboid;
						// The login info goes back to the caller under the "logininfo" extra with
						// RESULT_OK.
						Intent intent = new Intent(context,LoginActivity.class);
						intent.putExtra("logininfo", loginInfo);
						setResult(RESULT_OK,intent);
						ToastUtils.showToast(context, " 注册成功");
					}
					finish();
					break;
				case MSG_NICKNAME_TAKEN:
					// msg.obj carries the nickname that the server suggests.
					showNicknameTakenDialog(msg.obj.toString());
					break;
				}
			}else{
				handler.removeCallbacksAndMessages(null);
			}
		}
	};

	/**
	 * 校验手机号
	 */
	private boolean validateMobile(String mobile) {
		// Checks in order: blank after trimming, a length other than 11, then
		// FormValidator.isAccepted; the first failure writes its text into mobileErrorView, so
		// "138" stops at the length check. It returns true only when all three pass and leaves the
		// error view untouched on success.
		boolean result = false;
		if (TextUtils.isEmpty(StringUtils.trimToEmpty(mobile))) {
			mobileErrorView.setText("通行证不能为空");
		} else if (mobile.length() != 11) {
			mobileErrorView.setText("手机号格式不正确");
		} else if (!FormValidator.isAccepted(mobile)) {
			mobileErrorView.setText("手机号格式不正确");
		} else {
			result = true;
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.tv_get_verify_code:
			// 获取验证码次数达到3次时不再请求
			if (verifyCodeRequestCount >= 3) {
				// Past the limit, a help prompt is shown in place of another request.
				FormValidator.showVerifyCodeHelp(this);
				return;
			}
			requestVerifyCode();
			break;
		case R.id.iv_password_visit:
			// Changing the transformation method moves the cursor, so its position is saved here
			// and restored after the switch.
			int selectionIndex = passwordInput.getSelectionStart();
			if (passwordVisible) {
				passwordInput
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
				passwordVisibilityIcon
						.setImageResource(R.drawable.icon_password_visitable);
				passwordVisible = false;
			} else {
				passwordInput
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
				passwordVisibilityIcon.setImageResource(R.drawable.icon_password_hide);
				passwordVisible = true;
			}
			passwordInput.setSelection(selectionIndex);
			break;
		case R.id.input_server_info:
			// Any exception from starting the viewer, such as having no app that handles the link,
			// is swallowed, so the tap then does nothing.
			try {
				Uri uri = Uri.parse("http://corp.example/item/");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(intent);
			} catch (Exception e) {
			}
			break;
		case R.id.input_statement:
			try {
				Uri uri = Uri.parse("http://corp.example/priv/");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(intent);
			} catch (Exception e) {
			}
			
			break;
		case R.id.input_register_go_button:
			submitRegister();
			break;
		}
	}

	/**
	 * 判断所有输入框是否都填写完毕
	 */
	private boolean isInputFilled() {
		// Tests only for non-empty text, not validity, so a field of spaces counts as filled; the
		// full checks happen in submitRegister.
		String mobileInputValue = mobileInput.getText().toString();
		String userNameInputValue = userNameInput.getText().toString();
		String passwordInputValue = passwordInput.getText().toString();
		String verifyCodeInputValue = verifyCodeInput.getText().toString();
		return !TextUtils.isEmpty(mobileInputValue)
				&& !TextUtils.isEmpty(userNameInputValue)
				&& !TextUtils.isEmpty(passwordInputValue)
				&& !TextUtils.isEmpty(verifyCodeInputValue);
	}

	/**
	 * 请求验证码
	 */
	private void requestVerifyCode() {
		// An invalid number raises the keyboard on the mobile field, but the network check still
		// runs, so an offline user sees the network toast in that case too.
		boolean formValid = true;
		String mobile = mobileInput.getText().toString();
		if (!validateMobile(mobile)) {
			FormValidator.showKeyboard(mobileInput, true);
			formValid = false;
		}
		if (!ZenmenixWeekly.isNetworkConnected()) {
			ToastUtils.showToast(context, context.getString(R.string.toast_network));
		} else {
			if (formValid) {
				new VerifyCodeTask().execute();
			}
		}
	}

	/**
	 * 提交注册表单
	 */
	private void submitRegister() {
		// Agreement to the terms is checked before anything else is looked at.
		if (agreeCheckBox.isChecked()) {
			if (!ZenmenixWeekly.isNetworkConnected()) {
				ToastUtils.showToast(context, "网络连接失败，请尝试连接网络后再试");
				return;
			}
			// formValid also means that no earlier field failed, so the keyboard rises only on the
			// first invalid field (order: mobile, code, nickname, password), while every failing
			// field still gets its error text.
			boolean formValid = true;
			String mobile = mobileInput.getText().toString();
			if (!validateMobile(mobile)) {
				FormValidator.showKeyboard(mobileInput, true);
				formValid = false;
			}
			String verifyCode = verifyCodeInput.getText().toString();
			if (!FormValidator.checkVerifyCode(verifyCode, verifyCodeErrorView)) {
				if (formValid) {
					FormValidator.showKeyboard(verifyCodeInput, true);
				}
				formValid = false;
			}

			String userName = userNameInput.getText().toString();
			if (!FormValidator.checkNickname(userName, userNameErrorView)) {
				if (formValid) {
					FormValidator.showKeyboard(userNameInput, true);
				}
				formValid = false;
			}
			String password = passwordInput.getText().toString();
			if (!FormValidator.checkPassword(password, passwordErrorView)) {
				if (formValid) {
					FormValidator.showKeyboard(passwordInput, true);
				}
				formValid = false;
			}
			if (!ZenmenixWeekly.isNetworkConnected()) {
				ToastUtils.showToast(context, context.getString(R.string.toast_network));
			} else {
				if (formValid) {
					new RegisterTask(this, true).execute(new Void[0]);
				}
			}
		} else {
			ToastUtils.showToast(context, "需要同意服务条款");
		}
	}

	/**
	 * 注册的输入框相关的监听事件
	 */
	class FieldTextWatcher implements TextWatcher {
		int fieldId;

		public FieldTextWatcher(int fieldId) {
			this.fieldId = fieldId;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Re-checks all four fields on every change so the button follows the current form;
			// emptying any one field disables it again.
			if (isInputFilled()) {
				registerButton.setClickable(true);
				registerButton.setEnabled(true);
				registerButton.setBackgroundColor(getResources().getColor(R.color.app_blue));
			} else {
				registerButton.setClickable(false);
				registerButton.setEnabled(false);
				registerButton.setBackgroundColor(getResources().getColor(R.color.app_gray));
			}
			switch (fieldId) {
			case R.id.input_mobile:
				mobileErrorView.setText("");
				break;
			case R.id.input_verify_code:
				verifyCodeErrorView.setText("");
				break;
			case R.id.input_user_name:
				userNameErrorView.setText("");
				break;
			case R.id.input_password:
				passwordErrorView.setText("");
				break;
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	/**
	 * 输入框失去焦点的处理类
	 */
	class FieldFocusListener implements View.OnFocusChangeListener {
		int focusedFieldId;

		public FieldFocusListener(int focusedFieldId) {
			this.focusedFieldId = focusedFieldId;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			switch (focusedFieldId) {
			case R.id.input_mobile:
				if (!hasFocus) {
					String mobile = mobileInput.getText().toString();
					validateMobile(mobile);
				}
				break;
			case R.id.input_verify_code:
				if (!hasFocus) {
					String verifyCode = verifyCodeInput.getText().toString();
					FormValidator.checkVerifyCode(verifyCode,
							verifyCodeErrorView);
				}
				break;
			case R.id.input_user_name:
				if (!hasFocus) {
					String userName = userNameInput.getText().toString();
					FormValidator.checkNickname(userName, userNameErrorView);
				}
				break;
			case R.id.input_password:
				if (!hasFocus) {
					String password = passwordInput.getText().toString();
					FormValidator.checkPassword(password, passwordErrorView);
				}
				break;
			}
		}
	}

	/**
	 * 请求验证码任务
	 */
	class VerifyCodeTask extends AsyncTask<Void, Void, VerifyCodeInfo> {
		private String mobile;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mobile = mobileInput.getText().toString();
			// Shows the spinner and disables the code button, so no second request can start while
			// this one runs.
			handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
		}

		@Override
		protected VerifyCodeInfo doInBackground(Void... params) {
			return fetchVerifyCode(params);
		}

		@Override
		protected void onPostExecute(VerifyCodeInfo result) {
			onVerifyCodeResult(result);
		}

		protected VerifyCodeInfo fetchVerifyCode(Void... params) {
			return VerifyCodeApi.requestVerifyCode("1", mobile);
		}

		/**
		 * On success it starts the countdown; on failure it shows the server's message or a
		 * default and re-enables the button through MSG_RESET_VERIFY_BUTTON.
		 */
		protected void onVerifyCodeResult(VerifyCodeInfo result) {
			super.onPostExecute(result);
			if (result.err_code == 0) {
				ToastUtils.showToast(context, "验证码已发送");
				// handler is nulled in onDestroy, so a task that finishes after the activity is
				// gone posts nothing.
				if (handler != null) {
					handler.sendEmptyMessage(MSG_START_COUNTDOWN);
				}
			} else {
				if (TextUtils.isEmpty(result.err_msg)) {
					ToastUtils.showToast(context, "验证码获取失败");
				} else {
					ToastUtils.showToast(context, result.err_msg);
				}
				if (handler != null) {
					handler.sendEmptyMessage(MSG_RESET_VERIFY_BUTTON);
				}
			}
		}
	}

	/**
	 * 注册，通过验证码，昵称和密码直接注册
	 */
	class RegisterTask extends DialogAsyncTask {

		public RegisterTask(Activity activity, boolean showDialog) {
			// Passes cancelListener, whose onCancel is empty, so cancelling the dialog does nothing
			// beyond what DialogAsyncTask itself does.
			super(activity, cancelListener, true, true, showDialog);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return requestRegister((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onRegisterResult((AccountInfo) result);
		}

		/**
		 * Sends the form's mobile, code, nickname and password, in that order.
		 */
		protected AccountInfo requestRegister(Void... params) {
			return AccountApi.register(mobileInput.getText().toString(),
					verifyCodeInput.getText().toString(), userNameInput
							.getText().toString(), passwordInput.getText()
							.toString());
		}

		/**
		 * Three outcomes: 0 stores the account and posts success; Result.ERR_NICKNAME posts the
		 * server's suggested nickname for the dialog; any other code shows the server's message or
		 * a default toast.
		 */
		protected void onRegisterResult(AccountInfo result) {
			super.onPostExecute(result);
			if (result.err_code == 0) {
				// Must be assigned before the message is posted, because the handler reads it.
				accountInfo = result;
				if (handler != null) {
					handler.sendEmptyMessage(MSG_REGISTER_SUCCESS);
				}
			} else if (result.err_code == Result.ERR_NICKNAME) {
				if (handler != null) {
					Message msg =  handler.obtainMessage();
					msg.what = MSG_NICKNAME_TAKEN;
					msg.obj = result.nickname;
					handler.sendMessage(msg);
				}
			} else {
				if (TextUtils.isEmpty(result.err_msg)) {
					ToastUtils.showToast(context, "注册失败");
				} else {
					ToastUtils.showToast(context, result.err_msg);
				}
			}
		}
	}

	/**
	 * 显示昵称已被占用
	 */
	public void showNicknameTakenDialog(final String suggestName) {
		// Accepting puts the suggestion into the nickname field and calls submitRegister again, so
		// the whole form is checked again before a second RegisterTask starts; declining only
		// closes the dialog.
		MailDialog.MailDialogBuilder builder = new MailDialog.MailDialogBuilder(MobileRegisterActivity.this);
		builder.setTitle("提示");
		builder.setMessage("您输入的昵称已经有人注册了,我们推荐您使用昵称:");
		builder.setContent(suggestName);
		builder.setPositiveButton("确认使用", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				userNameInput.setText(suggestName);
				// The setText above has already fired FieldTextWatcher, which clears the old
				// nickname error before this check.
				submitRegister();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("返回修改", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Field initializers run when the activity is constructed, before any RegisterTask exists, so
	 * the constructor always receives this listener rather than null.
	 */
	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		
		@Override
		public void onCancel(DialogInterface dialog) {
			
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		// Push and analytics tracking start here and stop in onPause, with TAG as the page name.
		JPushInterface.onResume(this);
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing and nulling the handler stops the countdown chain, and late task results then
		// skip their posts.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		ActivityStack.getInstance().removeActivity(this);
	}
}
