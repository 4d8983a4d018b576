/*
 * Checks registration under Robolectric against a fake server that already holds user 7's
 * nickname. The mobile path is started from the login screen for a result. It registers with a
 * verification code read back from the server, and its result is handed to the login screen by
 * hand; the login screen then stores the account in preferences. The other tests cover the field
 * checks of the mobile form, the limit of three codes, and the e-mail form that opens the
 * activation page. Screens.reset() runs first, so every test starts logged out.
 */
package com.zenmenix.weekly.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmenix.weekly.Loopers;
import com.zenmenix.weekly.R;
import com.zenmenix.weekly.api.ServerRule;
import com.zenmenix.weekly.prefs.AppPreferences;
import com.zenmenix.weekly.view.MailDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import static com.zenmenix.weekly.activity.Screens.toastShows;
import static com.zenmenix.weekly.activity.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registration by mobile from the login screen, and by e-mail on the screen nothing starts. */
@RunWith(RobolectricTestRunner.class)
public class RegisterScreensTest {
	/**
	 * The seeded nickname makes a mobile registration that uses the same nickname run into a
	 * conflict.
	 */
	@Rule
	public ServerRule server = new ServerRule("users.json",
			"[{\"uid\":\"7\",\"mobile\":\"13900000007\",\"nickname\":\"老读者\",\"password\":\"secret1\"}]");

	@Before
	public void loggedOut() throws Exception {
		Screens.reset();
	}

	@Test
	public void mobileRegistrationTakesTheSuggestedNicknameAndLogsIn() throws Exception {
		LoginActivity login = LoginActivityTest.open(null);
		login.findViewById(R.id.button_register).performClick();
		ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
		// The register screen is built from the intent that login asked for, so its result later
		// matches that request.
		MobileRegisterActivity register = Robolectric.buildActivity(MobileRegisterActivity.class, started.intent).setup().get();
		type(register, R.id.input_mobile, "13800000001");
		register.findViewById(R.id.tv_get_verify_code).performClick();
		// The code becomes readable from the fake server only after the send request arrives, so
		// the test waits before typing it.
		Loopers.runUntil(() -> server.server.verifyCode("13800000001", "1") != null);
		type(register, R.id.input_verify_code, server.server.verifyCode("13800000001", "1"));
		type(register, R.id.input_user_name, "老读者");
		type(register, R.id.input_password, "secret2");
		register.findViewById(R.id.input_register_go_button).performClick();
		// Because the nickname is taken, a MailDialog offers one ending in "1". Accepting it
		// finishes the registration with that name.
		Loopers.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof MailDialog);
		AlertDialog taken = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(taken).getMessage().toString().endsWith("老读者1"));
		taken.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Loopers.runUntil(register::isFinishing);

		// The register screen's result code and intent are passed to login by hand. Login then
		// saves the account, which the wait detects through a non-empty uid.
		shadowOf(login).receiveResult(started.intent, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
		Loopers.runUntil(() -> !AppPreferences.getInstance().getUid().isEmpty());
		assertEquals("老读者1", AppPreferences.getInstance().getNickName());
		assertEquals("13800000001", AppPreferences.getInstance().getMobile());
	}

	@Test
	public void mobileFieldChecksAndAtMostThreeCodes() throws Exception {
		MobileRegisterActivity register = Robolectric.buildActivity(MobileRegisterActivity.class).setup().get();
		TextView getCode = register.findViewById(R.id.tv_get_verify_code);
		type(register, R.id.input_mobile, "1380000");
		// A seven-digit mobile fails the format check, and no code is requested.
		getCode.performClick();
		assertEquals("手机号格式不正确", ((TextView) register.findViewById(R.id.tv_mobile_error)).getText().toString());
		type(register, R.id.input_mobile, "13800000001");
		type(register, R.id.input_verify_code, " ");
		type(register, R.id.input_user_name, "ab");
		type(register, R.id.input_password, "abc");
		// A blank code, a two-character nickname and a three-character password each fill in their
		// own error label on one submit.
		register.findViewById(R.id.input_register_go_button).performClick();
		assertEquals("验证码不能为空", ((TextView) register.findViewById(R.id.tv_verify_code_error)).getText().toString());
		assertEquals("昵称不能少于3个字符", ((TextView) register.findViewById(R.id.tv_user_name_error)).getText().toString());
		assertEquals("密码不能少于6个字符", ((TextView) register.findViewById(R.id.tv_password_error)).getText().toString());

		// Each send shows a 60-second countdown in the button text. Idling 62 seconds ends it and
		// enables the button again. After three sends, a fourth click shows a dialog instead of
		// requesting a code.
		for (int sent = 1; sent <= 3; sent++) {
			getCode.performClick();
			Loopers.runUntil(() -> getCode.getText().toString().endsWith("(60s)"));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
			assertTrue(getCode.isEnabled());
		}
		getCode.performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("无法收到验证码"));
	}

	@Test
	public void emailRegistrationOpensTheActivationPageAndBroadcastsEachAction() throws Exception {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register, R.id.input_email, "new@mail.example");
		type(register, R.id.input_user_name, "邮箱读者");
		type(register, R.id.input_password, "secret1");
		EditText again = register.findViewById(R.id.input_again_password);
		type(register, R.id.input_again_password, "abc");
		// The focus-loss listener is called directly, and the three-character repeat password
		// makes it show a toast.
		again.getOnFocusChangeListener().onFocusChange(again, false);
		toastShows("密码长度不能小于6位");
		type(register, R.id.input_again_password, "secret1");
		// With the repeat field corrected, the submit registers, finishes the screen and starts
		// the activation page with the address as an extra.
		register.findViewById(R.id.input_register_go_button).performClick();
		Loopers.runUntil(register::isFinishing);

		Intent active = Screens.next();
		assertEquals(ActiveAccountActivity.class.getName(), active.getComponent().getClassName());
		assertEquals("new@mail.example", active.getStringExtra("email"));
		List<String> actions = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.map(Intent::getAction).collect(Collectors.toList());
		// The actions are checked with containsAll, so neither order nor other broadcasts affect
		// the result.
		assertTrue(actions.toString(), actions.containsAll(java.util.Arrays.asList("注册成功", "登陆成功", "首页popupwinow更新", "商店和书架页popupwinow更新")));

		ActiveAccountActivity page = Screens.launch(ActiveAccountActivity.class, active);
		// Resend on the activation page shows a toast confirming the mail was sent.
		page.findViewById(R.id.tv_resend).performClick();
		toastShows("激活邮件已经发送，请登录您的注册邮箱，激活账号");
	}
}
