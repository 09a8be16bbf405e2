/*
 * Builds the home screen as a tabbed ViewPager with three pages: invoices through a
 * SalesRegisterFragment given a filter for the current store, then the customer list and the item
 * list. onCreate inflates the layout, has setupViewPager fill a TabPagerAdapter with fragments and
 * upper-cased titles, links the TabLayout to the pager so the tabs take their labels from
 * getPageTitle, and then runs the startup tasks. The adapter keeps fragments and titles in two
 * parallel lists that addFragment appends to together.
 */
package com.obtanor.atworkseries.billing.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.startup.core.StartupTasks;
import com.google.android.material.tabs.TabLayout;
import com.obtanor.atworkseries.billing.dialogs.SalesRegisterFragment;
import com.obtanor.atworkseries.billing.report.ReportFilter;
import com.obtanor.atworkseries.fragment.CustomerListFragment;
import com.obtanor.atworkseries.fragment.ItemListFragment;
import com.obtanor.atworkseries.invoice.BaseCompatActivity;
import com.obtanor.atworkseries.invoice.R;

import java.util.ArrayList;
import java.util.List;

public class NewHomeActivity extends BaseCompatActivity {

    private List<Fragment> fragments = new ArrayList<>(3);
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Pages are added in the order invoice, customer, item, so positions 0, 1 and 2 map to those
     * fragments and titles.
     */
    private void setupViewPager(ViewPager viewPager) {
        Fragment fragment1 = createFragment(0);
        createFragment(1);
        Fragment frag2 = createFragment(2);
        Fragment frag3 = createFragment(3);

        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(fragment1, getString(R.string.title_invoice).toUpperCase());
        adapter.addFragment(frag2, getString(R.string.title_customer).toUpperCase());
        adapter.addFragment(frag3, getString(R.string.title_item).toUpperCase());
        viewPager.setAdapter(adapter);
    }

    /**
     * Returns a new fragment for options 0 to 3, or null for any other value. Options 0 and 1 both
     * return a SalesRegisterFragment and differ only in the filter (invoice or estimate for the
     * store's id) and the fixed "reportfilterkey" string; both hide the fragment's title and ask
     * for the sales register report type.
     */
    protected Fragment createFragment(int option) {
        Fragment fragment = null;
        if (option == 0) {
            fragment = new SalesRegisterFragment();

            //need to add the params we're going to need.
            String reportFilter = ReportFilter.createInvoiceFilter(store.getId()).toJson();

            // The filter travels as JSON text in the arguments bundle, which the fragment keeps
            // across recreation.
            Bundle args = new Bundle();
            args.putBoolean("show_title", false);
            args.putString("reportfilter", reportFilter);
            args.putString("reportfilterkey", "E51BAB15070DBC5B051181373BDDA05E");
            args.putSerializable("reporttype", BillingReportActivity.ReportType.SALES_REGISTER);

            fragment.setArguments(args);
        } else if (option == 1) {
            fragment = new SalesRegisterFragment();

            //need to add the params we're going to need.
            String reportFilter = ReportFilter.createEstimateFilter(store.getId()).toJson();

            Bundle args = new Bundle();
            args.putBoolean("show_title", false);
            args.putString("reportfilter", reportFilter);
            args.putString("reportfilterkey", "97F905080EBF57C7E6683517B5EB7869");
            args.putSerializable("reporttype", BillingReportActivity.ReportType.SALES_REGISTER);

            fragment.setArguments(args);
        } else if (option == 2) {
            fragment = new CustomerListFragment();
        } else if (option == 3) {
            fragment = new ItemListFragment();
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_home);
        setupToolbar();

        // Set up the ViewPager, attaching the adapter.
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        this.viewPager = viewPager;
        setupViewPager(viewPager);

        this.tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Must run after setupViewPager, since setupWithViewPager takes the tab count and titles
        // from the adapter already set on the pager.
        tabLayout.setupWithViewPager(viewPager);

        StartupTasks.init(this);
        StartupTasks.check(this);
    }

    /**
     * FragmentPagerAdapter calls getItem only for positions it holds no fragment for yet; here
     * getItem hands back the pre-built instance at that position, so the count and titles come
     * from the same two lists.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * Appending to both lists in one call keeps them the same length, so each position has
         * exactly one title.
         */
        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }
}
