/*
 * List of purchase records, plus the error code and message inherited from CommonData.
 */
package com.zenmenix.weekly.entity;

import java.util.ArrayList;
import java.util.List;

public class BookRecordInfo extends CommonData{
	public List<PurchaseRecode> list = new ArrayList<PurchaseRecode>(); 
	
	public BookRecordInfo() {
		
	}
}
