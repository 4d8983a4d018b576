/*
 * Magazine issue rows of a list reply plus the CommonData fields; rows starts empty.
 */
package com.zenmenix.weekly.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 杂志列表集合
 * 
 */
public class MagazinesListInfo extends CommonData {
	public List<MagazinesListBean> rows = new ArrayList<MagazinesListBean>();
}
