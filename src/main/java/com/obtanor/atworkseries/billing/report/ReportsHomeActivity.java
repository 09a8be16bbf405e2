/*
 * Hosts the monthly sales fragment as its single pane and adds a year picker to the action bar.
 * The picker's years come from the invoice years in the database. Choosing one updates the
 * subtitle and passes the year to the fragment, and the home icon goes to the app's home screen.
 */
package com.obtanor.atworkseries.billing.report;

import android.app.ActionBar;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.fragment.app.Fragment;

import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.invoice.SimpleSinglePaneActivity;
import com.obtanor.atworkseries.utils.IntentNavigator;

import java.util.Calendar;

import app.data.AccountingDatabase;

public class ReportsHomeActivity extends SimpleSinglePaneActivity {

    /**
     * Kept from createPaneFragment so a year chosen in the menu reaches the same fragment
     * instance.
     */
    private SalesMonthlyFragment yearFragment;

    @Override
    protected Fragment createPaneFragment() {
        yearFragment = new SalesMonthlyFragment();
        return yearFragment;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.currentTag = "report home";
        super.onCreate(savedInstanceState);

        int year = Calendar.getInstance().get(Calendar.YEAR);

        ActionBar ab = getActionBar();
        ab.setTitle(R.string.title_reports);
        // The subtitle starts at the current year, and a year choice from the menu replaces it.
        ab.setSubtitle("" + year);

        dialogHelper = createDialogHelper(this, 71);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Year filter
        SubMenu yearMenu = menu.addSubMenu(Menu.NONE, 0, 0, getString(R.string.rpt_year_btn));
        MenuItem filter = yearMenu.getItem();
        // The submenu itself uses group 0 and id 0 and always shows as an action.
        filter.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // load years and setup menu items
        Cursor cursor = database.queryInvoiceYears(store.getId());
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);

            Integer year = AccountingDatabase.getInt(cursor, "year");
            // Each year is both the item id and its title, in group 1, so onOptionsItemSelected
            // can tell year items apart and read the year from the id.
            yearMenu.add(1, year, 0, year.toString());
        }
        cursor.close();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle menu click
        int menuid = item.getItemId();

        // Check if year filter was selected.
        if (item.getGroupId() == 1) {
            ActionBar ab = getActionBar();
            // For year items the menu id is the year itself, so it serves as both the subtitle and
            // the fragment's year.
            ab.setSubtitle("" + menuid);
            yearFragment.setYear(menuid);
            return true;
        }

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // app icon action bar clicked; go home
                IntentNavigator.openHome(this);
                break;
        }
        // Home navigation and unknown items both return false, which lets the framework go on
        // handling the item.
        return false;
    }

}
