/*
 * Checks the reader-code screen and the purchase-record screen under Robolectric, against a fake
 * server that the rule seeds with two users and one code. Each test starts from Screens.reset(),
 * which clears the statics and preferences between tests, so every test begins logged out. The
 * first test depends on the order of its steps. It runs the length check, then a login-for-result
 * that binds the code and stores the uid, then a second submit of the same code, then the record
 * list, which by then holds the seeded record and the redeemed one. The other tests call the API
 * directly and check the dialog shown when there are no records.
 */
package com.zenmenix.weekly.activity;

import static com.zenmenix.weekly.activity.Screens.nextStarted;
import static com.zenmenix.weekly.activity.Screens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmenix.weekly.Loopers;
import com.zenmenix.weekly.R;
import com.zenmenix.weekly.api.AccountApi;
import com.zenmenix.weekly.api.ReaderCodeApi;
import com.zenmenix.weekly.api.ServerRule;
import com.zenmenix.weekly.entity.LoginInfo;
import com.zenmenix.weekly.entity.ReaderCodeInfo;
import com.zenmenix.weekly.prefs.AppPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Redeeming a reader code, the purchase records. */
@RunWith(RobolectricTestRunner.class)
public class ReaderCodeAndRecordsTest {
	/**
	 * User 7 has one record with an end time of 0 and a stage number, which the list shows as a
	 * single issue. User 8 has no records. The only code in readercodes.json has exactly 15
	 * characters.
	 */
	@Rule
	public ServerRule server = new ServerRule(
			"users.json", "[{\"uid\":\"7\",\"mobile\":\"13900000007\",\"nickname\":\"老读者\",\"password\":\"secret\","
					+ "\"records\":[{\"starttime\":1767225600,\"endtime\":0,\"type\":1,\"stage_number\":\"12\"}]},"
					+ "{\"uid\":\"8\",\"mobile\":\"13900000008\",\"password\":\"secret\"}]",
			"readercodes.json", "{\"ABCDEFGHIJKLMNO\":{\"starttime\":1767830400,\"endtime\":1799366400,\"magazine_type\":\"周刊\",\"type\":\"2\"}}");

	private AppPreferences prefs;

	@Before
	public void reset() throws Exception {
		Screens.reset();
		// Fetched after reset() has nulled AppPreferences' static fields, so this reference is to
		// the instance the screens use in this test.
		prefs = AppPreferences.getInstance();
	}

	/**
	 * Builds a new page through its full setup on every call, types the code and submits it. The
	 * caller inspects the returned page because each submit gets its own activity.
	 */
	private Activity submit(String code) {
		Activity page = Robolectric.buildActivity(ReaderCodeActivity.class).setup().get();
		((EditText) page.findViewById(R.id.code_edit)).setText(code);
		page.findViewById(R.id.button_submit).performClick();
		return page;
	}

	@Test
	public void redeemAfterLoginThenReuseAndRecords() throws Exception {
		// 15 characters
		Activity page = submit("ABCDEFGHIJKLMN");
		// This code is 14 letters long, so it fails the length check on the page itself: the error
		// label is filled in and no request is made.
		assertEquals("请输入15位读者编号", ((TextView) page.findViewById(R.id.tv_read_code_error)).getText().toString());
		// Nothing is started, so the length check ends the submit before the login step.
		assertEquals(null, nextStarted());
		// not logged in: login for result, then the code is bound for that account
		page = submit("ABCDEFGHIJKLMNO");
		// With no uid in preferences, the screen asks for login with a result, and it tags that
		// request with the source extra checked next.
		Intent login = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals("duzhebianhao", login.getStringExtra("UerLoginComeFromWhere"));
		LoginInfo user = AccountApi.login("13900000007", "secret");
		// The LoginInfo from a direct API login is delivered as the login result, so the screen
		// goes on to bind the code for user 7.
		shadowOf(page).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("logininfo", user));
		// Binding runs off the main thread and the page finishes once it succeeds, so the test
		// waits on that.
		Loopers.runUntil(page::isFinishing);
		assertEquals("7", prefs.getUid());
		List<String> sent = new ArrayList<String>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			sent.add(i.getAction());
		}
		// The actions are compared as one joined string, so their order matters as well as their
		// set.
		assertEquals("[首页popupwinow更新, 商店和书架页popupwinow更新, 通过读者编号获取到了权限]", sent.toString());
		// a code is used once
		prefs.setCode(user.code);
		Activity again = submit("ABCDEFGHIJKLMNO");
		// The server refuses the code it has already bound. The wait covers the background
		// request, and the page stays open on this failure.
		Loopers.runUntil(() -> "读者编号已被使用".equals(toast()));
		assertFalse(again.isFinishing());
		// records, newest first; a single issue shows its number
		Activity records = Robolectric.buildActivity(PurchaseRecodeActivity.class).setup().get();
		ListView list = records.findViewById(R.id.lv_purchase_recode);
		// Two rows: the record just redeemed and the seeded one, which the list loads
		// asynchronously.
		Loopers.runUntil(() -> list.getCount() == 2);
		String newest = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_purchase_recode)).getText().toString();
		String older = ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_purchase_recode)).getText().toString();
		assertEquals(true, newest.contains("至"));
		assertEquals(true, older.contains("第12期"));
	}

	@Test
	public void aRefusedCodeIsAFailure() throws Exception {
		LoginInfo user = AccountApi.login("13900000008", "secret");
		// An unknown code comes back as an info object carrying a message and an error code, not
		// as an exception.
		ReaderCodeInfo refused = ReaderCodeApi.fetchReaderCode("ZZZZZZZZZZZZZZZ", user.uid, user.code);
		assertEquals("读者编号无效", refused.msg);
		assertNotEquals(0, refused.errorcode);
	}

	@Test
	public void noRecordsOffersThePurchase() throws Exception {
		LoginInfo user = AccountApi.login("13900000008", "secret");
		// Storing user 8's uid and code makes the record screen load the empty record list of that
		// user.
		prefs.setUid(user.uid);
		prefs.setCode(user.code);
		Activity records = Robolectric.buildActivity(PurchaseRecodeActivity.class).setup().get();
		// The dialog appears only after the empty list has loaded, so the wait also checks that it
		// is showing and has its subscribe button.
		Loopers.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.button_gotosubscripte) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_gotosubscripte).performClick();
		// The subscribe button opens the goods list and closes the record screen behind it.
		assertEquals(GoodsListPayActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(true, records.isFinishing());
	}
}
