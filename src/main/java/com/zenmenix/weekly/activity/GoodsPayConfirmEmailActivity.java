/*
 * Shows the stored email, or the mobile number when no email is stored, for the user to confirm
 * before paying. Confirm forwards the Bundle received under "UerPayGoodsSelectInfo" unchanged to
 * GoodsPayConfirmInfoListAcitivty, and does nothing if no bundle came in. Switch opens a centred
 * dialog. Its OK listener clears the stored login, sends a logout broadcast and opens
 * LoginActivity with the magazine id taken from that bundle. dropoutDialog is shared by both
 * dialog listeners and dismissed again in onDestroy.
 */
package com.zenmenix.weekly.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.zenmenix.weekly.R;
import com.zenmenix.weekly.prefs.AppPreferences;
import com.zenmenix.weekly.utils.ActivityStack;
import com.umeng.analytics.MobclickAgent;

public class GoodsPayConfirmEmailActivity extends BaseActivity implements View.OnClickListener {
    Context context;
    private TextView emailText; // 显示用户邮箱
    private LinearLayout backLayout;  // 左上角返回按钮
    private Button confirmButton; // 确认按钮
    private Button switchButton;  // 切换邮箱；
    AppPreferences userManager;
    private Bundle payInfoBundle;
    /**
     * Null when the intent carries no bundle; the login page opened on switch then receives a null
     * magazine id.
     */
    String magazineId;
    /**
     * Replaced by a new Dialog each time showDropoutDialog runs. Both listeners and onDestroy act
     * on whichever dialog was made last.
     */
    Dialog dropoutDialog;
    private String logTag  = "GoodsPayConfirmEmailActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goods_pay_confirm_email_layout);//加载发送邮箱验证码页面
        // Added here and removed in onDestroy.
        ActivityStack.getInstance().addActivity(this);//当前页面的堆栈
        initViews();//页面的初始化
    }

    private void initViews() {
        context = this;
        userManager = AppPreferences.getInstance();//获得一个用户管理器
        emailText = (TextView)findViewById(R.id.tv_user_confirm_email);//在界面布局代码当中查找id为。。。的控件
        backLayout = (LinearLayout) findViewById(R.id.linearLayout_goodspay_confirm_email_back);
        // The whole Bundle is kept, so confirm can pass it on intact.
        payInfoBundle = getIntent().getBundleExtra("UerPayGoodsSelectInfo");
        if (payInfoBundle != null) {
            magazineId = payInfoBundle.getString("partread_magazineid");
        }
        
        String account = userManager.getEmail();//得到一个用户的邮箱账号
        if(TextUtils.isEmpty(account)) {//如果邮箱为空
            // Falls back to the mobile, so an account with only a mobile still shows something. If
            // neither is stored, whatever getMobile returns is shown.
            account = userManager.getMobile();//得到一个手机号
        }
        emailText.setText(account);//设置账户信息
        confirmButton = (Button)findViewById(R.id.btn_pay_confirm_email);//查找界面确认按钮
        switchButton = (Button) findViewById(R.id.btn_pay_switch_email);//切换线上账号的按钮

        confirmButton.setOnClickListener(this);//监听确认按钮
        switchButton.setOnClickListener(this);//监听邮箱切换

        backLayout.setOnClickListener(this);//返回按钮
       
    }
    
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
        case R.id.linearLayout_goodspay_confirm_email_back:
            finish();
            break;
        case R.id.btn_pay_confirm_email:
            if(payInfoBundle != null) {
                intent = new Intent(context, GoodsPayConfirmInfoListAcitivty.class);
                intent.putExtra("UerPayGoodsSelectInfo", payInfoBundle);
                context.startActivity(intent);//启动跳转确认邮箱信息的交易页面
            }
            break;
        case R.id.btn_pay_switch_email:
            showDropoutDialog();
            break;
        }
        
    }

    final void sendLogoutBroadcast() {//发送一个注销的广播信息
        if (context != null) {
            Intent i = new Intent();
            // Receivers must register for exactly this action string to learn of the logout.
            i.setAction("退出登陆");
            context.sendBroadcast(i);
        }

    }
    
    /**
     * Builds a new dialog on every call. The width is the screen width less 120 px, and the height
     * is 201 dip. Example: a 1080 px wide screen at density 3 gives 960 by 603 px (201 × 3 = 603,
     * plus 0.5, truncated).
     */
    public void showDropoutDialog() {//显示取消对话框
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);//得到一个布置器
        View view = inflater.inflate(R.layout.pop_tip_dropout, null,false);//设置一个view
        View cancelButton = view.findViewById(R.id.button_dropout_cancle);//页面取消的按钮，查找界面控件
        View okButton = view.findViewById(R.id.button_dropout_ok);//页面确定的按钮，查找页面控件
        cancelButton.setOnClickListener(new DropoutCancelListener(this));
        okButton.setOnClickListener(new DropoutOkListener(this));
        dropoutDialog = new Dialog(this, R.style.verifyDialog);
        dropoutDialog.setContentView(view);//设置一个view内容
        dropoutDialog.setCanceledOnTouchOutside(true);//触摸是否可以取消
        dropoutDialog.setCancelable(true);//设置是否可以取消
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = dropoutDialog.getWindow().getAttributes();//window布局参数
        lp.width = display.getWidth() - 120; // 设置宽度
        lp.height = dipToPx(this, 201);
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;
        lp.alpha = 1.0f; // 设置本身透明度
        dropoutDialog.getWindow().setAttributes(lp);
        dropoutDialog.show();//显示对话框
    }
    
    static class DropoutCancelListener implements View.OnClickListener {
        GoodsPayConfirmEmailActivity activity;

        DropoutCancelListener(GoodsPayConfirmEmailActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.dropoutDialog.dismiss();
        }
    }

    /**
     * Switches account: the stored login is cleared and announced, then the login page opens to
     * continue the payment for the same magazine.
     */
    static class DropoutOkListener implements View.OnClickListener {
        GoodsPayConfirmEmailActivity activity;

        DropoutOkListener(GoodsPayConfirmEmailActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.userManager.clearLoginInfo();
            activity.sendLogoutBroadcast();
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtra("UerLoginComeFromWhere", "GoodsPayConfirmEmailSwitchAccount");
            intent.putExtra("IsCloseLoginWindos", false);
            intent.putExtra("partread_magazineid", activity.magazineId);
            activity.startActivity(intent);
            activity.dropoutDialog.dismiss();
            activity.finish();
        }
    }

    /**
     * Same rounding as the copy in BindEmailOrMobileActivity: adding 0.5 before truncation gives
     * the nearest pixel, e.g. 201 dip at density 1.5 is 301.5 + 0.5 = 302.
     */
    public static int dipToPx(Context context, float dipValue) {//像素点转换
        float densityValue = context.getResources().getDisplayMetrics().density;
        return (int)(dipValue * densityValue + 0.5F);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Paired with the calls in onPause, under the page tag logTag.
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
    	ActivityStack.getInstance().removeActivity(this);
    	// dropoutDialog stays null until the switch button is first pressed, which is why it is
    	// checked before dismissing.
    	if (dropoutDialog != null) {
    		dropoutDialog.dismiss();
    	}
    	super.onDestroy();
    }
}
