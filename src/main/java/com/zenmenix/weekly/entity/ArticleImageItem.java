/*
 * Image item with size and control values that renders itself as an HTML photo block.
 */
package com.zenmenix.weekly.entity;

/**
 * Class represent image item
 * 
 *
 */
public class ArticleImageItem extends ArticleItem {
	
	public String imageUrl;
	public String imageText;
	public int controlType;
	public int width;
	public int height;
	
	@Override
	public String toString() {
		// Builds a div holding the image at 100% width plus a caption span. A null url or caption
		// is written as the word null.
		StringBuffer sb = new StringBuffer();
    	sb.append("<div class=\"photo\">");
    	sb.append("<img src=\""+imageUrl+"\" width=\"100%\"/>");
    	sb.append("<span class=\"photo-txt\">"+imageText+"</span>");
    	sb.append("</div>");    	
		return sb.toString();
	}

}
