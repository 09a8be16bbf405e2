/*
 * Main screen with three action-bar tabs: a sales register for the current store, the customer
 * list and the item list. Each tab's fragment and title come from its position, 0 to 2, and the
 * launch extra "tab" picks the tab that opens first. The bar shows the app name with the store
 * name as subtitle. onResume reloads the store and redraws the bar and menu, so edits made
 * elsewhere appear on return. Pressing back starts an automatic backup.
 */
package com.obtanor.atworkseries.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.kobakei.ratethisapp.RateThisApp;
import com.obtanor.atworkseries.billing.dialogs.SalesRegisterFragment;
import com.obtanor.atworkseries.billing.report.ReportFilter;
import com.obtanor.atworkseries.billing.ui.BillingReportActivity;
import com.obtanor.atworkseries.data.RecentItem;
import com.obtanor.atworkseries.fragment.CustomerListFragment;
import com.obtanor.atworkseries.fragment.ItemListFragment;
import com.obtanor.atworkseries.invoice.BaseTabActivity;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.services.backup.BackupService;
import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.utils.IntentNavigator;

public class HomeActivity extends BaseTabActivity {
    @Override
    protected boolean hasTransitionAnimation() {
        return false;
    }

    @Override
    protected int getLayoutResId() {
        return super.getLayoutResId();
    }

    @Override
    protected int getTabCount() {
        // Must match the positions handled in createTabFragment and getTabTitle; a fourth tab
        // would get a null fragment and an empty title.
        return 3;
    }

    @Override
    protected Fragment createTabFragment(int position) {
        if (position == 0) {
            SalesRegisterFragment f = new SalesRegisterFragment();
            // The register starts from the store's default filter serialized to JSON. The fragment
            // receives it under "reportfilter", together with the fixed "reportfilterkey" string
            // and the sales-register report type.
            String filter = ReportFilter.createDefaultFilter(store.getId()).toJson();
            Bundle data = new Bundle();
            data.putBoolean("show_title", false);
            data.putString("reportfilter", filter);
            data.putString("reportfilterkey", "BE0B76564EAF29CA4685391E796F73EE");
            data.putSerializable("reporttype", BillingReportActivity.ReportType.SALES_REGISTER);
            f.setArguments(data);
            return f;
        } else if (position == 1) {
            return new CustomerListFragment();
        } else if (position == 2) {
            return new ItemListFragment();
        }
        return null;
    }

    @Override
    protected String getTabTitle(int position) {
        if (position == 0) {
            return getString(R.string.title_invoices);
        } else if (position == 1) {
            return getString(R.string.title_customers);
        } else if (position == 2) {
            return getString(R.string.title_items);
        }
        return "";
    }

    /**
     * Sets the title to the app name, and sets the subtitle to the store name only when that name
     * is not blank. Returns the bar, which may be null, so that onCreate and onResume can share
     * this code.
     */
    protected ActionBar initActionBar() {
        String appName = getString(R.string.app_name);
        String accountName = store.getName();
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setTitle(appName);
            if (AppUtils.isNotBlank(accountName)) {
                ab.setSubtitle(accountName);
            }
        }
        return ab;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The automatic backup starts before the default back handling closes the activity.
        BackupService.startAutoBackup(this);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ActionBar ab = initActionBar();
        ab.setDisplayShowHomeEnabled(true);
        // "tab" is read with getInt, so an absent key gives 0. Values 2 and 3 select positions 1
        // and 2, and any other value, 0 and 1 included, keeps the invoices tab. For example, tab=3
        // opens items.
        ActionBar.Tab tabResult = ab.getTabAt(0);
        ActionBar.Tab customersTab = ab.getTabAt(1);
        ActionBar.Tab itemsTab = ab.getTabAt(2);
        Bundle data = getIntent().getExtras();
        if (data != null) {
            int tabIndex = data.getInt("tab");
            switch (tabIndex) {
                case 2:
                    tabResult = customersTab;
                    break;
                case 3:
                    tabResult = itemsTab;
                    break;
            }
        }
        ab.selectTab(tabResult);

        dialogHelper = createDialogHelper(this, 10);
        // App rating prompt
        RateThisApp.Config opts = new RateThisApp.Config(7, 10);
        opts.setMessage(R.string.msg_app_rating_request);
        opts.setCancelable(false);
        // RateThisApp's config asks for 7 days since install and 10 launches, and the dialog is
        // not cancelable. onCreate records this launch before showRateDialogIfNeeded checks the
        // criteria, and the dialog uses the light alert style through the theme wrapper.
        RateThisApp.init(opts);
        RateThisApp.onCreate(this);
        RateThisApp.showRateDialogIfNeeded(new ContextThemeWrapper(this, R.style.AlertDialog_Light));

        View upgradeBlock = findViewById(R.id.block_upgrade);
        if (upgradeBlock != null) {
            upgradeBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentNavigator.openUp(HomeActivity.this);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_activity, menu);
        // The recent item shows only when the store has saved recent records;
        // invalidateOptionsMenu in onResume makes this check run again on each return.
        boolean visible = !RecentItem.load(prefs, store.getId()).isEmpty();
        MenuItem item = menu.findItem(R.id.menu_recent);
        item.setVisible(visible);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActionBar().selectTab(getActionBar().getTabAt(0));
            dialogHelper.onHomeSelected();
            return true;
        } else if (item.getItemId() == R.id.menu_recent) {
            IntentNavigator.openRecentRecords(this);
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        startStartupService();
        // The store is reread by id, so a renamed store updates the title before the menu is
        // rebuilt.
        store = database.getCompany(store.getId());
        initActionBar();
        invalidateOptionsMenu();
    }
}
