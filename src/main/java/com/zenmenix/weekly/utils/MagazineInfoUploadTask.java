/*
 * Background task that copies the first row of a magazine list into AppPreferences: ID, issue
 * number, publication time, cover title, power and isfree.
 */
package com.zenmenix.weekly.utils;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.zenmenix.weekly.entity.MagazinesListInfo;
import com.zenmenix.weekly.prefs.AppPreferences;

public class MagazineInfoUploadTask extends AsyncTask<Void, Void, Void> {

	MagazinesListInfo info;

	/**
	 * Package-private, so other code starts it through MagazineInfoUploader.
	 */
	MagazineInfoUploadTask(MagazinesListInfo info) {
		this.info = info;
	}

	protected Void uploadMagazineInfo(Void... v) {

		// Only row 0 is read. An empty rows list throws IndexOutOfBoundsException on the
		// background thread.
		String magazineId = info.rows.get(0).id;
		String magazineNumber = info.rows.get(0).stage_number;
		String publicationTime = info.rows.get(0).publication_time;
		String coverTitle = info.rows.get(0).cover_title;
		String power = info.rows.get(0).power;
		String isfree = info.rows.get(0).isfree;

		// Null or empty power and isfree values are stored as "0".
		if (TextUtils.isEmpty(power)) {
			power = "0";
		}
		if (TextUtils.isEmpty(isfree)) {
			isfree = "0";
		}
		// 存储期数基本信息，包括发行日期，期数,　ID
		AppPreferences.getInstance().saveMagazineInfo(publicationTime,
				magazineNumber, magazineId, coverTitle, power, isfree);

		return null;

	}

	@Override
	protected Void doInBackground(Void... params) {
		return uploadMagazineInfo(params);

	}

}
