/*
 * Single-pane activity that shows the customer list fragment with an up button and the customers
 * title; currentTag is set before super.onCreate so the base class sees it while setting up the
 * pane.
 */
package com.obtanor.atworkseries.billing.ui;

import android.app.ActionBar;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.obtanor.atworkseries.fragment.CustomerListFragment;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.invoice.SimpleSinglePaneActivity;

public class CustomerListActivity extends SimpleSinglePaneActivity {

    @Override
    protected Fragment createPaneFragment() {
        Fragment fragment = new CustomerListFragment();
        return fragment;
    }

    @Override
    protected void onCreate(Bundle saved) {
        currentTag = "customer list";
        super.onCreate(saved);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle(R.string.title_customers);
    }

}
