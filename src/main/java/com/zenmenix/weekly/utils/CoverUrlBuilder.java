/*
 * Lazily created singleton that builds a cover image URL from a fixed host prefix, the magazine id
 * and the cover id.
 */
package com.zenmenix.weekly.utils;

public class CoverUrlBuilder {

	private volatile static CoverUrlBuilder instance = null;
	private static Object lock = new Object();
	private CoverUrlBuilder() {
	}

	public synchronized static CoverUrlBuilder getInstance() {
		if (null == instance) {
			synchronized (lock) {
				if (null == instance) {
					instance = new CoverUrlBuilder();
				}
			}
		}
		return instance;
	}
	
	/**
	 * 创建url
	 * @param magazineId  期刊ID
	 * @param coverID  封面ID
	 * @param type  封面图片格式，1 为GIF
	 */
	public String buildCoverUrl(String magazineId, int coverID, int type){
		StringBuffer urlBuffer = new StringBuffer();
		urlBuffer.append("http://cms.example/android/");
		urlBuffer.append("showcover/1/");
		urlBuffer.append(magazineId);
		urlBuffer.append("/");
		urlBuffer.append(coverID);
		// Only type 1 adds "/gif". For id "12", cover 3 and type 1 the URL ends in
		// "showcover/1/12/3/gif"; any other type ends in "12/3".
		if(type == 1){
			urlBuffer.append("/gif");
		}		
		return urlBuffer.toString();
	}

}
