package com.obtanor.atworkseries.invoice;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Base class for activities that display a single pane of content through a
 * {@link Fragment} created by {@link #createPaneFragment()}. The fragment gets
 * the extras of the launching {@link Intent} as arguments, and the title from
 * that intent is used as the activity title.
 */
public abstract class SimpleSinglePaneActivity extends BaseActivity {
	protected abstract Fragment createPaneFragment();

	private Fragment paneFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_singlepane_empty);
		if (getIntent().hasExtra(Intent.EXTRA_TITLE))
			setTitle(getIntent().getStringExtra(Intent.EXTRA_TITLE));

		String stitle = getIntent().getStringExtra(Intent.EXTRA_TITLE);
		setTitle(stitle == null? getTitle(): stitle);
		// Check if we've already created a top-level fragment
		if (savedInstanceState == null) {
			paneFragment = createPaneFragment();
			Bundle b = paneFragment.getArguments();
			if (b == null) {
				paneFragment.setArguments(bundleFromIntent(getIntent()));
			} else
				b.putAll(bundleFromIntent(getIntent()));
			
			getSupportFragmentManager().beginTransaction().add(R.id.root_container, paneFragment, "single_pane").commit();

		} else
			paneFragment = getSupportFragmentManager().findFragmentByTag("single_pane");
	}
}
