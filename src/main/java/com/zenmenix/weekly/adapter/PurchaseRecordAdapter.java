/*
 * Lists purchase records as one line of text each, built from the record's dates, issue number and
 * subscription type name. Records are added with addItems or removed with clear, and each
 * refreshes the view.
 */
package com.zenmenix.weekly.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenmenix.weekly.R;
import com.zenmenix.weekly.entity.PurchaseRecode;
import com.zenmenix.weekly.utils.DateFormatUtils;
import com.zenmenix.weekly.utils.SubscribeTypeNames;

import java.util.ArrayList;
import java.util.List;

public class PurchaseRecordAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<PurchaseRecode> items;

	public PurchaseRecordAdapter(Context context) {
		this.context = context;
		items = new ArrayList<PurchaseRecode>();
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	/**
	 * Has no bounds check, so a position outside the list throws IndexOutOfBoundsException.
	 */
	public PurchaseRecode getRecord(int position) {
		return items.get(position);
	}

	@Override
	public Object getItem(int position) {
		return getRecord(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void clear() {
		items.clear();
		notifyDataSetChanged();
	}

	public void addItems(List<PurchaseRecode> newItems) {
		items.addAll(newItems);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		PurchaseRecode item = getRecord(position);
		PurchaseRecordViewHolder holder;
		// A row is inflated only when no recycled view is given; otherwise its tag holder is
		// reused and the text is overwritten.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_purchase_recode, null);
			holder = new PurchaseRecordViewHolder();
			holder.recordText = (TextView) convertView.findViewById(R.id.tv_purchase_recode);
			convertView.setTag(holder);
		} else {

			holder = (PurchaseRecordViewHolder) convertView.getTag();
		}
		String typeString = SubscribeTypeNames.getSubscribeTypeName(item.type);

		StringBuffer sb = new StringBuffer();

		// A non-positive end time marks a single-issue record: the first five characters of the
		// formatted start date, then " 第", the issue number and "期". Otherwise the line reads
		// start date 至 end date. Either form ends with the type name in parentheses.
		if (item.endtime <= 0) {
			// The 1000L suffix keeps the scaling by 1000 in long arithmetic before the value
			// reaches formatDate.
			sb.append(DateFormatUtils.formatDate(item.starttime * 1000L).substring(0, 5));
			sb.append(" 第");
			sb.append(item.stage_number);
			sb.append("期");
		} else {
			sb.append(DateFormatUtils.formatDate(item.starttime * 1000L));
			sb.append("至");
			sb.append(DateFormatUtils.formatDate(item.endtime * 1000L));
		}
		sb.append(" (");
		sb.append(typeString);
		sb.append(")");
		holder.recordText.setText(sb.toString());
		return convertView;
	}

	public static class PurchaseRecordViewHolder {
		TextView recordText;
	}
}
