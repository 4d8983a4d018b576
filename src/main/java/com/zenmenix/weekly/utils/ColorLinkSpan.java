/*
 * Clickable text span that draws its text in blue and passes every click to the relation listener
 * given at construction, ignoring the clicked view.
 */
package com.zenmenix.weekly.utils;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.zenmenix.weekly.adapter.ArticleContentListAdapter.RelationClickListener;

public class ColorLinkSpan extends ClickableSpan {

	private RelationClickListener listener;

	public ColorLinkSpan(RelationClickListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void onClick(View arg0) {
		listener.onRelationClick();
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		// Because super is not called, ClickableSpan's default underline is not applied.
		ds.setColor(Color.BLUE);
	}

}
