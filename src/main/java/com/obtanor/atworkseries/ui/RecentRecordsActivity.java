package com.obtanor.atworkseries.ui;

import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.Fragment;

import com.obtanor.atworkseries.fragment.RecentRecordsFragment;
import com.obtanor.atworkseries.invoice.SimpleSinglePaneActivity;

public class RecentRecordsActivity extends SimpleSinglePaneActivity {
    /**
     * Opens without a transition animation.
     */
    @Override
    protected boolean hasTransitionAnimation() {
        return false;
    }

    @Override
    protected Fragment createPaneFragment() {
        return new RecentRecordsFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentTag = "recent records";
        super.onCreate(savedInstanceState);
    }
}
