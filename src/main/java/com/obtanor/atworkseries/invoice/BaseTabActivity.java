/*
 * Builds a swipeable tab screen. Subclasses supply the tab count, titles and fragments, and
 * onCreate links a ViewPager to action-bar tabs. Choosing a tab moves the pager, and swiping the
 * pager selects the matching tab.
 */
package com.obtanor.atworkseries.invoice;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Locale;

public abstract class BaseTabActivity extends BaseActivity implements ActionBar.TabListener {
	protected ViewPager pager;
	TabPagerAdapter pagerAdapter;

	protected abstract String getTabTitle(int tabIndex);

	protected abstract int getTabCount();

	protected abstract Fragment createTabFragment(int tabIndex);

	protected int getLayoutResId() {
		return R.layout.activity_pager;
	}

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(getLayoutResId());

		// Tabs and pager are set up only when an action bar exists; without one, pager stays null.
		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

			pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
			pager = (ViewPager) findViewById(R.id.pager);
			pager.setAdapter(pagerAdapter);

			// When swiping between different app sections, select the corresponding tab.
			pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					actionBar.setSelectedNavigationItem(position);
				}
			});

			// For each of the sections in the app, add a tab to the action bar.
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				actionBar.addTab(actionBar.newTab().setText(pagerAdapter.getPageTitle(i)).setTabListener(this));
			}

		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction arg1) {}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Mirrors onPageSelected above, keeping pager and tabs in step both ways.
		pager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab arg0, FragmentTransaction arg1) {}

	public class TabPagerAdapter extends FragmentPagerAdapter {
		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return getTabCount();
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls this when it needs the fragment for a position.
			return createTabFragment(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are upper-cased in the default locale, so "Invoices" becomes "INVOICES".
			Locale locale = Locale.getDefault();
			String tabTitle = getTabTitle(position);

			return tabTitle.toUpperCase(locale);
		}
	}
}
