/*
 * Robolectric tests of the app's launch, its home screens and where their navigation leads. setUp
 * rebuilds a fresh database through TestSupport.reset, runs StandIns.start against the application
 * and makes AsyncTask work run inline, then caches the database and its current company for the
 * tests. Every activity is built through start, which runs the full setup() lifecycle and then
 * idles the main looper, so posted fragment transactions and task results are in place before any
 * assertion. The helpers started, optionsMenu and count read the shadow's queue of started
 * activities, a freshly inflated options menu and SQL row counts.
 */
package com.obtanor.atworkseries;

import static com.obtanor.atworkseries.TestSupport.fragment;
import static com.obtanor.atworkseries.TestSupport.reset;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.data.AccountingDatabase;

import com.google.android.material.tabs.TabLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtanor.atworkseries.billing.CustomerViewActivity;
import com.obtanor.atworkseries.billing.dialogs.SalesRegisterFragment;
import com.obtanor.atworkseries.billing.report.ReportSalesActivity;
import com.obtanor.atworkseries.billing.report.ReportsHomeActivity;
import com.obtanor.atworkseries.billing.ui.BillingOptionsActivity;
import com.obtanor.atworkseries.billing.ui.BillingReportActivity;
import com.obtanor.atworkseries.billing.ui.CustomerListActivity;
import com.obtanor.atworkseries.billing.ui.NewHomeActivity;
import com.obtanor.atworkseries.billing.ui.ProductListActivity;
import com.obtanor.atworkseries.billing.ui.TransactionActivity;
import com.obtanor.atworkseries.billing2.Up;
import com.obtanor.atworkseries.data.Company;
import com.obtanor.atworkseries.data.RecentItem;
import com.obtanor.atworkseries.fragment.CustomerListFragment;
import com.obtanor.atworkseries.fragment.HelpFragment;
import com.obtanor.atworkseries.fragment.ItemListFragment;
import com.obtanor.atworkseries.invoice.BaseApplication;
import com.obtanor.atworkseries.invoice.MainActivity;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.invoice.Startup;
import com.obtanor.atworkseries.ui.HelpActivity;
import com.obtanor.atworkseries.ui.HomeActivity;
import com.obtanor.atworkseries.ui.MyBackupsActivity;
import com.obtanor.atworkseries.ui.MyFilesActivity;
import com.obtanor.atworkseries.ui.RecentRecordsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Date;
import java.util.List;

/** Start from the launcher, home and navigation jobs. */
@RunWith(RobolectricTestRunner.class)
public class StartHomeTest {

	private Application app;
	/**
	 * Fetched after reset, so it is the freshly initialised singleton, not one left over from an
	 * earlier test.
	 */
	private AccountingDatabase db;
	/**
	 * The default company as it stood at setUp; a later updateCompany call changes the database
	 * but not this object.
	 */
	private Company company;

	@Before
	public void setUp() throws Exception {
		// Must run before any activity is built: it clears the static database instance and
		// FileProvider's cache and re-inits the database; false leaves external storage unmounted.
		reset(false);
		app = RuntimeEnvironment.getApplication();
		// Empties the Dropbox folder, clears AuthActivity.result and writes the PDF service URL
		// into default preferences, so each test starts unlinked.
		StandIns.start(app);
		// Runs each AsyncTask's background work inline on the calling thread, so its results are
		// ready once the main looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		db = AccountingDatabase.getInstance();
		company = db.getCurrentCompany();
	}

	/**
	 * A null intent becomes an explicit Intent for the type; idling after setup() runs work the
	 * activity posted while starting.
	 */
	private <T extends Activity> T start(Class<T> type, Intent intent) {
		T a = Robolectric.buildActivity(type, intent == null ? new Intent(app, type) : intent).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	/**
	 * Pops one entry from the shadow's queue of started activities, so two calls return two
	 * different starts; null when nothing was started.
	 */
	private static String started(Activity a) {
		Intent next = shadowOf(a).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/**
	 * A new RoboMenu each call, so item visibility reflects the activity's state at the moment of
	 * the call.
	 */
	private static Menu optionsMenu(Activity a) {
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		return menu;
	}

	/**
	 * queryNumEntries counts rows matching the where clause; a null clause counts every row.
	 */
	private static long count(SQLiteDatabase sql, String table, String where) {
		return DatabaseUtils.queryNumEntries(sql, table, where);
	}

	/** The manifest's launcher opens home with its three tabs on a freshly created database. */
	@Test
	public void launcherOpensHomeWithThreeTabs() throws Exception {
		// Restricting the query to this package means only the manifest's own launcher entries can
		// match.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
		assertEquals(1, found.size());
		String name = found.get(0).activityInfo.name;
		launch.setClassName(app, name);
		// Builds whatever class the manifest names and only afterwards checks that it is
		// HomeActivity.
		Activity home = start(Class.forName(name).asSubclass(Activity.class), launch);
		assertTrue(home instanceof HomeActivity);
		ActionBar ab = home.getActionBar();
		assertEquals(3, ab.getTabCount());
		assertEquals("INVOICES", ab.getTabAt(0).getText().toString());
		assertEquals("CUSTOMERS", ab.getTabAt(1).getText().toString());
		assertEquals("ITEMS", ab.getTabAt(2).getText().toString());
		assertEquals(0, ab.getSelectedNavigationIndex());
		// fragment() idles first and throws an AssertionError when no SalesRegisterFragment is
		// attached; a non-null view shows it was created.
		assertNotNull(fragment((HomeActivity) home, SalesRegisterFragment.class).getView());
		assertEquals(company.getName(), ab.getSubtitle().toString());
	}

	/** App start: BaseApplication seeds the database and sets up its helpers; no pks.txt, no key. */
	@Test
	public void applicationStartSeedsDatabaseAndHelpers() {
		SQLiteDatabase sql = db.getDatabase();
		assertEquals(1, count(sql, "company", "co_isdefault = 1"));
		assertEquals("My Company", company.getName());
		// Seeded status rows for this company, counted per st_cat value: six rows for 2, three for
		// 3.
		assertEquals(6, count(sql, "status", "st_cat = 2 and st_co = " + company.getId()));
		assertEquals(3, count(sql, "status", "st_cat = 3 and st_co = " + company.getId()));
		// The invoice print template must carry both text and data, not merely exist.
		assertEquals(1, count(sql, "tpl_print", "tp_rectype = 'invoice' and length(tp_text) > 0 and length(tp_data) > 0"));
		assertEquals(1, count(sql, "tpl_print", "tp_rectype = 'estimate'"));
		assertTrue(count(sql, "tpl_notes", null) > 0);

		BaseApplication base = (BaseApplication) app;
		assertNotNull(base.getTagMappings());
		assertNull(base.getPublicKey());
		assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("APP_MESSAGES"));
		assertTrue(ImageLoader.getInstance().isInited());
	}

	/** The 1-based "tab" extra picks the home tab; the upgrade block opens Up. */
	@Test
	public void tabExtraChoosesTabAndUpgradeOpensUp() {
		// The extra is 1-based: tab 3 selects index 2 (Items) and tab 2 selects index 1
		// (Customers).
		HomeActivity items = start(HomeActivity.class, new Intent(app, HomeActivity.class).putExtra("tab", 3));
		assertEquals(2, items.getActionBar().getSelectedNavigationIndex());
		assertNotNull(fragment(items, ItemListFragment.class).getView());
		HomeActivity customers = start(HomeActivity.class, new Intent(app, HomeActivity.class).putExtra("tab", 2));
		assertEquals(1, customers.getActionBar().getSelectedNavigationIndex());

		// The upgrade block's click must start Up; started() reads that start from the queue.
		customers.findViewById(R.id.block_upgrade).performClick();
		assertEquals(Up.class.getName(), started(customers));
	}

	/** The rating prompt counts launches and shows after 10 launches and 7 days. */
	@Test
	public void ratingPromptCountsLaunchesAndDays() {
		SharedPreferences rate = app.getSharedPreferences("RateThisApp", Context.MODE_PRIVATE);
		// The first launch sets the counter to 1 and shows no dialog.
		start(HomeActivity.class, null);
		assertEquals(1, rate.getInt("rta_launch_times", 0));
		assertNull(ShadowDialog.getLatestDialog());

		// Counter set to 8, so this start raises it to 9 while the install date is unchanged:
		// neither threshold is met and no prompt shows.
		rate.edit().putInt("rta_launch_times", 8).commit();
		start(HomeActivity.class, null);
		assertNull(ShadowDialog.getLatestDialog());
		// Moves the install date back 691,200,000 ms (8 days); the next start brings the counter
		// to 10, so both the launch and day thresholds are met.
		rate.edit().putLong("rta_install_date", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L).commit();
		start(HomeActivity.class, null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** onResume reloads the store, starts the purchase restore service and shows Recent only with records. */
	@Test
	public void resumeReloadsStoreRestoresPurchasesAndShowsRecent() {
		// The controller is kept so the test can drive pause and resume later.
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup();
		HomeActivity home = c.get();
		assertEquals(Startup.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
		Menu menu = optionsMenu(home);
		// Hidden while the company has no recent records.
		assertFalse(menu.findItem(R.id.menu_recent).isVisible());

		ContentValues v = new ContentValues();
		v.put("co_name", "Renamed Ltd");
		db.updateCompany(company.getId(), v);
		RecentItem.add(PreferenceManager.getDefaultSharedPreferences(app), new RecentItem("5", "customer", "Ann", "Customer", new Date()), company.getId());
		// Pausing and resuming re-runs onResume: the subtitle now shows the renamed company, and
		// Startup is started a second time (the first start was consumed above).
		c.pause().resume();
		assertEquals("Renamed Ltd", home.getActionBar().getSubtitle().toString());
		assertEquals(Startup.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
		menu = optionsMenu(home);
		assertTrue(menu.findItem(R.id.menu_recent).isVisible());
		// Selecting Recent, now visible because a record exists, must open RecentRecordsActivity.
		home.onOptionsItemSelected(menu.findItem(R.id.menu_recent));
		assertEquals(RecentRecordsActivity.class.getName(), started(home));
	}

	/** The texts a screen shows, its list rows and report page included, tags dropped. */
	private static String shown(View v) {
		// populateItems makes the ListView create its row views, so row texts become children the
		// recursion below can reach.
		if (v instanceof ListView) shadowOf((ListView) v).populateItems();
		String s = v instanceof TextView ? ((TextView) v).getText() + " " : "";
		// A WebView contributes the HTML of its last loadDataWithBaseURL call, which is how report
		// pages are shown.
		if (v instanceof WebView && shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null) s += shadowOf((WebView) v).getLastLoadDataWithBaseURL().data;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += " " + shown(((ViewGroup) v).getChildAt(i));
		// Tags become spaces and whitespace runs collapse, e.g. "<td>Ann</td><td>Lee</td>" becomes
		// " Ann Lee ".
		return s.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ");
	}

	/** A tap on the home icon returns to the Invoices tab and lists the screens home has no other way to. */
	@Test
	public void homeIconListsScreensAndOpensChosen() {
		ContentValues v = new ContentValues();
		v.put("en_co_id", company.getId());
		v.put("en_fname", "Ann");
		v.put("en_lname", "Lee");
		long invoice = db.insertTransaction(company, "invoice", db.insertEntity(company, v));
		// One line worth 100; with the 40 payment below this gives the expected 100.00 billed,
		// 40.00 paid and 60.00 due.
		db.addLineItem(company, invoice, "invoice", null, "Widget", "", db.computeLineAmounts(1, 100, false, false, 0, 0, 0, false, false, null, null, false, 1, false));
		db.updateTranSent(company, invoice, "invoice", true);
		db.insertPayment(company, invoice, 40, new Date(), "cash", "");
		// Starting on the Customers tab makes the return to index 0 after each tap observable.
		HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class).putExtra("tab", 2));
		// screens, labels and data are parallel arrays; an empty data entry always passes, since
		// every string contains "".
		Class<?>[] screens = {ReportsHomeActivity.class, BillingOptionsActivity.class, MyBackupsActivity.class,
				MyFilesActivity.class, HelpActivity.class, BillingReportActivity.class, BillingReportActivity.class,
				BillingReportActivity.class, ReportSalesActivity.class, ReportSalesActivity.class, ReportSalesActivity.class};
		String[] labels = {"Reports", "Settings", "My backups", "My files", "Help", "Balance due", "All uncollected",
				"Payments received", "Sales by year", "Customer aging", "Sales journal"};
		String[] data = {"", "", "", "", "", "Ann Lee 60.00", "Ann Lee 60.00", "Ann Lee CASH", "100.00 40.00 60.00",
				"Ann Lee 60.00", ""};
		for (int i = 0; i < screens.length; i++) {
			// the home icon's clickable container, as a tap reaches it
			((View) home.findViewById(android.R.id.home).getParent().getParent()).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(0, home.getActionBar().getSelectedNavigationIndex());
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			ListView list = dialog.getListView();
			// Every round the dialog lists all 11 entries, and item i is the one chosen.
			assertEquals(screens.length, list.getAdapter().getCount());
			assertEquals(labels[i], list.getAdapter().getItem(i).toString());
			shadowOf(list).performItemClick(i);
			ShadowLooper.idleMainLooper();
			Intent next = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			// The chosen screen is built from the very Intent home sent, so its extras pick which
			// report the shared class shows.
			Activity screen = start(screens[i].asSubclass(Activity.class), next);
			assertFalse(screen.isFinishing());
			// From index 5 on, each report's action bar title must equal its dialog label.
			if (i > 4) assertEquals(labels[i], screen.getActionBar().getTitle().toString());
			String texts = shown(screen.getWindow().getDecorView());
			// The failure message carries the collected texts for diagnosis.
			assertTrue(labels[i] + ": " + texts, texts.contains(data[i]));
		}
	}

	/** NewHomeActivity (explicit Intent): toolbar, three tabs, StartupTasks at start. */
	@Test
	public void newHomeShowsTabsAndRunsStartupTasks() {
		NewHomeActivity home = start(NewHomeActivity.class, null);
		TabLayout tabs = home.findViewById(R.id.tab_layout);
		assertEquals(3, tabs.getTabCount());
		assertEquals("INVOICE", tabs.getTabAt(0).getText().toString());
		assertEquals("CUSTOMER", tabs.getTabAt(1).getText().toString());
		assertEquals("ITEM", tabs.getTabAt(2).getText().toString());
		assertEquals(app.getString(R.string.app_name), home.getSupportActionBar().getTitle().toString());
		// SalesRegisterFragment is expected under the INVOICE tab, as in HomeActivity.
		assertNotNull(fragment(home, SalesRegisterFragment.class).getView());
		assertEquals(Startup.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
		// NewHomeActivity also counts launches; preferences start empty each test, so the count is
		// 1.
		assertEquals(1, app.getSharedPreferences("RateThisApp", Context.MODE_PRIVATE).getInt("rta_launch_times", 0));
	}

	/** MainActivity (explicit Intent) starts. */
	@Test
	public void mainActivityStarts() {
		MainActivity main = start(MainActivity.class, null);
		assertFalse(main.isFinishing());
	}

	/** Opening a customer and an invoice records them; Recent lists them newest first, opens one, clears. */
	@Test
	public void recentRecordsListOpenAndClear() {
		ContentValues v = new ContentValues();
		v.put("en_co_id", company.getId());
		v.put("en_fname", "Ann");
		v.put("en_lname", "Lee");
		long customer = db.insertEntity(company, v);
		long invoice = db.insertTransaction(company, "invoice", customer);

		// Opening each screen is what records it in Recent; the customer view gets both cid and id
		// extras.
		start(CustomerViewActivity.class, new Intent(app, CustomerViewActivity.class).putExtra("cid", customer).putExtra("id", customer));
		start(TransactionActivity.class, new Intent(app, TransactionActivity.class).putExtra("tid", invoice));

		RecentRecordsActivity recent = start(RecentRecordsActivity.class, null);
		ListView list = recent.findViewById(R.id.list);
		shadowOf(list).populateItems();
		assertEquals(2, list.getAdapter().getCount());
		// Newest first: the invoice, opened last, comes first as "Ann Lee : …", and the customer
		// row is exactly "Ann Lee".
		assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.text1)).getText().toString().startsWith("Ann Lee : "));
		assertEquals("Ann Lee", ((TextView) list.getChildAt(1).findViewById(R.id.text1)).getText().toString());
		// Row 1 is the customer: it reopens CustomerViewActivity with the same cid, and Recent
		// finishes itself.
		shadowOf(list).performItemClick(1);
		Intent open = shadowOf(recent).getNextStartedActivity();
		assertEquals(CustomerViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(customer, open.getLongExtra("cid", 0));
		assertTrue(recent.isFinishing());

		recent = start(RecentRecordsActivity.class, null);
		// Clear empties the company's stored list and closes the screen.
		recent.findViewById(R.id.btn_clear).performClick();
		assertTrue(RecentItem.load(PreferenceManager.getDefaultSharedPreferences(app), company.getId()).isEmpty());
		assertTrue(recent.isFinishing());
	}

	/** Help: the activity shows the index, menu home returns to it; the dialog shows its own page. */
	@Test
	public void helpShowsAssetPages() {
		HelpActivity help = start(HelpActivity.class, null);
		WebView web = help.findViewById(R.id.content);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<html"));
		String index = shadowOf(web).getLastLoadDataWithBaseURL().data;
		// Idling commits the dialog's fragment transaction so it can be found by its tag.
		HelpFragment.showHelp(help.getSupportFragmentManager(), HelpFragment.HelpPage.BILLING_OPTIONS);
		ShadowLooper.idleMainLooper();
		HelpFragment dialog = (HelpFragment) help.getSupportFragmentManager().findFragmentByTag("help_dialog");
		WebView page = dialog.getView().findViewById(R.id.content);
		String billing = shadowOf(page).getLastLoadDataWithBaseURL().data;
		assertFalse(billing.equals(index));
		// Pulls the href of the "Back to help" link; (?s) lets .* cross line breaks, and with no
		// match the whole page would remain.
		String back = billing.replaceAll("(?s).*<a href=\"([^\"]*)\">Back to help.*", "$1");
		// Resolving that href against the page's base URL must land on the help index asset.
		assertEquals("file:///android_asset/help/index.html",
				java.net.URI.create(shadowOf(page).getLastLoadDataWithBaseURL().baseUrl).resolve(back).toString());
		assertTrue(dialog.getDialog().isShowing());

		// The activity's home item reloads the index into its own WebView.
		shadowOf(help).clickMenuItem(R.id.menu_home);
		assertEquals(index, shadowOf(web).getLastLoadDataWithBaseURL().data);
	}

	/** CustomerListActivity and ProductListActivity open with their lists. */
	@Test
	public void listHostsOpenWithTheirLists() {
		ContentValues v = new ContentValues();
		v.put("en_co_id", company.getId());
		// en_name is set directly here, with no first and last name.
		v.put("en_name", "Ann Lee");
		db.insertEntity(company, v);
		CustomerListActivity customers = start(CustomerListActivity.class, null);
		TextView count = fragment(customers, CustomerListFragment.class).getView().findViewById(R.id.count);
		// One inserted customer, so the list's count reads "1 results".
		assertEquals("1 results", count.getText().toString());
		ProductListActivity items = start(ProductListActivity.class, null);
		assertNotNull(fragment(items, ItemListFragment.class).getView());
		assertEquals("Items", items.getActionBar().getTitle().toString());
	}
}
