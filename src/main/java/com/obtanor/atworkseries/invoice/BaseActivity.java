/*
 * Common base for the app's FragmentActivity screens. onCreate loads the shared database instance,
 * preferences, the application's key and tag mappings, the current company and two number formats
 * into protected fields, then calls the onAfterCreate hook. onResume and onPause reopen and
 * release the database and flip the application-wide active flag, so every subclass keeps that
 * pairing. The class also supplies alert dialogs, an action-bar setup with a custom title view,
 * slide transitions that subclasses turn on by overriding hasTransitionAnimation, and a check of
 * stored license preference values.
 */
package com.obtanor.atworkseries.invoice;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.data.AccountingDatabase;
import app.dialogs.DialogHelper;

import com.obtanor.atworkseries.data.Company;
import com.obtanor.atworkseries.data.JsonHolder;
import com.obtanor.atworkseries.fragment.backup.DropboxSetupFragment;
import com.obtanor.atworkseries.ui.FragmentNavigator;
import com.obtanor.atworkseries.utils.AppUtils;

import de.mrapp.android.dialog.MaterialDialog;

import java.text.DecimalFormat;

public class BaseActivity extends FragmentActivity implements FragmentNavigator {
	protected AccountingDatabase database;
	protected SharedPreferences prefs;
	protected JsonHolder tagMappings;
	protected Company store;
	protected String publicKey;

	protected DecimalFormat currencyFormat;
	protected DecimalFormat numberFormat;
	protected DialogHelper dialogHelper;
	protected String currentTag;

	/**
	 * Merges the intent's data URI, stored under _uri, with its extras. A null intent yields an
	 * empty bundle, and because extras are added last, an extra named _uri would overwrite the
	 * URI.
	 */
	public static Bundle bundleFromIntent(Intent intent) {
		Bundle bundle = new Bundle();
		if (intent == null) { return bundle; }

		Uri uri = intent.getData();
		if (uri != null) {
			bundle.putParcelable("_uri", uri);
		}

		if (intent.getExtras() != null) {
			bundle.putAll(intent.getExtras());
		}

		return bundle;
	}

	/**
	 * The dialog is built on this activity. The activity argument is used only to finish it when
	 * finishOnOk is true, so callers passing false can pass null, as showMessage does.
	 */
	public void showAlert(final Activity activity, String string, final boolean finishOnOk) {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
		builder.setTitle("Alert")
			.setMessage(string)
			.setPositiveButton(R.string.title_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (finishOnOk) {
						activity.finish();
					}
				}
			})
			.create()
			.show();
	}

	public void showMessage(String message) {
		showAlert(null, message, false);
	}

	protected Drawable getDefaultIcon() {
		return getResources().getDrawable(R.drawable.ic_action_accounting);
	}


	protected int getSlideInLeft() {
		return R.anim.slide_in_left;
	}

	protected int getSlideOutRight() {
		return R.anim.slide_out_right;
	}

	protected int getSlideInRight() {
		return R.anim.slide_in_right;
	}

	protected int getSlideOutLeft() {
		return R.anim.slide_out_left;
	}

	protected boolean hasTransitionAnimation() {
		return false;
	}

	@Override
	public void showFragment(Fragment f) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The slide-in runs only when the ba_nt extra is true and the subclass enables
		// transitions; it is applied before super.onCreate.
		boolean useTransition = getIntent().hasExtra("ba_nt") ? getIntent().getBooleanExtra("ba_nt", false) : false;
		if (useTransition) {
			if (hasTransitionAnimation()) {
				overridePendingTransition(getSlideInRight(), getSlideOutLeft());
			}
		}

		super.onCreate(savedInstanceState);


		database = AccountingDatabase.getInstance();
		publicKey = (((BaseApplication) getApplication()).getPublicKey());
		tagMappings = (((BaseApplication) getApplication()).getTagMappings());

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Both formats below depend on the current company, so it has to be read after database is
		// set.
		store = database.getCurrentCompany();

		currencyFormat = AppUtils.getCurrencyFormat(store, database);
		numberFormat =  AppUtils.getCurrencyFormatNoSymbol(store, database);

		ActionBar actionBar = getActionBar();

		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setHomeButtonEnabled(true);
		}

		// Subclass hook; it runs last, so every field above is already set.
		onAfterCreate();
	}

	/**
	 * Returns true if any of three preference slots holds the expected value. An absent slot reads
	 * as the default value rather than null, so equals never sees null.
	 */
	public boolean checkLicenseStored(Activity activity) {
		SharedPreferences prefsAuthorization = prefs;
	
		boolean FIRST_KEY_FOUND = prefsAuthorization.getString(BaseApplication.getFirstKey(), BaseApplication.getDefaultKey()).equals(BaseApplication.getExpectedKey()); 
		boolean SECOND_KEY_FOUND = prefsAuthorization.getString(BaseApplication.getSecondKey(), BaseApplication.getDefaultKey()).equals(BaseApplication.getExpectedKey()); 
		boolean THIRD_KEY_FOUND = prefsAuthorization.getString(BaseApplication.getThirdKey(), BaseApplication.getDefaultKey()).equals(BaseApplication.getExpectedKey()); 

		return FIRST_KEY_FOUND || SECOND_KEY_FOUND || THIRD_KEY_FOUND;
	}

	public boolean isDropboxLinked() {
		return DropboxSetupFragment.isLinked(this);
	}

	protected void startStartupService() {
		Intent intent = new Intent(this, Startup.class);
		startService(intent);
	}

	/**
	 * Hides the standard title and shows a custom view whose text is subtitle; a null icon keeps
	 * the current one.
	 */
	protected void setupActionBar(String subtitle, Drawable icon) {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(true);
			if (icon != null) {
				actionBar.setIcon(icon);
			}
			View v = getLayoutInflater().inflate(R.layout.actionbar_title_blue, null);
			TextView textView= (TextView) v.findViewById(R.id.text1);
			textView.setText(subtitle);

			actionBar.setCustomView(v);

		}
	}

	public DialogHelper createDialogHelper(Activity activity, Integer dialogStyle) {
		// Replaces the cached dialogHelper on every call.
		this.dialogHelper = new DialogHelper(activity ,store, dialogStyle, null);
		return dialogHelper;
	}


	public void onAfterCreate() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// On MainActivity, home returns false so it is left unhandled here; every other screen
			// finishes.
			if (this instanceof MainActivity) {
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
		// Pairs with getDatabase in onResume, so each pause releases the database and each resume
		// reopens it.
		database.release();
		BaseApplication.markInactive();
		if (hasTransitionAnimation()) {
			// The reverse slide, played as the screen leaves.
			overridePendingTransition(getSlideInLeft(), getSlideOutRight());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		database.getDatabase();
		BaseApplication.markActive();
	}



}
