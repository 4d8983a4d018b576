/*
 * Collects an email, user name, password and repeated password, and enables the register button
 * only while all four fields hold text. When the name or password fields lose focus, a toast
 * reports an invalid value. On click, attemptRegister checks agreement, network, email, name,
 * password and matching passwords in that order, and RegisterTask then sends the data through
 * UserApi.register. On success the page opens ActiveAccountActivity and broadcasts register and
 * login success, and SaveUserInfoTask stores the returned account in AppPreferences before closing
 * LoginActivity and this page.
 */
package com.zenmenix.weekly.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.zenmenix.weekly.ZenmenixWeekly;
import com.zenmenix.weekly.R;
import com.zenmenix.weekly.api.UserApi;
import com.zenmenix.weekly.api2.DialogAsyncTask;
import com.zenmenix.weekly.entity.RegisterInfo;
import com.zenmenix.weekly.prefs.AppPreferences;
import com.zenmenix.weekly.utils.ActivityStack;
import com.zenmenix.weekly.utils.StringUtils;
import com.zenmenix.weekly.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 注册页面
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout backLayout;
	private Context context;
	private boolean agreed = false;
	EditText userNameInput;
	EditText passwordInput;
	EditText againPasswordInput;
	private EditText emailInput;

	private Button registerButton;
	private CheckBox agreeCheckBox;
	private TextView serviceInfoView;
	private TextView statementView;

	private String pageName = "RegisterActivity";

	protected static final String TAG = "RegisterActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_register);
		initViews(this);
	}

	public void initViews(Context context) {

		this.context = context;
		ActivityStack.getInstance().addActivity(this);

		emailInput = (EditText) findViewById(R.id.input_email);
		// The number given to InputWatcher marks the field: 0 is the email, 1 the user name and 2
		// either password field. Only 1 triggers an extra check.
		emailInput.addTextChangedListener(new InputWatcher(0));

		userNameInput = (EditText) findViewById(R.id.input_user_name);
		// The LengthFilter stops input past 16 characters, so a typed name is never longer than
		// that.
		userNameInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16) });
		userNameInput.addTextChangedListener(new InputWatcher(1));
		// Runs the same rules as checkUserName when the field loses focus, but only shows a toast
		// and blocks nothing; attemptRegister runs the checks again.
		userNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String value = userNameInput.getText().toString();
				if (!hasFocus) {
					if (TextUtils.isEmpty(StringUtils.trimToEmpty(value))) {
						ToastUtils.showToast(RegisterActivity.this.context, "用户名不能为空");
						return;
					}

					if (!StringUtils.isAlphanumeric(userNameInput.getText().toString())) {
						ToastUtils.showToast(RegisterActivity.this.context, "用户名中不能包含除中英文数字以外的字符!");
						return;
					}
					if (StringUtils.chineseLength(value) == 0) {
						if (value.length() < 3) {
							ToastUtils.showToast(RegisterActivity.this.context, "用户名最少为3个字符!");
							return;
						}
					} else if (StringUtils.chineseLength(value) == 1) {
						if (value.length() < 2) {
							ToastUtils.showToast(RegisterActivity.this.context, "用户名最少为3个字符!");
							return;
						}
					} else if (StringUtils.chineseLength(value) > 8) {
						ToastUtils.showToast(RegisterActivity.this.context, "用户名中最多含有8个汉字!");
						return;
					}
				}
			}
		});

		passwordInput = (EditText) findViewById(R.id.input_password);
		passwordInput.addTextChangedListener(new InputWatcher(2));
		// The 16-character filter means typed text already meets checkPassword's upper limit, so
		// only the empty check and the minimum of 6 still matter here.
		passwordInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16) });
		passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String value = passwordInput.getText().toString();
				if (!hasFocus) {
					checkPassword(value);
				}
			}
		});

		againPasswordInput = (EditText) findViewById(R.id.input_again_password);
		againPasswordInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16) });
		againPasswordInput.addTextChangedListener(new InputWatcher(2));
		// The repeat field is checked on its own with the same rules. Whether it matches the first
		// password is checked only in attemptRegister.
		againPasswordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String value = againPasswordInput.getText().toString();
				if (!hasFocus) {
					checkPassword(value);
				}
			}
		});

		registerButton = (Button) findViewById(R.id.input_register_go_button);

		agreeCheckBox = (CheckBox) findViewById(R.id.input_agree_check_box);
		serviceInfoView = (TextView) findViewById(R.id.input_server_info);
		statementView = (TextView) findViewById(R.id.input_statement);

		// The button starts disabled and gray; InputWatcher turns it blue and enables it once
		// every field has text.
		registerButton.setClickable(false);
		registerButton.setEnabled(false);
		registerButton.setBackgroundColor(getResources().getColor(R.color.app_gray));

		registerButton.setOnClickListener(this);
		serviceInfoView.setOnClickListener(this);
		statementView.setOnClickListener(this);

		backLayout = (LinearLayout) findViewById(R.id.btn_back);
		backLayout.setOnClickListener(this);
	}

	/**
	 * Returns true when the name passes every rule, and shows a toast for the first rule it
	 * breaks. The character check reads the field again rather than value; attemptRegister passes
	 * that same text.
	 */
	private boolean checkUserName(String value) {
		if (TextUtils.isEmpty(StringUtils.trimToEmpty(value))) {
			ToastUtils.showToast(context, "用户名不能为空");
			return false;
		}

		if (!StringUtils.isAlphanumeric(userNameInput.getText().toString())) {
			ToastUtils.showToast(context, "用户名中不能包含除中英文数字以外的字符!");
			return false;
		}

		// The minimum length depends on the count from StringUtils.chineseLength. With a count of
		// 0 the name needs at least 3 characters, so a 2-character name fails; with a count of 1
		// it needs at least 2. Counts from 2 to 8 add no minimum, and any count above 8 fails.
		// Each branch that passes falls through to true.
		if (StringUtils.chineseLength(value) == 0) {
			if (value.length() < 3) {
				ToastUtils.showToast(context, "用户名最少为3个字符!");
				return false;
			}
		} else if (StringUtils.chineseLength(value) == 1) {
			if (value.length() < 2) {
				ToastUtils.showToast(context, "用户名最少为3个字符!");
				return false;
			}
		} else if (StringUtils.chineseLength(value) > 8) {
			ToastUtils.showToast(context, "用户名中最多含有8个汉字!");
			return false;
		}
		return true;
	}

	/**
	 * Shows a toast and returns false if the value is empty after trimToEmpty, shorter than 6
	 * or longer than 16. Lengths 6 to 16 pass.
	 */
	final boolean checkPassword(String value) {
		if (TextUtils.isEmpty(StringUtils.trimToEmpty(value))) {
			ToastUtils.showToast(context, "密码不能为空");
			return false;
		}

		if (value.length() < 6) {
			ToastUtils.showToast(context, "密码长度不能小于6位");
			return false;
		}

		if (value.length() > 16) {
			ToastUtils.showToast(context, "密码长度不能大于16位");
			return false;
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.input_register_go_button: {
			attemptRegister();
		}
			break;
		case R.id.input_server_info:
			// The terms and privacy links open in an external viewer. If startActivity throws, the
			// exception is ignored and the page stays as it is.
			try {
				Uri uri = Uri.parse("http://corp.publisher.example/item/");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(intent);
			} catch (Exception e) {
			}
			break;
		case R.id.input_statement:
			try {
				Uri uri = Uri.parse("http://corp.publisher.example/priv/");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(intent);
			} catch (Exception e) {
			}
			break;
		case R.id.btn_back: {
			finish();
		}
			break;

		default:
			break;
		}
	}

	/**
	 * Tests only for emptiness, so a field holding just spaces counts as filled; whether the
	 * values are valid is left to attemptRegister.
	 */
	private boolean allFieldsFilled() {
		String email = emailInput.getText().toString();
		String userName = userNameInput.getText().toString();
		String password = passwordInput.getText().toString();
		String againPassword = againPasswordInput.getText().toString();
		return !TextUtils.isEmpty(email) && !TextUtils.isEmpty(userName)
				&& !TextUtils.isEmpty(password) && !TextUtils.isEmpty(againPassword);
	}

	/**
	 * Stops at the first failed check, each with its own toast, so one tap shows at most one
	 * message; the request is sent only after every check passes.
	 */
	private void attemptRegister() {
		if (agreeCheckBox.isChecked()) {
			agreed = true;
		} else {
			agreed = false;
			ToastUtils.showToast(context, "需要同意服务条款");
			return;
		}

		if (!ZenmenixWeekly.isNetworkConnected()) {
			ToastUtils.showToast(context, "网络连接失败，请尝试连接网络后再试");
			return;
		}

		String email = emailInput.getText().toString();
		if (email.length() < 6 || !email.contains("@")) {
			ToastUtils.showToast(context, "请填写正确的注册邮箱");
			return;
		}

		// Because || short-circuits, the password is not checked, and no second toast appears,
		// when the name fails.
		if (!checkUserName(userNameInput.getText().toString())
				|| !checkPassword(passwordInput.getText().toString())) {
			return;
		}

		// Only the first password goes through the length rules; requiring equality makes the
		// repeat meet them as well.
		if (!passwordInput.getText().toString()
				.equals(againPasswordInput.getText().toString())) {
			ToastUtils.showToast(context, "两次密码输入不一致");
			return;
		} else {
			// execute is given a Void[] array, which RegisterTask.doInBackground casts its params
			// back to.
			new RegisterTask(this, true).execute(new Void[0]);
		}

	}

	/**
	 * Called from SaveUserInfoTask after the account is stored; nothing is sent if initViews has
	 * not yet set context.
	 */
	private void sendRefreshBroadcast() {
		if (context != null) {
			Intent intent = new Intent();
			intent.setAction("首页popupwinow更新");
			context.sendBroadcast(intent);
			context.sendBroadcast(new Intent("商店和书架页popupwinow更新"));
		}
	}

	private void sendRegisterSuccessBroadcast() {
		if (context != null) {
			Intent intent = new Intent();
			intent.setAction("注册成功");
			context.sendBroadcast(intent);
			context.sendBroadcast(new Intent("登陆成功"));
		}
	}

	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
		}
	};

	/**
	 * Stores the uid, email and user name returned by the server in AppPreferences off the main
	 * thread. It then closes LoginActivity if it is open, and closes this page.
	 */
	class SaveUserInfoTask extends AsyncTask<Void, Void, Void> {
		private String uid;
		private String email;
		private String userName;

		SaveUserInfoTask(String uid, String email, String userName) {
			this.uid = uid;
			this.email = email;
			this.userName = userName;
		}

		@Override
		protected Void doInBackground(Void... values) {
			return saveUser(values);
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			onSaveFinished(aVoid);
		}

		/**
		 * The refresh broadcasts go out only after all three values are written.
		 */
		protected Void saveUser(Void... values) {
			AppPreferences userInfo = AppPreferences.getInstance();
			userInfo.setUid(uid);
			userInfo.setEmail(email);
			userInfo.setNickName(userName);
			sendRefreshBroadcast();
			return null;
		}

		/**
		 * Calls the AsyncTask base onPostExecute first, then closes LoginActivity only if
		 * ActivityStack holds one.
		 */
		protected void onSaveFinished(Void aVoid) {
			super.onPostExecute(aVoid);
			if (ActivityStack.getInstance().containsActivity(LoginActivity.class)) {
				ActivityStack.getInstance().finishActivity(LoginActivity.class);
			}
			finish();
		}
	}

	/**
	 * Runs the registration request through DialogAsyncTask; handleResult acts on the RegisterInfo
	 * it returns.
	 */
	class RegisterTask extends DialogAsyncTask {
		public RegisterTask(Activity activity, boolean showDialog) {
			super(activity, cancelListener, true, true, showDialog);
		}

		@Override
		protected Object doInBackground(Object... params) {
			return doRegister((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((RegisterInfo) result);
		}

		/**
		 * Sends the email, user name and password from the fields; the repeated password is not
		 * sent.
		 */
		protected RegisterInfo doRegister(Void... values) {
			return UserApi.register(emailInput.getText().toString(), userNameInput
					.getText().toString(), passwordInput.getText().toString());
		}

		/**
		 * An errorcode of 0 means success, and any other code shows the server's msg. On success,
		 * ActiveAccountActivity receives the typed email, while SaveUserInfoTask stores the email
		 * the server returned.
		 */
		protected void handleResult(RegisterInfo result) {
			super.onPostExecute(result);
			if (result.errorcode == 0) {
				String email = emailInput.getText().toString();
				Intent intent = new Intent(context, ActiveAccountActivity.class);
				intent.putExtra("email", email);
				startActivity(intent);
				new SaveUserInfoTask(result.uid, result.email, result.username)
						.execute();
				sendRegisterSuccessBroadcast();
			} else {
				ToastUtils.showToast(context, result.msg);
			}
		}
	}

	/**
	 * Each of the four fields has its own watcher, so the register button is re-evaluated after
	 * every change in any field.
	 */
	class InputWatcher implements TextWatcher {

		int fieldType;

		InputWatcher(int fieldType) {
			this.fieldType = fieldType;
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
			if (allFieldsFilled()) {
				registerButton.setClickable(true);
				registerButton.setEnabled(true);
				registerButton.setBackgroundColor(getResources().getColor(
						R.color.app_blue));
			} else {
				registerButton.setClickable(false);
				registerButton.setEnabled(false);
				registerButton.setBackgroundColor(getResources().getColor(
						R.color.app_gray));
			}

			// Warns on each keystroke while chineseLength reports more than 8 for the name; typing
			// is not blocked.
			if (fieldType == 1) {
				if (StringUtils.chineseLength(s.toString()) > 8) {
					ToastUtils.showToast(context, "用户名中最多含有8个汉字!");
				}
			}
		}
	}

	/**
	 * Umeng's page start and end calls pair up through pageName, and JPush and Umeng are told of
	 * each resume and pause.
	 */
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
		// Removed before super.onDestroy, so ActivityStack drops the page that initViews added.
		ActivityStack.getInstance().removeActivity(this);
		super.onDestroy();
	}
}
