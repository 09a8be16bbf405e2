/*
 * Edits or creates a note template in a single pane built from the launching intent's extras.
 * Saving returns the filter, notes and category under "tf", "tt" and "tpl_category". Finishing an
 * edit instead returns "action" 3. Both results use RESULT_OK and close the activity.
 */
package com.obtanor.atworkseries.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.obtanor.atworkseries.fragment.TemplateEditFragment;
import com.obtanor.atworkseries.invoice.BaseActivity;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.invoice.SimpleSinglePaneActivity;

public class TemplateEditActivity extends SimpleSinglePaneActivity implements TemplateEditFragment.TemplateEditListener {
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
        Fragment f = new TemplateEditFragment();
        f.setArguments(BaseActivity.bundleFromIntent(getIntent()));
        return f;
    }

    @Override
    public void onTemplateSaved(String templateFilter, String category, String notes) {
        Intent data = new Intent();
        data.putExtra("tf", templateFilter);
        data.putExtra("tt", notes);
        data.putExtra("tpl_category", category);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onEditFinished() {
        Intent data = new Intent();
        data.putExtra("action", 3);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        currentTag = "template edit";
        super.onCreate(savedInstanceState);
        Bundle data = getIntent().getExtras();
        // A launch "id" above 0 means an existing template and gets the edit title; a missing
        // extra or an id of 0 gives the new-template title. For example, id 12 shows the edit
        // title.
        boolean isNew = !(data != null && data.getLong("id") > 0);
        setupActionBar(getString(isNew ? R.string.title_new_note_template : R.string.title_edit_note_template), getDefaultIcon());
    }
}
