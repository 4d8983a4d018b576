package com.zenmenix.weekly.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenmenix.weekly.entity.AccountInfo;
import com.zenmenix.weekly.entity.LoginInfo;
import com.zenmenix.weekly.entity.ThirdAccountEntiy;
import com.zenmenix.weekly.prefs.AppPreferences;
import com.zenmenix.weekly.activity.Screens;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Login, verify codes and mobile registration against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountApiTest {
	@Rule
	public ServerRule server = new ServerRule("users.json",
			"[{\"uid\":\"7\",\"mobile\":\"13900000007\",\"nickname\":\"老读者\",\"password\":\"secret\"}]");

	@Before
	public void reset() throws Exception {
		Screens.reset();
	}

	@Test
	public void loginRightAndWrong() {
		LoginInfo ok = AccountApi.login("13900000007", "secret");
		assertEquals(0, ok.errorcode);
		assertEquals("7", ok.uid);
		assertFalse(ok.code.isEmpty());
		LoginInfo wrong = AccountApi.login("13900000007", "guess");
		assertEquals(2, wrong.errorcode);
		assertEquals("帐号或密码错误", wrong.msg);
	}

	@Test
	public void verifyCodeThenMobileRegistration() {
		assertEquals(0, VerifyCodeApi.requestVerifyCode("1", "13800000001").err_code);
		String code = server.server.verifyCode("13800000001", "1");
		assertEquals(1006, AccountApi2.login("13800000001", code, "老读者", "pw").err_code);
		assertEquals(1001, AccountApi2.login("13800000001", "x" + code, "新读者", "pw").err_code);
		AccountInfo created = AccountApi2.login("13800000001", code, "新读者", "pw");
		assertEquals(0, created.err_code);
		assertEquals("新读者", created.nickname);
		// the code is used up, and the new account logs in
		assertEquals(1001, AccountApi2.login("13800000002", code, "另一位", "pw").err_code);
		assertEquals(created.uid, AccountApi.login("13800000001", "pw").uid);
	}

	@Test
	public void emailRegistrationWaitsForActivation() {
		assertEquals(0, UserApi.register("a@b.example", "邮箱读者", "pw").errorcode);
		LoginInfo info = AccountApi.login("a@b.example", "pw");
		assertEquals(1, info.errorcode);
		assertEquals("a@b.example", info.email);
		assertEquals(0, SendActivationEmailApi.sendActivationEmail("a@b.example").err_code);
	}

	@Test
	public void thirdPartyAccountRegistersThenLogsInAndIsQueried() {
		ThirdAccountEntiy third = new ThirdAccountEntiy();
		third.fromId = "2";
		third.userId = "weibo-42";
		third.nickname = "老读者";
		assertEquals(1007, AccountApi.thirdPartyLogin("SinaWeibo", "weibo-42").err_code);
		AccountInfo created = ThirdAccountService.registerThirdAccount(third);
		assertEquals("老读者1", created.nickname);
		AccountInfo again = AccountApi.thirdPartyLogin("SinaWeibo", "weibo-42");
		assertEquals(created.uid, again.uid);
		AppPreferences.getInstance().setUid(again.uid);
		AppPreferences.getInstance().setCode(again.code);
		ThirdAccountService.query();
		assertTrue(CommentService.isThirdAccountValid(2, false));
		assertFalse(CommentService.isThirdAccountValid(1, false));
	}
}
