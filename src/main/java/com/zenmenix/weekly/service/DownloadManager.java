/*
 * Holds the process-wide list of download records, loaded once from the database, and keeps list
 * and database in step as records are added, replaced or removed. Changes are reported to
 * registered listeners; updateDownload also starts DownloadService, which reads getActiveDownloads
 * to decide what to run. Methods that touch the list are synchronized on the manager, while
 * listeners sit in a copy-on-write set so they can be added or removed during a notification loop.
 */
package com.zenmenix.weekly.service;

import android.content.Intent;

import com.zenmenix.weekly.ZenmenixWeekly;
import com.zenmenix.weekly.db.DaoHelper;
import com.zenmenix.weekly.entity.DownloadBean;
import com.zenmenix.weekly.listener.DownloadListener2;
import com.zenmenix.weekly.prefs.AppPreferences;
import com.zenmenix.weekly.utils.MagazinePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager {

	/**
	 * Filled once in the constructor; the synchronized methods here lock the manager around each
	 * read and change of it.
	 */
	public List<DownloadBean> downloads;
	/**
	 * Coarse display states that getDownloadState derives from a record's control and status.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_RUNNING = 1;
	public static final int STATE_STOPPED = 2;
	public static final int STATE_EXTRACTING = 3;
	public static final int STATE_COMPLETED = 4;
	
	/**
	 * Created lazily in getInstance with a second null check inside the class lock.
	 */
	private static DownloadManager instance;
	private ExecutorService executor;
	private Set<DownloadListener2> listeners = new CopyOnWriteArraySet<>();

	private DownloadManager() {
		if (downloads == null) {
			downloads = loadDownloads();
		}
	}

	public static DownloadManager getInstance() {
		if(instance == null){
			synchronized (DownloadManager.class) {
				if(instance == null){
					instance = new DownloadManager();
				}
			}
		}
		return instance;
	}

	/**
	 * 加载下载记录；首次运行时把已解压的期刊目录登记为已下载
	 */
	private List<DownloadBean> loadDownloads() {

		DaoHelper<DownloadBean> daoHelper = new DaoHelper<DownloadBean>(DownloadBean.class); 
		AppPreferences appPreferences = AppPreferences.getInstance();
		// Runs only while isUpdated is false: each subdirectory of the magazine list directory
		// whose name contains magzineUnpack becomes a successful record whose id is the text after
		// the last marker, e.g. magzineUnpack42 gives 42. A non-numeric suffix makes Long.valueOf
		// throw before the flag is set.
		if (!appPreferences.isUpdated()) {
			File magazineListDir = new File(MagazinePaths.getInstance().getMagazineListDir());
			if (magazineListDir.exists() && magazineListDir.isDirectory()) {
				File[] files = magazineListDir.listFiles();
				if (files.length > 0) {
					List<DownloadBean> list = new ArrayList<DownloadBean>();
					for (File file : files) {
						String unpackDirName = file.getName();
						if (file.isDirectory() && unpackDirName.contains("magzineUnpack")) {
							String idStr = unpackDirName.substring(unpackDirName.lastIndexOf("magzineUnpack") + "magzineUnpack".length());
							DownloadBean bean = new DownloadBean();
							bean.mId = Long.valueOf(idStr);
							bean.mStatus = HttpStatus.STATUS_SUCCESS;
							list.add(bean);
						}
					}
					if (list.size() > 0) {
						daoHelper.saveAll(list);
					}
				}
			}
			// The flag is set whether or not any directory matched, so the scan happens once.
			appPreferences.setUpdated(true);
		}
		// Returns every stored record, including any just saved by the scan.
		return daoHelper.queryAll();
	}

	/**
	 * 查询数据
	 */
	public synchronized List<DownloadBean> getActiveDownloads() {

		// Returns a new list of every record whose status is not completed, so callers can iterate
		// it after the lock is released.
		List<DownloadBean> result = new ArrayList<DownloadBean>();
		for (DownloadBean dnow : downloads) {
			if (!HttpStatus.isCompleted(dnow.mStatus)) {
				result.add(dnow);
			}
		}
		return result;
	}
	
	/**
	 * Records with an informational status that the user has not paused.
	 */
	public synchronized List<DownloadBean> getRestartableDownloads() {
		List<DownloadBean> result = new ArrayList<DownloadBean>();
		for (DownloadBean dnow : downloads) {
			if (HttpStatus.isInformational(dnow.mStatus) && dnow.mControl != HttpStatus.CONTROL_PAUSED) {
				result.add(dnow);
			}
		}
		return result;
	}
	
	/**
	 * Matching uses DownloadBean.equals; with insert true a record is added only if no equal one
	 * exists, with insert false only an existing equal one is replaced.
	 */
	public synchronized void updateDownload(DownloadBean dnew, boolean insert) {
		DaoHelper<DownloadBean> daoHelper = new DaoHelper<DownloadBean>(DownloadBean.class);
		boolean found = false;
		for (DownloadBean dnow : downloads) {
			if (dnow.equals(dnew)) {
				found = true;
				break;
			}
		}
		// When the condition fails the call does nothing: no save, no notification, no service
		// start.
		if (insert ? !found : found) {
			if (found) {
				// Drops the stored element equal to dnew so the new object takes its place at the
				// end of the list.
				downloads.remove(dnew);
			}
			downloads.add(dnew);
			// 保存当前下载
			daoHelper.save(dnew);
			notifyUpdate(dnew);
			startDownloadService();
		}
	}
	
	/**
	 * Marks every unfinished, unpaused record as paused in memory and notifies for each; nothing
	 * here writes the database or starts the service.
	 */
	public synchronized void pauseAll() {
		for (DownloadBean dnow : downloads) {
			if (!HttpStatus.isCompleted(dnow.mStatus) && dnow.mControl != HttpStatus.CONTROL_PAUSED) {
				dnow.mControl = HttpStatus.CONTROL_PAUSED;
				notifyUpdate(dnow);
			}
		}
	}
	
	/**
	 * Empties the download table and the in-memory list without notifying listeners.
	 */
	public synchronized void clearAll() {
		new DaoHelper<DownloadBean>(DownloadBean.class).clearTable("download");
		downloads.clear();
	}
	
	/**
	 * Does nothing when no record has the id; callback decides whether listeners receive onDelete.
	 */
	public synchronized void removeDownload(long id, boolean callback) {
		DownloadBean download = null;
		for (DownloadBean dnow : downloads) {
			if (dnow.mId == id) {
				download = dnow;
				break;
			}
		}
		if (download != null) {
			DaoHelper<DownloadBean> daoHelper = new DaoHelper<DownloadBean>(DownloadBean.class);
			downloads.remove(download);
			daoHelper.delete(download);
			if(callback){
				notifyDeleted();
			}
		}
	}

	/**
	 * 启用一个线程进行处理
	 * 
	 * @param runnable
	 */
	public void execute(Thread runnable) {

		// A missing or shut-down executor is replaced by a new cached pool, so tasks can be
		// submitted again after a shutdown.
		if (executor == null || executor.isShutdown()) {
			executor = null;
			executor = Executors.newCachedThreadPool();
		}
		executor.execute(runnable);
	}
	
	public void addListener(DownloadListener2 listener) {
		listeners.add(listener);
	}
	
	public void removeListener(DownloadListener2 listener) {
		listeners.remove(listener);
	}
	
	/**
	 * 通知监听器
	 */
	private void notifyUpdate(DownloadBean element) {
		for (DownloadListener2 listener : listeners) {
			listener.onUpdate(element);
		}
	}

	public void notifyDeleted() {
		for (DownloadListener2 listener : listeners) {
			listener.onDelete();
		}
	}
	
	private void startDownloadService() {
		Intent intent = new Intent(ZenmenixWeekly.getInstance(), DownloadService.class);
		ZenmenixWeekly.getInstance().startService(intent);
	}

	/**
	 * Pause control outranks status, so a paused record is STATE_STOPPED whatever its status.
	 */
	public static int getDownloadState(DownloadBean bean) {
		
		// 暂停
		if (bean.mControl == HttpStatus.CONTROL_PAUSED) {
			return STATE_STOPPED;
		}
		
		switch (bean.mStatus) {
		case HttpStatus.STATUS_PENDING_RETRY:
		case HttpStatus.STATUS_RUNNING:
			return STATE_RUNNING;
		case HttpStatus.STATUS_EXTRACTING:
			return STATE_EXTRACTING;
		case HttpStatus.STATUS_PAUSED_BY_OWNER:
		case HttpStatus.STATUS_WAITING_FOR_RETRY:
		case HttpStatus.STATUS_DEFERRED_NETWORK:
		case HttpStatus.STATUS_WAITING_FOR_NETWORK:
			// Owner-paused, retry-wait and network-wait statuses fall through to STATE_STOPPED,
			// while unknown statuses give STATE_NONE.
			break;
		case HttpStatus.STATUS_SUCCESS:
			return STATE_COMPLETED;
		default:
			return STATE_NONE;
		}
		
		return STATE_STOPPED;
	}
}
