/*
 * Both entry points end in uploadPending, which walks every saved CensusBean and sends them one at
 * a time. The instance method saves the new record on its own thread first. The static method
 * sends the device info first and runs on the caller's thread.
 */
package com.zenmenix.weekly.api;

import com.zenmenix.weekly.api2.ApiRequests;
import com.zenmenix.weekly.api2.ApiResult;
import com.zenmenix.weekly.db.DaoHelper;
import com.zenmenix.weekly.entity.CensusBean;
import com.zenmenix.weekly.entity.CensusInfo;
import com.zenmenix.weekly.json.UserResponseParser;

/**
 * 访问统计：记录先存入census表，上传成功后删除；未传出的记录在下次上传时补传
 */
public class CensusUploader {

	/** 在界面线程调用，入队与上传都在后台进行 */
	public void upload(final CensusBean bean) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// An empty log_time is filled with the current time in milliseconds. That value is
				// also the key used to delete the row after upload.
				if (bean.log_time.length() == 0) {
					bean.log_time = String.valueOf(System.currentTimeMillis());
				}
				new DaoHelper<CensusBean>(CensusBean.class).save(bean);
				uploadPending();
			}
		}).start();
	}

	/** 上传设备信息和渠道，再补传未传出的统计 */
	public static void upload(String device, String channel) {
		ApiRequests.uploadDevice(device, channel);
		uploadPending();
	}

	/**
	 * Synchronized on the class so concurrent callers walk the queue one after another.
	 */
	private static synchronized void uploadPending() {
		DaoHelper<CensusBean> dao = new DaoHelper<CensusBean>(CensusBean.class);
		for (CensusBean bean : dao.queryAll()) {
			ApiResult apiResult = ApiRequests.uploadCensus(bean);
			if (!apiResult.success) {
				// The first failed request ends the pass, and the remaining rows stay queued for
				// the next call.
				return;
			}
			CensusInfo info = UserResponseParser.parseCensusInfo(apiResult.message);
			// A row the server answers with a non-zero errorcode is kept and sent again next time.
			if (info.errorcode == 0) {
				dao.deleteByField("log_time", bean.log_time);
			}
		}
	}
}
