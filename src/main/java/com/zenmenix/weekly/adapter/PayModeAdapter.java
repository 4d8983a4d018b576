/*
 * Lists payment modes by title and icon for a ListView; addPayModes appends items and clear
 * empties the list, and both notify the list.
 */
package com.zenmenix.weekly.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zenmenix.weekly.entity.PayMode;
import com.zenmenix.weekly.widget.SinglePayModeView;

import java.util.ArrayList;
import java.util.List;

public class PayModeAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<PayMode> payModes;

	public PayModeAdapter(Context context) {
		this.context = context;
		this.payModes = new ArrayList<PayMode>();
	}

	public int getCount() {
		return payModes != null ? payModes.size() : 0;
	}

	public Object getItem(int position) {
		return getPayMode(position);
	}

	public PayMode getPayMode(int position) {
		return payModes.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public void clear() {
		payModes.clear();
		notifyDataSetChanged();
	}

	public void addPayModes(List<PayMode> newPayModes) {
		// Appends to the current modes, so call clear first to replace them.
		payModes.addAll(newPayModes);
		notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Builds a new SinglePayModeView on every call and ignores convertView, so no row is
		// recycled.
		SinglePayModeView view = new SinglePayModeView(context);
		view.setTitle(payModes.get(position).title);
		view.setIcon(payModes.get(position).image);
		return view;
	}

}
