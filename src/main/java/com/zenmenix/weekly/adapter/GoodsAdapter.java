/*
 * Lists goods by title and price for a ListView; addGoods appends items and clear empties the
 * list, and both notify the list.
 */
package com.zenmenix.weekly.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zenmenix.weekly.entity.Goods;
import com.zenmenix.weekly.widget.SingleView;

import java.util.ArrayList;
import java.util.List;

public class GoodsAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Goods> goods;

	public GoodsAdapter(Context context) {
		this.context = context;
		this.goods = new ArrayList<Goods>();
	}

	public int getCount() {
		return goods != null ? goods.size() : 0;
	}

	public Object getItem(int position) {
		return getGoods(position);
	}

	public Goods getGoods(int position) {
		return goods.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public void clear() {
		goods.clear();
		notifyDataSetChanged();
	}

	public void addGoods(List<Goods> newGoods) {
		// Appends to the current goods, so call clear first to replace them.
		goods.addAll(newGoods);
		notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Builds a new SingleView on every call and ignores convertView, so no row is recycled.
		SingleView view = new SingleView(context);
		view.setTitle(goods.get(position).title);
		view.setTextPrice(goods.get(position).price);
		return view;
	}

}
