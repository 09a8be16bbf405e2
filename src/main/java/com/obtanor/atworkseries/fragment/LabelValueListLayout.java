/*
 * Vertical LinearLayout that adds one child view per LabelValueAdapter row, with no scrolling or
 * row recycling of its own.
 */
package com.obtanor.atworkseries.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import app.db.adapter.LabelValueAdapter;

public class LabelValueListLayout extends LinearLayout implements View.OnClickListener {

  	private LabelValueAdapter adapter;
  	
	private View lastView;

	private OnClickListener listener;

	public LabelValueListLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public LabelValueListLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}
	
	@Override
	public void onClick(View view) {

	}
	
  	/**
  	 * Each call rebuilds the children from scratch: existing views are removed, then the adapter
  	 * makes a new view per position with no convertView and no parent; a null adapter leaves the
  	 * layout empty.
  	 */
  	public void setAdapter(LabelValueAdapter adapter) {
		this.adapter = adapter;

		setOrientation(LinearLayout.VERTICAL);
		removeAllViews();

		if (this.adapter != null) {
			for (int index = 0; index < adapter.getCount(); index++) {
				lastView = adapter.getView(index, null, null);
				addView(lastView);
			}
		}
	}
  	 
	public void setListener(OnClickListener listener) {
		this.listener = listener;
	}

}
