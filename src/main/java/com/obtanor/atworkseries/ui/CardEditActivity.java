package com.obtanor.atworkseries.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.obtanor.atworkseries.fragment.CustomerEditFragment;
import com.obtanor.atworkseries.invoice.SimpleSinglePaneActivity;

/**
 * Hosts one card of the customer form. The "data" Bundle and the "type" card number come in as
 * extras, which the base class passes to the fragment as its arguments; the saved form comes back
 * to the caller as the result.
 */
public class CardEditActivity extends SimpleSinglePaneActivity implements CustomerEditFragment.FormResultListener {
    @Override
    protected Fragment createPaneFragment() {
        return new CustomerEditFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        currentTag = "card edit";
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onFormResult(Intent result) {
        setResult(RESULT_OK, result);
        finish();
    }
}
