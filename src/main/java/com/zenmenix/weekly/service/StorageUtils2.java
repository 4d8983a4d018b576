/*
 * Storage helpers the download thread uses to classify write failures. They check whether external
 * storage is mounted, find which storage root a path lies under, and estimate free space on that
 * root.
 */
package com.zenmenix.weekly.service;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtils2 {
	private StorageUtils2() {
	}

	/**
	 * Download cache first, then external storage, by path prefix. Any other path throws
	 * IllegalArgumentException.
	 */
	public static File getStorageRoot(String path) {
		File file = Environment.getDownloadCacheDirectory();
		if (path.startsWith(file.getPath())) {
			return file;
		}
		file = Environment.getExternalStorageDirectory();
		if (path.startsWith(file.getPath())) {
			return file;
		}
		throw new IllegalArgumentException("Cannot determine filesystem root for "
				+ path);
	}

	public static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED);
	}

	public static long availableBytes(File root) {
		StatFs stat = new StatFs(root.getPath());
		// Four blocks are held back.
		return ((long) (stat.getAvailableBlocks() - 4)) * stat.getBlockSize();
	}
}
