/*
 * Shows a PrintTemplateFragment as the single pane, giving it the bundle
 * BaseActivity.bundleFromIntent builds from the launching intent. The action bar shows the
 * print-template title and a subtitle naming the record type read from the fragment's
 * transaction-type extra. The four slide hooks return top and bottom animation resources for the
 * left and right transition slots.
 */
package com.obtanor.atworkseries.billing.ui;

import android.app.ActionBar;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.obtanor.atworkseries.billing.dialogs.PrintTemplateFragment;
import com.obtanor.atworkseries.invoice.BaseActivity;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.invoice.SimpleSinglePaneActivity;
import com.obtanor.atworkseries.utils.AppUtils;

public class PrintTemplateActivity extends SimpleSinglePaneActivity {
    @Override
    protected int getSlideInLeft() {
        return R.anim.slide_in_top;
    }

    @Override
    protected int getSlideOutRight() {
        return R.anim.slide_out_bottom;
    }

    @Override
    protected int getSlideInRight() {
        return R.anim.slide_in_bottom;
    }

    @Override
    protected int getSlideOutLeft() {
        return R.anim.slide_out_top;
    }

    @Override
    protected Fragment createPaneFragment() {
        Fragment f;
        f = new PrintTemplateFragment();

        f.setArguments(BaseActivity.bundleFromIntent(getIntent()));
        return f;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so it is already assigned when the base class's onCreate runs.
        currentTag = "print template";
        super.onCreate(savedInstanceState);
        String recordType = getIntent().getStringExtra(PrintTemplateFragment.ARG_TRANSACTION_TYPE);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_print_template);
            actionBar.setSubtitle("For " + AppUtils.getRecordTypeName(this, recordType));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
        }
    }
}
