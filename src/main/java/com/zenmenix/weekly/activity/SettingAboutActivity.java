/*
 * Shows the app's about screen. onCreate inflates the layout, registers the screen with
 * ActivityStack, wires the back button and fills the version label from this package's own
 * PackageInfo. A back tap logs an analytics event and then finishes, and onResume and onPause make
 * matching JPush and MobclickAgent calls.
 */
package com.zenmenix.weekly.activity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.zenmenix.weekly.R;
import com.zenmenix.weekly.utils.ActivityStack;
import com.umeng.analytics.MobclickAgent;

/**
 * 设置－关于我们
 *
 */
public class SettingAboutActivity extends BaseActivity implements View.OnClickListener {

    /**
     * This activity itself, set in initViews. onClick passes it to the analytics event.
     */
    private Context context;
    private LinearLayout backButton;
    /**
     * The same value goes to onPageStart and onPageEnd, so both calls report one page name.
     */
    private String TAG = "SettingAboutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_about);
        initViews(this);
    }

    public void initViews(Context context) {
        this.context = context;
        ActivityStack.getInstance().addActivity(this);

        backButton = (LinearLayout) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        // Shown only if looking up this app's own package info throws.
        String versionName = "1.1.2";
        try {
            PackageInfo packageInfo;
            // Flags 0 asks for no extra package data. Only versionName is read, and the label
            // shows it as, for example, "V 2.0".
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.app_version_string)).setText("V " + versionName);
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled, so any other view that reaches here does nothing.
        switch (v.getId()) {
            case R.id.btn_back:
                MobclickAgent.onEvent(context, "setting_commonSetting_about_back");
                finish();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each call has a matching call in onPause.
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
        // Pairs with addActivity in initViews. It runs before super.onDestroy.
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
