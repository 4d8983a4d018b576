/*
 * Shows the signed-in account: the stored mobile number, or the email when there is no mobile,
 * plus the nickname, all read from AppPreferences. The back button closes the screen. The logout
 * button asks for confirmation in a MailDialog. On confirm it clears the stored login, sends a
 * broadcast and closes. Both taps log an analytics event first.
 */
package com.zenmenix.weekly.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.zenmenix.weekly.R;
import com.zenmenix.weekly.prefs.AppPreferences;
import com.zenmenix.weekly.utils.ActivityStack;
import com.zenmenix.weekly.view.MailDialog;
import com.umeng.analytics.MobclickAgent;

/**
 * 设置－账户设置
 *
 */
public class SettingAcountActivity extends BaseActivity implements View.OnClickListener {

    private Context context;
    private LinearLayout layoutAccount;
    private TextView usernameView;
    private TextView nicknameView;
    private LinearLayout backButton;
    private Button logoutButton;

    private String TAG = "SettingAcountActivity";

    private AppPreferences userManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_acount);
        initViews(this);
    }

    /**
     * Reads the account values once; onResume does not refresh them, so changes made elsewhere
     * show only when the screen is recreated.
     */
    public void initViews(Context context) {
        this.context = context;
        ActivityStack.getInstance().addActivity(this);

        layoutAccount = (LinearLayout) findViewById(R.id.layout_account);
        usernameView = (TextView) findViewById(R.id.text_username);
        nicknameView = (TextView) findViewById(R.id.text_nickname);
        backButton = (LinearLayout) findViewById(R.id.btn_back);
        logoutButton = (Button) findViewById(R.id.button_logout);
        backButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);

        userManager = AppPreferences.getInstance();
        String username = userManager.getMobile();
        // Mobile takes precedence, and email is used only when the mobile is null or empty.
        // Example: empty mobile with an email set shows the email; both empty hides the whole
        // account row.
        if (TextUtils.isEmpty(username)) {
            username = userManager.getEmail();
        }
        if (TextUtils.isEmpty(username)) {
            layoutAccount.setVisibility(View.GONE);
        } else {
            layoutAccount.setVisibility(View.VISIBLE);
            usernameView.setText(username);
        }
        nicknameView.setText(userManager.getNickName());
    }

    @Override
    public void onClick(View v) {
        // Two separate switches; a view id can match only one of them, so each tap runs at most
        // one action, after logging its event.
        switch (v.getId()) {
            case R.id.btn_back:
                MobclickAgent.onEvent(context, "setting_account_back");
                finish();
                break;
        }
        switch (v.getId()) {
            case R.id.button_logout:
                MobclickAgent.onEvent(context, "setting_account_quitLogin");
                showLogoutDialog();
                break;
        }
    }

    private void showLogoutDialog() {
        MailDialog.MailDialogBuilder builder = new MailDialog.MailDialogBuilder(this);
        builder.setTitle("提示");
        builder.setMessage(R.string.title_logout);
        // The positive button carries the cancel text and only dismisses, while the negative
        // button carries the submit text and performs the logout.
        builder.setPositiveButton(R.string.cancel,
                                  new android.content.DialogInterface.OnClickListener() {
                                      public void onClick(DialogInterface dialog, int which) {
                                          dialog.dismiss();
                                      }
                                  });
        builder.setNegativeButton(R.string.submit,
                                  new android.content.DialogInterface.OnClickListener() {
                                      public void onClick(DialogInterface dialog, int which) {
                                          // The stored login is cleared before the broadcast goes
                                          // out, and the dialog is dismissed before the activity
                                          // finishes.
                                          userManager.clearLoginInfo();
                                          sendLogoutBroadcast();
                                          dialog.dismiss();
                                          finish();
                                      }
                                  });
        builder.create().show();
    }

    private void sendLogoutBroadcast() {
        // context is set in initViews, so the check only skips the broadcast if that has not run.
        // Receivers must register for this exact action string; the intent carries no extras and
        // names no target component.
        if (context != null) {
            Intent intent = new Intent();
            intent.setAction("退出登陆");
            context.sendBroadcast(intent);
        }
    }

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
        // Unregisters from ActivityStack, matching the add in initViews.
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
