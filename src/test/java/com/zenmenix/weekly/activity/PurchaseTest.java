/*
 * Robolectric tests for buying an issue: GoodsListPayActivity collects a goods choice and a
 * payment mode, GoodsPayConfirmInfoListAcitivty pays, and GoodsPayConfirmEmailActivity confirms
 * the account or switches it. Two flags decide the outcome. PayTask.paid is the payment client's
 * answer and server.server.paid is the state of the server's order, and only the second turns a
 * reported payment into the "支付成功" broadcast. Users are logged in directly through AccountApi, and
 * each test starts from Screens.reset() with PayTask.paid cleared.
 */
package com.zenmenix.weekly.activity;

import static com.zenmenix.weekly.activity.Screens.nextStarted;
import static com.zenmenix.weekly.activity.Screens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.zenmenix.weekly.Loopers;
import com.zenmenix.weekly.R;
import com.zenmenix.weekly.api.AccountApi;
import com.zenmenix.weekly.api.ServerRule;
import com.zenmenix.weekly.entity.LoginInfo;
import com.zenmenix.weekly.prefs.AppPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Buying from the goods list through the confirm screen, the e-mail confirm screen. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	@Rule
	public ServerRule server = new ServerRule(
			"users.json", "[{\"uid\":\"7\",\"email\":\"reader@mail.example\",\"nickname\":\"老读者\",\"password\":\"secret\"}]");

	private AppPreferences prefs;

	@Before
	public void reset() throws Exception {
		Screens.reset();
		// PayTask.paid is static, so it is cleared here to keep a paid state from one test out of
		// the next.
		PayTask.paid = false;
		prefs = AppPreferences.getInstance();
	}

	/**
	 * Logs in through the API instead of the login screen, and stores the uid, code and e-mail
	 * that the pay screens read.
	 */
	private void login() {
		LoginInfo user = AccountApi.login("reader@mail.example", "secret");
		prefs.setUid(user.uid);
		prefs.setCode(user.code);
		prefs.setEmail("reader@mail.example");
	}

	private GoodsListPayActivity goodsList() throws InterruptedException {
		GoodsListPayActivity list = Robolectric.buildActivity(GoodsListPayActivity.class,
				new Intent().putExtra("partread_magazineid", "3")).setup().get();
		// The pay button appears only once the goods have loaded, so the list is usable after this
		// wait.
		Loopers.runUntil(() -> list.findViewById(R.id.btn_pay_goods).isShown());
		return list;
	}

	@Test
	public void buyThroughConfirmScreen() throws Exception {
		login();
		GoodsListPayActivity list = goodsList();
		ListView goods = list.findViewById(R.id.lv_goods);
		ListView payModes = list.findViewById(R.id.lv_pay_mode);
		assertEquals(3, goods.getCount());
		// Position 2 is the third of the three goods, the half-year subscription whose name the
		// confirm screen shows.
		goods.performItemClick(null, 2, 0);
		payModes.performItemClick(null, 1, 0);
		list.findViewById(R.id.btn_pay_goods).performClick();
		Activity pay = Screens.start(GoodsPayConfirmInfoListAcitivty.class);
		assertEquals("半年订阅（26期）", ((TextView) pay.findViewById(R.id.tv_goods_name)).getText().toString());
		// the payment client reports success, but the server's order stays unpaid: no grant
		PayTask.paid = true;
		pay.findViewById(R.id.btn_pay).performClick();
		Loopers.runUntil(() -> "支付未完成".equals(toast()));
		assertFalse(pay.isFinishing());
		// An unfinished payment keeps the screen open and sends no broadcast at all.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
		// a paid order tells the home, store and reader
		server.server.paid = true;
		pay.findViewById(R.id.btn_pay).performClick();
		Loopers.runUntil(pay::isFinishing);
		// Because nothing was broadcast before, the first broadcast is the success that tells
		// home, the store and the reader.
		assertEquals("支付成功", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void payModeBranches() throws Exception {
		// nothing chosen
		GoodsListPayActivity list = goodsList();
		list.findViewById(R.id.btn_pay_goods).performClick();
		// The goods are checked before the payment mode, so an empty choice gets only the goods
		// message.
		Loopers.runUntil(() -> "请选择商品".equals(toast()));
		((ListView) list.findViewById(R.id.lv_goods)).performItemClick(null, 1, 0);
		list.findViewById(R.id.btn_pay_goods).performClick();
		Loopers.runUntil(() -> "请选择支付方式".equals(toast()));
		// not logged in: login first, the issue carried along
		((ListView) list.findViewById(R.id.lv_pay_mode)).performItemClick(null, 2, 0);
		// With a goods choice and a payment mode but no login, the button opens LoginActivity and
		// passes the issue id on.
		list.findViewById(R.id.btn_pay_goods).performClick();
		Intent login = nextStarted();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("3", login.getStringExtra("partread_magazineid"));
		// the web channel pays in a web view
		prefs.setChannel("web");
		GoodsListPayActivity web = Robolectric.buildActivity(GoodsListPayActivity.class).setup().get();
		Loopers.runUntil(web::isFinishing);
		Activity webPay = Screens.start(GoodsPayInWebViewActivity.class);
		assertEquals("http://shop.magazine.example/index.php/pay",
				shadowOf((android.webkit.WebView) webPay.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void confirmEmailThenSwitchAccount() throws Exception {
		login();
		// The confirm screen reads the goods choice as a Bundle under UerPayGoodsSelectInfo; only
		// the issue id is filled in.
		android.os.Bundle choice = new android.os.Bundle();
		choice.putString("partread_magazineid", "3");
		Activity confirm = Robolectric.buildActivity(GoodsPayConfirmEmailActivity.class,
				new Intent().putExtra("UerPayGoodsSelectInfo", choice)).setup().get();
		assertEquals("reader@mail.example", ((TextView) confirm.findViewById(R.id.tv_user_confirm_email)).getText().toString());
		confirm.findViewById(R.id.btn_pay_confirm_email).performClick();
		assertEquals(GoodsPayConfirmInfoListAcitivty.class.getName(), nextStarted().getComponent().getClassName());
		confirm.findViewById(R.id.btn_pay_switch_email).performClick();
		// The switch button shows a dialog through the main looper, so the looper is idled before
		// its OK button is clicked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.button_dropout_ok).performClick();
		// Switching accounts logs out (an empty uid), broadcasts "退出登陆", then opens the login
		// screen for the same issue.
		assertEquals("", prefs.getUid());
		assertEquals("退出登陆", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
		Intent login = nextStarted();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("3", login.getStringExtra("partread_magazineid"));
	}
}
