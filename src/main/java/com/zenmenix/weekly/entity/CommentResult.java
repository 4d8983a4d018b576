/*
 * Reply to a comment action, made of a success flag and a message.
 */
package com.zenmenix.weekly.entity;

public class CommentResult extends CommonData{
	public boolean success;
	public String message;

	
	public CommentResult() {
		super();
	}

}
