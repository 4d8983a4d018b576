/*
 * Usage log entry stored in the census table. Every field is a string that defaults to empty,
 * except app_type, which defaults to "2".
 */
package com.zenmenix.weekly.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "census")
public class CensusBean implements Serializable {

	private static final long serialVersionUID = -1591862845652657447L;
	/**
	 * log_time is the primary key, so two entries logged with the same time string map to one row.
	 */
	@DatabaseField(id = true)
	public String log_time = "";
	@DatabaseField
	public String entity_id = ""; //文章id
	@DatabaseField
	public String entity_title = ""; //文章标题
	@DatabaseField
	public String entity_type = "";//业务类型 文章：article 目录：catalog 专栏：column 杂志 magazine
	@DatabaseField
	public String app_type = "2";//应用类型:android:2
	@DatabaseField
	public String magazine_id = "";//杂志id
	@DatabaseField
	public String visit_type = "";//访问类型 查看：view:下载：download:订阅：order:打赏：donation:
	@DatabaseField
	public String parent_entity_id = "";//杂志：“”目录：catalog的parent_entity_id为杂志id 文章：catalog的id column：“”

}
