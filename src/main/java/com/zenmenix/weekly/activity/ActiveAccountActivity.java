/*
 * Shows the address passed in the intent extra "email" and offers two actions on it: opening the
 * web mail site of that address's domain, or asking the server to send the activation mail again.
 * Clicks on the back, open and resend views all go to onClick, which switches on the view id.
 * Resending runs SendActivationEmailApi off the main thread in ResendActivationTask, which reads
 * the shared email field and reports the outcome as a toast. The activity registers with
 * ActivityStack while it exists and reports page start and end to the push and analytics services
 * on resume and pause.
 */
package com.zenmenix.weekly.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.zenmenix.weekly.ZenmenixWeekly;
import com.zenmenix.weekly.R;
import com.zenmenix.weekly.api.SendActivationEmailApi;
import com.zenmenix.weekly.api2.DialogAsyncTask;
import com.zenmenix.weekly.entity.SendActivationEmailResultInfo;
import com.zenmenix.weekly.utils.ActivityStack;
import com.zenmenix.weekly.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

public class ActiveAccountActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout backButton;
    private Context context;
    private String email;
    private TextView emailText;
    private TextView activeText;
    private TextView resendText;
    /**
     * Page name reported to MobclickAgent; onPageStart in onResume and onPageEnd in onPause must
     * use the same value.
     */
    private String TAG = "ActiveAccountActivity";

    /**
     * Given to each ResendActivationTask as its cancel listener; canceling the dialog does nothing
     * further here.
     */
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_activeaccount);
        initViews(this);
    }

    private void initViews(Context context) {
        this.context = context;
        // Paired with removeActivity in onDestroy.
        ActivityStack.getInstance().addActivity(this);
        Intent intent = getIntent();
        if (intent != null) {
            email = intent.getStringExtra("email");
        }

        // A missing extra becomes an empty string, so the text view and the checks in onClick
        // never see null; the open action then does nothing.
        if (email == null) {
            email = "";
        }

        emailText = (TextView) findViewById(R.id.tv_email);
        activeText = (TextView) findViewById(R.id.tv_active);
        resendText = (TextView) findViewById(R.id.tv_resend);
        backButton = (LinearLayout) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        activeText.setOnClickListener(this);
        resendText.setOnClickListener(this);
        emailText.setText(email);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_active:

                // Open the web mail site of the address's domain
                if (!TextUtils.isEmpty(email) && email.contains("@")) {
                    String domain = email.substring(email.lastIndexOf("@") + 1);
                    if (!TextUtils.isEmpty(domain)) {
                        // Any exception from starting the view intent, such as no app handling the
                        // address, is swallowed and the user sees nothing.
                        try {
                            Uri uri = Uri.parse("http://mail." + domain);
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    uri);
                            startActivity(intent);
                        } catch (Exception e) {
                        }
                    }
                }

                break;
            case R.id.tv_resend:
                // Without a network the request is not started and a toast asks the user to
                // connect and try again.
                if (!ZenmenixWeekly.isNetworkConnected()) {
                    ToastUtils.showToast(context,
                            "网络连接失败，请尝试连接网络后再试");
                    return;
                }
                new ResendActivationTask(this, true).execute();
                break;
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
        super.onDestroy();
        ActivityStack.getInstance().removeActivity(this);
    }

    class ResendActivationTask extends DialogAsyncTask<Void, Void, SendActivationEmailResultInfo> {

        public ResendActivationTask(Activity activity, boolean showDialog) {
            super(activity, cancelListener, true, true, showDialog);
        }

        @Override
        protected SendActivationEmailResultInfo doInBackground(Void... params) {
            // Runs on the background thread; the result is then handed to onPostExecute on the
            // main thread.
            return SendActivationEmailApi.sendActivationEmail(email);
        }

        @Override
        protected void onPostExecute(SendActivationEmailResultInfo result) {
            showResult(result);
        }

        protected void showResult(SendActivationEmailResultInfo result) {
            // Lets DialogAsyncTask run its own post-execute step before the result toast is shown.
            super.onPostExecute(result);
            // An err_code of 0 means the mail was sent; otherwise the server's err_msg is shown,
            // or a generic failure text when that is empty.
            if (result.err_code == 0) {
                ToastUtils.showToast(context,
                        "激活邮件已经发送，请登录您的注册邮箱，激活账号");
            } else {
                if (TextUtils.isEmpty(result.err_msg)) {
                    ToastUtils.showToast(context, "激活邮件发送失败");
                } else {
                    ToastUtils.showToast(context, result.err_msg);
                }
            }
        }
    }
}
