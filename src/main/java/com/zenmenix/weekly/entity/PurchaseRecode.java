/*
 * Purchased-magazine record with long start and end times, a free count and type fields.
 */
package com.zenmenix.weekly.entity;

/**
 * 已购杂志
 * 
 */
public class PurchaseRecode {
	public long endtime;
	public long starttime;
	public long free_count;
	public String magazine_type;
	public String email;
	public String stage_number;
	public int type;
}
