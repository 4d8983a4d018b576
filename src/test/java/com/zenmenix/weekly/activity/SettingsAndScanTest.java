/*
 * Drives the settings, about, subscription-guide and QR-scanner screens under Robolectric. After
 * each user action it checks preferences, files, database rows, started intents and activity
 * results. Each test starts from Screens.reset and ends with Loopers.settle, so background work
 * from one test is drained before the next begins. The scan test links two activities by hand: the
 * page's JavaScript bridge starts the scanner for a result, the scanner decodes a PNG written to
 * the cache folder, and its result code and intent are passed back to the page, which then loads a
 * javascript: URL carrying the code.
 */
package com.zenmenix.weekly.activity;

import static com.zenmenix.weekly.activity.Screens.nextStarted;
import static com.zenmenix.weekly.activity.Screens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.zenmenix.weekly.Loopers;
import com.zenmenix.weekly.R;
import com.zenmenix.weekly.ZenmenixWeekly;
import com.zenmenix.weekly.db.DaoHelper;
import com.zenmenix.weekly.entity.ArticleBean;
import com.zenmenix.weekly.prefs.AppPreferences;
import com.zenmenix.weekly.utils.MagazinePaths;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/** Push on/off, cache size and clearing, about, the subscription guide, QR scan. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndScanTest {

	@Before
	public void reset() throws Exception {
		Screens.reset();
	}

	/** No server rule here to wait for the screens' background work: this test does it. */
	@After
	public void settle() throws Exception {
		Loopers.settle();
	}

	/**
	 * Seeds three kinds of cached data: a 1024-byte image file, a 1024-byte unpacked issue page
	 * and one article row. The two files add up to 2048 bytes, which is why the size label is
	 * awaited until it starts with "2.0". Clearing is then checked to empty the label to "0B" and
	 * remove all three.
	 */
	@Test
	public void pushCacheAndAbout() throws Exception {
		// the image loader lives on between tests: set it up on this run's folders, as the app does
		ImageLoader.getInstance().destroy();
		// initImageLoader is private, so it is reached by reflection with setAccessible; invoke
		// takes null as the receiver because the method is static.
		Method init = ZenmenixWeekly.class.getDeclaredMethod("initImageLoader", Context.class);
		init.setAccessible(true);
		init.invoke(null, RuntimeEnvironment.getApplication());
		AppPreferences prefs = AppPreferences.getInstance();
		// Push is switched on first so the checkbox starts checked and a single click can be shown
		// to turn the preference off.
		prefs.setAutoPushNews(true);
		// Both files go where the app keeps them, the loader's cache folder and the magazine list
		// folder, so the settings screen's size and clear steps see them.
		File images = StorageUtils.getIndividualCacheDirectory(RuntimeEnvironment.getApplication());
		Files.write(new File(images, "cover").toPath(), new byte[1024]);
		File issues = new File(MagazinePaths.getInstance().getMagazineListDir(), "unpack1");
		issues.mkdirs();
		Files.write(new File(issues, "page.html").toPath(), new byte[1024]);
		DaoHelper<ArticleBean> articles = new DaoHelper<ArticleBean>(ArticleBean.class);
		ArticleBean article = new ArticleBean();
		article.id = "101";
		articles.save(article);
		Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		TextView size = settings.findViewById(R.id.text_size);
		// The size is computed off the main thread; runUntil spins the loopers until the label
		// shows it instead of reading the label straight after setup.
		Loopers.runUntil(() -> size.getText().toString().startsWith("2.0"));
		// push off
		CheckBox push = settings.findViewById(R.id.zenmenix_check);
		assertTrue(push.isChecked());
		push.performClick();
		assertFalse(prefs.isAutoPushNews());
		// clear
		settings.findViewById(R.id.clear_layout).performClick();
		// The clearing is started from the dialog's negative button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Clearing runs in the background, so the test waits for the toast text before it checks
		// the label, the files, the folder and the table.
		Loopers.runUntil(() -> "清理完成".equals(toast()));
		assertEquals("0B", size.getText().toString());
		assertFalse(new File(images, "cover").exists());
		assertFalse(issues.exists());
		assertEquals(0, articles.queryAll().size());
		// about
		settings.findViewById(R.id.about_layout).performClick();
		Activity about = Screens.start(SettingAboutActivity.class);
		assertEquals("V 1.1.2", ((TextView) about.findViewById(R.id.app_version_string)).getText().toString());
	}

	/**
	 * The enter button is expected to start an intent whose data string is the shop URL; the
	 * cancel button finishes the guide.
	 */
	@Test
	public void subscriptionGuide() {
		Activity guide = Robolectric.buildActivity(BookGuideActivity.class).setup().get();
		guide.findViewById(R.id.btn_enter).performClick();
		assertEquals("http://shop.publisher.example/index.php?app=paywalls&act=mobile", nextStarted().getDataString());
		guide.findViewById(R.id.btn_cancel).performClick();
		assertTrue(guide.isFinishing());
	}

	@Test
	public void scanFromThePage() throws Exception {
		// The page is built with an adurl extra and will host the bridge that starts the scanner.
		ZenmenixAdActivity page = Robolectric.buildActivity(ZenmenixAdActivity.class,
				new Intent().putExtra("adurl", "http://mapi.magazine.example/invite")).setup().get();
		// a phone set to silent: no beep is loaded
		((AudioManager) page.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		WebView web = page.findViewById(R.id.ads_webview);
		// Calls the bridge's qrCodeScan as page script would; idling the main looper then runs the
		// posted work that starts the scanner for a result.
		Screens.call(shadowOf(web).getJavascriptInterface("zenmenix"), "qrCodeScan");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// This scan intent is used to build both scanner instances and is passed back to
		// page.receiveResult later, so the page can match the result to its request.
		Intent scanIntent = shadowOf(page).getNextStartedActivityForResult().intent;
		// no camera: the camera message shows and the scanner closes
		ZXCaptureActivity noCamera = Robolectric.buildActivity(ZXCaptureActivity.class, scanIntent).setup().get();
		SurfaceHolder holder = ((SurfaceView) noCamera.findViewById(R.id.preview_view)).getHolder();
		// Robolectric's fake holder creates no surface on its own, so the test calls
		// surfaceCreated on each registered callback; that is when the scanner tries the camera
		// and, with none available, shows the message and finishes.
		for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		Loopers.runUntil(() -> noCamera.getString(R.string.msg_camera_framework_bug).equals(toast()));
		assertTrue(noCamera.isFinishing());
		// a picture from the gallery
		BitMatrix matrix = new QRCodeWriter().encode("http://mapi.magazine.example/i?code=K7Q2&from=qr", BarcodeFormat.QR_CODE, 200, 200);
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 200; y++) {
				// Set modules become black (0) and the rest white (0xffffff), so ImageIO writes a
				// plain black-on-white PNG the decoder can read.
				image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
			}
		}
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qr.png");
		ImageIO.write(image, "png", picture);
		// A second scanner is built because the first has finished; its function button starts the
		// gallery picker for a result.
		ZXCaptureActivity scanner = Robolectric.buildActivity(ZXCaptureActivity.class, scanIntent).setup().get();
		scanner.findViewById(R.id.button_function).performClick();
		// Answers the picker with RESULT_OK and a data Uri that is the PNG's file path, so the
		// scanner decodes that file.
		shadowOf(scanner).receiveResult(shadowOf(scanner).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse(picture.getPath())));
		Loopers.runUntil(scanner::isFinishing);
		// The test hands the scanner's result code and intent to the page itself, since the two
		// activities were built separately and their result is not delivered on its own.
		shadowOf(page).receiveResult(scanIntent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		assertEquals("javascript:getCode('K7Q2')", shadowOf(web).getLastLoadedUrl());
	}

	/**
	 * Calls handleDecode directly with a ZXing Result whose text ends right after "code=", with
	 * null raw bytes, null result points and a null barcode image. The scanner must still finish
	 * and return an empty string as the "result" extra.
	 */
	@Test
	public void aScannedLinkEndingAtItsCodeMarkerGivesAnEmptyCode() {
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
				.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		ZXCaptureActivity scanner = Robolectric.buildActivity(ZXCaptureActivity.class).setup().get();
		scanner.handleDecode(new Result("http://mapi.magazine.example/i?code=", null, null, BarcodeFormat.QR_CODE), null);
		assertTrue(scanner.isFinishing());
		assertEquals("", shadowOf(scanner).getResultIntent().getStringExtra("result"));
	}
}
