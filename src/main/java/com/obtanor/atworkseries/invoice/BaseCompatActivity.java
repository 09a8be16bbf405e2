/*
 * Base for AppCompat screens, parallel to BaseActivity. onCreate fills the same protected fields
 * from the database singleton, the application and the preferences, and onResume and onPause
 * reopen and release the database and set the shared active flag. It adds a toolbar setup but has
 * no transitions, alert helpers or onAfterCreate hook.
 */
package com.obtanor.atworkseries.invoice;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.data.AccountingDatabase;
import app.ui.styling.ActivityStyler;

import com.obtanor.atworkseries.billing.ui.NewHomeActivity;
import com.obtanor.atworkseries.data.Company;
import com.obtanor.atworkseries.data.JsonHolder;
import com.obtanor.atworkseries.ui.FragmentNavigator;
import com.obtanor.atworkseries.utils.AppUtils;

import java.text.DecimalFormat;

public class BaseCompatActivity extends AppCompatActivity implements FragmentNavigator {
	protected AccountingDatabase database;
	protected SharedPreferences prefs;
	protected JsonHolder tagMappings;
	protected Company store;
	protected String publicKey;
	protected DecimalFormat currencyFormat;
	protected DecimalFormat numberFormat;

	/**
	 * Needs a layout containing R.id.toolbar to be set through setContentView first; otherwise
	 * findViewById returns null and the next line fails.
	 */
	protected void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		toolbar.setNavigationIcon(R.drawable.ic_menu);
		// SRC_ATOP keeps the icon's shape and paints it grey.
		toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.grey_60), PorterDuff.Mode.SRC_ATOP);

		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(R.string.app_name);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ActivityStyler.setStatusBarColor(this, R.color.grey_5);
		ActivityStyler.setLightStatusBar(this);
	}

	@Override
	public void showFragment(Fragment f) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		database = AccountingDatabase.getInstance();
		publicKey = (((BaseApplication) getApplication()).getPublicKey());
		tagMappings = (((BaseApplication) getApplication()).getTagMappings());

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		store = database.getCurrentCompany();

		currencyFormat = AppUtils.getCurrencyFormat(store, database);
		numberFormat =  AppUtils.getCurrencyFormatNoSymbol(store, database);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// NewHomeActivity returns false so home is not consumed here; every other screen
				// finishes.
				if (this instanceof NewHomeActivity) {
					return false;
				} else {
					finish();
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with getDatabase in onResume, so the database is released on every pause.
		database.release();
		BaseApplication.markInactive();
	}

	@Override
	protected void onResume() {
		super.onResume();
		database.getDatabase();
		BaseApplication.markActive();
	}


}
