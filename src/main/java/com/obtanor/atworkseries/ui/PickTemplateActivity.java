/*
 * Two-tab picker for note templates: tab 0 lists templates by category and tab 1 lists recently
 * used ones, and both get the launching intent's extras. Either choice returns the template filter
 * under "tf" and the notes under "tt" with RESULT_OK, then finishes.
 */
package com.obtanor.atworkseries.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.obtanor.atworkseries.fragment.RecentTemplatesFragment;
import com.obtanor.atworkseries.fragment.TemplatesFragment;
import com.obtanor.atworkseries.invoice.BaseActivity;
import com.obtanor.atworkseries.invoice.BaseTabPagerActivity;
import com.obtanor.atworkseries.invoice.R;

public class PickTemplateActivity extends BaseTabPagerActivity implements
    TemplatesFragment.OnTemplateSelectedListener, RecentTemplatesFragment.RecentTemplateListener {

    /**
     * Holds the "tf" extra from the launch, or null when there are no extras. A recent-template
     * choice reports this filter, because that callback supplies no filter of its own.
     */
    private String templateFilter;

    @Override
    protected Fragment createFragment(int position) {
        // Only positions 0 and 1 create a fragment and any other position returns null, so the
        // titles from getTabTitles must stay in this order.
        Fragment f = null;
        if (position == 0) {
            f = new TemplatesFragment();
            f.setArguments(BaseActivity.bundleFromIntent(getIntent()));
        }
        if (position == 1) {
            f = new RecentTemplatesFragment();
            f.setArguments(BaseActivity.bundleFromIntent(getIntent()));
        }
        return f;
    }

    @Override
    public void onRecentTemplateChosen(long id, String notes) {
        Intent data = new Intent();
        data.putExtra("tf", templateFilter);
        data.putExtra("tt", notes);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected String[] getTabTitles() {
        return new String[] { getString(R.string.title_templates_by_category), getString(R.string.title_recently_used) };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        currentTag = "template pick";
        super.onCreate(savedInstanceState);
        Bundle data = getIntent().getExtras();
        if (data != null) {
            templateFilter = data.getString("tf");
        }
        ActionBar ab = getActionBar();
        ab.setTitle(R.string.title_note_templates);
        ab.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onTemplateChosen(String templateFilter, String notes) {
        Intent data = new Intent();
        data.putExtra("tf", templateFilter);
        data.putExtra("tt", notes);
        setResult(RESULT_OK, data);
        finish();
    }
}
