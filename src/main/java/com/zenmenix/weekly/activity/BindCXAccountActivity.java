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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.zenmenix.weekly.ZenmenixWeekly;
import com.zenmenix.weekly.api.ThirdAccountService;
import com.zenmenix.weekly.api.VerifyCodeApi;
import com.zenmenix.weekly.api2.DialogAsyncTask;
import com.zenmenix.weekly.entity.AccountInfo;
import com.zenmenix.weekly.entity.LoginInfo;
import com.zenmenix.weekly.entity.ThirdAccountEntiy;
import com.zenmenix.weekly.entity.VerifyCodeInfo;
import com.zenmenix.weekly.prefs.AppPreferences;
import com.zenmenix.weekly.utils.ActivityStack;
import com.zenmenix.weekly.utils.ChineseLengthFilter;
import com.zenmenix.weekly.utils.FormValidator;
import com.zenmenix.weekly.utils.StringUtils;
import com.zenmenix.weekly.utils.ToastUtils;
import com.zenmenix.weekly.utils.WeakHandler;
import com.umeng.analytics.MobclickAgent;

/** 第三方登录成功后的账号绑定页面 */
public class BindCXAccountActivity extends BaseActivity implements View.OnClickListener {

	/** 显示验证码发送进度 */
	protected static final int MSG_SHOW_PROGRESS = 1;
	/** 开始倒计时 */
	protected static final int MSG_START_COUNTDOWN = 2;
	/** 验证码获取失败 */
	protected static final int MSG_COUNTDOWN_FAILED = 3;
	/** 读秒 */
	protected static final int MSG_COUNTDOWN_TICK = 4;
	/** 读秒结束 */
	protected static final int MSG_COUNTDOWN_DONE = 5;
	/** 绑定/登录成功 */
	protected static final int MSG_FINISH_BIND = 6;

	private LinearLayout backLayout, loginLayout, regLayout;
	private EditText loginUserNameEdit, loginPasswordEdit, regAccountEdit, regVerifyCodeEdit, regPasswordEdit;
	private ProgressBar verifyCodeProgress;
	private TextView privacyText, serviceText, getVerifyCodeText, notBindText, loginUserNameError, loginPasswordError,
					regAccountError, regVerifyCodeError, regPasswordError;
	private Button loginButton, registerButton;
	private CheckBox zenmenixCheckBox, agreeCheckBox;
	// 倒计时秒数
	private static int countdownSeconds = 60;
	// 密码可视按钮
	private ImageView passwordVisibilityIcon;
	// 是否可显示密码
	private boolean passwordVisible = false;

	private AppPreferences accountManager;
	private String loginUserName, loginPassword;
	private String regAccount, regVerifyCode, regPassword;
	private AccountInfo accountInfo;

	// 第三方登录成功后信息
	private ThirdAccountEntiy thirdAccount;

	private Context context;
	private int verifyCodeSendCount = 0;
	private String pageName = "BindCXAccountActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.zenmenix.weekly.R.layout.view_bind_cx_account);

		// countdownSeconds is static, so every instance of this page shares it. It is reset here
		// so a new page does not start from a count left over by an earlier one.
		countdownSeconds = 60;
		// This is null when the extra is absent. It is passed unchanged to every
		// ThirdAccountService call.
		thirdAccount = (ThirdAccountEntiy) getIntent().getSerializableExtra("third_account");
		initViews(this);
	}

	private void initViews(Context context) {
		this.context = context;
		// The page is pushed onto ActivityStack here and removed in onDestroy.
		ActivityStack.getInstance().addActivity(this);
		accountManager = AppPreferences.getInstance();

		backLayout = (LinearLayout) findViewById(com.zenmenix.weekly.R.id.btn_back);
		loginLayout = (LinearLayout) findViewById(com.zenmenix.weekly.R.id.loginLayout);
		regLayout = (LinearLayout) findViewById(com.zenmenix.weekly.R.id.regLayout);

		// 登录表单
		loginUserNameError = (TextView) findViewById(com.zenmenix.weekly.R.id.login_user_name_error);
		loginPasswordError = (TextView) findViewById(com.zenmenix.weekly.R.id.login_password_error);

		// 注册表单
		regAccountError = (TextView) findViewById(com.zenmenix.weekly.R.id.reg_account_error);
		regVerifyCodeError = (TextView) findViewById(com.zenmenix.weekly.R.id.reg_verify_code_error);
		regPasswordError = (TextView) findViewById(com.zenmenix.weekly.R.id.reg_pwd_error);

		// 登录
		loginUserNameEdit = (EditText) findViewById(com.zenmenix.weekly.R.id.login_user_name_edit);
		loginUserNameEdit.addTextChangedListener(new InputWatcher(1, com.zenmenix.weekly.R.id.login_user_name_edit));
		loginUserNameEdit.setOnFocusChangeListener(new FocusValidateListener(com.zenmenix.weekly.R.id.login_user_name_edit));
		loginPasswordEdit = (EditText) findViewById(com.zenmenix.weekly.R.id.login_password_edit);
		// The password is capped at 16, as counted by ChineseLengthFilter.
		loginPasswordEdit.setFilters(new InputFilter[] { new ChineseLengthFilter(16) });
		loginPasswordEdit.addTextChangedListener(new InputWatcher(1, com.zenmenix.weekly.R.id.login_password_edit));
		loginPasswordEdit.setOnFocusChangeListener(new FocusValidateListener(com.zenmenix.weekly.R.id.login_password_edit));

		// 注册

		regAccountEdit = (EditText) findViewById(com.zenmenix.weekly.R.id.reg_account_edit);
		regAccountEdit.addTextChangedListener(new InputWatcher(2, com.zenmenix.weekly.R.id.reg_account_edit));
		regAccountEdit.setOnFocusChangeListener(new FocusValidateListener(com.zenmenix.weekly.R.id.reg_account_edit));

		verifyCodeProgress = (ProgressBar) findViewById(com.zenmenix.weekly.R.id.progress_verify_code);
		getVerifyCodeText = (TextView) findViewById(com.zenmenix.weekly.R.id.tv_get_verify_code);
		regVerifyCodeEdit = (EditText) findViewById(com.zenmenix.weekly.R.id.reg_verify_code_edit);
		regVerifyCodeEdit.addTextChangedListener(new InputWatcher(2, com.zenmenix.weekly.R.id.reg_verify_code_edit));
		regVerifyCodeEdit.setOnFocusChangeListener(new FocusValidateListener(com.zenmenix.weekly.R.id.reg_verify_code_edit));

		regPasswordEdit = (EditText) findViewById(com.zenmenix.weekly.R.id.reg_pwd_edit);
		regPasswordEdit.setFilters(new InputFilter[] { new ChineseLengthFilter(16) });
		regPasswordEdit.addTextChangedListener(new InputWatcher(2, com.zenmenix.weekly.R.id.reg_pwd_edit));
		regPasswordEdit.setOnFocusChangeListener(new FocusValidateListener(com.zenmenix.weekly.R.id.reg_pwd_edit));
		passwordVisibilityIcon = (ImageView) findViewById(com.zenmenix.weekly.R.id.iv_password_visit);

		notBindText = (TextView) findViewById(com.zenmenix.weekly.R.id.tv_not_bind);
		serviceText = (TextView) findViewById(com.zenmenix.weekly.R.id.text_service);
		privacyText = (TextView) findViewById(com.zenmenix.weekly.R.id.text_state);
		notBindText.setOnClickListener(this);
		serviceText.setOnClickListener(this);
		privacyText.setOnClickListener(this);
		zenmenixCheckBox = (CheckBox) findViewById(com.zenmenix.weekly.R.id.zenmenix_check);
		agreeCheckBox = (CheckBox) findViewById(com.zenmenix.weekly.R.id.agree_check_box);

		// The page opens in login mode. This matches the visibility set for the login and register
		// buttons below.
		zenmenixCheckBox.setChecked(true);
		agreeCheckBox.setChecked(true);
		zenmenixCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				MobclickAgent.onEvent(BindCXAccountActivity.this.context, "setting_readerOrder_zenmenixAccount");
				// Clearing the fields in switchMode fires the text watchers, which recompute and
				// grey out the buttons for the emptied form.
				switchMode(isChecked);
			}
		});

		loginButton = (Button) findViewById(com.zenmenix.weekly.R.id.button_login);
		registerButton = (Button) findViewById(com.zenmenix.weekly.R.id.button_register);
		// Both buttons start disabled. A text watcher enables one once its form's fields are
		// filled.
		loginButton.setVisibility(View.VISIBLE);
		registerButton.setVisibility(View.GONE);
		registerButton.setClickable(false);
		registerButton.setEnabled(false);
		loginButton.setClickable(false);
		loginButton.setEnabled(false);

		backLayout.setOnClickListener(this);
		getVerifyCodeText.setOnClickListener(this);
		passwordVisibilityIcon.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);
	}

	class FocusValidateListener implements View.OnFocusChangeListener {

		int fieldId;

		public FocusValidateListener(int fieldId) {
			this.fieldId = fieldId;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			switch (fieldId) {

			case com.zenmenix.weekly.R.id.login_user_name_edit:
				if (!hasFocus) {
					// Only the visible form is validated. Checked means the login form is shown;
					// unchecked means the register form is shown.
					if (zenmenixCheckBox.isChecked()) {
						String userName = loginUserNameEdit.getText().toString();
						validateAccount(userName, loginUserNameError);
					}
				}
				break;

			case com.zenmenix.weekly.R.id.login_password_edit:
				if (!hasFocus) {
					if (zenmenixCheckBox.isChecked()) {
						FormValidator.checkPassword(loginPasswordEdit.getText().toString(), loginPasswordError);
					}
				}
				break;

			case com.zenmenix.weekly.R.id.reg_account_edit:
				if (!hasFocus) {
					if (!zenmenixCheckBox.isChecked()) {
						String account = regAccountEdit.getText().toString();
						validateAccount(account, regAccountError);
					}
				}
				break;

			case com.zenmenix.weekly.R.id.reg_verify_code_edit:
				if (!hasFocus) {
					if (!zenmenixCheckBox.isChecked()) {
						FormValidator.checkVerifyCode(regVerifyCodeEdit.getText().toString(), regVerifyCodeError);
					}
				}
				break;

			case com.zenmenix.weekly.R.id.reg_pwd_edit:
				if (!hasFocus) {
					if (!zenmenixCheckBox.isChecked()) {
						FormValidator.checkPassword(regPasswordEdit.getText().toString(), regPasswordError);
					}
				}
				break;
			}
		}

	}

	private void switchMode(boolean isChecked) {
		loginUserNameError.setText("");
		loginPasswordError.setText("");
		regAccountError.setText("");
		regVerifyCodeError.setText("");
		regPasswordError.setText("");
		loginUserNameEdit.setText("");
		loginPasswordEdit.setText("");
		regAccountEdit.setText("");
		regVerifyCodeEdit.setText("");
		regPasswordEdit.setText("");

		if (isChecked) {
			FormValidator.showKeyboard(loginUserNameEdit, true);
			loginLayout.setVisibility(View.VISIBLE);
			regLayout.setVisibility(View.GONE);
			loginButton.setVisibility(View.VISIBLE);
			registerButton.setVisibility(View.GONE);
		} else {
			FormValidator.showKeyboard(regAccountEdit, true);
			loginLayout.setVisibility(View.GONE);
			regLayout.setVisibility(View.VISIBLE);
			loginButton.setVisibility(View.GONE);
			registerButton.setVisibility(View.VISIBLE);
		}
	}

	class InputWatcher implements TextWatcher {

		// 1-登录表单 2-注册表单
		int formType;
		int fieldId;

		public InputWatcher(int formType, int fieldId) {
			this.formType = formType;
			this.fieldId = fieldId;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			// formType 1 is the login form and 2 is the register form. Each change re-reads every
			// field of that form, not just the edited one.
			if (formType == 1) {
				if (checkLoginInput()) {
					loginButton.setClickable(true);
					loginButton.setEnabled(true);
					loginButton.setBackgroundColor(getResources().getColor(com.zenmenix.weekly.R.color.app_blue));
				} else {
					loginButton.setClickable(false);
					loginButton.setEnabled(false);
					loginButton.setBackgroundColor(getResources().getColor(com.zenmenix.weekly.R.color.app_gray));
				}
			} else if (formType == 2) {
				if (checkRegisterInput()) {
					registerButton.setClickable(true);
					registerButton.setEnabled(true);
					registerButton.setBackgroundColor(getResources().getColor(com.zenmenix.weekly.R.color.app_blue));
				} else {
					registerButton.setClickable(false);
					registerButton.setEnabled(false);
					registerButton.setBackgroundColor(getResources().getColor(com.zenmenix.weekly.R.color.app_gray));
				}
			}

			switch (fieldId) {

			case com.zenmenix.weekly.R.id.login_user_name_edit:
				loginUserNameError.setText("");
				break;

			case com.zenmenix.weekly.R.id.login_password_edit:
				loginPasswordError.setText("");
				break;

			case com.zenmenix.weekly.R.id.reg_account_edit:
				regAccountError.setText("");
				break;

			case com.zenmenix.weekly.R.id.reg_verify_code_edit:
				regVerifyCodeError.setText("");
				break;

			case com.zenmenix.weekly.R.id.reg_pwd_edit:
				regPasswordError.setText("");
				break;
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case com.zenmenix.weekly.R.id.btn_back:
			finish();
			break;

		case com.zenmenix.weekly.R.id.tv_not_bind:
			MobclickAgent.onEvent(context, "setting_bind_cx_account_unbind");
			ThirdPartyBindTask task = new ThirdPartyBindTask(BindCXAccountActivity.this, true);
			// The empty array is not read by requestThirdPartyBind.
			task.execute(new Boolean[0]);
			break;

		case com.zenmenix.weekly.R.id.text_service:
			// 用户服务条款
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://corp.publisher.example/item/"));
				context.startActivity(intent);
			} catch (Exception e) {
			}
			break;

		case com.zenmenix.weekly.R.id.text_state:
			// 隐私声明
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://corp.publisher.example/priv/"));
				context.startActivity(intent);
			} catch (Exception e) {
			}
			break;

		case com.zenmenix.weekly.R.id.tv_get_verify_code:
			if (verifyCodeSendCount >= 3) {
				FormValidator.showVerifyCodeHelp(this);
			} else {
				sendVerifyCode();
			}
			break;

		case com.zenmenix.weekly.R.id.iv_password_visit:
			// Changing the transformation method resets the cursor, so its position is saved here
			// and restored afterwards.
			int index = regPasswordEdit.getSelectionStart();
			if (passwordVisible) {
				regPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
				passwordVisibilityIcon.setImageResource(com.zenmenix.weekly.R.drawable.icon_password_visitable);
				passwordVisible = false;
			} else {
				regPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				passwordVisibilityIcon.setImageResource(com.zenmenix.weekly.R.drawable.icon_password_hide);
				passwordVisible = true;
			}
			regPasswordEdit.setSelection(index);
			break;

		case com.zenmenix.weekly.R.id.button_login:
			MobclickAgent.onEvent(context, "setting_bind_cx_account_login");
			login();
			break;

		case com.zenmenix.weekly.R.id.button_register:
			MobclickAgent.onEvent(context, "setting_bind_cx_account_reg");
			register();
			break;

		}
	}

	/** 请求验证码线程 */
	class SendCodeTask extends AsyncTask<Void, Void, VerifyCodeInfo> {

		@Override
		protected VerifyCodeInfo doInBackground(Void... params) {
			return requestVerifyCode(params);
		}

		@Override
		protected void onPostExecute(VerifyCodeInfo result) {
			handleVerifyCodeResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress bar is shown and the button disabled while the request runs, so
			// repeated taps cannot start a second request.
			messageHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
		}

		protected VerifyCodeInfo requestVerifyCode(Void... params) {
			return VerifyCodeApi.requestVerifyCode("1", regAccount);
		}

		protected void handleVerifyCodeResult(VerifyCodeInfo verifyCodeInfo) {
			super.onPostExecute(verifyCodeInfo);

			if (verifyCodeInfo.err_code == 0) {
				ToastUtils.showToast(context, "验证码已发送");
				if (messageHandler != null) {
					messageHandler.sendEmptyMessage(MSG_START_COUNTDOWN);
				}
			} else {
				if (TextUtils.isEmpty(verifyCodeInfo.err_msg)) {
					ToastUtils.showToast(context, "验证码获取失败");
				} else {
					ToastUtils.showToast(context, verifyCodeInfo.err_msg);
				}

				if (messageHandler != null) {
					messageHandler.sendEmptyMessage(MSG_COUNTDOWN_FAILED);
				}
			}
		}
	}

	/** 不绑定，直接以第三方账号注册 */
	class ThirdPartyBindTask extends DialogAsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			return requestThirdPartyBind((Boolean[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleBindResult((AccountInfo) result);
		}

		public ThirdPartyBindTask(Activity activity, boolean isDialog) {
			super(activity, BindCXAccountActivity.this.cancelListener, true, true, isDialog);
		}

		protected AccountInfo requestThirdPartyBind(Boolean... params) {
			return ThirdAccountService.registerThirdAccount(thirdAccount);
		}

		protected void handleBindResult(AccountInfo accountInfo) {
			super.onPostExecute(accountInfo);
			// The field is cleared first, so it only ever holds the result of the latest
			// successful request. MSG_FINISH_BIND reads it.
			BindCXAccountActivity.this.accountInfo = null;

			if (accountInfo.err_code == 0) {
				BindCXAccountActivity.this.accountInfo = accountInfo;
				if (messageHandler != null) {
					messageHandler.sendEmptyMessage(MSG_FINISH_BIND);
				}
			} else {
				if (TextUtils.isEmpty(accountInfo.err_msg)) {
					ToastUtils.showToast(BindCXAccountActivity.this.context, "第三方账号注册失败,请稍后重试");
				} else {
					ToastUtils.showToast(BindCXAccountActivity.this.context, accountInfo.err_msg);
				}
			}
		}

	}

	/** 注册并绑定 */
	class AccountBindTask extends DialogAsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			return requestBind((Boolean[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleBindResult((AccountInfo) result);
		}

		public AccountBindTask(Activity activity, boolean isDialog) {
			super(activity, BindCXAccountActivity.this.cancelListener, true, true, isDialog);
		}

		protected AccountInfo requestBind(Boolean... params) {
			return ThirdAccountService.bindAccount(regAccount, regVerifyCode, regPassword, thirdAccount);
		}

		protected void handleBindResult(AccountInfo accountInfo) {
			super.onPostExecute(accountInfo);
			BindCXAccountActivity.this.accountInfo = null;

			if (accountInfo.err_code == 0) {
				BindCXAccountActivity.this.accountInfo = accountInfo;
				if (messageHandler != null) {
					messageHandler.sendEmptyMessage(MSG_FINISH_BIND);
				}
			} else {
				if (TextUtils.isEmpty(accountInfo.err_msg)) {
					ToastUtils.showToast(BindCXAccountActivity.this.context, "绑定账号失败,请稍后重试");
				} else {
					ToastUtils.showToast(BindCXAccountActivity.this.context, accountInfo.err_msg);
				}
			}
		}

	}

	/** 登录绑定账号 */
	class AccountLoginTask extends DialogAsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			return requestLogin((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleLoginResult((AccountInfo) result);
		}

		public AccountLoginTask(Activity activity, boolean isDialog) {
			super(activity, BindCXAccountActivity.this.cancelListener, true, true, isDialog);
		}

		protected AccountInfo requestLogin(Void... params) {
			return ThirdAccountService.loginAndBind(loginUserName, loginPassword, thirdAccount);
		}

		protected void handleLoginResult(AccountInfo accountInfo) {
			super.onPostExecute(accountInfo);
			BindCXAccountActivity.this.accountInfo = null;

			if (accountInfo.err_code == 0) {
				BindCXAccountActivity.this.accountInfo = accountInfo;
				if (messageHandler != null) {
					messageHandler.sendEmptyMessage(MSG_FINISH_BIND);
				}
			} else {
				if (TextUtils.isEmpty(accountInfo.err_msg)) {
					ToastUtils.showToast(BindCXAccountActivity.this.context, "绑定账号失败,请稍后重试");
				} else {
					ToastUtils.showToast(BindCXAccountActivity.this.context, accountInfo.err_msg);
				}
			}
		}
	}

	WeakHandler messageHandler = new WeakHandler(this) {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Once the page is no longer alive, all pending messages are dropped. This stops the
			// countdown chain, which would otherwise keep rescheduling itself every second.
			if (isAlive()) {
				switch (msg.what) {
				case MSG_SHOW_PROGRESS:
					verifyCodeProgress.setVisibility(View.VISIBLE);
					getVerifyCodeText.setEnabled(false);
					break;

				case MSG_START_COUNTDOWN:
					countdownSeconds = 60;
					// The count rises only on a successful send. After 3 successes, the get-code
					// button shows help instead of requesting again.
					verifyCodeSendCount++;
					verifyCodeProgress.setVisibility(View.INVISIBLE);
					getVerifyCodeText.setText(getString(com.zenmenix.weekly.R.string.register_again_verify_code) + "(" + countdownSeconds + "s)");
					getVerifyCodeText.setEnabled(false);
					messageHandler.sendEmptyMessageDelayed(MSG_COUNTDOWN_TICK, 1000);
					break;

				case MSG_COUNTDOWN_FAILED:
					// On failure the button is re-enabled at once, with no countdown, and the send
					// count is not incremented.
					verifyCodeProgress.setVisibility(View.INVISIBLE);
					getVerifyCodeText.setText(com.zenmenix.weekly.R.string.register_get_verify_code);
					getVerifyCodeText.setEnabled(true);
					break;

				case MSG_COUNTDOWN_TICK:
					countdownSeconds--;
					if (countdownSeconds > 0) {
						getVerifyCodeText.setText(getString(com.zenmenix.weekly.R.string.register_again_verify_code) + "(" + countdownSeconds + "s)");
						messageHandler.sendEmptyMessageDelayed(MSG_COUNTDOWN_TICK, 1000);
					} else {
						messageHandler.sendEmptyMessageDelayed(MSG_COUNTDOWN_DONE, 1000);
					}
					break;

				case MSG_COUNTDOWN_DONE:
					getVerifyCodeText.setText(com.zenmenix.weekly.R.string.register_get_verify_code);
					getVerifyCodeText.setEnabled(true);
					break;

				case MSG_FINISH_BIND:
					// With no account info the page finishes without setting a result, so the
					// caller gets the default RESULT_CANCELED.
					if (accountInfo != null) {
						LoginInfo logininfo = new LoginInfo();
						logininfo.uid = accountInfo.uid;
						logininfo.code = accountInfo.code;
						logininfo.nickname = accountInfo.nickname;
						logininfo.email = accountInfo.email;
						logininfo.mobile = accountInfo.mobile;
						logininfo.avatar = accountInfo.avatar;
						logininfo.weiboid = accountInfo.weiboid;

						// This intent only carries the result back to the caller under the
						// "logininfo" key. It is never started.
						Intent result = new Intent(BindCXAccountActivity.this.context, LoginActivity.class);
						result.putExtra("logininfo", logininfo);
						setResult(RESULT_OK, result);
					}
					finish();
					break;

				default:
					break;
				}
			} else {
				messageHandler.removeCallbacksAndMessages(null);
			}
		}
	};

	/**
	 * Each DialogAsyncTask is given this listener. Its onCancel does nothing.
	 */
	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialogInterface) {
		}
	};

	private void sendVerifyCode() {
		boolean isRight = true;
		// regAccount holds the trimmed text from the last change to any register field. It is null
		// if no register field has been edited yet.
		if (!validateAccount(regAccount, regAccountError)) {
			FormValidator.showKeyboard(regAccountEdit, true);
			isRight = false;
		}
		// Validation runs before the network check, so field errors still show when offline.
		// Offline, only a toast is shown and no request is made.
		if (!ZenmenixWeekly.isNetworkConnected()) {
			ToastUtils.showToast(this.context, this.context.getString(com.zenmenix.weekly.R.string.toast_network));
		} else if (isRight) {
			new SendCodeTask().execute();
		}
	}

	/** 登录并绑定 */
	private void login() {
		boolean isRight = true;

		// loginUserName and loginPassword come from the last text change. They stay null until the
		// user has typed in a login field.
		if (!validateAccount(loginUserName, loginUserNameError)) {
			FormValidator.showKeyboard(loginUserNameEdit, true);
			isRight = false;
		}
		// Every failing field shows its error, but only the first failing field gets the keyboard.
		if (!FormValidator.checkPassword(loginPassword, loginPasswordError)) {
			if (isRight) {
				FormValidator.showKeyboard(loginPasswordEdit, true);
				isRight = false;
			}
		}

		if (!ZenmenixWeekly.isNetworkConnected()) {
			ToastUtils.showToast(this.context, this.context.getString(com.zenmenix.weekly.R.string.toast_network));
		} else if (isRight) {
			new AccountLoginTask(BindCXAccountActivity.this, true).execute(new Void[0]);
		}
	}

	/** 注册并绑定 */
	private void register() {
		// The agreement box is checked before anything else. If it is unticked, the method returns
		// without showing any field errors.
		if (!agreeCheckBox.isChecked()) {
			ToastUtils.showToast(this.context, "请勾选\"示例网服务条款和隐私声明\"");
			return;
		}
		boolean isRight = true;
		if (!validateAccount(regAccount, regAccountError)) {
			FormValidator.showKeyboard(regAccountEdit, true);
			isRight = false;
		}
		if (!FormValidator.checkVerifyCode(regVerifyCode, regVerifyCodeError)) {
			if (isRight) {
				FormValidator.showKeyboard(regVerifyCodeEdit, true);
				isRight = false;
			}
		}
		if (!FormValidator.checkPassword(regPassword, regPasswordError)) {
			if (isRight) {
				FormValidator.showKeyboard(regPasswordEdit, true);
				isRight = false;
			}
		}
		if (!ZenmenixWeekly.isNetworkConnected()) {
			ToastUtils.showToast(this.context, this.context.getString(com.zenmenix.weekly.R.string.toast_network));
		} else if (isRight) {
			// The false argument is not read by requestBind.
			new AccountBindTask(BindCXAccountActivity.this, true).execute(new Boolean[] { false });
		}
	}

	/**
	 * This has side effects. It caches the trimmed login fields, and through checkRegisterInput it
	 * also caches the register fields and refreshes the register button's state. login(),
	 * register() and sendVerifyCode() read these cached strings, not the edit boxes, so they see
	 * the text as of the last edit.
	 */
	private boolean checkLoginInput() {
		loginUserName = loginUserNameEdit.getText().toString().trim();
		loginPassword = loginPasswordEdit.getText().toString().trim();
		boolean inputFilled = true;
		if (checkRegisterInput()) {
			registerButton.setClickable(true);
			registerButton.setEnabled(true);
			registerButton.setBackgroundColor(getResources().getColor(com.zenmenix.weekly.R.color.app_blue));
		} else {
			registerButton.setClickable(false);
			registerButton.setEnabled(false);
			registerButton.setBackgroundColor(getResources().getColor(com.zenmenix.weekly.R.color.app_gray));
		}
		// When a uid is already stored, the login input counts as complete even with both fields
		// empty. The empty checks apply only when no uid is stored.
		if (TextUtils.isEmpty(accountManager.getUid())) {
			if (TextUtils.isEmpty(loginUserName)) {
				inputFilled = false;
			} else if (TextUtils.isEmpty(loginPassword)) {
				inputFilled = false;
			}
		}
		return inputFilled;
	}

	private boolean checkRegisterInput() {
		regAccount = regAccountEdit.getText().toString().trim();
		regPassword = regPasswordEdit.getText().toString().trim();
		regVerifyCode = regVerifyCodeEdit.getText().toString().trim();

		boolean inputFilled = true;
		// All three register fields must be non-empty after trimming.
		if (TextUtils.isEmpty(regAccount)) {
			inputFilled = false;
		} else if (TextUtils.isEmpty(regVerifyCode)) {
			inputFilled = false;
		} else if (TextUtils.isEmpty(regPassword)) {
			inputFilled = false;
		}
		return inputFilled;
	}

	/** 通行证验证 */
	private boolean validateAccount(String accountStr, TextView errorView) {
		boolean accountValid = false;

		errorView.setText("");

		if (TextUtils.isEmpty(StringUtils.trimToEmpty(accountStr))) {
			errorView.setText("通行证不能为空");
		} else {
			if (accountStr.contains("@")) {
				if (FormValidator.isEmail(accountStr)) {
					accountValid = true;
				} else {
					errorView.setText("通行证格式不正确");
				}
			} else {
				if (FormValidator.isAccepted(accountStr)) {
					accountValid = true;
				} else {
					errorView.setText("通行证格式不正确");
					return accountValid;
				}
			}
		}
		return accountValid;
	}

	/** 转换像素 */
	public static int dpToPx(Context context, float dp) {
		return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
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

		// Pending ticks are removed before the handler is nulled. The null checks in the task
		// callbacks cover results that arrive after this point.
		if (messageHandler != null) {
			messageHandler.removeCallbacksAndMessages(null);
			this.messageHandler = null;
		}

		ActivityStack.getInstance().removeActivity(this);
		super.onDestroy();
	}

}
