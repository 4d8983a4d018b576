/*
 * Starts a MagazineInfoUploadTask for the given list. synchronized covers only the launch, not the
 * background save.
 */
package com.zenmenix.weekly.utils;

import com.zenmenix.weekly.entity.MagazinesListInfo;

public class MagazineInfoUploader {

	public static synchronized void startUpload(MagazinesListInfo info) {
		new MagazineInfoUploadTask(info).execute();
	}

}
