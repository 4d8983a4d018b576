/*
 * Index rows of a response plus the CommonData fields; rows starts empty.
 */
package com.zenmenix.weekly.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页数据集合类
 * 
 */
public class IndexInfo extends CommonData {
	public List<IndexBean> rows = new ArrayList<IndexBean>();
}
