/*
 * Robolectric tests for the magazine download path: how DownloadManager maps a bean's status and
 * control to a row state, pausing and resuming, bodies of unknown length, unzipping, and restarts
 * by the broadcast receiver. Each test builds a DownloadBean and hands it to
 * DownloadManager.updateDownload(bean, true), which starts DownloadService. Downloads.runService
 * then creates that service from its start intent, and Loopers.runUntil waits on the bean's
 * fields. DownloadManager is a singleton shared by every test, so setup prepares the device before
 * the manager is first loaded.
 */
package com.zenmenix.weekly.activity;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.zenmenix.weekly.Loopers;
import com.zenmenix.weekly.adapter.MagazineListAdapter2;
import com.zenmenix.weekly.api.ServerRule;
import com.zenmenix.weekly.entity.DownloadBean;
import com.zenmenix.weekly.service.DownloadManager;
import com.zenmenix.weekly.service.HttpStatus;
import com.zenmenix.weekly.utils.MagazinePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Download rules: the row state of each status, pause and resume with a range, unzip, restarts by the receiver. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * The rule's server answers the magazine URI with the issue's zip, which the tests also read
	 * directly through URL.
	 */
	@Rule
	public ServerRule server = new ServerRule();

	/**
	 * The issue 1 address, in the same form Downloads.download builds from an id.
	 */
	private static final String URI = "http://ipadcms.zenmenix.com/android/magazine/1/1/true";

	@Before
	public void reset() throws Exception {
		Downloads.prepare();
		// loaded before the tests make issue folders, which a first run would record as downloaded
		DownloadManager.getInstance();
	}

	/**
	 * Fixes the id and URI so only status and control vary between cases.
	 */
	private static DownloadBean bean(int status, int control) {
		DownloadBean bean = new DownloadBean();
		bean.mId = 1;
		bean.mUri = URI;
		bean.mStatus = status;
		bean.mControl = control;
		return bean;
	}

	@Test
	public void stateOfEachStatus() {
		// running shows the pause icon (1), paused by the user the start icon (2), unzipping waits (3)
		int[][] cases = { { 0, 0, 0 }, { 190, 0, 1 }, { 191, 0, 1 }, { 192, 0, 3 }, { 193, 0, 2 }, { 194, 0, 2 },
				{ 196, 0, 2 }, { 200, 0, 4 }, { 404, 0, 0 }, { 191, 1, 2 }, { 200, 1, 2 } };
		for (int[] c : cases) {
			// The row itself is the failure message, so a broken case names its numbers.
			assertEquals(Arrays.toString(c), c[2], DownloadManager.getDownloadState(bean(c[0], c[1])));
		}
	}

	@Test
	public void pausedDownloadResumesWithARange() throws Exception {
		byte[] zip;
		// The whole zip is fetched once to learn its length and to write its first half.
		try (InputStream in = new URL(URI).openStream()) {
			zip = in.readAllBytes();
		}
		File file = new File(MagazinePaths.getInstance().getZipPath("1"));
		file.getParentFile().mkdirs();
		// For a zip of 1000 bytes, this leaves 500 bytes on disk. mCurrentBytes is 500 and
		// mTotalBytes is 1000.
		Files.write(file.toPath(), Arrays.copyOf(zip, zip.length / 2));
		DownloadBean paused = bean(193, 1);
		paused.mFileName = file.getPath();
		paused.mTotalBytes = zip.length;
		paused.mCurrentBytes = zip.length / 2;
		DownloadManager.getInstance().updateDownload(paused, true);
		Downloads.runService();
		// The status is already 193 here. The sleep gives any download thread time to write, and
		// the unchanged file length shows a paused download is left alone.
		Loopers.runUntil(() -> paused.mStatus == 193);
		Thread.sleep(300);
		assertEquals(zip.length / 2, file.length());

		// the row's tap on a paused download resumes it
		new MagazineListAdapter2(RuntimeEnvironment.getApplication()).startDownload(paused, "1",
				DownloadManager.getDownloadState(paused), "DOWNLOAD_CLICK", "创刊号");
		Loopers.runUntil(() -> paused.mStatus == 200);
		// A full byte count together with the unzipped catalog shows the rest was appended and the
		// file completed.
		assertEquals(zip.length, paused.mCurrentBytes);
		assertTrue(new File(MagazinePaths.getInstance().getCatalogPath(1)).exists());
	}

	@Test
	public void aFinishedDownloadKeepsItsFile() throws Exception {
		Downloads.download(1);
		Loopers.settle();
		assertTrue(new File(MagazinePaths.getInstance().getZipPath("1")).exists());
	}

	@Test
	public void aBodyOfUnknownLengthIsKept() throws Exception {
		byte[] zip;
		try (InputStream in = new URL(URI).openStream()) {
			zip = in.readAllBytes();
		}
		// sent in chunks, so the length is unknown (-1)
		HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		chunked.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(zip);
			ex.close();
		});
		chunked.start();
		try {
			DownloadBean download = bean(190, 0);
			download.mUri = "http://127.0.0.1:" + chunked.getAddress().getPort() + "/1.zip";
			DownloadManager.getInstance().updateDownload(download, true);
			Downloads.runService();
			Loopers.runUntil(() -> HttpStatus.isCompleted(download.mStatus));
			assertEquals(200, download.mStatus);
			assertTrue(new File(MagazinePaths.getInstance().getCatalogPath(1)).exists());
		} finally {
			// Stopped in finally, so a failing assertion does not leave the server bound.
			chunked.stop(0);
		}
	}

	@Test
	public void unzipRefusesEntriesOutsideTheIssueFolder() throws Exception {
		File file = new File(MagazinePaths.getInstance().getZipPath("1"));
		file.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			// This entry's path climbs one level above the folder it is unpacked into.
			out.putNextEntry(new ZipEntry("../outside.txt"));
			out.write("x".getBytes());
			out.putNextEntry(new ZipEntry("catalog.json"));
			out.write("{}".getBytes());
		}
		// The bean names the written zip and gives its full length as the total.
		DownloadBean complete = bean(190, 0);
		complete.mFileName = file.getPath();
		complete.mTotalBytes = file.length();
		DownloadManager.getInstance().updateDownload(complete, true);
		Downloads.runService();
		// The manager drops the entry from its list once the service has finished with it.
		Loopers.runUntil(() -> DownloadManager.getInstance().downloads.isEmpty());
		assertEquals(492, complete.mStatus);
		// Neither the escaping entry nor the zip itself may remain.
		assertFalse(new File(MagazinePaths.getInstance().getMagazineListDir(), "outside.txt").exists());
		assertFalse(file.exists());
	}

	@Test
	public void receiverRestartsDownloadsOnBootConnectivityAndWakeUp() throws Exception {
		DownloadManager.getInstance().updateDownload(bean(194, 0), true);
		// Drops the start made by updateDownload, so the next started service can only come from
		// the receiver.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Loopers.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		Downloads.runService();
		Loopers.runUntil(() -> DownloadManager.getInstance().downloads.get(0).mStatus == 200);

		// connectivity restarts the service only when a network is connected
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Loopers.runUntil(() -> true);
		// A connectivity broadcast without network info starts nothing.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// The active network here is the connected mobile one set by Downloads.prepare.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, cm.getActiveNetworkInfo()));
		Loopers.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		// A wake-up broadcast with the app's own action also restarts the service.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.DOWNLOAD_WAKEUP"));
		Loopers.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
	}
}
