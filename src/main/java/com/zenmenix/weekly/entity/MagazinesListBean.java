/*
 * ORMLite row of the magazineslist table, keyed by id. Each row describes one magazine issue: its
 * prices, cover text, audio, purchase flags and local download state. All fields except element
 * are stored. progress is the only numeric column and reads 0 until set.
 */
package com.zenmenix.weekly.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 杂志列表实体类
 * 
 */
@DatabaseTable(tableName = "magazineslist")
public class MagazinesListBean implements Serializable {

	private static final long serialVersionUID = 7653894911868953993L;

	@DatabaseField(id = true)
	public String id;
	@DatabaseField
	public String magzine_id;
	@DatabaseField
	public String issue_number;//期号
	@DatabaseField
	public String publication_time;//发行时间
	@DatabaseField
	public String price_us;//美刊价格
	@DatabaseField
	public String price_cn;//人民币价格
	@DatabaseField
	public String file_size;//文件大小
	@DatabaseField
	public String stage_number;
	@DatabaseField
	public String has_audio;
	@DatabaseField
	public String year;// 年
	@DatabaseField
	public String coverarticles;// 封面标题文章数 JSON 数据
	@DatabaseField
	public String cover_title;// 封面名称
	@DatabaseField
	public String cover_description;// 封面介绍
	@DatabaseField
	public String downloadState;
	@DatabaseField
	public int progress;
	@DatabaseField
	public String status;
	@DatabaseField
	public String is_special_issue;// 是否是特刊
	@DatabaseField
	public String power;
	@DatabaseField
	public String isfree;// 是否是购买过
	@DatabaseField
	public String email;// 用户邮箱
	/**
	 * Has no DatabaseField annotation, so ORMLite does not store it and it is null on a row read
	 * back. Because the class is Serializable, a non-null value must itself be Serializable, or
	 * serialization throws.
	 */
	public DownloadBean element;
	@DatabaseField
	public String comment; // 描述
	@DatabaseField
	public String create_time;// 添加时间
	@DatabaseField
	public String edit_time;// 编辑时间
	@DatabaseField
	public String deletestate;// 是否删除
	@DatabaseField
	public String custom_issue_number;// 自定义期号
	@DatabaseField
	public String audio_url;// 音频路径
	@DatabaseField
	public String article_nums;// 封面文章数
}
