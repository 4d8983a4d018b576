package com.zenmenix.weekly;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import server.MagazineServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): starts the stand-in server (-Ddata=folder, -Dport=n) and points the app's hosts at it,
 * then does Android's part for the app under Robolectric, as a device with mounted storage and wifi. It
 * resolves the manifest's launcher activity, launches it, lets the main looper (its clock going with real
 * time) and the background work run, starts each activity and service the app asks for, and prints what the
 * screen shows. -Dtaps=id,id... clicks the views with those ids, in turn, when they show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		MagazineServer server = new MagazineServer(new File(System.getProperty("data", "stubs/server/data")));
		server.start(Integer.getInteger("port", 0));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.port());
		// a device with its storage mounted and a wifi network connected
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		// each network the device lists has its type name, as a device's do
		for (NetworkInfo network : cm.getAllNetworkInfo()) {
			ReflectionHelpers.setField(network, "mTypeName", network.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		String[] taps = System.getProperty("taps", "").isEmpty() ? new String[0] : System.getProperty("taps").split(",");
		int tap = 0;
		int services = 0;
		// one instance a service, as Android keeps: started again it gets onStartCommand, stopped by itself it is destroyed
		Map<String, ServiceController<? extends Service>> running = new HashMap<>();
		Activity top = launch(info.activityInfo.name, launch);
		long end = System.currentTimeMillis() + Long.getLong("seconds", 20) * 1000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			running.values().removeIf(controller -> {
				boolean stopped = shadowOf(controller.get()).isStoppedBySelf();
				if (stopped) {
					controller.destroy();
				}
				return stopped;
			});
			Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (service != null && service.getComponent() != null) {
				String name = service.getComponent().getClassName();
				if (!running.containsKey(name)) {
					System.out.println("start " + name);
					running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), service).create());
				}
				running.get(name).withIntent(service).startCommand(0, ++services);
			}
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				top = launch(next.getComponent().getClassName(), next);
				continue;
			}
			if (tap < taps.length && !top.isFinishing()) {
				int id = top.getResources().getIdentifier(taps[tap], "id", top.getPackageName());
				View view = top.findViewById(id);
				if (view != null && view.isShown() && view.performClick()) {
					System.out.println("tap " + taps[tap++]);
					continue;
				}
			}
			Thread.sleep(100);
		}
		System.out.println("screen: " + top.getClass().getName() + (top.isFinishing() ? " (finishing)" : ""));
		print(top.getWindow().getDecorView());
		server.stop();
	}

	private static Activity launch(String name, Intent intent) throws Exception {
		System.out.println("start " + name);
		return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
	}

	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
