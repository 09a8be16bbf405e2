/*
 * Hosts an ItemListFragment, created without arguments, as the single pane and titles the action
 * bar with the items string.
 */
package com.obtanor.atworkseries.billing.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.obtanor.atworkseries.fragment.ItemListFragment;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.invoice.SimpleSinglePaneActivity;

/**
 * activity for viewing a list of items.
 */
public class ProductListActivity extends SimpleSinglePaneActivity {

    @Override
    protected Fragment createPaneFragment() {
        Fragment f;
        f = new ItemListFragment();
        return f;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so it is already assigned when the base class's onCreate runs.
        currentTag = "item list";
        super.onCreate(savedInstanceState);

        getActionBar().setTitle(R.string.title_items);
    }
}
