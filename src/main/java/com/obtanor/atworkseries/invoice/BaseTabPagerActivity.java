/*
 * Base activity that builds a tabbed pager: onCreate inflates the tab-pager layout, styles the tab
 * strip and links it to a ViewPager. The pager's adapter asks the subclass for the tab titles and
 * for one fragment per position. Subclasses supply getTabTitles and createFragment; returning
 * false from isTabPagerEnabled finishes the activity before any view is set up. A drawable
 * callback applies invalidated drawables as the action-bar background and runs their scheduled
 * steps on a handler created with the activity.
 */
package com.obtanor.atworkseries.invoice;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;

public abstract class BaseTabPagerActivity extends BaseActivity {
	protected PagerSlidingTabStrip tabStrip;
	protected ViewPager viewPager;
	private TabPagerAdapter pagerAdapter;
	
	private Drawable actionBarBackground = null;
	private int indicatorColor = -6903239;

	private int getPagerId() {
		return R.id.pager;
	}
	
	private int getLayoutId() {
		return R.layout.activity_tabpager;
	}
	
	private int getTabsId() {
		return R.id.tabs;
	}

	/**
	 * Meant to be a drawable's callback: each invalidation re-applies that drawable as the
	 * action-bar background, and animation scheduling is passed to handler.
	 */
	private Drawable.Callback drawableCallback = new Drawable.Callback() {
	    @Override
	    public void invalidateDrawable(Drawable who) {
	        getActionBar().setBackgroundDrawable(who);
	    }

	    @Override
	    public void scheduleDrawable(Drawable who, Runnable what, long when) {
	        handler.postAtTime(what, when);
	    }

	    @Override
	    public void unscheduleDrawable(Drawable who, Runnable what) {
	        handler.removeCallbacks(what);
	    }
	};
	/**
	 * Declared after drawableCallback, but read only when the callback runs, by which time field
	 * initialization has finished.
	 */
	private final Handler handler = new Handler();


	protected boolean isTabPagerEnabled() {
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Checked before setContentView, so a disabled subclass finishes without inflating any
		// views.
		if (!isTabPagerEnabled()) {
			finish();
			return;
		}
		
		setContentView(getLayoutId());
		tabStrip = (PagerSlidingTabStrip)findViewById(getTabsId());
		tabStrip.setIndicatorColor(getResources().
				getColor(R.color.android_ltblue));
		tabStrip.setTextSize((int) getResources().getDimension(R.dimen.text_size_smaller));
		viewPager = (ViewPager) findViewById(getPagerId());
		// The adapter reads getTabTitles once in its constructor, so the tab count is fixed for
		// the adapter's lifetime.
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

		viewPager.setAdapter(pagerAdapter);

		// Converts 4dp to pixels for the screen density, for example 8px at density 2.0; the int
		// cast truncates any fraction.
		final int pageMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
						.getDisplayMetrics());
		viewPager.setPageMargin(pageMargin);

		// Follows setAdapter because the strip builds its tabs from the pager's adapter.
		tabStrip.setViewPager(viewPager);
	}

	protected abstract Fragment createFragment(final int number);
	protected abstract String[] getTabTitles();

	/**
	 * Inner class so it can call the enclosing activity's getTabTitles and createFragment.
	 */
	public class TabPagerAdapter extends FragmentPagerAdapter {
		private final String[] titles;

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
			titles = getTabTitles();
		}

		@Override
		public int getCount() {
			return titles.length;
		}


		@Override
		public CharSequence getPageTitle(final int position) {
			return titles[position];
		}

		@Override
		public Fragment getItem(final int position) {
            // FragmentPagerAdapter calls this only when no fragment exists yet for position, so
            // createFragment must return a new instance.
            return createFragment(position);
		}
	}
	
}
