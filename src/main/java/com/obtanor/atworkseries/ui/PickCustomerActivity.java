/*
 * Full-screen customer picker with no title bar and the soft keyboard hidden. The picker
 * fragment's result intent goes back to the caller unchanged with RESULT_OK, and the activity
 * closes.
 */
package com.obtanor.atworkseries.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.obtanor.atworkseries.fragment.CustomerPickerFragment;
import com.obtanor.atworkseries.invoice.SimpleSinglePaneActivity;

public class PickCustomerActivity extends SimpleSinglePaneActivity implements CustomerPickerFragment.OnCustomerPickedListener {
    @Override
    protected Fragment createPaneFragment() {
        return new CustomerPickerFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate, since Android needs window features set before content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentTag = "customer pick";
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onCustomerSelected(Intent data) {
        setResult(RESULT_OK, data);
        finish();
    }
}
