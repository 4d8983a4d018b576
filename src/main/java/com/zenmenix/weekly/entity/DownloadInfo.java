/*
 * Wraps one DownloadBean and decides when its download may run. startIfReady checks the bean's
 * control and status and the callback's getCode(). A ready download that is not yet running is
 * first moved to STATUS_RUNNING through DownloadManager, and a later call that finds it running
 * hands a DownloadThread to the manager. restartTime and nextAction give the retry backoff, which
 * doubles from 30 seconds with each failure.
 */
package com.zenmenix.weekly.entity;

import com.zenmenix.weekly.service.DownloadManager;
import com.zenmenix.weekly.service.DownloadThread;
import com.zenmenix.weekly.service.HttpStatus;
import com.zenmenix.weekly.utils.LogUtil;
import com.zenmenix.weekly.utils.ServiceCallback;

public class DownloadInfo {

	public static final int NETWORK_NO_CONNECTION = 2;// 无网络
	public static final int NETWORK_OK = 1;// 网络准备就绪
	public static final int NETWORK_UNUSABLE_DUE_TO_SIZE = 3;
	public static final int NETWORK_RECOMMENDED_UNUSABLE_DUE_TO_SIZE = 4;

	public static final int NETWORK_CANNOT_USE_ROAMING = 5;
	public static final int NETWORK_TYPE_DISALLOWED_BY_REQUESTOR = 6;

	public static final String EXTRA_IS_WIFI_REQUIRED = "isWifiRequired";

	public DownloadBean element;
	/**
	 * Set once a DownloadThread has been handed off; while it is true, the download is never
	 * reported ready. It is volatile, so writes from other threads are seen by the readiness
	 * check.
	 */
	public volatile boolean mHasActiveThread;
	private ServiceCallback mSystemFacade;
	
	public DownloadInfo(ServiceCallback systemFacade) {
		mSystemFacade = systemFacade;
	}

	/**
	 * Returns the time when a download should be restarted.
	 */
	public long restartTime(long now) {
		// No failures means restart at once. Otherwise the wait from mLastMod doubles per failure:
		// 1 failure gives 30000 ms, and 3 failures give 4 × 30000 = 120000 ms.
		if (element.mNumFailed == 0) {
			return now;
		}
		return element.mLastMod + (1 << (element.mNumFailed - 1))
				* 30000;
	}

	/**
	 * Returns whether this download should be enqueued.
	 */

	private boolean isReadyToStart(long now) {
		if (mHasActiveThread) {
			// 已经有正在请求的线程了
			return false;
		}

		LogUtil.i("DownloadManager", "isReadyToStart>>element.mId="+element.mId+"+++++element.mStatus="+element.mStatus);
		
		if (element.mControl == HttpStatus.CONTROL_PAUSED) {
			// the download is paused, so it's not going to start
			return false;
		}
		switch (element.mStatus) {
		case HttpStatus.STATUS_NONE:
		case HttpStatus.STATUS_PENDING_RETRY:
		case HttpStatus.STATUS_RUNNING:
		case HttpStatus.STATUS_DEFERRED_NETWORK:
			// These states need only a non-null getCode() to start.
			return mSystemFacade.getCode() == null ? false : true;

		// Extraction goes ahead whatever getCode() returns.
		case HttpStatus.STATUS_EXTRACTING:
			return true;
		case HttpStatus.STATUS_WAITING_FOR_RETRY:
			// A retry waits until the backoff from restartTime has passed.
			return mSystemFacade.getCode() == null ? false : restartTime(now) <= now;
		case HttpStatus.STATUS_WAITING_FOR_NETWORK:
			// Waiting for network resumes only when getCode() equals 1.
			return mSystemFacade.getCode() == null ? false :  mSystemFacade.getCode() == 1;

		default:
			return false;
		}
	}

	public int checkCanUseNetwork() {
		// A null getCode() is read as no connection, and any other value counts as usable.
		if (mSystemFacade.getCode() == null) {
			return NETWORK_NO_CONNECTION;
		}
		return NETWORK_OK;
	}

	public String getLogMessageForNetworkError(int networkError) {
		// Only NETWORK_NO_CONNECTION has its own text; every other code shares the generic
		// message.
		switch (networkError) {
		case NETWORK_NO_CONNECTION:
			return "no network connection available";
		default:
			return "unknown error with network connectivity";
		}
	}

	public void startIfReady(long now) {
		if (isReadyToStart(now)) {
			if (mHasActiveThread) {
				throw new IllegalStateException( "Multiple threads on same download");
			}

			// Starting takes two calls. A ready download not yet running is only marked
			// STATUS_RUNNING and saved through DownloadManager, and the thread starts on a later
			// call that finds it running.
			if (element.mStatus != HttpStatus.STATUS_RUNNING) {
				element.mStatus = HttpStatus.STATUS_RUNNING;
				DownloadManager.getInstance().updateDownload(element, false);
			} else {
				LogUtil.i("DownloadManager", "startIfReady>>element.mId="+element.mId+"+++++element.mStatus="+element.mStatus);
				
				DownloadThread downloader = new DownloadThread(mSystemFacade, this);
				// The flag is set before execute, so later readiness checks see the thread as
				// active.
				mHasActiveThread = true;
				DownloadManager.getInstance().execute(downloader);
			}
		}
	}

	/**
	 * Returns the next action to take on this download.
	 */
	public long nextAction(long now) {
		// Returns -1 for nothing to schedule and 0 for act now. Otherwise it returns ms until the
		// backoff ends.
		if (HttpStatus.isCompleted(element.mStatus)) {
			return -1;
		}
		if (element.mControl == HttpStatus.CONTROL_PAUSED) {
			return -1;
		}
		// If the backoff ends 5000 ms from now, this returns 5000; if it has already ended, it
		// returns 0.
		if (element.mStatus == HttpStatus.STATUS_WAITING_FOR_RETRY) {
			long when = restartTime(now);
			if (when <= now) {
				return 0;
			}
			return when - now;
		}
		return 0;
	}
}
