/*
 * Paged comment list with a numeric record count and string paging fields. success starts false
 * and rows starts as an empty list.
 */
package com.zenmenix.weekly.entity;

import java.util.ArrayList;

public class CommentInfo extends CommonData {
	public int record_count;
	public String page_size;
	public String current_page;
	public String total_page;
	
	
	public boolean success = false;
	
	public ArrayList<CommentBean> rows = new ArrayList<CommentBean>();
	public CommentInfo() {
		super();
	}

}
