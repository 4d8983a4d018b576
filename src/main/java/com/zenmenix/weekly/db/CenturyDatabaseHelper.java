/*
 * Opens the app's SQLite database through OrmLite as one shared helper at schema version 30. It
 * creates the six entity tables on first install and migrates older schemas on upgrade.
 * getInstance hands out the cached instance and builds a new one once the old one is closed;
 * DaoHelper takes its helper from there. Exceptions in onCreate and onUpgrade are logged and not
 * rethrown.
 */
package com.zenmenix.weekly.db;

import android.database.sqlite.SQLiteDatabase;

import com.zenmenix.weekly.ZenmenixWeekly;
import com.zenmenix.weekly.entity.AdsBean;
import com.zenmenix.weekly.entity.ArticleBean;
import com.zenmenix.weekly.entity.CensusBean;
import com.zenmenix.weekly.entity.DownloadBean;
import com.zenmenix.weekly.entity.IndexBean;
import com.zenmenix.weekly.entity.MagazinesListBean;
import com.zenmenix.weekly.prefs.AppConstants;
import com.zenmenix.weekly.utils.LogUtil;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

public class CenturyDatabaseHelper extends OrmLiteSqliteOpenHelper {

	
	/**
	 * Cached helper returned by getInstance; it is set to a new object whenever the cached one is
	 * null or closed.
	 */
	public static CenturyDatabaseHelper instance = null;
	

	public CenturyDatabaseHelper() {
		// The null is the cursor factory. The version 30 must move together with a new step in
		// onUpgrade, or existing installs keep the old schema.
		super(ZenmenixWeekly.getInstance(), AppConstants.DATABASE_NAME, null, 30);
	}

	/**
	 * A closed instance is replaced, so a caller after close() still gets an open helper. The
	 * inner lock is on the same class object the synchronized method already holds, so it simply
	 * re-enters.
	 */
	public static synchronized CenturyDatabaseHelper getInstance() {
		if (instance == null || !instance.isOpen()) {
			synchronized (CenturyDatabaseHelper.class) {
				if (instance == null) {
					instance = new CenturyDatabaseHelper();
				} else if (!instance.isOpen()) {
					instance = null;
					instance = new CenturyDatabaseHelper();
				}
				}
		}

		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			LogUtil.i(CenturyDatabaseHelper.class.getName(), "开始创建数据库");
            // Tables are created in this order; an exception on one skips the remaining ones and
            // goes to the catch.
            TableUtils.createTable(connectionSource, MagazinesListBean.class);
            TableUtils.createTable(connectionSource, ArticleBean.class);
            TableUtils.createTable(connectionSource, IndexBean.class);
            TableUtils.createTable(connectionSource, CensusBean.class);
            TableUtils.createTable(connectionSource, AdsBean.class);
            TableUtils.createTable(connectionSource, DownloadBean.class);
            LogUtil.i(CenturyDatabaseHelper.class.getName(), "创建数据库成功");
		} catch (Exception e) {
			LogUtil.e(CenturyDatabaseHelper.class.getName(), "创建数据库失败", e);
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database,ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
		 	//可以采用升级某个表的字段，删除多余的表的方式来进行数据库升级，也可以直接删除所有表，再重装
			if(oldVersion < 28){//直接删除之前的数据库
				TableUtils.dropTable(connectionSource, MagazinesListBean.class, true);
	            TableUtils.dropTable(connectionSource, ArticleBean.class, true);
	            TableUtils.dropTable(connectionSource, IndexBean.class, true);
	            TableUtils.dropTable(connectionSource, CensusBean.class, true);
	            TableUtils.dropTable(connectionSource, AdsBean.class, true);
				onCreate(database, connectionSource);
			}else{
				// These are separate ifs, not else-if, so an old version runs every later step in
				// turn.
				if(oldVersion < 29){
					TableUtils.dropTable(connectionSource, CensusBean.class, true);
		            TableUtils.createTable(connectionSource, CensusBean.class);
		            TableUtils.dropTable(connectionSource, AdsBean.class, true);
		            TableUtils.createTable(connectionSource, AdsBean.class);
				}
				if(oldVersion < 30){
			         TableUtils.createTable(connectionSource, DownloadBean.class);
				}
				
			}
			
			LogUtil.i(CenturyDatabaseHelper.class.getName(),  "更新数据库成功");
		} catch (Exception e) {
			LogUtil.e(CenturyDatabaseHelper.class.getName(),"更新数据库失败", e);
			e.printStackTrace();
		}
	}

	

	
	@Override
	public void close() {
		super.close();		
	}

}
