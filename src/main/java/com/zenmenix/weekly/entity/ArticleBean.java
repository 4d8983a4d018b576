/*
 * Article record persisted through ORMLite in the article table, keyed by a string id. It holds
 * text, media, layout template, catalogue and time fields. Most fields are columns, but the slide
 * show list lives only in memory.
 */
package com.zenmenix.weekly.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "article")
public class ArticleBean implements Serializable {

	private static final long serialVersionUID = 5223655093490874582L;

	@DatabaseField(id = true)
	public String id;
	@DatabaseField
	public String artiorder;
	@DatabaseField
	public String categoryid;
	@DatabaseField
	public String title;
	@DatabaseField
	public String subtitle;
	@DatabaseField
	public String catename;
	@DatabaseField
	public String author;
	@DatabaseField
	public String type;
	@DatabaseField
	public String artitype;
	@DatabaseField
	public String summary;
	@DatabaseField
	public String video;
	@DatabaseField
	public String video2;
	@DatabaseField
	public String video3;
	@DatabaseField
	public String article_image;
	@DatabaseField
	public String author_image;
	@DatabaseField
	public String contentlength;
	@DatabaseField
	public String tag;
	@DatabaseField
	public String article_type;
	@DatabaseField
	public String hcolumns;
	@DatabaseField
	public String vcolumns;
	@DatabaseField
	public String sourceid;
	@DatabaseField
	public String magazineid;
	@DatabaseField
	public String parentid;
	@DatabaseField
	public String grabvideo;
	@DatabaseField
	public String status;
	@DatabaseField
	public String pageable;
	@DatabaseField
	public String scrollable;
	@DatabaseField
	public String coordinates;
	/**
	 * This field has no annotation, so it is never stored. ORMLite builds rows through the
	 * no-argument constructor, so an article read back starts with an empty list that must be
	 * filled again.
	 */
	public List<ArticleSlideShow> slideShowList = new ArrayList<ArticleSlideShow>();
	@DatabaseField
	public String headertemp;
	@DatabaseField
	public String contenttemp;
	@DatabaseField
	public String footertemp;
	@DatabaseField
	public String audio;
	/**
	 * A newly constructed bean starts with "0" until something assigns a value.
	 */
	@DatabaseField
	public String isfree = "0";
	@DatabaseField
	public String mulu_pic_author;
	@DatabaseField
	public String mulu_pic;
	@DatabaseField
	public String mulu_pic_place;
	@DatabaseField
	public String relatedids;
	@DatabaseField
	public String periodicalid;
	
	@DatabaseField
	public String sharesiteurl;
	@DatabaseField
	public String createtime;
	@DatabaseField
	public String publishtime;
	@DatabaseField
	public String mulu_url;
	@DatabaseField
	public String modifytime;
	
	
	/**
	 * ORMLite needs this no-argument constructor to build beans from rows.
	 */
	public ArticleBean() {
	}
	
}
