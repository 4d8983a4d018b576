package com.zenmenix.weekly.utils;

import android.content.Intent;

public interface ServiceCallback {

	/** return 子线程执行结果 */
	public Integer getCode();
	/** return 子线程执行所需时间 */
	public long getTimeMillis(); 
	/** input 子线程传入的Intent */
	public void handleIntent(Intent msg);
	/** input 子线程本身 */
	public void handleThread(Thread thread);
}
