package com.zenmenix.weekly.listener;

import com.zenmenix.weekly.entity.DownloadBean;

/**
 * 下载进度与下载列表变化的监听
 */
public interface DownloadListener2 {

	/** 某个下载的状态或进度有变化 */
	void onUpdate(DownloadBean bean);

	/** 下载被删除，列表有变化 */
	void onDelete();
}
