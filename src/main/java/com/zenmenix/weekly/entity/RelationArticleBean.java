package com.zenmenix.weekly.entity;

/**
 * 更多相关文章
 * 
 */
public class RelationArticleBean {

	/**
	 * Every field is a String, including ids and createtime; nothing is parsed.
	 */
	public String id;// id
	public String herfurl;// 文章路径
	public String herfid;// 文章id
	public String articleid;
	public String herfsource;
	public String herftitle;// 文章标题
	public String createtime;// 创建时间
}
