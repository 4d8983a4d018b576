package com.zenmenix.weekly.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmenix.weekly.Loopers;
import com.zenmenix.weekly.R;
import com.zenmenix.weekly.api.AccountApi;
import com.zenmenix.weekly.api.ServerRule;
import com.zenmenix.weekly.entity.LoginInfo;
import com.zenmenix.weekly.entity.ThirdAccountEntiy;
import com.zenmenix.weekly.prefs.AppPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static com.zenmenix.weekly.activity.Screens.toastShows;
import static com.zenmenix.weekly.activity.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Binding a third-party identity, resetting a password, the account page, binding e-mail or mobile, share accounts. */
@RunWith(RobolectricTestRunner.class)
public class AccountPagesTest {
	@Rule
	public ServerRule server = new ServerRule("users.json",
			"[{\"uid\":\"7\",\"mobile\":\"13900000007\",\"nickname\":\"老读者\",\"password\":\"secret1\"}]");

	@Before
	public void loggedOut() throws Exception {
		Screens.reset();
	}

	private BindCXAccountActivity bindScreen(String userId) {
		ThirdAccountEntiy third = new ThirdAccountEntiy();
		third.fromId = "2";
		third.userId = userId;
		third.nickname = "微博读者";
		return Robolectric.buildActivity(BindCXAccountActivity.class, new Intent().putExtra("third_account", third)).setup().get();
	}

	private static LoginInfo result(android.app.Activity screen) throws InterruptedException {
		Loopers.runUntil(screen::isFinishing);
		return (LoginInfo) shadowOf(screen).getResultIntent().getSerializableExtra("logininfo");
	}

	@Test
	public void thirdPartyIdentityIsBoundByLoginOrByRegistering() throws Exception {
		BindCXAccountActivity login = bindScreen("weibo-1");
		type(login, R.id.login_user_name_edit, "13900000007");
		type(login, R.id.login_password_edit, "secret1");
		login.findViewById(R.id.button_login).performClick();
		assertEquals("7", result(login).uid);

		BindCXAccountActivity register = bindScreen("weibo-2");
		((CheckBox) register.findViewById(R.id.zenmenix_check)).setChecked(false);
		type(register, R.id.reg_account_edit, "13700000003");
		register.findViewById(R.id.tv_get_verify_code).performClick();
		Loopers.runUntil(() -> server.server.verifyCode("13700000003", "1") != null);
		type(register, R.id.reg_verify_code_edit, server.server.verifyCode("13700000003", "1"));
		type(register, R.id.reg_pwd_edit, "secret3");
		register.findViewById(R.id.button_register).performClick();
		LoginInfo created = result(register);
		assertEquals("13700000003", created.mobile);
		assertEquals("微博读者", created.nickname);
	}

	@Test
	public void passwordIsResetWithAResentCode() throws Exception {
		LoginActivity login = LoginActivityTest.open(null);
		login.findViewById(R.id.retrieve_password).performClick();
		SettingFindPassword find = Screens.start(SettingFindPassword.class);
		type(find, R.id.account_edit, "13900000007");
		find.findViewById(R.id.button_findpwd).performClick();
		Loopers.runUntil(find::isFinishing);
		ResetPasswordActivity reset = Screens.start(ResetPasswordActivity.class);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
		reset.findViewById(R.id.tv_get_verify_code).performClick();
		Loopers.runUntil(() -> ((TextView) reset.findViewById(R.id.tv_get_verify_code)).getText().toString().endsWith("(60s)"));
		type(reset, R.id.input_verify_code, server.server.verifyCode("13900000007", "2"));
		type(reset, R.id.input_password, "abc");
		reset.findViewById(R.id.input_submit_button).performClick();
		assertEquals("密码不能少于6个字符", ((TextView) reset.findViewById(R.id.tv_password_error)).getText().toString());
		assertTrue(reset.findViewById(R.id.input_password).isFocused());
		type(reset, R.id.input_password, "secret2");
		reset.findViewById(R.id.input_submit_button).performClick();
		Loopers.runUntil(reset::isFinishing);
		toastShows("重置密码成功");
		assertEquals(0, AccountApi.login("13900000007", "secret2").errorcode);
	}

	@Test
	public void accountPageShowsTheAccountAndLogsOut() throws Exception {
		AppPreferences prefs = AppPreferences.getInstance();
		prefs.setUid("7");
		prefs.setMobile("13900000007");
		prefs.setNickName("老读者");
		SettingAcountActivity page = Robolectric.buildActivity(SettingAcountActivity.class).setup().get();
		assertEquals("13900000007", ((TextView) page.findViewById(R.id.text_username)).getText().toString());
		assertEquals("老读者", ((TextView) page.findViewById(R.id.text_nickname)).getText().toString());
		page.findViewById(R.id.button_logout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", prefs.getUid());
		assertTrue(page.isFinishing());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i -> "退出登陆".equals(i.getAction())));
	}

	@Test
	public void emailIsBoundBeforeSubscribing() throws Exception {
		LoginInfo session = AccountApi.login("13900000007", "secret1");
		AppPreferences.getInstance().setUid(session.uid);
		AppPreferences.getInstance().setCode(session.code);
		BindEmailOrMobileActivity bind = Robolectric.buildActivity(BindEmailOrMobileActivity.class,
				new Intent().putExtra("partread_magazineid", "1")).setup().get();
		type(bind, R.id.reg_account_edit, "reader@mail.example");
		bind.findViewById(R.id.tv_get_verify_code).performClick();
		Loopers.runUntil(() -> server.server.verifyCode("reader@mail.example", "1") != null);
		type(bind, R.id.reg_verify_code_edit, server.server.verifyCode("reader@mail.example", "1"));
		type(bind, R.id.reg_pwd_edit, "secret1");
		bind.findViewById(R.id.button_register).performClick();
		Loopers.runUntil(bind::isFinishing);
		assertEquals("reader@mail.example", AppPreferences.getInstance().getEmail());
		Intent pay = Screens.next();
		assertEquals(GoodsListPayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("1", pay.getStringExtra("partread_magazineid"));
	}

	@Test
	public void shareAccountsListTheStandInPlatformsAndBindingIsRefused() throws Exception {
		AuthPage page = Robolectric.buildActivity(AuthPage.class).setup().get();
		ListView list = page.findViewById(R.id.lvPlats);
		shadowOf(list).populateItems();
		assertEquals(1, list.getChildCount());
		CheckedTextView name = list.getChildAt(0).findViewById(R.id.ctvName);
		assertEquals("未授权", name.getText().toString());
		assertFalse(name.isChecked());
		shadowOf(list).performItemClick(0);
		toastShows("授权失败");
	}
}
