/*
 * Backs a comment list view with an in-memory list of CommentBean rows that callers replace,
 * extend or clear, each change followed by notifyDataSetChanged so the list redraws. getView
 * recycles row views through a CommentViewHolder stored as the view's tag. It fills in the name,
 * time, a "name： content" line and the city, and hides each row's reply area.
 */
package com.zenmenix.weekly.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmenix.weekly.R;
import com.zenmenix.weekly.entity.CommentBean;

import java.util.ArrayList;
import java.util.HashMap;

public class CommentAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<CommentBean> comments;
	private HashMap<CommentBean, LinearLayout> replyViews;
	// 创建Handler
	private Handler handler = new Handler();

	int replyDepth = 1;

	/**
	 * Starts with an empty list, so getCount is 0 until comments are set or added.
	 */
	public CommentAdapter(Context context) {
		super();
		this.context = context;
		comments = new ArrayList<CommentBean>();
		replyViews = new HashMap<CommentBean, LinearLayout>();
	}

	/**
	 * Clears in place, so a list handed to setComments is emptied as well.
	 */
	public void clearComments() {
		comments.clear();
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return getComment(position);
	}

	public CommentBean getComment(int position) {
		return comments.get(position);
	}

	/**
	 * The row position serves as the id, so ids shift whenever comments are cleared or replaced.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so later addComments and clearComments
	 * change that same list; a null argument leaves the current comments and skips the refresh.
	 */
	public void setComments(ArrayList<CommentBean> commentBeans) {
		if (commentBeans != null) {
			this.comments = commentBeans;
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Appends after the existing rows in the given order; null is ignored, and duplicates are not
	 * filtered, so adding the same beans twice shows them twice.
	 */
	public void addComments(ArrayList<CommentBean> commentBeans) {
		if (commentBeans != null) {
			this.comments.addAll(commentBeans);
			this.notifyDataSetChanged();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The list hands back recycled row views; the holder built on first inflation is kept as
		// the view's tag so later binds skip the findViewById lookups.
		final CommentBean commentBean = getComment(position);
		final CommentViewHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_comment, null);
			holder = new CommentViewHolder();
			holder.username = (TextView) convertView
					.findViewById(R.id.id_item_comment_username);
			holder.time = (TextView) convertView
					.findViewById(R.id.id_item_comment_time);
			holder.content = (TextView) convertView
					.findViewById(R.id.id_item_comment_content);
			holder.from = (TextView) convertView
					.findViewById(R.id.id_item_comment_from);
			holder.replyLayout = (LinearLayout) convertView
					.findViewById(R.id.item_comment_reply_layout);

			convertView.setTag(holder);
		} else {
			holder = (CommentViewHolder) convertView.getTag();
		}

		holder.username.setText(commentBean.getUserName());
		holder.time.setText(commentBean.getCreateTime());
		// The content line repeats the name before a full-width colon, for example userName "u1"
		// and content "ok" give "u1： ok".
		holder.content.setText(commentBean.getUserName() + "： "
				+ commentBean.getCommentContent());
		holder.from.setText(commentBean.getCity());

		// Hidden on every bind, recycled rows included, so a reused row never shows reply content
		// left from an earlier comment.
		holder.replyLayout.setVisibility(View.GONE);

		return convertView;
	}

	private void bindReply(LinearLayout replyLayout, CommentBean reply) {
		LinearLayout replyView = CommentAdapter.this.replyViews.get(reply);
		if (replyView != null) {
			replyLayout.removeAllViews();
			try {
				replyLayout.addView(replyView);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		} else {
			final CommentViewHolder holder = new CommentViewHolder();

			replyView = (LinearLayout) LayoutInflater.from(context).inflate(
					R.layout.item_comment_reply, null);
			holder.username = (TextView) replyView
					.findViewById(R.id.item_comment_reply_username);
			holder.time = (TextView) replyView
					.findViewById(R.id.item_comment_reply_time);
			holder.content = (TextView) replyView
					.findViewById(R.id.item_comment_reply_content);
			holder.from = (TextView) replyView
					.findViewById(R.id.item_comment_reply_userfrom);
			holder.replyLayout = (LinearLayout) replyView
					.findViewById(R.id.item_comment_reply_reply_again);

			holder.username.setText(reply.getUserName());
			holder.time.setText(replyDepth + "");
			holder.content.setText(reply.getCommentContent());
			holder.from.setText(reply.getCity());

			CommentAdapter.this.replyViews.put(reply, replyView);

			replyLayout.removeAllViews();
			replyLayout.addView(replyView);
			final CommentBean replyBean = reply.getReplyBean();
			if (replyBean != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						replyDepth++;
						Runtime.getRuntime().freeMemory();
						bindReply(holder.replyLayout, replyBean);
					}
				});
			}
		}
	}

	/**
	 * Caches a row's child views so rebinding only sets text and visibility.
	 */
	class CommentViewHolder {
		TextView username;
		TextView time;
		TextView content;
		TextView from;
		LinearLayout replyLayout;
	}

}
