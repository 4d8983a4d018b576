/*
 * Shows a list of year strings, one tappable row each, reusing each row's inflated view through a
 * holder kept in its tag. Tapping a row sends a broadcast with a fixed action string and the row's
 * year in the "year" extra, for whatever receiver listens for that action.
 */
package com.zenmenix.weekly.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenmenix.weekly.R;

import java.util.ArrayList;
import java.util.List;

public class YearListAdapter extends BaseAdapter{
	private Context context;
	private ArrayList<String> years;

	@Override
	public Object getItem(int position) {
		return getYear(position);
	}

	public YearListAdapter(Context context){
		this.context = context;
		this.years = new ArrayList<String>();
	}
	
	@Override
	public int getCount() {
		return years != null ? years.size() : 0;
	}

	public String getYear(int position) {
		// Positions past the end give null rather than throwing, and setText then leaves the row
		// empty.
		return years.size() > position ? years.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void addYears(List<String> years){
		// Appends to the rows already shown; call clear first to replace them.
		this.years.addAll(years);
		notifyDataSetChanged();
	}


	public ArrayList<String> getYears() {
		return years;
	}

	/**
	 * 清空数据
	 */
	public void clear(){
		years.clear();
		notifyDataSetChanged();
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final String year = getYear(position);
		YearViewHolder holder;
		if (convertView == null) {
			holder = new YearViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_year, null);
			holder.yearText = (TextView) convertView.findViewById(R.id.text_year);
			convertView.setTag(holder);
		} else {
			holder = (YearViewHolder) convertView.getTag();
		}
		holder.yearText.setText(year);
		
		
		// The listener is rebuilt on each bind so the captured year matches the row's current
		// item.
		holder.yearText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = null;
				// Without a context nothing is sent.
				if(context != null){
					intent = new Intent("发送年份到列表页");
					intent.putExtra("year", year);
					context.sendBroadcast(intent);
				}
			}
		});
		
		return convertView;
	}

	class YearViewHolder {
		TextView yearText;
	}

}
