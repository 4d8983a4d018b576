/*
 * Serializable comment record with public fields and a few getters. Because replyBean nests the
 * replied-to comment, serializing a comment also serializes its whole reply chain.
 */
package com.zenmenix.weekly.entity;

import java.io.Serializable;

/**
 * 评论实体类，replyBean为被回复的评论
 */
public class CommentBean implements Serializable {
	/**
	 * A fixed value keeps saved comments readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 2961371305764524318L;
	public int commentId;
	public int userId;
	public String userName;
	public String commentContent;
	public String city;
	public int replyId;
	public String sp;
	public String op;
	public int topicId;
	public String createTime;
	public CommentBean replyBean;

	public String getUserName() {
		return userName;
	}

	public String getCommentContent() {
		return commentContent;
	}

	public String getCity() {
		return city;
	}

	public String getCreateTime() {
		return createTime;
	}

	public CommentBean getReplyBean() {
		return replyBean;
	}
}
