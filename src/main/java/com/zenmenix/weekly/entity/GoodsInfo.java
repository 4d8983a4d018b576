/*
 * List of purchasable goods, plus the user's pay mode and a pay URL.
 */
package com.zenmenix.weekly.entity;

import java.util.ArrayList;

public class GoodsInfo extends CommonData{
	
	public ArrayList<Goods> list = new ArrayList<Goods>(); 
	public int userpaymode;
	public String payurl;
	
	public GoodsInfo() {
		super();
	}

}
