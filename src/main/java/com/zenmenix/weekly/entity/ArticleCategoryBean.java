/*
 * Category record in the category table, keyed by its numeric categoryId. It carries a parent id,
 * an order and the magazine it belongs to.
 */
package com.zenmenix.weekly.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

@DatabaseTable(tableName = "category")
public class ArticleCategoryBean  implements Serializable {

	private static final long serialVersionUID = -8513902576654769073L;
	@DatabaseField(id = true)
	public long categoryId;
	@DatabaseField
	public long parentId;
	@DatabaseField
	public int order;
	@DatabaseField
	public long magazineId;
	@DatabaseField
	public String categoryName;
	
	/**
	 * Not a column, so it is null after loading and must be filled separately.
	 */
	public List<Long> articles;
	
	public ArticleCategoryBean() {
	}
	
}
