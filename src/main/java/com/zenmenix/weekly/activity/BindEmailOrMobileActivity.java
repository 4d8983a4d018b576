/*
 * Lets the stored user bind an email address or mobile number before subscribing, then forwards to
 * the goods list for the magazine id this page was opened with. Each edit box's InputWatcher
 * rereads all three fields through readInputs, enables the register button only when none is
 * empty, and clears its own error label. Losing focus runs that field's validator. Getting a code
 * runs VerifyCodeTask, whose start, sent and failed outcomes go as messages to BindMessageHandler,
 * which shows progress, counts sent codes and ticks a one-second countdown. Submitting validates
 * all fields and runs BindAccountTask; on success updateLocalAccount stores the new email and
 * mobile before the handler moves on.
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
import com.zenmenix.weekly.entity.VerifyCodeInfo;
import com.zenmenix.weekly.prefs.AppPreferences;
import com.zenmenix.weekly.utils.ActivityStack;
import com.zenmenix.weekly.utils.ChineseLengthFilter;
import com.zenmenix.weekly.utils.FormValidator;
import com.zenmenix.weekly.utils.StringUtils;
import com.zenmenix.weekly.utils.ToastUtils;
import com.zenmenix.weekly.utils.WeakHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;

/**
 * 绑定资料界面
 *
 */
public class BindEmailOrMobileActivity extends BaseActivity implements View.OnClickListener {
    protected static final int MSG_VERIFY_START = 1;	//start
    protected static final int MSG_VERIFY_SENT = 2;	//verifycode send
    protected static final int MSG_VERIFY_FAILED = 3;	//error
    protected static final int MSG_COUNTDOWN_TICK = 4;
    protected static final int MSG_COUNTDOWN_DONE = 5;
    protected static final int MSG_BIND_SUCCESS = 6;
    /**
     * Static, so the value is shared by every instance of this page. onCreate and each sent code
     * reset it to 60, and each countdown tick lowers it by one.
     */
    static int countdownSeconds = 60;
    Context context;
    String magazineId;
    private String logTag = "BindEmailOrMobileActivity";
    
    private AppPreferences userManager;//用户管理器
    private LinearLayout backLayout;//左上角返回键
    private TextView accountError, verifyCodeError, pwdError;
    
    private EditText accountEdit;//账号输入框
    private EditText verifyCodeEdit;//验证码输入框
    private EditText pwdEdit;//密码输入框
    private ImageView passwordVisibilityIcon;//密码控制按钮
    private CheckBox agreeCheckBox;//同意条款
    private Button registerButton;//注册
    ProgressBar verifyProgress;//验证进度条
    private TextView serviceText;//服务条款
    private TextView stateText;//隐私声明
    TextView getVerifyCodeView;//获取验证码
    
    private String account;//账号
    private String password;//密码
    private String verifyCode;//验证码
    private boolean passwordVisible = false;//判断密码是否可见
    /**
     * Only the handler's sent case raises it, and nothing on this page lowers it. After the third
     * successful send, the get-code button shows help instead of requesting again.
     */
    int verifyCodeSendCount = 0;//验证码发送次数
    
    /**
     * This page is passed twice: once to the WeakHandler constructor and once as the field the
     * handler uses to reach the views and counters.
     */
    WeakHandler messageHandler = new BindMessageHandler(this, this);//创建一个信息处理器

    /**
     * Set only from a successful bind result and set back to null by updateLocalAccount. A
     * non-null value therefore means a successful result not yet stored.
     */
    private AccountInfo accountInfo;//帐户信息

    @Override
    protected void onCreate(Bundle savedInstanceState) {//在创建的时候跳转到这里
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_bind_email_or_mobile);//先加载布局
        // Reset here because the field is static and may still hold a count left by an earlier
        // instance of this page.
        countdownSeconds = 60;//设置验证码的秒数
        // Kept only to be passed on under the same extra name when binding succeeds; it is null if
        // the intent lacks it.
        magazineId = getIntent().getStringExtra("partread_magazineid");//从intent获取期号
        initViews(this);//初始化各控件
        // context is assigned inside initViews, so that call has to come before this toast.
        ToastUtils.showToast(context, "您还未绑定任何手机号或邮箱，绑定成功才能继续订阅");//弹个tost显示注意事项
    }

    private void initViews(Context context) {

        this.context = context;//指定上下文
        // Registered here and removed in onDestroy, so the page stays in the shared ActivityStack
        // for its whole lifetime.
        ActivityStack.getInstance().addActivity(this);//加入一个页面的对象
        userManager = AppPreferences.getInstance();//获得用户管理器的实例化对象
        backLayout = (LinearLayout)findViewById(R.id.btn_back);//设置左上角的返回图标
        accountError = (TextView)findViewById(R.id.reg_account_error);//账户
        verifyCodeError = (TextView)findViewById(R.id.reg_verify_code_error);//验证码
        pwdError = (TextView)findViewById(R.id.reg_pwd_error);//密码
        
        accountEdit = (EditText)findViewById(R.id.reg_account_edit);//输入框
        // All three watchers use mode 2, so an edit in any box rechecks the whole form for the
        // register button. The id picks which error label is cleared.
        accountEdit.addTextChangedListener(new InputWatcher(2, R.id.reg_account_edit));//添加文本变化监听
        accountEdit.setOnFocusChangeListener(new EditFocusListener(R.id.reg_account_edit));//添加焦点事件监听
        
        verifyProgress = (ProgressBar)findViewById(R.id.progress_verify_code);//进度条
        getVerifyCodeView = (TextView)findViewById(R.id.tv_get_verify_code);//获得验证码
        verifyCodeEdit = (EditText)findViewById(R.id.reg_verify_code_edit);//验证码输入框
        verifyCodeEdit.addTextChangedListener(new InputWatcher(2, R.id.reg_verify_code_edit));//添加文本变化监听
        verifyCodeEdit.setOnFocusChangeListener(new EditFocusListener(R.id.reg_verify_code_edit));//焦点事件监听
        
        pwdEdit = (EditText)findViewById(R.id.reg_pwd_edit);//密码的输入框
        // Limits password length; how characters are counted toward the 16 is decided by
        // ChineseLengthFilter.
        pwdEdit.setFilters(new InputFilter[] { new ChineseLengthFilter(16) });
        pwdEdit.addTextChangedListener(new InputWatcher(2, R.id.reg_pwd_edit));
        pwdEdit.setOnFocusChangeListener(new EditFocusListener(R.id.reg_pwd_edit));
        
        passwordVisibilityIcon = (ImageView)findViewById(R.id.iv_password_visit);//密码可见性的监听
        serviceText=(TextView)findViewById(R.id.text_service);//服务条款的控件
        stateText=(TextView)findViewById(R.id.text_state);//隐私声明
        serviceText.setOnClickListener(this);//添加字体的监听事件
        stateText.setOnClickListener(this);
        
        agreeCheckBox = (CheckBox) findViewById(R.id.agree_check_box);//是否同意条款
        agreeCheckBox.setChecked(true);//默认是同意的
        // The button keeps its layout state until the first edit, when InputWatcher sets its
        // enabled state and colour from readInputs.
        registerButton = (Button)findViewById(R.id.button_register);//设置注册按钮

        backLayout.setOnClickListener(this);//设置左上角的点击监听
        getVerifyCodeView.setOnClickListener(this);//设置获得验证码的监听
        passwordVisibilityIcon.setOnClickListener(this);//密码控制的可见性
        registerButton.setOnClickListener(this);//注册按钮点击后的事件
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
        case R.id.btn_back:
            finish();//结束此页面
            break;
        case R.id.text_service://服务条款
            try {
                // Wrapped in try so that, if no app can handle the view intent, the tap simply
                // does nothing.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://corp.example/item/"));//跳转到网页
                context.startActivity(intent);
            } catch (Exception e) {}
            break;
        case R.id.text_state://隐私声明
            try {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://corp.example/priv/"));//跳转到网页
                context.startActivity(intent);
            } catch (Exception e) {}
            break;
        case R.id.tv_get_verify_code:
            // From three sent codes on, the request is replaced by the retry-limit notice.
            if (verifyCodeSendCount >= 3) {
                FormValidator.showVerifyCodeHelp(this);
            } else {
                requestVerifyCode();
            }
            break;
        case R.id.iv_password_visit://密码是否显示
            int pos = pwdEdit.getSelectionStart();//光标位置
            if (passwordVisible) {//如果可见的话
                pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());//直接获得一个PasswordTransformationMethod对象作为转换的默认实现
                passwordVisibilityIcon.setImageResource(R.drawable.icon_password_visitable);//更改图标
                passwordVisible = false;//不可见
            } else {
                pwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());//HideReturnsTransformationMethod对象转换实现
                passwordVisibilityIcon.setImageResource(R.drawable.icon_password_hide);//更改图标
                passwordVisible = true;
            }
            // Restored because setting a new transformation method can move the cursor.
            pwdEdit.setSelection(pos);//恢复光标位置
            break;
        case R.id.button_register://确认按钮
            MobclickAgent.onEvent(context, "setting_bind_email_or_mobile");//统计绑定事件
            submitBinding();//处理提交事件
            break;
        }
    }

    /**
     * Works on the account field as last read by readInputs, not on a fresh read of the box.
     * Before any edit the field is still null.
     */
    private void requestVerifyCode() {//处理验证码请求任务
        boolean hasError = false;
        if (!validateAccount(account, accountError)) {//如果验证账户失败
            FormValidator.showKeyboard(accountEdit, true);//错误
            hasError = true;
        }
        // The network check runs even when validation failed. Without a connection only the toast
        // shows, and no task starts.
        if (!ZenmenixWeekly.isNetworkConnected()) {//判断网络情况
            ToastUtils.showToast(context, context.getString(R.string.toast_network));
        } else if (!hasError) {//网络可用且没有错误
            // A new task is made per request, because an AsyncTask instance can be executed only
            // once.
            VerifyCodeTask task = new VerifyCodeTask();//创建一个验证码任务管理对象
            task.execute();//提交该验证码任务
        }
    }

    private void submitBinding() {//提交绑定的事件
        if (!agreeCheckBox.isChecked()) {//如果没有同意条款，则提示
            ToastUtils.showToast(context, "请勾选\"示例网服务条款和隐私声明\"");
        } else {
            // Each validator always runs and sets its own error label. Because of the "&&
            // !hasError", only the first invalid field gets the focus and the keyboard.
            boolean hasError = false;
            if (!validateAccount(account, accountError)) {//如果验证失败
                FormValidator.showKeyboard(accountEdit, true);//设置错误
                hasError = true;
            }
            if (!FormValidator.checkVerifyCode(verifyCode, verifyCodeError) && !hasError) {//验证验证码是否正确
                FormValidator.showKeyboard(verifyCodeEdit, true);
                hasError = true;
            }
            if (!FormValidator.checkPassword(password, pwdError) && !hasError) {
                FormValidator.showKeyboard(pwdEdit, true);
                hasError = true;
            }
            
            if (!ZenmenixWeekly.isNetworkConnected()) {//验证网络情况
                ToastUtils.showToast(context, context.getString(R.string.toast_network));
            } else if (!hasError) {//如果网络可通且没有错误，执行账户的绑定任务
                // A new task is made for each submit. The account, code and password it sends are
                // the fields last set by readInputs.
                new BindAccountTask(this, true).execute(new Boolean[] { false });
            }
        }
    }

    /**
     * Applies a bind result once. It clears the login type, stamps the last update with the
     * current time in epoch milliseconds and copies email and mobile. It then drops accountInfo,
     * so a second call does nothing.
     */
    private void updateLocalAccount() {//更新本地账户
        if (accountInfo != null) {//如果账户信息不为空
            userManager.setType("");//设置session失效
            Date now = new Date();//当前时间
            userManager.setLoginTime(String.valueOf(now.getTime()));
            userManager.setEmail(accountInfo.email);//添加邮箱

            userManager.setMobile(accountInfo.mobile);
            accountInfo = null;
        }
    }

    /**
     * Trims and stores all three fields for the tasks, and returns true only when none is empty
     * after trimming. Because it runs on every keystroke in any of the three boxes, the fields
     * follow the boxes.
     */
    private boolean readInputs() {//刷新输入数据的方法
        account = accountEdit.getText().toString().trim();
        password = pwdEdit.getText().toString().trim();
        verifyCode = verifyCodeEdit.getText().toString().trim();
        return !TextUtils.isEmpty(account) && !TextUtils.isEmpty(verifyCode) && !TextUtils.isEmpty(password);
    }
    
    /**
     * The parameter hides the field of the same name. The label is cleared first, then at most one
     * message is written. It returns false for an empty account, for one containing '@' that fails
     * FormValidator.isEmail, or for any other that fails FormValidator.isAccepted. For example,
     * "a@b" is judged only by the email check.
     */
    private boolean validateAccount(String account, TextView accountErrorView) {//验证帐户是否正确
        accountErrorView.setText("");//设置空
        boolean valid = false;
        if (TextUtils.isEmpty(StringUtils.trimToEmpty(account))) {
            accountErrorView.setText("通行证不能为空");
        } else if (account.contains("@")) {//如果是邮箱
        	if(!FormValidator.isEmail(account)) {
        		accountErrorView.setText("通行证格式不正确");
        	} else {
        		valid = true;
        	}
        } else {//如果是手机的话
        	if(!FormValidator.isAccepted(account)) {
        		accountErrorView.setText("通行证格式不正确");
        	} else {
        		valid = true;
        	}
        }
        return valid;
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel.
     */
    public static int dipToPx(Context context, float dipValue) {
        float densityValue = context.getResources().getDisplayMetrics().density;
        // Example: 10 dip at density 1.5 gives 15.0 + 0.5 = 15.5, truncated to 15. 3 dip at
        // density 1.5 gives 4.5 + 0.5 = 5.0, so 5 rather than the 4 a bare cast would give.
        return (int) (dipValue * densityValue + 0.5F);
    }

    /**
     * Checks a field only when it loses focus. It reads the box directly, untrimmed, rather than
     * the copy readInputs keeps. The result only sets that field's error label; nothing else is
     * blocked.
     */
    class EditFocusListener implements View.OnFocusChangeListener {
        int fieldId;

        public EditFocusListener(int fieldId) {
            this.fieldId = fieldId;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            String value = null;
            switch (fieldId) {
            case R.id.reg_account_edit:
                if (!hasFocus) {
                    value = accountEdit.getText().toString();
                    validateAccount(value, accountError);
                }
                break;

            case R.id.reg_verify_code_edit:
                if (!hasFocus) {
                    value = verifyCodeEdit.getText().toString();
                    FormValidator.checkVerifyCode(value, verifyCodeError);
                }
                break;
            case R.id.reg_pwd_edit:
                if (!hasFocus) {
                    value = pwdEdit.getText().toString();
                    FormValidator.checkPassword(value, pwdError);
                }
                break;
            }
        }

    }

    /**
     * validateMode 2 makes every change enable or disable the register button from readInputs.
     * clearErrorId names the box whose error label is emptied while the user types.
     */
    class InputWatcher implements TextWatcher {
        int validateMode;
        int clearErrorId;

        public InputWatcher(int validateMode, int clearErrorId) {
            this.validateMode = validateMode;
            this.clearErrorId = clearErrorId;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (validateMode == 2) {
                // Blue and clickable only while all three trimmed fields are non-empty; gray and
                // disabled otherwise.
                if (readInputs()) {
                    registerButton.setClickable(true);
                    registerButton.setEnabled(true);
                    registerButton.setBackgroundColor(getResources().getColor(R.color.app_blue));
                } else {
                    registerButton.setClickable(false);
                    registerButton.setEnabled(false);
                    registerButton.setBackgroundColor(getResources().getColor(R.color.app_gray));
                }
            }
            
            switch (clearErrorId) {
            case R.id.reg_account_edit:
                accountError.setText("");
                break;
            case R.id.reg_verify_code_edit:
                verifyCodeError.setText("");
            	break;	
            case R.id.reg_pwd_edit:
            	pwdError.setText("");
            	break;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    }

    /**
     * Requests a code for the cached account on a background thread and reports back through
     * messageHandler. The start message goes out from onPreExecute, so the progress bar shows and
     * the button locks before the request begins.
     */
    class VerifyCodeTask extends AsyncTask<Void, Void, VerifyCodeInfo> {

        @Override
        protected void onPreExecute() {//准备执行
            super.onPreExecute();
            messageHandler.sendEmptyMessage(MSG_VERIFY_START);//根据信息处理器给出信息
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
            // Sends the literal "1" together with the account cached by readInputs.
            return VerifyCodeApi.requestVerifyCode("1", account);
        }

        protected void onVerifyCodeResult(VerifyCodeInfo verifyCodeInfo) {
            // Runs from onPostExecute on the main thread, after doInBackground has returned.
            super.onPostExecute(verifyCodeInfo);
            // The result is read without a null check, so the request must return an object.
            if (verifyCodeInfo.err_code == 0) {
                ToastUtils.showToast(context, "验证码已发送");
                if (messageHandler != null) {
                    messageHandler.sendEmptyMessage(MSG_VERIFY_SENT);
                }
            } else {
                // An empty err_msg falls back to a generic failure toast. Either way the handler
                // unlocks the button.
                if (TextUtils.isEmpty(verifyCodeInfo.err_msg)) {
                    ToastUtils.showToast(context, "验证码获取失败");
                } else {
                    ToastUtils.showToast(context, verifyCodeInfo.err_msg);
                }
                if (messageHandler != null) {
                    messageHandler.sendEmptyMessage(MSG_VERIFY_FAILED);
                }
            }
        }
    }
    
    /**
     * Created during field initialisation, before onCreate, and read by each BindAccountTask
     * constructor.
     */
    DialogInterface.OnCancelListener cancelListener = new BindCancelListener(this);

    /**
     * Given to each BindAccountTask. Its onCancel does nothing.
     */
    static class BindCancelListener implements DialogInterface.OnCancelListener {
        BindCancelListener(BindEmailOrMobileActivity activity) {
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
        }
    }

    /**
     * Drives the get-code button and the countdown, and continues to the goods list once the
     * account is bound.
     */
    static class BindMessageHandler extends WeakHandler {
        /**
         * Every message case reaches the page's views and send counter through this field.
         */
        BindEmailOrMobileActivity activity;

        BindMessageHandler(Object ref, BindEmailOrMobileActivity activity) {
            super(ref);
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_VERIFY_START:
                activity.verifyProgress.setVisibility(View.VISIBLE);
                activity.getVerifyCodeView.setEnabled(false);
                break;
            case MSG_VERIFY_SENT:
                // Each sent code restarts the count at 60 and schedules the first tick one second
                // later, so the label first reads "(60s)".
                countdownSeconds = 60;
                // Counted on each sent code; from the third on, the button shows help instead.
                activity.verifyCodeSendCount++;
                activity.verifyProgress.setVisibility(View.INVISIBLE);
                activity.getVerifyCodeView.setText(activity.getString(R.string.register_again_verify_code) + "(" + countdownSeconds + "s)");
                activity.getVerifyCodeView.setEnabled(false);
                sendEmptyMessageDelayed(MSG_COUNTDOWN_TICK, 1000);
                break;
            case MSG_VERIFY_FAILED:
                activity.verifyProgress.setVisibility(View.INVISIBLE);
                // A failed request puts back the plain get-code label and re-enables the button at
                // once, with no countdown and no change to the send count.
                activity.getVerifyCodeView.setText(R.string.register_get_verify_code);
                activity.getVerifyCodeView.setEnabled(true);
                break;
            case MSG_COUNTDOWN_TICK:
                // Trace: starting from 60, the ticks show 59s down to 1s. The tick that reaches 0
                // posts DONE one further second later, so the button re-enables about 61 seconds
                // after the code was sent.
                countdownSeconds--;
                if (countdownSeconds > 0) {
                    activity.getVerifyCodeView.setText(activity.getString(R.string.register_again_verify_code) + "(" + countdownSeconds + "s)");
                    sendEmptyMessageDelayed(MSG_COUNTDOWN_TICK, 1000);
                } else {
                    sendEmptyMessageDelayed(MSG_COUNTDOWN_DONE, 1000);
                }
                break;
            case MSG_COUNTDOWN_DONE:
                activity.getVerifyCodeView.setText(R.string.register_get_verify_code);
                activity.getVerifyCodeView.setEnabled(true);
                break;
            case MSG_BIND_SUCCESS:
                // Bound: the subscription goes on with the magazine this page was opened for.
                Intent intent = new Intent(activity, GoodsListPayActivity.class);
                intent.putExtra("partread_magazineid", activity.magazineId);
                activity.startActivity(intent);
                activity.finish();
                break;
            }
        }
    }

    /**
     * Sends the bind request through DialogAsyncTask and gives it this page's cancelListener. The
     * other constructor flags are passed through as given.
     */
    class BindAccountTask extends DialogAsyncTask {

        public BindAccountTask(Activity context, boolean showDialog) {
            super(context, BindEmailOrMobileActivity.this.cancelListener, true, true, showDialog);
        }

        @Override
        protected Object doInBackground(Object... params) {
            // The cast to Boolean[] holds because submitBinding passes a Boolean array, which
            // varargs hands over unchanged.
            return requestBind((Boolean[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The cast matches the AccountInfo type that requestBind returns.
            onBindResult((AccountInfo) result);
        }

        protected AccountInfo requestBind(Boolean... params) {
            // Sends the uid and code stored in AppPreferences together with the three values
            // cached by readInputs.
            return AccountApi.bindAccount(
                    userManager.getUid(), userManager.getCode(), account, password, verifyCode);
        }

        protected void onBindResult(AccountInfo result) {
            super.onPostExecute(result);
            // Cleared first, so a failed result never leaves an earlier one behind.
            BindEmailOrMobileActivity.this.accountInfo = null;
            if (result.err_code == 0) {
                BindEmailOrMobileActivity.this.accountInfo = result;
                // A successful result is stored and forwarded only if it carries an email or a
                // mobile. If both are empty, nothing is shown and the page stays open.
                if (!TextUtils.isEmpty(BindEmailOrMobileActivity.this.accountInfo.email) || !TextUtils.isEmpty(BindEmailOrMobileActivity.this.accountInfo.mobile)) {
                    updateLocalAccount();
                    if (messageHandler != null) {
                        messageHandler.sendEmptyMessage(MSG_BIND_SUCCESS);
                    }
                }

            } else {
                // Falls back to a fixed toast when the result carries no message of its own.
                if (TextUtils.isEmpty(result.err_msg)) {
                    ToastUtils.showToast(BindEmailOrMobileActivity.this.context, "绑定失败,请稍后重试");
                } else {
                    ToastUtils.showToast(BindEmailOrMobileActivity.this.context, result.err_msg);
                }
            }
        }
    }

    @Override
    public void onResume() {
		super.onResume();
	    // Push and analytics are told the page is showing, under logTag. onPause makes the
	    // matching calls in the same order.
	    JPushInterface.onResume(this);
	    MobclickAgent.onPageStart(logTag);
	    MobclickAgent.onResume(this);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	JPushInterface.onPause(this);
    	MobclickAgent.onPageEnd(logTag);
    	MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
    	// Removed before super.onDestroy, balancing the addActivity in initViews.
    	ActivityStack.getInstance().removeActivity(this);
    	super.onDestroy();
    }
}
