/*
 * Backs a paged list of image entries, each row showing its picture, a page counter and a caption.
 * Callers fill it with appendItems or empty it with clear, and both refresh the attached view.
 * getView reuses rows through a holder kept as the view's tag.
 */
package com.zenmenix.weekly.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmenix.weekly.R;
import com.zenmenix.weekly.entity.IndexImageBean;
import com.zenmenix.weekly.utils.ImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ArticleImageAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<IndexImageBean> items;

    public ArticleImageAdapter(Context context) {
        this.context = context;
        items = new ArrayList<IndexImageBean>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Returns null for any position at or past the end instead of throwing, while a negative
     * position still reaches ArrayList.get.
     */
    public IndexImageBean getBean(int position) {
        if (items.size() > position) {
            return items.get(position);
        } else {
            return null;
        }
    }

    @Override
    public Object getItem(int position) {
        return getBean(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Adds after the entries already held, so passing the same list twice shows every entry twice.
     */
    public void appendItems(List<IndexImageBean> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Hands out the live backing list, and changes made through it are not followed by
     * notifyDataSetChanged, so the caller must refresh the view.
     */
    public ArrayList<IndexImageBean> getItems() {
        return items;
    }

    public void clear() {
        this.items.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        IndexImageBean item = getBean(position);
        ArticleImageViewHolder holder;
        // A row is inflated only when no recycled view is supplied. Otherwise the holder stored as
        // the tag is reused, which is why every field below is set again on each call.
        if (convertView == null) {
            holder = new ArticleImageViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_index_image, null);
            holder.image = (ImageView) convertView.findViewById(R.id.image_article);
            holder.pageText = (TextView) convertView.findViewById(R.id.page_text);
            holder.summaryText = (TextView) convertView.findViewById(R.id.summary_text);
            convertView.setTag(holder);
        } else {
            holder = (ArticleImageViewHolder) convertView.getTag();
        }
        ImageLoader.getInstance().displayImage(item.img, holder.image, ImageOptions.getDisplayOptions());
        // One-based counter over the total, e.g. position 0 of five entries gives "1/5".
        holder.pageText.setText((position + 1) + "/" + getCount());
        // Both a missing caption and the literal text "null" blank the summary, so a recycled row
        // never keeps an older caption.
        if (item.txt == null || item.txt.equals("null")) {
            holder.summaryText.setText("");
        } else {
            holder.summaryText.setText(item.txt);
        }
        return convertView;
    }

    class ArticleImageViewHolder {
        ImageView image;
        TextView pageText;
        TextView summaryText;

    }

}
