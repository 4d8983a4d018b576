/*
 * Robolectric tests for LoginActivity against a ServerRule with two users. User 7 signs in by
 * mobile number. User 8 signs in by e-mail and is not activated. Each test starts logged out
 * through Screens.reset(), and success is detected by polling until the uid in AppPreferences is
 * no longer empty. The tests cover where a successful login leads, depending on the launch extras;
 * the field and server error messages; refusal when the issue list is empty; and a third-party
 * identity handed in by broadcast, which is bound through BindCXAccountActivity the first time and
 * logs straight in the second time.
 */
package com.zenmenix.weekly.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmenix.weekly.Loopers;
import com.zenmenix.weekly.R;
import com.zenmenix.weekly.api.ServerRule;
import com.zenmenix.weekly.entity.LoginInfo;
import com.zenmenix.weekly.entity.ThirdAccountEntiy;
import com.zenmenix.weekly.prefs.AppPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static com.zenmenix.weekly.activity.Screens.toastShows;
import static com.zenmenix.weekly.activity.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in with account and password, the activation mail, third-party sign-in, from LoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	/**
	 * The second user has "activated": false, which is what leads the login to the activation-mail
	 * dialog.
	 */
	@Rule
	public ServerRule server = new ServerRule("users.json",
			"[{\"uid\":\"7\",\"mobile\":\"13900000007\",\"nickname\":\"老读者\",\"password\":\"secret1\"},"
			+ "{\"uid\":\"8\",\"email\":\"new@mail.example\",\"nickname\":\"新读者\",\"password\":\"secret1\",\"activated\":false}]");

	@Before
	public void loggedOut() throws Exception {
		Screens.reset();
	}

	/**
	 * A null origin means the extra is absent, which the tests use for a plain login.
	 */
	static LoginActivity open(String from) {
		return Screens.launch(LoginActivity.class, new Intent().putExtra("UerLoginComeFromWhere", from));
	}

	@Test
	public void loginFromPurchaseRecordsSavesAndOpensThem() throws Exception {
		LoginActivity login = open("dingyuejilu");
		type(login, R.id.login_account_edit, "13900000007");
		type(login, R.id.login_password_edit, "secret1");
		login.findViewById(R.id.button_login).performClick();
		// The login completes asynchronously; a stored uid is the sign that it finished.
		Loopers.runUntil(() -> !AppPreferences.getInstance().getUid().isEmpty());

		assertEquals("7", AppPreferences.getInstance().getUid());
		assertEquals("老读者", AppPreferences.getInstance().getNickName());
		// The same "登陆成功" action that HomeJobsTest sends to the home screen.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i -> "登陆成功".equals(i.getAction())));
		assertEquals(PurchaseRecodeActivity.class.getName(), Screens.next().getComponent().getClassName());
	}

	/**
	 * Logs in, then clears the stored login so the next call in the same test starts logged out
	 * again. It returns the activity so its result and finishing state can still be checked.
	 */
	private static LoginActivity logIn(Intent intent) throws Exception {
		LoginActivity login = Screens.launch(LoginActivity.class, intent);
		type(login, R.id.login_account_edit, "13900000007");
		type(login, R.id.login_password_edit, "secret1");
		login.findViewById(R.id.button_login).performClick();
		Loopers.runUntil(() -> !AppPreferences.getInstance().getUid().isEmpty());
		AppPreferences.getInstance().clearLoginInfo();
		return login;
	}

	@Test
	public void loginRoutesByWhereItCameFrom() throws Exception {
		// the paywall of an issue not bought: the pay list for it
		logIn(new Intent().putExtra("IsCloseLoginWindos", false).putExtra("partread_magazineid", "3"));
		Intent pay = Screens.next();
		assertEquals(GoodsListPayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("3", pay.getStringExtra("partread_magazineid"));
		// the paywall of an issue the reader may read: the tip that says so
		logIn(new Intent().putExtra("IsCloseLoginWindos", false).putExtra("partread_magazineid", "1"));
		// For issue 1, no screen is started; a dialog with the go-to-pay button is shown instead.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.button_gotopay).isShown());
		// the reader code screen: back to it with the login done
		LoginActivity login = logIn(new Intent().putExtra("UerLoginComeFromWhere", "duzhebianhao"));
		// With the "duzhebianhao" origin, the screen returns RESULT_OK and the LoginInfo of user
		// 7, then finishes.
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("7", ((LoginInfo) shadowOf(login).getResultIntent().getSerializableExtra("logininfo")).uid);
		assertTrue(login.isFinishing());
	}

	@Test
	public void fieldChecksAndWrongPasswordShowTheirMessages() throws Exception {
		LoginActivity login = open(null);
		EditText account = login.findViewById(R.id.login_account_edit);
		TextView accountError = login.findViewById(R.id.tv_account_error);
		TextView passwordError = login.findViewById(R.id.tv_password_error);
		// The empty-account message appears as soon as the field loses focus, before any click.
		account.getOnFocusChangeListener().onFocusChange(account, false);
		assertEquals("通行证不能为空", accountError.getText().toString());
		type(login, R.id.login_account_edit, "a@");
		type(login, R.id.login_password_edit, "abc");
		// A single click reports both field errors together: "a@" fails the format check and "abc"
		// is under six characters.
		login.findViewById(R.id.button_login).performClick();
		assertEquals("通行证格式不正确", accountError.getText().toString());
		assertEquals("密码不能少于6个字符", passwordError.getText().toString());

		type(login, R.id.login_account_edit, "13900000007");
		type(login, R.id.login_password_edit, "guess12");
		login.findViewById(R.id.button_login).performClick();
		toastShows("帐号或密码错误");
		// A wrong password leaves no uid stored.
		assertEquals("", AppPreferences.getInstance().getUid());
	}

	@Test
	public void anEmptyIssueListRefusesTheLogin() throws Exception {
		// The credentials are valid, but an empty issue list ("[]") makes the login fail with
		// "数据异常", and nothing is stored.
		java.nio.file.Files.write(new java.io.File(server.data, "issues.json").toPath(), "[]".getBytes());
		LoginActivity login = open(null);
		type(login, R.id.login_account_edit, "13900000007");
		type(login, R.id.login_password_edit, "secret1");
		login.findViewById(R.id.button_login).performClick();
		toastShows("数据异常");
		assertEquals("", AppPreferences.getInstance().getUid());
	}

	@Test
	public void notActivatedAccountGetsTheActivationMailAgain() throws Exception {
		LoginActivity login = open(null);
		type(login, R.id.login_account_edit, "new@mail.example");
		type(login, R.id.login_password_edit, "secret1");
		login.findViewById(R.id.button_login).performClick();
		// The dialog appears after the server answers, so the wait requires it to be showing and
		// to have its retry button before that button is clicked.
		Loopers.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.button_retry) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_retry).performClick();
		toastShows("激活邮件已经发送，请登录您的注册邮箱，激活账号");
		// Resending the mail does not log the user in.
		assertEquals("", AppPreferences.getInstance().getUid());
	}

	@Test
	public void thirdPartySignInFailsHereAndAnIdentityHandedInIsBoundOrLoggedIn() throws Exception {
		LoginActivity login = open(null);
		// In the test environment both third-party buttons fail on their own, each with its own
		// toast message, before any identity is handed in.
		login.findViewById(R.id.view_sina).performClick();
		toastShows("授权失败");
		login.findViewById(R.id.view_wechat).performClick();
		toastShows("未安装微信客户端");

		// the identity the WeChat answer hands to the login screen
		ThirdAccountEntiy third = new ThirdAccountEntiy();
		third.fromId = "4";
		third.userId = "wx-42";
		third.nickname = "微信读者";
		// The first time, this identity has no bound account, so the screen starts
		// BindCXAccountActivity for a result.
		login.sendBroadcast(new Intent("发送到登录界面").putExtra("third_account", third));
		Loopers.runUntil(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult bind = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(BindCXAccountActivity.class.getName(), bind.intent.getComponent().getClassName());
		BindCXAccountActivity bindScreen = Screens.launch(BindCXAccountActivity.class, bind.intent);
		bindScreen.findViewById(R.id.tv_not_bind).performClick();
		Loopers.runUntil(bindScreen::isFinishing);
		// Robolectric does not pass results between activities, so the bind screen's result code
		// and intent are handed back to the login screen by hand.
		shadowOf(login).receiveResult(bind.intent, shadowOf(bindScreen).getResultCode(), shadowOf(bindScreen).getResultIntent());
		Loopers.runUntil(() -> !AppPreferences.getInstance().getUid().isEmpty());
		assertEquals("微信读者", AppPreferences.getInstance().getNickName());
		// Choosing not to bind still logs in, with the third-party nickname and the type "WeiXin".
		assertEquals("WeiXin", AppPreferences.getInstance().getType());
		String uid = AppPreferences.getInstance().getUid();

		// bound now: the same identity logs straight in
		AppPreferences.getInstance().clearLoginInfo();
		LoginActivity again = open(null);
		again.findViewById(R.id.view_wechat).performClick();
		// The identity is now bound: the same broadcast logs in with the uid from the first pass
		// and starts no bind screen.
		again.sendBroadcast(new Intent("发送到登录界面").putExtra("third_account", third));
		Loopers.runUntil(() -> !AppPreferences.getInstance().getUid().isEmpty());
		assertEquals(uid, AppPreferences.getInstance().getUid());
		assertEquals(null, shadowOf(again).getNextStartedActivityForResult());
	}
}
