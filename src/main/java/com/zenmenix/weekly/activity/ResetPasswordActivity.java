/*
 * Lets a user set a new password for the account passed in the launching intent, using a verify
 * code. The screen opens with the resend control disabled and a 60 second countdown already
 * running, so it expects a code to have been sent before it starts. Text edits and focus changes
 * validate the two fields and toggle the submit button. Two background tasks call the verify code
 * and reset APIs. Apart from reset failures, which only show a toast, they report back by posting
 * message codes to one handler, which owns every countdown and resend control change. A successful
 * reset posts MSG_FINISH and the screen closes.
 */
package com.zenmenix.weekly.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.zenmenix.weekly.ZenmenixWeekly;
import com.zenmenix.weekly.R;
import com.zenmenix.weekly.api.ResetPwdApi;
import com.zenmenix.weekly.api.VerifyCodeApi;
import com.zenmenix.weekly.api2.DialogAsyncTask;
import com.zenmenix.weekly.entity.ResetPwdInfo;
import com.zenmenix.weekly.entity.VerifyCodeInfo;
import com.zenmenix.weekly.utils.ActivityStack;
import com.zenmenix.weekly.utils.ChineseLengthFilter;
import com.zenmenix.weekly.utils.FormValidator;
import com.zenmenix.weekly.utils.ToastUtils;
import com.zenmenix.weekly.utils.WeakHandler;
import com.umeng.analytics.MobclickAgent;

/**
 * 重置密码
 *
 */
public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {
    protected static final String TAG = "ResetPasswordActivity";
    /**
     * Message codes read by handler: LOADING, CODE_SENT and SEND_FAILED come from the send task,
     * COUNTDOWN and COUNTDOWN_END are posted once a second by onCreate and the handler itself, and
     * FINISH follows a successful reset.
     */
    protected static final int MSG_LOADING = 1;
    protected static final int MSG_CODE_SENT = 2;
    protected static final int MSG_SEND_FAILED = 3;
    protected static final int MSG_COUNTDOWN = 4;
    protected static final int MSG_COUNTDOWN_END = 5;
    protected static final int MSG_FINISH = 6;

    /**
     * Static, so the value is shared by every instance of this screen; onCreate and MSG_CODE_SENT
     * set it back to 60 before each countdown, and each MSG_COUNTDOWN lowers it by one.
     */
    private static int countdownSeconds = 60;
    private Context context;
    private TextView verifyCodeErrorView;
    private TextView passwordErrorView;
    private EditText verifyCodeInput;
    private EditText passwordInput;
    private TextView getVerifyCodeView;
    private ProgressBar progressBar;
    private Button submitButton;
    private ImageView passwordVisibilityButton;
    private LinearLayout backButton;

    /**
     * Account the code is sent to and the password is reset for; read from the "account" intent
     * extra, so it is null when the extra is absent.
     */
    private String account;
    private boolean passwordVisible = false;
    /**
     * Successful code sends made from this screen; it grows only on MSG_CODE_SENT, so failed sends
     * do not count. Once it reaches 2, taps on the resend control show help instead of sending.
     */
    private int sendCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_reset_pwd);
        // Resets the shared static counter, which an earlier instance may have left at any value.
        countdownSeconds = 60;
        initViews(this);

        Intent intent = getIntent();
        account = intent.getStringExtra("account");
        // The first countdown starts without a send from this screen: the control shows the resend
        // label with (60s), stays disabled, and the first tick is posted one second later.
        getVerifyCodeView.setText(getString(R.string.register_again_verify_code) + "("
                + countdownSeconds + "s)");
        getVerifyCodeView.setEnabled(false);
        // Trace: ticks lower the counter 60, 59 … 1 and update the label; the tick that reaches 0
        // posts MSG_COUNTDOWN_END one second later, so the control is enabled about 61 seconds
        // after this call.
        handler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
    }

    /**
     * Each input gets its own watcher and focus listener keyed by its view id, so the shared
     * listener classes know which error view to clear or fill. Registration with ActivityStack is
     * undone in onDestroy.
     */
    public void initViews(Context context) {
        this.context = context;
        ActivityStack.getInstance().addActivity(this);

        verifyCodeErrorView = (TextView) findViewById(R.id.tv_verify_code_error);
        getVerifyCodeView = (TextView) findViewById(R.id.tv_get_verify_code);
        progressBar = (ProgressBar) findViewById(R.id.progress_verify_code);

        passwordErrorView = (TextView) findViewById(R.id.tv_password_error);
        passwordVisibilityButton = (ImageView) findViewById(R.id.iv_password_visit);
        verifyCodeInput = (EditText) findViewById(R.id.input_verify_code);
        verifyCodeInput.addTextChangedListener(new ResetPasswordTextWatcher(R.id.input_verify_code));
        verifyCodeInput.setOnFocusChangeListener(new ResetPasswordFocusListener(
                R.id.input_verify_code));
        passwordInput = (EditText) findViewById(R.id.input_password);
        passwordInput.setFilters(new InputFilter[] {
            new ChineseLengthFilter(16)
        });
        passwordInput.addTextChangedListener(new ResetPasswordTextWatcher(R.id.input_password));
        passwordInput.setOnFocusChangeListener(new ResetPasswordFocusListener(R.id.input_password));

        submitButton = (Button) findViewById(R.id.input_submit_button);
        // Submit starts disabled and gray; only ResetPasswordTextWatcher turns it on, once both
        // inputs are non-empty.
        submitButton.setClickable(false);
        submitButton.setEnabled(false);
        submitButton.setBackgroundColor(getResources().getColor(R.color.app_gray));
        getVerifyCodeView.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        passwordVisibilityButton.setOnClickListener(this);
        backButton = (LinearLayout) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_get_verify_code:
                // After two successful sends the FormValidator help is shown instead of another
                // request; a failed send leaves the count unchanged, so the user may retry.
                if (sendCount >= 2) {
                    FormValidator.showVerifyCodeHelp(this);
                } else {
                    requestVerifyCode();
                }
                break;
            case R.id.iv_password_visit:
                // Saves the cursor position, because swapping the transformation method resets the
                // selection; it is restored after the swap.
                int pos = passwordInput.getSelectionStart();
                // passwordVisible tracks the current mode: when true the text is shown with the
                // hide icon, when false it is masked with the visitable icon.
                if (passwordVisible) {
                    passwordInput.setTransformationMethod(PasswordTransformationMethod
                                                          .getInstance());
                    passwordVisibilityButton.setImageResource(R.drawable.icon_password_visitable);
                    passwordVisible = false;
                } else {
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod
                                                          .getInstance());
                    passwordVisibilityButton.setImageResource(R.drawable.icon_password_hide);
                    passwordVisible = true;
                }
                passwordInput.setSelection(pos);
                break;
            case R.id.input_submit_button:
                submitReset();
                break;
        }
    }

    /**
     * True only when both fields hold at least one character; content rules are checked later in
     * submitReset and on focus loss.
     */
    private boolean isInputFilled() {
        String password = passwordInput.getText().toString();
        String verifyCode = verifyCodeInput.getText().toString();
        if (TextUtils.isEmpty(password) || TextUtils.isEmpty(verifyCode)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * @description 请求或重新请求验证码
     */
    private void requestVerifyCode() {
        // Without a network the toast is shown and no task starts, so the resend control and
        // sendCount stay as they are.
        if (!ZenmenixWeekly.isNetworkConnected()) {
            ToastUtils.showToast(context, context.getString(R.string.toast_network));
            return;
        }
        SendVerifyCodeTask sendVerifyCodeTask = new SendVerifyCodeTask();
        sendVerifyCodeTask.execute();
    }

    /**
     * @description 提交
     *
     */
    private void submitReset() {
        // Checks both fields and the network before starting ResetPasswordTask; any failed check
        // sets canSubmit false and no request is sent. Each check is given the error view of its
        // own field.
        String verifyCode = verifyCodeInput.getText().toString();
        String password = passwordInput.getText().toString();

        boolean canSubmit = true;
        // checkPassword is always evaluated, because it sits left of the &&. Both error views are
        // therefore updated in one pass, and canSubmit only decides whether the keyboard goes to
        // the password field, that is when the verify code passed.
        if (!FormValidator.checkVerifyCode(verifyCode, verifyCodeErrorView)) {
            canSubmit = false;
            FormValidator.showKeyboard(verifyCodeInput, true);
        }
        if (!FormValidator.checkPassword(password, passwordErrorView) && canSubmit) {
            canSubmit = false;
            FormValidator.showKeyboard(passwordInput, true);
        }
        // The network check runs even when a field failed, so the network toast can appear
        // together with field errors.
        if (!ZenmenixWeekly.isNetworkConnected()) {
            ToastUtils.showToast(context, context.getString(R.string.toast_network));
            canSubmit = false;
        }
        if (canSubmit) {
            // The verify code and password read above are captured in the task, so edits made
            // while the request runs do not change what is sent.
            ResetPasswordTask resetPasswordTask = new ResetPasswordTask(verifyCode, password, this,
                    true);
            resetPasswordTask.execute(new Void[0]);
        }
    }

    /**
     * @category 输入监听
     *
     */
    class ResetPasswordTextWatcher implements TextWatcher {
        /**
         * R.id of the watched input; picks which error view onTextChanged clears.
         */
        int viewId;

        public ResetPasswordTextWatcher(int viewId) {
            super();
            this.viewId = viewId;
        }


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every edit of either field: submit is enabled and blue only while both
            // fields are non-empty, otherwise disabled and gray. Example: clearing the code field
            // turns submit gray even when the password is filled.
            if (isInputFilled()) {
                submitButton.setClickable(true);
                submitButton.setEnabled(true);
                submitButton.setBackgroundColor(getResources().getColor(R.color.app_blue));
            } else {
                submitButton.setClickable(false);
                submitButton.setEnabled(false);
                submitButton.setBackgroundColor(getResources().getColor(R.color.app_gray));
            }

            // Editing a field clears its own error message and leaves the other field's error as
            // it is.
            switch (viewId) {
                case R.id.input_verify_code:
                    verifyCodeErrorView.setText("");
                    break;
                case R.id.input_password:
                    passwordErrorView.setText("");
                    break;
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    /**
     * @category 输入监听
     *
     */
    class ResetPasswordFocusListener implements View.OnFocusChangeListener {
        int viewId;

        public ResetPasswordFocusListener(int viewId) {
            super();
            this.viewId = viewId;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Validates a field only when it loses focus, so errors appear after leaving the field
            // rather than on each keystroke; the boolean result is not used here.
            switch (viewId) {
                case R.id.input_verify_code:
                    if (!hasFocus) {
                        String code = verifyCodeInput.getText().toString();
                        FormValidator.checkVerifyCode(code, verifyCodeErrorView);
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

    /****************************************************************
     ***************************** 多线程 *****************************
     ***************************************************************/

    /**
     * @category 发送验证码
     *
     */
    class SendVerifyCodeTask extends AsyncTask<Void, Void, VerifyCodeInfo> {
        /**
         * Runs on the UI thread before the request; MSG_LOADING shows the progress bar and
         * disables the resend control so it cannot be tapped again while the request runs.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            handler.sendEmptyMessage(MSG_LOADING);
        }

        @Override
        protected VerifyCodeInfo doInBackground(Void... params) {
            return fetchVerifyCode(params);
        }

        @Override
        protected void onPostExecute(VerifyCodeInfo verifyCodeInfo) {
            onVerifyCodeResult(verifyCodeInfo);
        }

        /**
         * Called from doInBackground, so the network call happens off the UI thread; the literal
         * "2" is passed through with the account.
         */
        protected VerifyCodeInfo fetchVerifyCode(Void... params) {
            return VerifyCodeApi.requestVerifyCode("2",
                    account);
        }

        /**
         * Runs on the UI thread via onPostExecute. err_code 0 means success: a toast, then
         * MSG_CODE_SENT restarts the 60 second countdown and counts the send. Any other code shows
         * err_msg, or a default text when err_msg is empty, and MSG_SEND_FAILED re-enables the
         * control. The null checks cover results that arrive after onDestroy cleared the handler.
         */
        protected void onVerifyCodeResult(VerifyCodeInfo response) {
            super.onPostExecute(response);
            if (response.err_code == 0) {
                ToastUtils.showToast(context, "验证码已发送");
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_CODE_SENT);
                }
            } else {
                if (TextUtils.isEmpty(response.err_msg)) {
                    ToastUtils.showToast(context, "验证码获取失败");
                } else {
                    ToastUtils.showToast(context, response.err_msg);
                }
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_SEND_FAILED);
                }
            }
        }
    }

    /**
     * @category 重置密码
     *
     */
    class ResetPasswordTask extends DialogAsyncTask {
        /**
         * Both values are captured at construction from submitReset.
         */
        private String verifyCode;
        private String newPassword;

        public ResetPasswordTask(String verifyCode, String newPassword, Activity activity,
                boolean showDialog) {
            // cancelListener is an instance field declared further down; field initializers run
            // when the activity is constructed, so it is already set when this task is built.
            super(activity, cancelListener, true, true, showDialog);
            this.verifyCode = verifyCode;
            this.newPassword = newPassword;
        }

        /**
         * Delegates to requestReset off the UI thread; the cast relies on submitReset executing
         * the task with a Void[] array.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return requestReset((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object resultData) {
            onResetResult((ResetPwdInfo) resultData);
        }

        protected ResetPwdInfo requestReset(Void... params) {
            return ResetPwdApi.resetPassword(account, verifyCode,
                    newPassword);
        }

        /**
         * err_code 0 shows a success toast and posts MSG_FINISH, which closes the screen. On
         * failure only a toast is shown, with err_msg or a default text, and the form stays open
         * for another try.
         */
        protected void onResetResult(ResetPwdInfo response) {
            super.onPostExecute(response);
            if (response.err_code == 0) {
                ToastUtils.showToast(context, "重置密码成功");
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_FINISH);
                }
            } else {
                if (TextUtils.isEmpty(response.err_msg)) {
                    ToastUtils.showToast(context, "重置密码失败");
                } else {
                    ToastUtils.showToast(context, response.err_msg);
                }
            }
        }
    }

    /**
     * The only place that changes the resend control and the countdown. It is bound to this
     * activity through WeakHandler; when isAlive() returns false, every pending message and
     * callback is dropped instead of touching views.
     */
    WeakHandler handler = new WeakHandler(this) {

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (isAlive()) {
                switch (msg.what) {
                    case MSG_LOADING:
                        progressBar.setVisibility(View.VISIBLE);
                        getVerifyCodeView.setEnabled(false);
                        break;
                    case MSG_CODE_SENT:
                        // A successful send restarts the countdown from 60, counts the send, and
                        // schedules the first tick one second later, as onCreate does.
                        countdownSeconds = 60;
                        sendCount++;
                        progressBar.setVisibility(View.INVISIBLE);
                        getVerifyCodeView.setText(getString(R.string.register_again_verify_code)
                                + "(" + countdownSeconds + "s)");
                        getVerifyCodeView.setEnabled(false);
                        handler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
                        break;
                    // A failed send hides the progress bar and re-enables the control with the get
                    // code label at once, without a countdown.
                    case MSG_SEND_FAILED:
                        progressBar.setVisibility(View.INVISIBLE);
                        getVerifyCodeView.setText(R.string.register_get_verify_code);
                        getVerifyCodeView.setEnabled(true);
                        break;
                    case MSG_COUNTDOWN:
                        // Decrement first: a value of 1 becomes 0 here and goes to the else
                        // branch, which waits one more second before MSG_COUNTDOWN_END.
                        countdownSeconds--;
                        if (countdownSeconds > 0) {
                            getVerifyCodeView.setText(getString(R.string.register_again_verify_code)
                                    + "(" + countdownSeconds + "s)");
                            handler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
                        } else {
                            handler.sendEmptyMessageDelayed(MSG_COUNTDOWN_END, 1000);
                        }
                        break;
                    case MSG_COUNTDOWN_END:
                        getVerifyCodeView.setText(R.string.register_get_verify_code);
                        getVerifyCodeView.setEnabled(true);
                        break;
                    case MSG_FINISH:
                        finish();
                        break;
                }
            } else
                handler.removeCallbacksAndMessages(null);
        }
    };

    /**
     * Passed to each ResetPasswordTask; cancelling runs no extra action in this screen.
     */
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {

        }
    };

    /**
     * JPush and Umeng page tracking are called in matching pairs in onResume and onPause, with TAG
     * as the page name.
     */
    @Override
    public void onResume() {
        super.onResume();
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
        // Drops pending countdown ticks and nulls the handler; task callbacks check for null, so a
        // result arriving afterwards posts nothing.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        ActivityStack.getInstance().removeActivity(this);
    }

}
