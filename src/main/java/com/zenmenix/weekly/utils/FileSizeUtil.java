package com.zenmenix.weekly.utils;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 文件、文件夹大小
 */
public class FileSizeUtil {

	/**
	 * 文件夹内所有文件的大小之和
	 */
	public static long getFolderSize(File dir) {
		long size = 0;
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				size += getFolderSize(file);
			} else {
				size += file.length();
			}
		}
		return size;
	}

	/**
	 * 文件或文件夹的大小，不存在时为 0
	 */
	public static long getFileSize(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return 0;
		}
		return file.isDirectory() ? getFolderSize(file) : file.length();
	}

	/**
	 * 以 B、KB、MB 表示的大小
	 */
	public static String formatSize(long size) {
		DecimalFormat df = new DecimalFormat("#.00");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return df.format((double) size / 1024) + "KB";
		}
		return df.format((double) size / (1024 * 1024)) + "MB";
	}
}
