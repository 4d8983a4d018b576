/*
 * Download record in the download table, keyed by a numeric mId. It tracks the uri, file name,
 * status, control, failure count, byte progress, mime type and network type.
 */
package com.zenmenix.weekly.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "download")
public class DownloadBean implements Serializable {

	private static final long serialVersionUID = 2578613669427729921L;

	@DatabaseField(id = true)
	public long mId;
	@DatabaseField
	public String mUri;
	@DatabaseField
	public String mFileName;
	@DatabaseField
	public int mStatus;
	@DatabaseField
	public int mControl;
	@DatabaseField
	public int mNumFailed;
	@DatabaseField
	public long mLastMod;
	@DatabaseField
	public long mTotalBytes;
	@DatabaseField
	public long mCurrentBytes;
	@DatabaseField
	public String mMimeType;
	@DatabaseField
	public int mNetworkType;

	public DownloadBean() {
	}
	
	@Override
	public boolean equals(Object o){
		// Equality uses mId alone, so two beans for the same download compare equal even when
		// their progress or status differs.
		return (o instanceof DownloadBean) && ((DownloadBean)o).mId == this.mId;
	}

}
