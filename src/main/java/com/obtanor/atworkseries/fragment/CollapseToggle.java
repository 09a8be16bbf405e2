package com.obtanor.atworkseries.fragment;

import android.view.View;

/**
 * Click listener that shows or hides the given views: each visible view is hidden and each hidden
 * one is shown again. With keepSpace a hidden view is INVISIBLE and keeps its space in the layout,
 * otherwise it is GONE.
 */
public class CollapseToggle implements View.OnClickListener {

	private final boolean keepSpace;
	private final View[] views;

	public CollapseToggle(boolean keepSpace, View[] views) {
		this.keepSpace = keepSpace;
		this.views = views;
	}

	@Override
	public void onClick(View v) {
		for (View view : views) {
			view.setVisibility(view.getVisibility() == View.VISIBLE
					? (keepSpace ? View.INVISIBLE : View.GONE)
					: View.VISIBLE);
		}
	}
}
