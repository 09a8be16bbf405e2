/*
 * Hosts a date-time picker pane built from the launching intent's extras and returns the chosen
 * range to the caller. When the pane reports a selection, both dates go back as epoch milliseconds
 * under "fromdate" and "todate", and the activity closes.
 */
package com.obtanor.atworkseries.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.Fragment;

import com.obtanor.atworkseries.fragment.DateTimePickerFragment;
import com.obtanor.atworkseries.invoice.BaseActivity;
import com.obtanor.atworkseries.invoice.SimpleSinglePaneActivity;

import java.util.Date;

public class DateTimeInputActivity extends SimpleSinglePaneActivity implements DateTimePickerFragment.DateTimeListener {
    @Override
    protected Fragment createPaneFragment() {
        Fragment f = new DateTimePickerFragment();
        f.setArguments(BaseActivity.bundleFromIntent(getIntent()));
        return f;
    }

    @Override
    public void onDateTimeSelected(Date fromDate, Date toDate) {
        Intent data = new Intent();
        // A null date is sent as 0L. For example, a missing end date gives todate 0, which the
        // caller cannot tell apart from the epoch itself.
        data.putExtra("fromdate", fromDate != null ? fromDate.getTime() : 0L);
        data.putExtra("todate", toDate != null ? toDate.getTime() : 0L);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate, since Android needs window features set before any
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }
}
