/*
 * Robolectric tests that drive the home screen into the upgrade screen (Up), the startup restore
 * service, and the add-customer and add-invoice flows. They check that the license check stays
 * false when no store answers, and that the free limits apply until a purchase value is written to
 * the default preferences. Each test starts from startHome, which calls reset(false), builds the
 * home activity as a launcher would, and keeps the database singleton and its current company.
 * Helpers then insert rows straight through the data layer and open the add flows from the home
 * menu to see which screen is started.
 */
package com.obtanor.atworkseries;

import static com.obtanor.atworkseries.TestSupport.reset;
import static com.obtanor.atworkseries.TestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.data.AccountingDatabase;

import com.obtanor.atworkseries.billing.navigation.BillingNavigator;
import com.obtanor.atworkseries.billing.ui.TransactionActivity;
import com.obtanor.atworkseries.billing2.Up;
import com.obtanor.atworkseries.data.Company;
import com.obtanor.atworkseries.invoice.BaseApplication;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.invoice.Startup;
import com.obtanor.atworkseries.ui.CardEditActivity;
import com.obtanor.atworkseries.ui.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The Up screen, the purchase restore service and the free-use limit, from home. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	/**
	 * Rebuilt before every test; the insert helpers write through db under this company so the
	 * home screen sees the rows.
	 */
	private HomeActivity home;
	private AccountingDatabase db;
	private Company company;

	@Before
	public void startHome() throws Exception {
		// Called before the home activity is built, so the screen is created from the state reset
		// leaves.
		reset(false);
		home = Robolectric.buildActivity(HomeActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		db = AccountingDatabase.getInstance();
		company = db.getCurrentCompany();
	}

	@Test
	public void upSaysTheStoreIsUnavailableAndTheAppStaysUnpaid() {
		home.findViewById(R.id.block_upgrade).performClick();
		// Under Robolectric the click only records an intent; Up is built from that recorded
		// intent so it gets the same extras home sent.
		Up up = Robolectric.buildActivity(Up.class, started(home, Up.class)).setup().get();
		// Lets queued main-thread work run, so the dialog about the store exists before it is
		// read.
		ShadowLooper.idleMainLooper();
		Dialog answer = ShadowDialog.getLatestDialog();
		assertTrue(answer.isShowing());
		// The collected text is also the failure message, so a failing run prints every string in
		// the dialog.
		assertTrue(texts(answer.getWindow().getDecorView()), texts(answer.getWindow().getDecorView()).contains("unavailable"));

		// The one-time button shows the wait screen at once; idling the looper lets the failed
		// purchase attempt return to the main screen.
		up.findViewById(R.id.btn_onetime).performClick();
		assertEquals(View.VISIBLE, up.findViewById(R.id.screen_wait).getVisibility());
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, up.findViewById(R.id.screen_main).getVisibility());
		assertFalse(up.checkLicenseStored(up));
	}

	@Test
	public void restoreServiceLeavesTheAppLocked() throws Exception {
		// Starting home queued the Startup service; this takes that queued intent so the service
		// is built exactly as home asked.
		Intent service = shadowOf(home.getApplication()).getNextStartedService();
		assertEquals(Startup.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(Startup.class, service).create().startCommand(0, 1);
		boolean ran = false;
		// The service does its store query on a looper thread named "Startup"; ran makes the test
		// fail if that thread is not found, instead of passing without running anything.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if ("Startup".equals(looper.getThread().getName())) {
				shadowOf(looper).idle(); // the service's own thread asks the store
				ran = true;
			}
		}
		assertTrue(ran);
		// Results the service thread posts back are only handled once the main looper runs.
		ShadowLooper.idleMainLooper();
		assertFalse(home.checkLicenseStored(home));
	}

	@Test
	public void customerLimitIsTwentyWhileUnpaid() {
		// With 19 customers the add still opens the card editor and no prompt preference is
		// written; the twentieth insert makes the next add open Up and store the prompt value.
		addCustomers(19);
		assertTrue(newCustomerOpens(CardEditActivity.class));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(home).contains(BaseApplication.getPromptPrefKey()));
		addCustomers(1);
		assertTrue(newCustomerOpens(Up.class));
		assertEquals(BaseApplication.getPromptPrefValue(), PreferenceManager.getDefaultSharedPreferences(home)
				.getString(BaseApplication.getPromptPrefKey(), null));
	}

	@Test
	public void transactionLimitIsFiveHundredWhileUnpaid() {
		// 499 invoices leave room for one more, so the editor opens, stays open and starts
		// nothing.
		long customer = addCustomers(1);
		addInvoices(499, customer);
		TransactionActivity editor = newInvoice();
		assertFalse(editor.isFinishing());
		assertEquals(null, shadowOf(editor).getNextStartedActivity());

		// The 500th invoice is inserted while that editor is already open.
		long last = addInvoices(1, customer);
		// the first line of the document opened before the limit
		editor.findViewById(R.id.btn_add).performClick();
		ShadowLooper.idleMainLooper();
		// Adding a line in the editor opened earlier now starts Up, and a fresh invoice editor
		// finishes itself at once.
		started(editor, Up.class);
		assertTrue(newInvoice().isFinishing());
		started(home, Up.class);
		// an existing invoice still opens, but copying it opens Up
		BillingNavigator.openTransaction(home, last);
		// The copy action asks for confirmation first; only after the positive button does the
		// editor finish and start Up.
		editor = Robolectric.buildActivity(TransactionActivity.class, started(home, TransactionActivity.class)).setup().get();
		shadowOf(editor).clickMenuItem(R.id.menu_copyto_estimate);
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(editor.isFinishing());
		started(editor, Up.class);
	}

	@Test
	public void paidAppGoesOnPastTheLimit() {
		// as the restore service writes it for a one-time purchase
		PreferenceManager.getDefaultSharedPreferences(home).edit()
				.putString(BaseApplication.getThirdKey(), BaseApplication.getExpectedKey()).commit();
		// Twenty customers and 500 invoices both reach the limits, yet with the purchase value
		// stored both add flows open normally.
		long customer = addCustomers(20);
		addInvoices(500, customer);
		assertTrue(newCustomerOpens(CardEditActivity.class));
		assertFalse(newInvoice().isFinishing());
	}

	/** Adds customers through the app's data layer; returns the last one's id. */
	private long addCustomers(int count) {
		long id = 0;
		for (int i = 0; i < count; i++) {
			ContentValues row = new ContentValues();
			row.put("en_co_id", company.getId());
			row.put("en_fname", "First" + i);
			row.put("en_lname", "Last" + i);
			row.put("en_name", "First" + i + " Last" + i);
			// Each insert overwrites id, so only the last row's id is returned; a count of zero
			// returns 0.
			id = db.insertEntity(company, row);
		}
		return id;
	}

	/** Adds invoices for the customer through the app's data layer, in one database transaction; returns the last id. */
	private long addInvoices(int count, long customer) {
		long id = 0;
		// One transaction lets hundreds of inserts commit together; without
		// setTransactionSuccessful before endTransaction the rows would be rolled back.
		db.getSharedDatabase().beginTransaction();
		for (int i = 0; i < count; i++) {
			id = db.insertTransaction(company, "invoice", customer);
		}
		db.getSharedDatabase().setTransactionSuccessful();
		db.getSharedDatabase().endTransaction();
		return id;
	}

	/** Customers tab, menu Add: true when the screen it starts is the given one. */
	private boolean newCustomerOpens(Class<? extends Activity> screen) {
		// The looper is idled so the tab change is applied before the menu item is clicked.
		home.getActionBar().selectTab(home.getActionBar().getTabAt(1));
		ShadowLooper.idleMainLooper();
		shadowOf(home).clickMenuItem(R.id.menu_add);
		// getNextStartedActivity consumes the recorded intent; if the click started nothing it
		// returns null and this line throws.
		return screen.getName().equals(shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	/** Invoices tab, menu Add invoice, then the screen it starts. */
	private TransactionActivity newInvoice() {
		home.getActionBar().selectTab(home.getActionBar().getTabAt(0));
		ShadowLooper.idleMainLooper();
		shadowOf(home).clickMenuItem(R.id.menu_add_invoice);
		return Robolectric.buildActivity(TransactionActivity.class, started(home, TransactionActivity.class)).setup().get();
	}

	/**
	 * Walks the view tree depth-first and adds each TextView's text followed by a newline, so
	 * assertions can search the whole dialog as one string.
	 */
	private static String texts(View view) {
		StringBuilder out = new StringBuilder();
		if (view instanceof TextView) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}
}
