/*
 * Advertisement record stored through ORMLite in the ads table, with an image url, title, intro
 * and jump url.
 */
package com.zenmenix.weekly.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "ads")
public class AdsBean implements Serializable {

	private static final long serialVersionUID = 1034179384851565909L;

	/**
	 * The string id is the primary key, so each ad id maps to a single row.
	 */
	@DatabaseField(id = true)
	public String id;
	@DatabaseField
	public String index_img_url;
	@DatabaseField
	public String index_title;
	@DatabaseField
	public String intro;
	@DatabaseField
	public String jump_url;

	public AdsBean() {
	}

}
