/*
 * Runs the login screen for password sign-in and for QQ, Sina Weibo and WeChat sign-in, and sends
 * every successful route through the same magazine fetch and profile save. A password login runs
 * PasswordLoginTask. A QQ or Weibo click runs authorize, whose onComplete callback fills
 * thirdAccount, while a WeChat reply arrives through loginReceiver; both then post
 * MSG_AUTH_COMPLETE so handler starts AccountLoginTask. An unknown third-party account opens a
 * binding screen, and its result, like the registration result, comes back through
 * onActivityResult. Each success stores loginInfo or accountInfo, then MagazineLoadTask fetches
 * the user's magazines, saves the profile in saveLoginInfo and picks the next screen from the
 * launching intent's extras.
 */
package com.zenmenix.weekly.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;

import com.zenmenix.weekly.ZenmenixWeekly;
import com.zenmenix.weekly.R;
import com.zenmenix.weekly.api.AccountApi;
import com.zenmenix.weekly.api.MagazineApi;
import com.zenmenix.weekly.api.SendActivationEmailApi;
import com.zenmenix.weekly.api2.DialogAsyncTask;
import com.zenmenix.weekly.entity.AccountInfo;
import com.zenmenix.weekly.entity.LoginInfo;
import com.zenmenix.weekly.entity.MagazinesListInfo;
import com.zenmenix.weekly.entity.Result;
import com.zenmenix.weekly.entity.SendActivationEmailResultInfo;
import com.zenmenix.weekly.entity.ThirdAccountEntiy;
import com.zenmenix.weekly.prefs.AppPreferences;
import com.zenmenix.weekly.utils.ActivityStack;
import com.zenmenix.weekly.utils.ChineseLengthFilter;
import com.zenmenix.weekly.utils.FormValidator;
import com.zenmenix.weekly.utils.JsonUtils;
import com.zenmenix.weekly.utils.LogUtil;
import com.zenmenix.weekly.utils.MagazineInfoUploader;
import com.zenmenix.weekly.utils.NetworkUtil;
import com.zenmenix.weekly.utils.StringUtils;
import com.zenmenix.weekly.utils.ToastUtils;
import com.zenmenix.weekly.utils.WeakHandler;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;

/**
 * 登录窗口,包括用户账号密码登录,第三方登录;
 */
public class LoginActivity extends BaseActivity implements
        View.OnClickListener, PlatformActionListener {

    private LinearLayout backButton;
    private AppPreferences userStore;
    private EditText accountEdit;
    private EditText passwordEdit;
    private TextView accountErrorView;
    private TextView passwordErrorView;
    /**
     * Set to this activity in initViews; the tasks, dialogs and receivers use it for toasts,
     * intents and the login-success broadcast.
     */
    private Context context;

    private View wechatView;
    private View sinaView;
    private View qqView;
    private View registerButton;
    private View loginButton;
    private View retrievePasswordView;

    /**
     * loginInfo comes from password login, registration or binding, and accountInfo from
     * third-party login. requestMagazines and saveLoginInfo read loginInfo first when both are
     * set, and saveLoginInfo nulls whichever one it used.
     */
    private LoginInfo loginInfo;
    private AccountInfo accountInfo;
    private Dialog activationDialog;
    private Dialog payTipDialog;
    private IWXAPI wxApi;

    /**
     * Request codes told apart in onActivityResult; both results get the same handling there.
     */
    private static final int REQUEST_BIND_ACCOUNT = 1001;// 绑定账号
    private static final int REQUEST_REGISTER = 1002;// 注册
    /**
     * Read from the "IsCloseLoginWindos" extra, default true; when false, handleMagazines takes
     * the partial-reading route instead of just returning a result to the caller.
     */
    boolean closeOnBack = true;// 是否关闭登录窗口
    /**
     * Magazine id from the launching intent; handleMagazines looks it up in the fetched rows to
     * choose between the pay tip dialog and the pay list, and gotoPayList forwards it.
     */
    private String partReadMagazineId;
    /**
     * Caller marker from the "UerLoginComeFromWhere" extra, compared with fixed strings in
     * onKeyDown, handleLogin and handleMagazines to decide where the user goes next.
     */
    private String comeFromWhere;
    /**
     * Trimmed field text captured by isInputFilled on every edit; PasswordLoginTask sends these
     * values, not a fresh read of the fields at click time.
     */
    private String account;
    private String password;

    /**
     * Message codes posted by the auth callbacks, the WeChat receiver and AccountLoginTask, and
     * dispatched by handler.
     */
    private static final int MSG_AUTH_CANCEL = 3;
    private static final int MSG_AUTH_ERROR = 4;
    private static final int MSG_AUTH_COMPLETE = 5;
    private static final int MSG_BIND_ACCOUNT = 6;
    private static final int MSG_UNUSED = 7;
    /**
     * Filled by onComplete or replaced by the WeChat broadcast, then read by AccountLoginTask
     * (userId) and handed to the binding screen.
     */
    private ThirdAccountEntiy thirdAccount = new ThirdAccountEntiy();
    /**
     * Name of the platform last clicked, or "" after a password login or register click.
     * onComplete ignores callbacks for other platform names, loginReceiver acts only when it is
     * "WeiXin", and saveLoginInfo stores it as the account type.
     */
    private String thirdPlatform = "";
    /**
     * Page name reported to analytics in onResume and onPause.
     */
    private String tag = "LoginActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.view_login);
        // Registered before the views are built so a WeChat reply can be caught for the whole life
        // of this screen; onDestroy unregisters it.
        registerLoginReceiver();// 注册接收登录界面广播
        userStore = AppPreferences.getInstance();
        // The WeChat API object is created and registered with the same app id; onClick uses it to
        // check the installed client and to send the auth request.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        initViews(this);
    }

    /***
     * 初始化视图
     */
    public void initViews(Context context) {
        // Reads the caller's extras, binds every view and wires the listeners. Registering in
        // ActivityStack here, undone in onDestroy, lets
        // ActivityStack.finishActivity(LoginActivity.class) in the tasks close this screen.
        this.context = context;
        ActivityStack.getInstance().addActivity(this);
        Intent intent = this.getIntent();
        if (intent != null) {
            this.comeFromWhere = intent.getStringExtra("UerLoginComeFromWhere");
            this.closeOnBack = intent.getBooleanExtra("IsCloseLoginWindos", true);
            partReadMagazineId = intent.getStringExtra("partread_magazineid");
            LogUtil.i("partread_magazineid", "LoginActivity partread_magazineid" + partReadMagazineId);
            LogUtil.i("partread_magazineid", "LoginActivity isCloseLoginWindos:" + closeOnBack);
            LogUtil.i("partread_magazineid", "LoginActivity UerLoginComeFromWhere" + comeFromWhere);

        }
        backButton = (LinearLayout) this.findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        accountErrorView = (TextView) this.findViewById(R.id.tv_account_error);
        passwordErrorView = (TextView) this.findViewById(R.id.tv_password_error);
        accountEdit = (EditText) this.findViewById(R.id.login_account_edit);
        accountEdit.addTextChangedListener(new InputWatcher(R.id.login_account_edit));
        accountEdit.setOnFocusChangeListener(new FocusListener(R.id.login_account_edit));
        passwordEdit = (EditText) this.findViewById(R.id.login_password_edit);
        // 限制字数
        passwordEdit.setFilters(new InputFilter[]{new ChineseLengthFilter(16)});
        passwordEdit.addTextChangedListener(new InputWatcher(R.id.login_password_edit));
        passwordEdit.setOnFocusChangeListener(new FocusListener(R.id.login_password_edit));

        registerButton = this.findViewById(R.id.button_register);
        registerButton.setOnClickListener(this);
        loginButton = this.findViewById(R.id.button_login);
        // Starts disabled and gray; InputWatcher turns it on only once both fields hold non-blank
        // text.
        loginButton.setClickable(false);
        loginButton.setEnabled(false);
        loginButton.setBackgroundColor(this.getResources().getColor(R.color.app_gray));
        loginButton.setOnClickListener(this);
        retrievePasswordView = this.findViewById(R.id.retrieve_password);
        retrievePasswordView.setOnClickListener(this);
        sinaView = this.findViewById(R.id.view_sina);
        sinaView.setOnClickListener(this);
        // The touch listener only changes the colour and returns false, so the click listener on
        // the same view still fires.
        sinaView.setOnTouchListener(touchFeedbackListener);
        wechatView = this.findViewById(R.id.view_wechat);
        wechatView.setOnClickListener(this);
        wechatView.setOnTouchListener(touchFeedbackListener);
        qqView = this.findViewById(R.id.view_qq);
        qqView.setOnClickListener(this);
        qqView.setOnTouchListener(touchFeedbackListener);
    }

    @Override
    public void onClick(View v) {
        // Password login and register clear thirdPlatform so a later saveLoginInfo stores an empty
        // type and a late third-party callback does not match a stale choice. Each third-party
        // branch sets thirdPlatform before authorising so onComplete can match the callback's
        // platform name.
        switch (v.getId()) {
            case R.id.btn_back:
                MobclickAgent.onEvent(context, "setting_account_back");
                this.finish();
                break;

            case R.id.button_login:
                MobclickAgent.onEvent(context, "setting_account_login");
                thirdPlatform = "";
                // login relies on account and password having already been captured by
                // isInputFilled while the user typed.
                login();
                break;
            case R.id.button_register:
                thirdPlatform = "";
                Intent registerIntent = new Intent(context, MobileRegisterActivity.class);
                // Registration reports back through onActivityResult with REQUEST_REGISTER.
                this.startActivityForResult(registerIntent, REQUEST_REGISTER);
                break;
            case R.id.retrieve_password:
                MobclickAgent.onEvent(context, "setting_account_forget");
                Intent intent = new Intent();
                intent.setClass(context, SettingFindPassword.class);
                startActivity(intent);
                break;
            case R.id.view_qq:
                MobclickAgent.onEvent(context, "setting_third_account_qq");
                // The SDK is initialised on each third-party click before a platform object is
                // created.
                ShareSDK.initSDK(this);
                thirdPlatform = "QQ";
                Platform qq = new QQ(this);
                // Drops any account stored for the platform so a previously stored one is not
                // reused for this sign-in.
                qq.removeAccount();
                authorize(qq);
                break;
            case R.id.view_sina:
                MobclickAgent.onEvent(context, "setting_third_account_sina");
                ShareSDK.initSDK(this);
                thirdPlatform = "SinaWeibo";
                Platform sina = new SinaWeibo(this);
                sina.removeAccount();
                authorize(sina);
                break;

            case R.id.view_wechat:
                MobclickAgent.onEvent(context, "setting_third_account_wechat");
                ShareSDK.initSDK(this);
                thirdPlatform = "WeiXin";
                // Three outcomes: client installed and API supported sends the auth request;
                // installed but unsupported shows an upgrade toast; otherwise a not-installed
                // toast. The reply does not come back here but through loginReceiver.
                boolean wxInstalled = wxApi.isWXAppInstalled();
                boolean wxSupported = wxApi.isWXAppSupportAPI();
                if (wxInstalled && wxSupported) {
                    final SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    // The state value is stored in preferences as well as sent with the request.
                    req.state = generateWxState();
                    wxApi.sendReq(req);

                } else if (wxInstalled && !wxSupported) {
                    ToastUtils.showToast(context, "微信版本过低,请安装最新版本的微信!");
                } else {
                    ToastUtils.showToast(context, "未安装微信客户端");
                }

                break;
        }
    }


    private String generateWxState() {

        // nextInt(Integer.MAX_VALUE) yields 0 to 2147483646, the modulo leaves that unchanged, and
        // adding 1 gives 1 to 2147483647 without overflow; a draw of 41 becomes "42".
        String wxState = (1 + new SecureRandom().nextInt(Integer.MAX_VALUE) % Integer.MAX_VALUE) + "";
        userStore.setState(wxState);
        return wxState;
    }

    /***
     * 第三方授权和登录
     *
     * @param platform
     */
    private void authorize(Platform platform) {
        // Nothing happens when the network check fails or platform is null, so the user sees no
        // auth flow at all.
        if (NetworkUtil.isNetworkAvailable(this, true) && platform != null) {
            // Makes this activity receive the platform's onComplete, onError and onCancel
            // callbacks.
            platform.setPlatformActionListener(this);
            platform.SSOSetting(false);
            // Requests the user's profile; the outcome arrives as ACTION_USER_INFOR callbacks,
            // which are the only action the listeners act on.
            platform.showUser(null);
        }
    }

    /**
     * 验证重要信息是否均已输入
     *
     * @return
     */
    private boolean isInputFilled() {
        // Side effect: stores the trimmed text in account and password, so "  bob  " becomes
        // "bob". Returns true only when both are non-empty after trimming.
        this.account = accountEdit.getText().toString().trim();
        this.password = passwordEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
            return true;
        } else {
            return false;
        }
    }

    private void login() {
        // Both fields are validated so both error labels get filled. The keyboard goes to the
        // account field when it is invalid, otherwise to the password field; with both invalid
        // only the account field gets it.
        boolean accountOk = true;
        boolean passwordOk = true;

        accountOk = this.validateAccount(account);
        if (!accountOk) {
            FormValidator.showKeyboard(this.accountEdit, true);
        }
        passwordOk = this.validatePassword(password);
        if (!passwordOk && accountOk) {
            FormValidator.showKeyboard(passwordEdit, true);
        }

        // The no-network toast shows even for invalid input; the task starts only when both checks
        // pass and the network is up.
        if (!ZenmenixWeekly.isNetworkConnected()) {// 没有网络
            ToastUtils.showToast(context, context.getString(R.string.toast_network));
        } else if (accountOk && passwordOk) {
            PasswordLoginTask loginTask = new PasswordLoginTask(LoginActivity.this, true);
            // A Boolean[] array is passed to match the array cast in
            // PasswordLoginTask.doInBackground.
            loginTask.execute(new Boolean[]{Boolean.valueOf(false)});
        }
    }

    /**
     * 跳转至商品支付列表
     */
    private void gotoPayList() {
        // Forwards the magazine id and finishes this screen, so going back from the pay list does
        // not return here.
        Intent intent = new Intent(context, GoodsListPayActivity.class);
        intent.putExtra("partread_magazineid", partReadMagazineId);
        context.startActivity(intent);
        this.finish();
    }

    /***
     * 保存登录信息
     */
    private void saveLoginInfo() {
        // loginInfo is checked before accountInfo. The type is set to thirdPlatform only when both
        // email and mobile are empty: a QQ account with neither stores "QQ", while an account with
        // an email stores "". The login time is the current epoch milliseconds as a string. With
        // both fields null nothing is saved or broadcast.
        if (loginInfo != null) {
            if (TextUtils.isEmpty(loginInfo.email)
                    && TextUtils.isEmpty(loginInfo.mobile)) {
                userStore.setType(thirdPlatform);
            } else {
                userStore.setType("");
            }

            Date now = new Date();
            userStore.setLoginTime(String.valueOf(now.getTime()));
            userStore.setUid(loginInfo.uid);
            userStore.setCode(loginInfo.code);
            userStore.setEmail(loginInfo.email);
            userStore.setMobile(loginInfo.mobile);
            userStore.setNickName(loginInfo.nickname);
            userStore.setAvatar(loginInfo.avatar);
            userStore.setWeiboId(loginInfo.weiboid);
            // 发送登录成功广播
            broadcastLoginSuccess();
            loginInfo = null;
        } else if (accountInfo != null) {
            if (TextUtils.isEmpty(accountInfo.email)
                    && TextUtils.isEmpty(accountInfo.mobile)) {
                userStore.setType(thirdPlatform);
            } else {
                userStore.setType("");
            }
            Date now = new Date();
            userStore.setLoginTime(String.valueOf(now.getTime()));
            userStore.setUid(accountInfo.uid);
            userStore.setCode(accountInfo.code);
            userStore.setEmail(accountInfo.email);
            userStore.setMobile(accountInfo.mobile);
            userStore.setNickName(accountInfo.nickname);
            userStore.setAvatar(accountInfo.avatar);
            userStore.setWeiboId(accountInfo.weiboid);
            // 发送登录成功广播
            broadcastLoginSuccess();
            // Cleared after saving, like loginInfo above, so a later save cannot reuse this
            // account.
            accountInfo = null;
        }
    }

    // 显示对话框-提醒验证邮件
    public void showActivationDialog() {

        // Shown when password login returned errorcode 1 with an email. Both buttons read
        // loginInfo.email, which handleLogin sets just before calling this.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.pop_login, null, false);
        layout.findViewById(R.id.button_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MobclickAgent.onEvent(context, "setting_account_sendActivateMail");
                // Starts the send and closes the dialog at once; SendActivationTask reports the
                // outcome with its own toasts.
                sendActivationEmail();
                activationDialog.cancel();
            }
        });

        layout.findViewById(R.id.button_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(context, "setting_account_enterMailbox");
                String email = loginInfo.email;
                String domain = "";
                int atIndex = email.indexOf("@");
                if (atIndex != -1) {
                    domain = email.substring(atIndex + 1);
                }
                try {
                    String address = "http://mail." + domain;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
                    // A failure to open the address, for example when no app handles it, is
                    // swallowed and the dialog stays open.
                    context.startActivity(intent);
                } catch (Exception exception) {
                    // ignore
                }
            }
        });

        // 对话框
        activationDialog = new Dialog(this, R.style.verifyDialog);
        activationDialog.setContentView(layout);
        activationDialog.setCanceledOnTouchOutside(true);
        activationDialog.setCancelable(true);

        Display display = this.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = activationDialog.getWindow().getAttributes();
        // The width is the screen width minus 120 pixels, not dp. The height is 220 dp converted
        // by dpToPx, which gives 440 px at density 2.0.
        p.width = display.getWidth() - 120;// 宽度
        p.height = dpToPx(this, 220.0f);
        p.gravity = Gravity.CENTER;
        p.alpha = 1.0f;

        activationDialog.getWindow().setAttributes(p);
        activationDialog.show();
    }

    // 付费提醒窗口-提醒用户有权限阅读
    public void showPayTipDialog() {

        // Shown when the user may already read partReadMagazineId. Every way out ends this
        // activity, because Dialog.cancel() from either button, a touch outside or back runs the
        // OnCancelListener, which calls finish.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.pop_tip_has_power, null, false);
        layout.findViewById(R.id.button_gotopay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payTipDialog.cancel();
                // The cancel above has already triggered finish through the listener; gotoPayList
                // still starts the pay list and finishes again.
                gotoPayList();
            }
        });

        layout.findViewById(R.id.button_gotoback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payTipDialog.cancel();
                LoginActivity.this.finish();
            }
        });

        // 对话框
        payTipDialog = new Dialog(this, R.style.verifyDialog);
        payTipDialog.setContentView(layout);
        payTipDialog.setCanceledOnTouchOutside(true);
        payTipDialog.setCancelable(true);
        payTipDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                LoginActivity.this.finish();
            }
        });

        Display display = this.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = payTipDialog.getWindow().getAttributes();
        p.width = display.getWidth() - 120;// 宽度
        // Same sizing as the activation dialog but 201 dp tall, for example 302 px at density 1.5.
        p.height = dpToPx(this, 201.0f);
        p.gravity = Gravity.CENTER;
        p.alpha = 1.0f;
        payTipDialog.getWindow().setAttributes(p);
        payTipDialog.show();
    }

    /**
     * 发送激活邮件
     */
    private void sendActivationEmail() {
        // Precondition: loginInfo must hold the account with an email, because requestActivation
        // reads loginInfo.email on the background thread.
        SendActivationTask request = new SendActivationTask(this, true);
        request.execute(new Void[0]);
    }

    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 201 dp at density 1.5 is
        // 301.5, plus 0.5 gives 302.
        return (int) (dp * density + 0.5f);
    }

    private boolean validateAccount(String account) {
        // Sets an error label on failure but never clears it; InputWatcher clears it on the next
        // edit. Blank text gives "不能为空". Text without "@" is checked with
        // FormValidator.isAccepted, and text with "@" with FormValidator.isEmail. Anything else
        // passes.
        boolean valid = true;
        if (TextUtils.isEmpty(StringUtils.trimToEmpty(account))) {
            this.accountErrorView.setText("通行证不能为空");
            valid = false;
        } else {
            if (!account.contains("@")) {
                if (!FormValidator.isAccepted(account)) {
                    this.accountErrorView.setText("通行证格式不正确");
                    valid = false;
                }
            } else if (!FormValidator.isEmail(account)) {
                this.accountErrorView.setText("通行证格式不正确");
                valid = false;
            }
        }

        return valid;
    }

    private boolean validatePassword(String password) {
        // Checks run in order: blank, shorter than 6, longer than 16. Length counts the string as
        // given, and login passes trimmed text while the focus listener passes raw text. So "
        // abc12 " (8 chars) passes on focus loss, but login trims it to "abc12" (5) and shows the
        // too-short message.
        boolean valid = true;
        if (TextUtils.isEmpty(StringUtils.trimToEmpty(password))) {
            this.passwordErrorView.setText("密码不能为空");
            valid = false;
        } else if (password.length() < 6) {
            this.passwordErrorView.setText("密码不能少于6个字符");
            valid = false;
        } else if (password.length() > 16) {
            this.passwordErrorView.setText("密码不能多于16个字符");
            valid = false;
        }
        return valid;
    }

    /**
     * 按下时变暗、抬起时恢复的触摸反馈
     */
    public static final View.OnTouchListener touchFeedbackListener = new View.OnTouchListener() {
        // Android colour matrices are 4x5 row-major, and the fifth column is an offset. The
        // pressed matrix subtracts 15 from red, green and blue and leaves alpha alone, which
        // darkens the view; the normal matrix is the identity.
        public final float[] pressedMatrix = {1, 0, 0, 0, -15, 0, 1, 0, 0,
                -15, 0, 0, 1, 0, -15, 0, 0, 0, 1, 0};
        public final float[] normalMatrix = {1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0,
                0, 1, 0, 0, 0, 0, 0, 1, 0};

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // ImageViews tint their image; any other view gets the filter on its background
                // drawable, which is set again as the background.
                if (v instanceof ImageView) {
                    ((ImageView) v).setColorFilter(new ColorMatrixColorFilter(
                            pressedMatrix));
                } else {
                    v.getBackground().setColorFilter(
                            new ColorMatrixColorFilter(pressedMatrix));
                    v.setBackgroundDrawable(v.getBackground());
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (v instanceof ImageView) {
                    ((ImageView) v).setColorFilter(new ColorMatrixColorFilter(
                            normalMatrix));
                } else {
                    v.getBackground().setColorFilter(
                            new ColorMatrixColorFilter(normalMatrix));
                    v.setBackgroundDrawable(v.getBackground());
                }
            }
            // Returning false leaves the event unconsumed, so the view's click handling still
            // runs.
            return false;
        }
    };


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back always finishes this screen and consumes the event. When the caller marker is
        // "GoodsPayConfirmEmailSwitchAccount", it also finishes GoodsListPayActivity if
        // ActivityStack holds one. Other keys fall through to the default handling.
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (this.comeFromWhere != null
                        && "GoodsPayConfirmEmailSwitchAccount"
                        .equals(this.comeFromWhere)) {
                    boolean isExist = ActivityStack.getInstance().containsActivity(
                            GoodsListPayActivity.class);
                    if (isExist) {
                        ActivityStack.getInstance()
                                .finishActivity(GoodsListPayActivity.class);
                    }
                }
                this.finish();
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    @Override
    public void onResume() {
        // The push SDK and analytics are resumed together with the page start, paired with the
        // calls in onPause.
        super.onResume();
        JPushInterface.onResume(this);
        MobclickAgent.onPageStart(tag);
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
        MobclickAgent.onPageEnd(tag);
        MobclickAgent.onPause(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending messages and nulls handler. The callbacks and tasks check handler != null
        // before posting, so results that arrive after destroy post nothing.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        unregisterLoginReceiver();
        // Pairs with addActivity in initViews.
        ActivityStack.getInstance().removeActivity(this);// 在这里删除在栈中的引用

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Binding and registration both return a LoginInfo under "logininfo" with RESULT_OK. It
        // becomes loginInfo and feeds MagazineLoadTask, the same path a password login takes. A
        // cancelled result or missing data does nothing.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_BIND_ACCOUNT:
                if (data != null && resultCode == Activity.RESULT_OK) {
                    loginInfo = (LoginInfo) data
                            .getSerializableExtra("logininfo");
                    MagazineLoadTask magazineTask = new MagazineLoadTask(
                            LoginActivity.this, true);
                    magazineTask.execute(new Void[0]);
                }
                break;
            case REQUEST_REGISTER:
                if (data != null && resultCode == Activity.RESULT_OK) {
                    loginInfo = (LoginInfo) data
                            .getSerializableExtra("logininfo");
                    MagazineLoadTask magazineTask = new MagazineLoadTask(
                            LoginActivity.this, true);
                    magazineTask.execute(new Void[0]);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Handles the auth outcomes posted by the platform callbacks, the WeChat receiver and
     * AccountLoginTask. MSG_AUTH_COMPLETE starts AccountLoginTask with thirdAccount already
     * filled. MSG_BIND_ACCOUNT opens the binding screen with thirdAccount, and its result comes
     * back under REQUEST_BIND_ACCOUNT.
     */
    WeakHandler handler = new WeakHandler(this) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isAlive()) {
                switch (msg.what) {
                    case MSG_AUTH_CANCEL:
                        // 取消授权
                        Toast.makeText(LoginActivity.this,
                                R.string.auth_cancel, Toast.LENGTH_SHORT)
                                .show();
                        break;
                    case MSG_AUTH_ERROR:
                        // 授权失败
                        Toast.makeText(LoginActivity.this,
                                R.string.auth_error, Toast.LENGTH_SHORT).show();
                        break;
                    case MSG_AUTH_COMPLETE:
                        // 授权成功
                        Toast.makeText(LoginActivity.this,
                                R.string.auth_complete, Toast.LENGTH_SHORT)
                                .show();
                        // 帐号登录
                        AccountLoginTask accountTask = new AccountLoginTask(
                                LoginActivity.this, true);
                        // An empty Boolean[] array matches the cast in doInBackground.
                        accountTask.execute(new Boolean[0]);
                        break;
                    case MSG_BIND_ACCOUNT:
                        // 绑定帐号
                        Intent intent = new Intent(LoginActivity.this.context, BindCXAccountActivity.class);
                        intent.putExtra("third_account", thirdAccount);
                        startActivityForResult(intent, REQUEST_BIND_ACCOUNT);
                        break;
                }

            } else {
                // When isAlive() is false, all pending messages are discarded instead of handled.
                handler.removeCallbacksAndMessages(null);
            }
        }

    };
    // ----------------------第三方登录------------------------------------------------//

    /**
     * 第三方帐号登录任务
     */
    class AccountLoginTask extends DialogAsyncTask {

        /**
         * Third-party login: the background step calls AccountApi.thirdPartyLogin with
         * thirdPlatform and thirdAccount.userId, and the result is handled in handleAccount.
         */
        public AccountLoginTask(Activity activity, boolean showDialog) {
            super(activity, cancelOnCancelListener, true, true, showDialog);
        }

        @Override
        protected Object doInBackground(Object... args) {
            // The cast is on the args array itself, so callers pass a Boolean[] to execute, as
            // handler does.
            return this.requestAccount((Boolean[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.handleAccount((AccountInfo) result);
        }

        protected AccountInfo requestAccount(Boolean... cached) {
            return AccountApi.thirdPartyLogin(thirdPlatform, thirdAccount.userId);
        }

        protected void handleAccount(AccountInfo accountInfo) {
            // The base class's post-execute step runs first. Then there are three outcomes:
            // err_code 0 stores accountInfo and fetches magazines; ERR_NOTFOUND opens the binding
            // screen through handler; any other code shows the server message or a fallback toast.
            super.onPostExecute(accountInfo);
            // Cleared first so a failed attempt leaves no stale account for MagazineLoadTask or
            // saveLoginInfo.
            LoginActivity.this.accountInfo = null;
            if (accountInfo.err_code == 0) {
                LoginActivity.this.accountInfo = accountInfo;
                // 帐号登录成功,获取杂志收藏列表信息
                MagazineLoadTask magazineTask = new MagazineLoadTask(
                        LoginActivity.this, true);
                magazineTask.execute(new Void[0]);
            } else if (accountInfo.err_code == Result.ERR_NOTFOUND) {
                // 账号不存在
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_BIND_ACCOUNT);
                }
            } else {
                if (TextUtils.isEmpty(accountInfo.err_msg)) {
                    ToastUtils.showToast(context, "登录失败,请稍后重试");
                } else {
                    ToastUtils.showToast(context, accountInfo.err_msg);
                }
            }
        }
    }

    // --------------------授权监听----------------------------//

    /**
     * 取消授权监听
     *
     * @param platform
     * @param action
     */
    @Override
    public void onCancel(Platform platform, int action) {
        // 8: 获取用户信息操作
        if (action == Platform.ACTION_USER_INFOR && handler != null) {
            // Only the user-info action is reported; cancels of other actions are ignored.
            handler.sendEmptyMessage(MSG_AUTH_CANCEL);
        }

    }

    /**
     * 授权完成监听
     *
     * @param platform
     * @param action
     * @param res
     */
    @Override
    public void onComplete(Platform platform, int action,
                           HashMap<String, Object> res) {

        // Acts only for the user-info action, and only when the callback's platform name matches
        // thirdPlatform, ignoring case. A late callback from a platform that is no longer selected
        // is dropped.
        String platformName = platform.getDb().getPlatformNname();

        // 8: 获取用户信息操作
        if (action == Platform.ACTION_USER_INFOR && platformName.equalsIgnoreCase(thirdPlatform)) {
            // Copies the token, expiry, ids, nickname, icon and profile link from the platform's
            // store, plus the raw response as JSON.
            thirdAccount.portrait = platform.getDb().getUserIcon();
            thirdAccount.nickname = platform.getDb().getUserName();
            thirdAccount.expiretime = String.valueOf(platform.getDb()
                    .getExpiresTime());
            thirdAccount.stoken = platform.getDb().getToken();
            thirdAccount.userId = platform.getDb().getUserId();
            thirdAccount.openid = platform.getDb().getUserId();
            thirdAccount.userlink = platform.getDb().get("snsUserUrl");
            thirdAccount.userinfo = JsonUtils.mapToJsonString(res);
            // fromId mapping: TencentWeibo gives "1" and also takes userId from the response's
            // "name" entry, SinaWeibo gives "2", QQ gives "3". Other names leave fromId unchanged.
            if (platformName.equals("TencentWeibo")) {
                thirdAccount.userId = (String) res.get("name");
                thirdAccount.fromId = "1";

            }
            if (platformName.equals("SinaWeibo")) {
                thirdAccount.fromId = "2";
            }
            if (platformName.equals("QQ")) {
                thirdAccount.fromId = "3";
            }
            if (handler != null) {
                // The login itself is started from handler, not from this callback.
                handler.sendEmptyMessage(MSG_AUTH_COMPLETE);
            }

        }

    }

    /***
     * 授权失败监听
     */
    @Override
    public void onError(Platform platform, int action, Throwable t) {
        // 8: 获取用户信息操作
        if (action == Platform.ACTION_USER_INFOR && handler != null) {
            // As in onCancel, only failures of the user-info action post a message.
            handler.sendEmptyMessage(MSG_AUTH_ERROR);
        }

    }

    // ----------------------------账号密码登录---------------------------------------//
    /**
     * 账号密码登录任务
     */
    class PasswordLoginTask extends DialogAsyncTask {

        /**
         * Password login: sends the account and password captured by isInputFilled, and handles
         * the reply in handleLogin.
         */
        public PasswordLoginTask(Activity activity, boolean showDialog) {
            super(activity, cancelOnCancelListener, true, true, showDialog);
        }

        @Override
        protected Object doInBackground(Object... args) {
            // The cast is on the args array, matching the Boolean[] that login passes to execute.
            return this.requestLogin((Boolean[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.handleLogin((LoginInfo) result);
        }

        protected LoginInfo requestLogin(Boolean... cached) {
            return AccountApi.login(account, password);
        }

        protected void handleLogin(LoginInfo loginInfo) {
            super.onPostExecute(loginInfo);
            // Cleared first so a failed attempt cannot leave an earlier LoginInfo for
            // MagazineLoadTask or saveLoginInfo.
            LoginActivity.this.loginInfo = null;
            // Outcomes: errorcode 0 stores the result and fetches magazines. Errorcode 1 with a
            // non-empty email keeps the result; for the "duzhebianhao" caller it returns loginInfo
            // as the result and closes this screen, otherwise it shows the activation dialog. Any
            // other case, including errorcode 1 with no email, shows the server message or a
            // fallback toast.
            if (loginInfo.errorcode == 0) {
                LoginActivity.this.loginInfo = loginInfo;
                // 登录成功,开启获取用户收藏信息任务
                MagazineLoadTask magazineTask = new MagazineLoadTask(
                        LoginActivity.this, true);
                magazineTask.execute(new Void[0]);
            } else {

                if (loginInfo.errorcode == 1 && !TextUtils.isEmpty(loginInfo.email)) {
                    LoginActivity.this.loginInfo = loginInfo;
                    // 激活提醒
                    if ("duzhebianhao".equals(LoginActivity.this.comeFromWhere)) {
                        // 读者编号部分
                        Intent intent = new Intent(context,
                                ReaderCodeActivity.class);
                        intent.putExtra("logininfo", loginInfo);
                        LoginActivity.this.setResult(Activity.RESULT_OK, intent);
                        ActivityStack.getInstance().finishActivity(LoginActivity.class);
                    } else {
                        showActivationDialog();
                    }
                } else {
                    if (TextUtils.isEmpty(loginInfo.msg)) {
                        ToastUtils.showToast(context, "登录失败,请稍后重试");
                    } else {
                        ToastUtils.showToast(context, loginInfo.msg);
                    }
                }
            }
        }
    }

    /**
     * 获取已关注杂志信息任务
     */
    class MagazineLoadTask extends DialogAsyncTask {

        /**
         * Fetches the user's magazines with the uid and code from loginInfo, or from accountInfo
         * when loginInfo is null. With neither, it returns a new empty MagazinesListInfo without a
         * request.
         */
        public MagazineLoadTask(Activity activity, boolean showDialog) {
            super(activity, cancelOnCancelListener, false, false, showDialog);
        }

        @Override
        protected Object doInBackground(Object... args) {
            return this.requestMagazines((Void[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.handleMagazines((MagazinesListInfo) result);
        }

        protected MagazinesListInfo requestMagazines(Void... voids) {
            // 调用MagazineApi，获取杂志已关注列表
            if (loginInfo != null) {
                return MagazineApi.requestMagazines(
                        loginInfo.uid, loginInfo.code);
            } else if (accountInfo != null) {
                return MagazineApi.requestMagazines(
                        accountInfo.uid, accountInfo.code);
            } else {
                return new MagazinesListInfo();
            }
        }

        protected void handleMagazines(MagazinesListInfo result) {
            // The base class's post-execute step runs before the result is checked. Nothing is
            // saved unless errorcode is 0 and rows is non-empty: empty rows give the "数据异常" toast,
            // and a non-zero code toasts result.msg; in both cases the user stays on this screen.
            super.onPostExecute(result);

            // 判断网络请求所得数据
            if (result != null && result.errorcode == 0) {
                if (result.rows != null && result.rows.size() > 0) {

                    // The upload is started before the profile is saved and the login-success
                    // broadcast goes out.
                    MagazineInfoUploader.startUpload(result);

                    // saveLoginInfo clears loginInfo; the reader code screen gets it back below
                    LoginInfo savedLogin = loginInfo;
                    saveLoginInfo();

                    LogUtil.i("partread_magazineid",
                            "LoginActivity onPostExecute partread_magazineid"
                                    + LoginActivity.this.partReadMagazineId);
                    LogUtil.i("partread_magazineid",
                            "LoginActivity onPostExecute isCloseLoginWindos:"
                                    + LoginActivity.this.closeOnBack);
                    LogUtil.i("partread_magazineid",
                            "LoginActivity onPostExecute UerLoginComeFromWhere"
                                    + LoginActivity.this.comeFromWhere);

                    // 针对部分阅读
                    if (!LoginActivity.this.closeOnBack) {
                        LogUtil.i("partread_magazineid", "0");
                        if (LoginActivity.this.partReadMagazineId != null && !LoginActivity.this.partReadMagazineId.trim().equals("")) {
                            LogUtil.i("partread_magazineid", "1");
                            boolean userHasPower = false;// 判断用户是否有权限阅读
                            // Stops at the first row whose id matches. For example, with rows "7"
                            // and "9" and partReadMagazineId "9", where isfree is "0" and power is
                            // "1", userHasPower becomes true and the pay tip dialog opens. An id
                            // missing from rows leaves false and leads to gotoPayList.
                            for (int i = 0; i < result.rows.size(); i++) {
                                if (result.rows.get(i).id
                                        .equals(LoginActivity.this.partReadMagazineId)) {
                                    if (result.rows.get(i).isfree.equals("1")) {
                                        userHasPower = true;
                                    } else {
                                        if (result.rows.get(i).power.equals("1")) {
                                            userHasPower = true;
                                        } else {
                                            userHasPower = false;
                                        }
                                    }
                                    break;
                                }
                            }
                            LogUtil.i("partread_magazineid", "userhashpower:"
                                    + userHasPower);
                            if (userHasPower) {
                                showPayTipDialog();
                            } else {
                                gotoPayList();
                            }
                        } else {
                            if ("GoodsPayConfirmEmailSwitchAccount".equals(LoginActivity.this.comeFromWhere)) {
                                Intent intent = new Intent(context,
                                        GoodsListPayActivity.class);
                                context.startActivity(intent);
                            }
                            LoginActivity.this.finish();
                        }
                    } else {
                        LogUtil.i("partread_magazineid", "00");

                        // "dingyuejilu" opens the purchase records, "duzhebianhao" returns
                        // savedLogin to the caller, and any other caller gets an empty RESULT_OK
                        // intent; each then closes this screen through ActivityStack.
                        if ("dingyuejilu".equals(LoginActivity.this.comeFromWhere)) {
                            Intent intent = new Intent(
                                    LoginActivity.this,
                                    PurchaseRecodeActivity.class);
                            startActivity(intent);
                            ActivityStack.getInstance().finishActivity(LoginActivity.class);
                        } else if ("duzhebianhao"
                                .equals(LoginActivity.this.comeFromWhere)) {
                            Intent intent = new Intent(context,
                                    ReaderCodeActivity.class);
                            // savedLogin is null when the login came through accountInfo, so the
                            // reader code screen then receives no LoginInfo.
                            intent.putExtra("logininfo", savedLogin);
                            LoginActivity.this.setResult(Activity.RESULT_OK, intent);
                            ActivityStack.getInstance().finishActivity(LoginActivity.class);
                        } else {
                            Intent intent = new Intent();
                            LoginActivity.this.setResult(Activity.RESULT_OK, intent);
                            ActivityStack.getInstance().finishActivity(LoginActivity.class);

                        }
                    }
                } else {
                    ToastUtils.showToast(context, "数据异常");
                }
            } else {
                ToastUtils.showToast(context, result.msg);
            }
        }
    }

    /**
     * 发送账号激活邮件任务，并提示用户相关信息
     */
    class SendActivationTask extends DialogAsyncTask {

        /**
         * Sends an activation email to loginInfo.email in the background and reports the outcome:
         * err_code 0 shows the sent toast, and any other code shows the server message or a
         * fallback.
         */
        public SendActivationTask(Activity activity, boolean showDialog) {
            super(activity, cancelOnCancelListener, true, true, showDialog);
        }

        @Override
        protected Object doInBackground(Object... args) {
            // The cast is on the args array, matching the Void[] passed by sendActivationEmail.
            return this.requestActivation((Void[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.showActivationResult((SendActivationEmailResultInfo) result);
        }

        protected void showActivationResult(SendActivationEmailResultInfo result) {
            super.onPostExecute(result);
            if (result.err_code == 0) {
                ToastUtils.showToast(context, "激活邮件已经发送，请登录您的注册邮箱，激活账号");
            } else {
                if (TextUtils.isEmpty(result.err_msg)) {
                    ToastUtils.showToast(context, "激活邮件发送失败");
                } else {
                    ToastUtils.showToast(context, result.err_msg);
                }
            }
        }

        protected SendActivationEmailResultInfo requestActivation(Void... voids) {
            return SendActivationEmailApi.sendActivationEmail(loginInfo.email);
        }
    }

    class InputWatcher implements TextWatcher {
        /**
         * Tells the shared watcher which field it serves, so only that field's error label is
         * cleared.
         */
        int viewId;

        public InputWatcher(int viewId) {
            this.viewId = viewId;
        }

        @Override
        public void afterTextChanged(Editable arg0) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Runs on each change in either field, and isInputFilled refreshes account and
            // password as a side effect. Both fields non-blank enables the button in blue;
            // otherwise it is disabled and gray.
            if (isInputFilled()) {
                loginButton.setClickable(true);
                loginButton.setEnabled(true);
                loginButton.setBackgroundColor(getResources().getColor(
                        R.color.app_blue));
            } else {
                loginButton.setClickable(false);
                loginButton.setEnabled(false);
                loginButton.setBackgroundColor(getResources().getColor(
                        R.color.app_gray));
            }
            switch (viewId) {
                case R.id.login_account_edit:
                    // Editing a field clears its error label, since the validate methods only ever
                    // set it.
                    accountErrorView.setText("");
                    break;
                case R.id.login_password_edit:
                    passwordErrorView.setText("");
                    break;
            }

        }
    }

    class FocusListener implements View.OnFocusChangeListener {
        /**
         * Tells the shared listener which field it serves, so the matching validator runs.
         */
        int viewId;

        public FocusListener(int viewId) {
            this.viewId = viewId;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Validates only when the field loses focus, on the untrimmed text, so errors appear
            // as the user moves on and not on every keystroke.
            switch (viewId) {
                case R.id.login_account_edit:
                    if (!hasFocus) {
                        String typedAccount = accountEdit.getText().toString();
                        validateAccount(typedAccount);
                    }
                    break;
                case R.id.login_password_edit:
                    if (!hasFocus) {
                        String typedPassword = passwordEdit.getText().toString();
                        validatePassword(typedPassword);
                    }
                    break;
            }

        }
    }

    /**
     * Passed to every task's constructor; it does nothing when a task dialog is cancelled.
     */
    DialogInterface.OnCancelListener cancelOnCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {

        }
    };

    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on the "发送到登录界面" action and only when the last click was WeChat. It takes
            // thirdAccount from the "third_account" extra and then follows the same
            // MSG_AUTH_COMPLETE path as QQ and Weibo.
            String actionString = intent.getAction();
            if (actionString.equals("发送到登录界面")
                    && thirdPlatform.equals("WeiXin")) {
                if (handler != null) {
                    thirdAccount = (ThirdAccountEntiy) intent
                            .getSerializableExtra("third_account");
                    handler.sendEmptyMessage(MSG_AUTH_COMPLETE);
                }
            }
        }
    };

    /**
     * 注册登录界面广播接收器
     */
    private void registerLoginReceiver() {
        // The action string here must match the one checked in loginReceiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("发送到登录界面");
        this.registerReceiver(loginReceiver, intentFilter);
    }

    private void unregisterLoginReceiver() {
        if (loginReceiver != null) {
            this.unregisterReceiver(loginReceiver);
        }
    }

    private void broadcastLoginSuccess() {
        // Sends the "登陆成功" action from saveLoginInfo after the profile is written. Nothing is sent
        // while context is still null, before initViews runs.
        if (context != null) {
            Intent intent = new Intent();
            intent.setAction("登陆成功");
            context.sendBroadcast(intent);
        }
    }
}
