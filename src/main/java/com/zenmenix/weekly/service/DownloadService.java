/*
 * Runs as a started service that mirrors DownloadManager's active records into DownloadInfo
 * objects and lets each start itself when ready. Each start command and each manager update or
 * delete calls scheduleUpdate, which sets a pending flag and starts an UpdateThread if none is
 * running. That thread keeps making passes until no request arrived during the last one, then
 * stops the service unless a download needs work now, and sets an alarm for the earliest future
 * action.
 */
package com.zenmenix.weekly.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Process;

import com.zenmenix.weekly.entity.DownloadBean;
import com.zenmenix.weekly.entity.DownloadInfo;
import com.zenmenix.weekly.listener.DownloadListener2;
import com.zenmenix.weekly.prefs.AppConstants;
import com.zenmenix.weekly.receiver.DownloadReceiver;
import com.zenmenix.weekly.utils.LogUtil;
import com.zenmenix.weekly.utils.ServiceCallback;
import com.zenmenix.weekly.utils.SystemEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DownloadService extends Service {

	/**
	 * Keyed by download id and touched only from the update thread's passes.
	 */
	private Map<Long, DownloadInfo> downloadInfos = new HashMap<Long, DownloadInfo>();

	ServiceCallback clock;

	/**
	 * Set under the service lock by scheduleUpdate and cleared at the start of each pass, so a
	 * request made during a pass causes one more pass.
	 */
	private boolean updatePending;
	/**
	 * Non-null only while a thread is running; the thread clears it under the lock when it exits.
	 */
	UpdateThread updateThread;

	private DownloadListener2 downloadListener = new DownloadListener2() {

		@Override
		public void onUpdate(DownloadBean entity) {
			LogUtil.i("DownloadManager", "onUpdateCallback");
			scheduleUpdate();
		}

		@Override
		public void onDelete() {
			LogUtil.i("DownloadManager", "onDeleteCallback");
			scheduleUpdate();
		}

	};

	@Override
	public IBinder onBind(Intent intent) {
		// Only start commands are supported.
		throw new UnsupportedOperationException(
				"Cannot bind to Download Manager Service");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (clock == null) {
			clock = new SystemEnvironment(this);
		}
		// Registering here lets manager changes wake the update loop; onDestroy removes the
		// listener again.
		DownloadManager.getInstance().addListener(downloadListener);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Keeps Service's default start mode while triggering a pass.
		int ret = super.onStartCommand(intent, flags, startId);
		scheduleUpdate();
		return ret;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.i("DownloadManager", "onDestroy");
		DownloadManager.getInstance().removeListener(downloadListener);
	}
	
	private void scheduleUpdate() {
		synchronized (this) {
			updatePending = true;
			if (updateThread == null) {
				updateThread = new UpdateThread();
				updateThread.start();
			}
		}
	}
	
	/**
	 * Stores the info under the record's id before giving it the chance to start.
	 */
	private DownloadInfo createDownloadInfo(DownloadBean download, long now) {
		DownloadInfo info = new DownloadInfo(clock);
		info.element = download;
		downloadInfos.put(info.element.mId, info);
		info.startIfReady(now);
		return info;
	}
	
	/**
	 * Swaps in the latest record object so the existing info works from current status and
	 * control.
	 */
	private void updateDownloadInfo(DownloadBean element, DownloadInfo info, long now) {
		info.element = element;
		info.startIfReady(now);
	}
	
	/**
	 * For ids that left the active list: a running or extracting download is flagged cancelled, a
	 * file is deleted unless the status is success, and the entry is dropped.
	 */
	private void removeDownload(long downloadId) {
		DownloadInfo info = downloadInfos.get(downloadId);
		if(info.element.mStatus == HttpStatus.STATUS_RUNNING || info.element.mStatus == HttpStatus.STATUS_EXTRACTING){
			info.element.mControl = HttpStatus.CONTROL_CANCELED;
		}
		if(info.element.mFileName !=null && !HttpStatus.isSuccess(info.element.mStatus)){
			File f = new File(info.element.mFileName);
			f.delete();
		}
		downloadInfos.remove(info.element.mId);
	}

	/**
	 * Brings the tracked downloads in line with the active download list,
	 * stops the service when nothing needs to run and schedules a wake-up
	 * for the next pending action.
	 */
	private class UpdateThread extends Thread {
		
		public UpdateThread() {
			super("Download Service");
		}

		@Override
		public void run() {
			// Background priority and a partial wake lock keep the CPU running through the loop
			// without competing with the UI.
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"DownloadService");
			wakeLock.acquire();
			boolean keepService = false;
			long wakeUp = Long.MAX_VALUE;
			while (true) {
				synchronized (DownloadService.this) {
					// Only the thread recorded in updateThread may run; any other releases its
					// lock and fails.
					if (updateThread != this) {
						if (wakeLock != null) {
							wakeLock.release();
						}
						throw new IllegalStateException(
								"multiple UpdateThreads in DownloadService");
					}
					// No request since the last pass: the thread clears updateThread under the
					// lock, so the next scheduleUpdate starts a fresh thread, and acts on the
					// previous pass's keepService and wakeUp.
					if (!updatePending) {
						updateThread = null;
						if (!keepService) {
							stopSelf();
						}
						if (wakeUp != Long.MAX_VALUE) {
							scheduleWakeup(wakeUp);
						}
						if (wakeLock != null) {
							wakeLock.release();
						}
						return;
					}
					updatePending = false;
				}

				long now = clock.getTimeMillis();
				keepService = false;
				wakeUp = Long.MAX_VALUE;
				// Begins with every tracked id; ids still active are removed in the loop, leaving
				// those to cancel afterwards.
				Set<Long> idsNoLongerInDatabase = new HashSet<Long>(downloadInfos.keySet());	
				List<DownloadBean> list = new ArrayList<DownloadBean>(DownloadManager.getInstance().getActiveDownloads());
				LogUtil.i("DownloadManager", "run>>list.size="+list.size());
				for (DownloadBean bean : list) {
					idsNoLongerInDatabase.remove(bean.mId);
					LogUtil.i("DownloadManager", "for>>bean.mId="+bean.mId+"+++++bean.mStatus="+bean.mStatus);
					DownloadInfo info = downloadInfos.get(bean.mId);
					if (info != null) {
						LogUtil.i("DownloadManager", "update>>bean.mId="+bean.mId+"+++++bean.mStatus="+bean.mStatus);
						updateDownloadInfo(bean, info, now);
					} else {
						LogUtil.i("DownloadManager", "insert>>bean.mId="+bean.mId+"+++++bean.mStatus="+bean.mStatus);
						info = createDownloadInfo(bean, now);
					}
					// 0 means work is needed now and keeps the service; positive values compete
					// for the earliest wake-up, e.g. 5000 then 2000 leaves wakeUp at 2000;
					// negative values change nothing.
					long nextAction = info.nextAction(now);
					if (nextAction == 0) {
						keepService = true;
					} else if (nextAction > 0 && nextAction < wakeUp) {
						wakeUp = nextAction;
					}
				}
				
				for (Long id : idsNoLongerInDatabase) {
					removeDownload(id);
				}
			}
		}
		
		/**
		 * The one-shot alarm fires at the current time plus wakeUp and sends its broadcast
		 * explicitly to DownloadReceiver by class name.
		 */
		private void scheduleWakeup(long wakeUp) {
			AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			if (alarms == null) {
				return;
			}
			Intent intent = new Intent(AppConstants.DOWNLOAD_WAKEUP_ACTION);
			intent.setClassName(getPackageName(), DownloadReceiver.class.getName());
			alarms.set(AlarmManager.RTC_WAKEUP, clock.getTimeMillis() + wakeUp,
					PendingIntent.getBroadcast(DownloadService.this, 0, intent,
					PendingIntent.FLAG_ONE_SHOT));
		}
	}		
}
