package com.zenmenix.weekly.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmenix.weekly.Loopers;
import com.zenmenix.weekly.R;
import com.zenmenix.weekly.ZenmenixWeekly;
import com.zenmenix.weekly.adapter.IndexAdapter;
import com.zenmenix.weekly.api.IndexRepository;
import com.zenmenix.weekly.api.MagazineApi;
import com.zenmenix.weekly.db.CenturyDatabaseHelper;
import com.zenmenix.weekly.prefs.AppPreferences;
import com.zenmenix.weekly.utils.ActivityStack;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** Test support for the screen tests: a fresh app state, the host's part of starting activities, typing and toasts. */
public final class Screens {

	/** Clears the statics that live on between tests in one JVM (the API tests use it too). */
	public static void reset() throws Exception {
		controllers.clear();
		CenturyDatabaseHelper.instance = null;
		MagazineApi.magazines = null;
		ZenmenixWeekly.adsMap.clear();
		ZenmenixWeekly.readerCodeFromLink = null;
		IndexActivity.settingPopup = null;
		ActivityStack.getInstance().finishAll();
		for (String name : new String[] { "com.zenmenix.weekly.prefs.AppPreferences.preferences",
				"com.zenmenix.weekly.prefs.AppPreferences.preference",
				"com.zenmenix.weekly.service.DownloadManager.instance",
				"com.zenmenix.weekly.api2.NetworkClient.appInfo", "com.zenmenix.weekly.utils.ToastUtils.currentToast" }) {
			int dot = name.lastIndexOf('.');
			Field field = Class.forName(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
			field.setAccessible(true);
			field.set(null, null);
		}
		AppPreferences.getInstance().setPushInfo(null);
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The text of the last toast, whether plain or the app's own layout; null before any. */
	static String toast() {
		View view = ShadowToast.getLatestToast() == null ? null : ShadowToast.getLatestToast().getView();
		return view == null ? ShadowToast.getTextOfLatestToast() : ((TextView) view.findViewById(R.id.text_mail_toast)).getText().toString();
	}

	/** Waits until the last toast shows this text. */
	static void toastShows(String text) throws InterruptedException {
		Loopers.runUntil(() -> text.equals(toast()));
	}

	/** Calls a method of a web page's JavaScript bridge, as the page's script does. */
	static Object call(Object bridge, String name, Object... args) throws Exception {
		for (Method m : bridge.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return m.invoke(bridge, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** The home feed from the server in the home list's adapter, as the home screen fills it. */
	static IndexAdapter feed() throws Exception {
		IndexAdapter feed = new IndexAdapter(Robolectric.setupActivity(Activity.class));
		feed.replaceItems(IndexRepository.loadIndex(false).rows);
		return feed;
	}

	/** The next activity the app has asked for, or null. */
	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Runs the main looper and the background work until the app starts an activity; returns its intent. */
	static Intent next() throws InterruptedException {
		Intent[] started = new Intent[1];
		Loopers.runUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return started[0];
	}

	/** Asserts that the next activity started is of this class, and starts it as the host would. */
	static <T extends Activity> T start(Class<T> cls) throws InterruptedException {
		Intent intent = next();
		org.junit.Assert.assertEquals(cls.getName(), intent.getComponent().getClassName());
		return launch(cls, intent);
	}

	static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(controller);
		return controller.get();
	}

	private static final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	/** Leaves the activity as the host does after finish(): pause, stop, destroy. */
	static void destroy(Activity activity) {
		activity.finish();
		for (ActivityController<?> controller : controllers) {
			if (controller.get() == activity) {
				controller.pause().stop().destroy();
			}
		}
	}
}
