/*
 * Robolectric tests of the sales reports: the dashboard reached from the home icon, the HTML
 * reports shown in a WebView with their links, script bridge and sorting, the spreadsheet preview
 * and email actions, the link router, and the balance-due, uncollected and payments lists with
 * their date filters. setUp calls reset, starts StandIns on the application and makes paused
 * AsyncTasks run inline, so report loading finishes within each call. data() then inserts one
 * item, two customers and two sent, part-paid invoices in the same quarter, using the database
 * calls the editor makes. Assertions read the page last loaded into the WebView or the visible
 * list rows.
 */
package com.obtanor.atworkseries;

import static com.obtanor.atworkseries.TestSupport.idle;
import static com.obtanor.atworkseries.TestSupport.open;
import static com.obtanor.atworkseries.TestSupport.reset;
import static com.obtanor.atworkseries.TestSupport.started;
import static com.obtanor.atworkseries.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.data.AccountingDatabase;

import com.echo.holographlibrary.Bar;
import com.echo.holographlibrary.BarGraph;
import com.obtanor.atworkseries.billing.CustomerViewActivity;
import com.obtanor.atworkseries.billing.report.ReportFilter;
import com.obtanor.atworkseries.billing.report.ReportRouterActivity;
import com.obtanor.atworkseries.billing.report.ReportSalesActivity;
import com.obtanor.atworkseries.billing.report.ReportsHomeActivity;
import com.obtanor.atworkseries.billing.ui.BillingReportActivity;
import com.obtanor.atworkseries.billing.ui.TransactionActivity;
import com.obtanor.atworkseries.data.Company;
import com.obtanor.atworkseries.data.LineItem;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.ui.DateTimeInputActivity;
import com.obtanor.atworkseries.ui.HomeActivity;
import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.utils.DateRange;

import de.mrapp.android.dialog.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The reports jobs. Ann's invoice of 100 (40 paid) is dated today; Bob's of 250 (100 paid)
 * is dated in the other month of the same quarter, and due ten days ago.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

	/**
	 * Scheme prefix of the links the report pages contain; tests tap or route them to follow a
	 * drill-down.
	 */
	private static final String LINK = "invoicereport://";

	private AccountingDatabase db;
	private Company company;
	/**
	 * Both calendars start at construction time; other is moved in setUp.
	 */
	private final Calendar today = Calendar.getInstance();
	private final Calendar other = Calendar.getInstance();
	private final int year = today.get(Calendar.YEAR);
	/**
	 * Calendar months run 0 to 11, so month 4 gives 4 / 3 + 1 = quarter 2.
	 */
	private final int quarter = today.get(Calendar.MONTH) / 3 + 1;
	private long ann, bob, annInvoice, bobInvoice;

	@Before
	public void setUp() throws Exception {
		reset(false);
		StandIns.start(RuntimeEnvironment.getApplication());
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		db = AccountingDatabase.getInstance();
		company = db.getCurrentCompany();
		// Moves other to a month in the same quarter: the quarter's first month (index % 3 == 0)
		// goes forward one, any other goes back one. Example: index 3 gives 4, index 2 gives 1.
		// Because a quarter never crosses a year end, both invoices share the year too.
		other.add(Calendar.MONTH, today.get(Calendar.MONTH) % 3 == 0 ? 1 : -1);
	}

	private long customer(String first, String last) {
		ContentValues v = new ContentValues();
		v.put("en_co_id", company.getId());
		v.put("en_fname", first);
		v.put("en_lname", last);
		return db.insertEntity(company, v);
	}

	/** As the editor does: header, a line, the dates dialog, marked sent, then a payment on that date. */
	private long invoice(long customerId, long itemId, double qty, double rate, Calendar date, int dueDaysAgo, double paid) {
		// The invoice totals follow from qty times rate here: 2 × 50 = 100 and 1 × 250 = 250.
		long id = db.insertTransaction(company, "invoice", customerId);
		LineItem line = db.computeLineAmounts(qty, rate, false, false, 0, 0, 0, false, false, null, null, false, 1, false);
		db.addLineItem(company, id, "invoice", itemId, "Widget", "", line);
		// The due date is today minus dueDaysAgo; 0 makes it due today, 10 makes it ten days past
		// due.
		Calendar due = Calendar.getInstance();
		due.add(Calendar.DATE, -dueDaysAgo);
		ContentValues v = new ContentValues();
		// Saving the header with its _id sets the invoice date and due date on the row just
		// inserted.
		v.put("_id", id);
		v.put("tran_type", "invoice");
		v.put("tran_en_id", customerId);
		v.put("tran_date", AppUtils.formatDateTime(date.getTime()));
		v.put("tran_duedate", AppUtils.formatDateTime(due.getTime()));
		db.saveEntity(company, v, null);
		db.updateTranSent(company, id, "invoice", true);
		// The payment carries the invoice date, so it falls in the same month. The balances are
		// therefore 100 − 40 = 60 and 250 − 100 = 150.
		db.insertPayment(company, id, paid, date.getTime(), "cash", "");
		return id;
	}

	private void data() {
		ContentValues item = new ContentValues();
		item.put("i_co_id", company.getId());
		item.put("i_name", "Widget");
		item.put("i_retailprice", "50");
		long widget = db.insertItem(company, item);
		ann = customer("Ann", "Lee");
		bob = customer("Bob", "Ray");
		annInvoice = invoice(ann, widget, 2, 50, today, 0, 40);
		bobInvoice = invoice(bob, widget, 1, 250, other, 10, 100);
	}

	private static String month(Calendar c) {
		// Gives the English month name in capitals, for example "MARCH", which is how the month
		// report rows are matched.
		return String.format(Locale.US, "%tB", c).toUpperCase(Locale.US);
	}

	/** A report the way AppUtils.openReport starts one. */
	private static ReportSalesActivity report(String type, String... extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ReportSalesActivity.class).putExtra("sales_type", type);
		// Extras are taken as key and value pairs; an odd count makes extras[k + 1] throw.
		for (int k = 0; k < extras.length; k += 2) {
			i.putExtra(extras[k], extras[k + 1]);
		}
		return open(ReportSalesActivity.class, i);
	}

	/** The page the WebView was last given, tags dropped: the cells separated by single spaces. */
	private static String page(ReportSalesActivity a) {
		WebView web = a.findViewById(R.id.rpt_view);
		// Turning every tag into a space and then collapsing whitespace leaves the cells separated
		// by single spaces, so a whole table row can be matched as one string.
		return shadowOf(web).getLastLoadDataWithBaseURL().data.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ");
	}

	/** A tap on a link in the page, handed to the report's WebViewClient. */
	private static boolean tap(ReportSalesActivity a, String url) {
		WebView web = a.findViewById(R.id.rpt_view);
		// No real page navigation happens here, so the client is called directly; idle then runs
		// what the handler posted, such as starting the next report.
		boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		idle();
		return handled;
	}

	/** The object the page's script reaches as "Android". */
	private static ReportSalesActivity.JsBridge bridge(ReportSalesActivity a) {
		WebView web = a.findViewById(R.id.rpt_view);
		return (ReportSalesActivity.JsBridge) shadowOf(web).getJavascriptInterface("Android");
	}

	private static Menu menu(Activity a) {
		// A fresh menu is filled by the activity's own onCreateOptionsMenu, so items can be found
		// and passed to onOptionsItemSelected.
		Menu m = new MenuBuilder(a);
		a.onCreateOptionsMenu(m);
		return m;
	}

	private static ArrayList<String> rows(ListView list, int... ids) {
		shadowOf(list).populateItems();
		ArrayList<String> rows = new ArrayList<String>();
		// Starts after the header views, so only data rows are read; each row joins the texts of
		// the given ids with single spaces.
		for (int i = list.getHeaderViewsCount(); i < list.getChildCount(); i++) {
			StringBuilder row = new StringBuilder();
			for (int id : ids) {
				row.append(row.length() > 0 ? " " : "").append(text(list.getChildAt(i), id));
			}
			rows.add(row.toString());
		}
		return rows;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void dashboardFromHomeIcon() throws Exception {
		data();
		HomeActivity home = open(HomeActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		// The home icon opens a list dialog; its first entry leads to the dashboard.
		shadowOf(home).clickMenuItem(android.R.id.home);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		ReportsHomeActivity dash = open(home, ReportsHomeActivity.class);
		Fragment pane = dash.getSupportFragmentManager().findFragmentByTag("single_pane");
		FragmentManager parts = pane.getChildFragmentManager();

		// one bar a month, labelled with that month's sales
		BarGraph graph = pane.getView().findViewById(R.id.bargraph);
		// The graph's bars and click listener are private fields, so they are read by reflection.
		Field bars = BarGraph.class.getDeclaredField("bars");
		bars.setAccessible(true);
		ArrayList<Bar> months = (ArrayList<Bar>) bars.get(graph);
		// One bar per month, indexed 0 to 11, so each invoice's month index picks its bar: 100.00
		// for today's and 250.00 for the other month's.
		assertEquals(12, months.size());
		assertTrue(months.get(today.get(Calendar.MONTH)).getValueString().endsWith("100.00"));
		assertTrue(months.get(other.get(Calendar.MONTH)).getValueString().endsWith("250.00"));
		Field listener = BarGraph.class.getDeclaredField("listener");
		listener.setAccessible(true);
		((BarGraph.OnBarClickedListener) listener.get(graph)).onClick(today.get(Calendar.MONTH));
		Intent byMonth = started(dash, ReportSalesActivity.class);
		assertEquals("sales_by_month", byMonth.getStringExtra("sales_type"));
		assertEquals("" + year, byMonth.getStringExtra("year"));

		View card = parts.findFragmentById(R.id.fragment_2).getView().findViewWithTag("quarter_" + quarter);
		// Both invoices are in this quarter, so its card totals 100 + 250 = 350.00.
		assertEquals("350.00", ((TextView) card.findViewWithTag("quarter_total")).getText().toString());
		card.performClick();
		assertEquals("" + quarter, started(dash, ReportSalesActivity.class).getStringExtra("quarter"));

		Fragment customers = parts.findFragmentById(R.id.fragment_3);
		ViewGroup top = customers.getView().findViewById(R.id.content_block);
		// The top-customers block lists the larger total first: 250.00 before 100.00.
		assertEquals(2, top.getChildCount());
		assertEquals("Bob Ray 250.00", text(top.getChildAt(0), R.id.name) + " " + text(top.getChildAt(0), R.id.value));
		assertEquals("Ann Lee 100.00", text(top.getChildAt(1), R.id.name) + " " + text(top.getChildAt(1), R.id.value));
		top.performClick();
		assertEquals("sales_by_customer", started(dash, ReportSalesActivity.class).getStringExtra("sales_type"));

		ViewGroup items = parts.findFragmentById(R.id.fragment_4).getView().findViewById(R.id.content_block);
		assertEquals("Widget 350.00", text(items.getChildAt(0), R.id.name) + " " + text(items.getChildAt(0), R.id.value));
		items.performClick();
		assertEquals("sales_by_item", started(dash, ReportSalesActivity.class).getStringExtra("sales_type"));

		// the filter dialog's period (This month) and count reach the list
		customers.getView().findViewById(R.id.filter_btn).performClick();
		idle();
		AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
		((Spinner) filter.findViewById(R.id.datefilter_spinner)).setSelection(0);
		filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The other month's invoice falls outside the chosen period, so only today's customer
		// remains.
		assertEquals(1, top.getChildCount());
		assertEquals("Ann Lee", text(top.getChildAt(0), R.id.name));

		Menu menu = menu(dash);
		// The first menu item's submenu starts with the current year; choosing it puts that year
		// in the action bar subtitle.
		assertEquals("" + year, menu.getItem(0).getSubMenu().getItem(0).getTitle().toString());
		dash.onOptionsItemSelected(menu.getItem(0).getSubMenu().getItem(0));
		idle();
		assertEquals("" + year, dash.getActionBar().getSubtitle().toString());
	}

	@Test
	public void htmlReportsByYearQuarterMonthWithSortAndDrillDown() {
		data();
		ReportSalesActivity byYear = report("sales_by_year");
		// payments come from acct_trans (getPaymentTotals)
		assertTrue(page(byYear), page(byYear).contains(year + " 350.00 140.00 210.00 0.00 2 Total 350.00 140.00 210.00"));

		// The client returns true when it consumes the link, and the next report is opened from
		// the intent it started.
		assertTrue(tap(byYear, LINK + "reportlinks?TO_QUARTERSALES|" + year));
		ReportSalesActivity byQuarter = open(byYear, ReportSalesActivity.class);
		assertTrue(page(byQuarter).contains("Q" + quarter + " 350.00 140.00 210.00 0.00 2"));

		assertTrue(tap(byQuarter, LINK + "reportlinks?TO_MONTHSALES|" + quarter + "|" + year));
		ReportSalesActivity byMonth = open(byQuarter, ReportSalesActivity.class);
		String months = page(byMonth);
		// Each month row carries only its own invoice: 250/100/150 for the other month and
		// 100/40/60 for today's.
		assertTrue(months, months.contains(month(other) + " 250.00 100.00 150.00 0.00 1"));
		assertTrue(months.contains(month(today) + " 100.00 40.00 60.00 0.00 1"));
		assertTrue(months.contains("Total 350.00 140.00 210.00 0.00 2"));

		// sort: the header's Android.sort by sales descending, then its link sorts ascending
		bridge(byMonth).sort("totalamt", "desc");
		idle();
		// A descending sort by sales puts the 250.00 month before the 100.00 month.
		assertTrue(page(byMonth).indexOf(month(other)) < page(byMonth).indexOf(month(today)));
		WebView web = byMonth.findViewById(R.id.rpt_view);
		// The redrawn page carries the link for the current sort state; tapping it reverses the
		// order.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("SORTCOLUMN|totalamt|desc"));
		assertTrue(tap(byMonth, LINK + "reportlinks?SORTCOLUMN|totalamt|desc"));
		assertTrue(page(byMonth).indexOf(month(today)) < page(byMonth).indexOf(month(other)));

		// a standard-report link goes out as a VIEW intent that the router takes
		assertTrue(tap(byMonth, LINK + "standardreport?type=sales_journal&year=" + year + "&month=1"));
		// Resolving the recorded VIEW intent through the package manager confirms that the
		// manifest sends these links to the router.
		Intent view = shadowOf(byMonth).getNextStartedActivity();
		assertEquals(ReportRouterActivity.class.getName(),
				byMonth.getPackageManager().resolveActivity(view, 0).activityInfo.name);

		// Year submenu: the same report for the chosen year
		Menu menu = menu(byMonth);
		// Year items use the year number as their menu id; choosing one starts the same report
		// type and finishes this one.
		byMonth.onOptionsItemSelected(menu.findItem(year));
		Intent again = started(byMonth, ReportSalesActivity.class);
		assertEquals("sales_by_month", again.getStringExtra("sales_type"));
		assertTrue(byMonth.isFinishing());
	}

	@Test
	public void agingAndCustomerReportsWithJsBridge() throws Exception {
		data();
		ReportSalesActivity aging = report("customer_aging");
		String rows = page(aging);
		// Each row starts with the open balance. The 150.00 due ten days ago sits in a later
		// column than the 60.00 due today, and the total row adds them to 210.00.
		assertTrue(rows, rows.contains("Bob Ray 150.00 0.00 150.00 0.00 0.00 0.00 Ann Lee 60.00 60.00 0.00 0.00 0.00 0.00"));
		assertTrue(rows.contains("Total (2) 210.00 60.00 150.00 0.00 0.00 0.00"));

		// the period prefixes are blanked (decision 8): the by-customer report resolves to today only
		ReportSalesActivity byCustomer = report("sales_by_customer", "year", "" + year);
		// Only today's customer appears, so the total counts one customer.
		assertTrue(page(byCustomer).contains("Ann Lee 100.00 40.00 60.00 0.00 1 Total (1)"));

		ReportSalesActivity.JsBridge android = bridge(byCustomer);
		// The bridge takes ids and periods as strings, as a page script would pass them; each call
		// starts the matching screen with the id as a long or string extra.
		android.showCustomer("" + ann);
		assertEquals(ann, started(byCustomer, CustomerViewActivity.class).getLongExtra("cid", 0));
		android.showSale("" + bobInvoice);
		assertEquals(bobInvoice, started(byCustomer, TransactionActivity.class).getLongExtra("tid", 0));
		android.showMonths("" + quarter, "" + year);
		assertEquals("" + quarter, started(byCustomer, ReportSalesActivity.class).getStringExtra("quarter"));
		android.showQuarterSales("" + year);
		assertEquals("sales_by_quarter", started(byCustomer, ReportSalesActivity.class).getStringExtra("sales_type"));
		// The link form of opening a record starts the same editor as showSale.
		tap(byCustomer, LINK + "reportlinks?TO_RECORD|" + annInvoice);
		assertEquals(annInvoice, started(byCustomer, TransactionActivity.class).getLongExtra("tid", 0));
		// An empty sort direction still renders the report with its rows.
		android.sort("totalamt", "");
		idle();
		assertTrue(page(byCustomer).contains("Ann Lee 100.00"));
	}

	@Test
	public void spreadsheetPreviewAndEmail() {
		data();
		// With a company email stored, the email action addresses the report to it.
		ContentValues email = new ContentValues();
		email.put("co_email", "me@example.com");
		db.updateCompany(company.getId(), email);
		ReportSalesActivity byMonth = report("sales_by_month", "year", "" + year);
		Menu menu = menu(byMonth);
		// This item starts a chooser wrapping a VIEW of the spreadsheet file written under the
		// reports directory.
		byMonth.onOptionsItemSelected(menu.findItem(13));
		idle();
		Intent chooser = shadowOf(byMonth).getNextStartedActivity();
		Intent preview = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, preview.getAction());
		assertEquals("application/vnd.ms-excel", preview.getType());
		assertTrue(preview.getData().getPath().contains("/reports/sales_by_month"));

		byMonth.onOptionsItemSelected(menu.findItem(14));
		idle();
		Intent mail = shadowOf(byMonth).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("me@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Report: Sales by month"));
		// The email attaches the same file URI the preview opened.
		assertEquals(preview.getData(), mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void routerLinksOpenReportsAndTheSalesRegister() {
		data();
		// The router turns the link's query into extras for the sales report and finishes itself.
		Activity router = open(ReportRouterActivity.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse(LINK + "standardreport?type=sales_by_month&year=" + year + "&quarter=" + quarter)));
		Intent byMonth = started(router, ReportSalesActivity.class);
		assertEquals("" + quarter, byMonth.getStringExtra("quarter"));
		assertTrue(router.isFinishing());

		router = open(ReportRouterActivity.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse(LINK + "standardreport?type=sales_by_quarter&year=" + year)));
		assertEquals("sales_by_quarter", started(router, ReportSalesActivity.class).getStringExtra("sales_type"));

		// the month report's journal link: that month's invoices in the sales register
		router = open(ReportRouterActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(LINK
				+ "standardreport?type=sales_journal&year=" + other.get(Calendar.YEAR) + "&month=" + (other.get(Calendar.MONTH) + 1))));
		BillingReportActivity register = open(router, BillingReportActivity.class);
		assertEquals("1 results", text(register.getWindow().getDecorView(), R.id.count));
		assertEquals("250.00", text(register.getWindow().getDecorView(), R.id.total_amount));

		// the aging report's link: the customer's unpaid invoices of any date
		router = open(ReportRouterActivity.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse(LINK + "standardreport?type=sales_journal&customer=" + ann + "&referrer=customer_aging")));
		Intent aging = started(router, BillingReportActivity.class);
		ReportFilter filter = new ReportFilter(aging.getStringExtra("reportfilter"));
		assertEquals(DateRange.all, filter.getDateFilterText());
		assertEquals("" + ann, filter.getCustomerIdsString());
		register = open(BillingReportActivity.class, aging);
		assertEquals("1 results", text(register.getWindow().getDecorView(), R.id.count));
	}

	/**
	 * The report type goes in as an enum extra and the filter as its JSON form, which is how these
	 * tests open the report.
	 */
	private BillingReportActivity billingReport(BillingReportActivity.ReportType type, ReportFilter filter) {
		return open(BillingReportActivity.class, new Intent(RuntimeEnvironment.getApplication(), BillingReportActivity.class)
				.putExtra("reporttype", type).putExtra("reportfilter", filter.toJson()));
	}

	@Test
	public void balanceDueGoToCustomerAndAcceptPayment() {
		data();
		// The unpaid filter is widened to all dates, so both invoices count. Rows are ordered by
		// amount due, 150.00 then 60.00, and total 210.00.
		ReportFilter unpaid = ReportFilter.createUnpaidInvoiceFilter(company.getId());
		unpaid.setDateFilterText(DateRange.all);
		BillingReportActivity due = billingReport(BillingReportActivity.ReportType.BALANCE_DUE, unpaid);
		ListView list = due.findViewById(R.id.list);
		assertEquals("[Bob Ray 150.00, Ann Lee 60.00]", rows(list, R.id.customer_name, R.id.total_due).toString());
		assertEquals("210.00", text(due.getWindow().getDecorView(), R.id.total_amount));

		// Position 1 is the first row after the list header, the customer owing 150.00.
		shadowOf(list).performItemClick(1);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_goto_customer));
		assertEquals(bob, started(due, CustomerViewActivity.class).getLongExtra("cid", 0));

		// The cursor shown before the payment is kept so the test can check it was closed when the
		// list reloaded.
		Cursor shown = ((CursorAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getCursor();
		shadowOf(list).performItemClick(1);
		popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_accept_payment));
		idle();
		// The payment dialog lists the customer's open invoices; the first is selected and saved,
		// then the confirmation's positive button applies the payment.
		DialogFragment pay = (DialogFragment) due.getSupportFragmentManager().findFragmentByTag("payment_dialog");
		View payView = pay.getView();
		ListView open = payView.findViewById(R.id.list);
		shadowOf(open).populateItems();
		open.getChildAt(0).findViewById(R.id.block_invoice).performClick();
		payView.findViewById(R.id.btn_save).performClick();
		payView.findViewById(R.id.btn_save).performClick();
		((MaterialDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The 150.00 is paid off, so only the 60.00 customer remains.
		assertEquals("[Ann Lee 60.00]", rows(list, R.id.customer_name, R.id.total_due).toString());
		assertTrue(shown.isClosed());

		// The uncollected report hides the date filter and totals only the remaining 60.00.
		BillingReportActivity uncollected = billingReport(BillingReportActivity.ReportType.UNCOLLECTED, unpaid);
		assertEquals(View.GONE, uncollected.findViewById(R.id.block_filter_date).getVisibility());
		assertEquals("60.00", text(uncollected.getWindow().getDecorView(), R.id.total_amount));
		// restored from its saved state, as after the system ended the app, it still hides the date filter
		Bundle saved = new Bundle();
		// One instance writes its state into saved, and a second is built from the same intent and
		// restored from that bundle.
		Robolectric.buildActivity(BillingReportActivity.class, uncollected.getIntent()).setup().saveInstanceState(saved);
		uncollected = Robolectric.buildActivity(BillingReportActivity.class, uncollected.getIntent()).setup(saved).get();
		assertEquals(View.GONE, uncollected.findViewById(R.id.block_filter_date).getVisibility());
	}

	@Test
	public void paymentsReceivedRowOpensPaymentEditor() {
		data();
		BillingReportActivity pays = billingReport(BillingReportActivity.ReportType.PAYMENTS, ReportFilter.createDefaultFilter(company.getId()));
		ListView list = pays.findViewById(R.id.list);
		// Each row shows the payer and amount; the total is 40 + 100 = 140.00.
		assertEquals("[Ann Lee 40.00, Bob Ray 100.00]", rows(list, R.id.text1, R.id.amount1).toString());
		assertEquals("140.00", text(pays.getWindow().getDecorView(), R.id.total_amount));

		// Position 2 is the second data row, the 100 payment, so the editor opens with that
		// amount.
		shadowOf(list).performItemClick(2);
		idle();
		Fragment editor = pays.getSupportFragmentManager().findFragmentByTag("edit_payment");
		assertTrue(text(editor.getView(), R.id.pay_amount).startsWith("100"));
	}

	@Test
	public void reportHeaderDatePresetsAndCustomRange() {
		data();
		BillingReportActivity pays = billingReport(BillingReportActivity.ReportType.PAYMENTS, ReportFilter.createDefaultFilter(company.getId()));
		ListView list = pays.findViewById(R.id.list);
		Spinner presets = pays.findViewById(R.id.filter_date);
		// The default filter starts with All selected.
		assertEquals(pays.getString(R.string.all), presets.getSelectedItem());

		presets.setSelection(7); // This month
		idle();
		// Only today's 40.00 payment falls in this month.
		assertEquals("[40.00]", rows(list, R.id.amount1).toString());
		assertFalse(pays.getActionBar().getSubtitle().toString().isEmpty());

		// Other dates: DateTimeInputActivity, from the first to the last day of the other month
		pays.findViewById(R.id.btn_pick_date).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(pays).getNextStartedActivityForResult();
		assertEquals(DateTimeInputActivity.class.getName(), asked.intent.getComponent().getClassName());
		DateTimeInputActivity input = open(DateTimeInputActivity.class, asked.intent);
		pickDate(input, R.id.block_from_date, 1);
		// getActualMaximum gives the last day of the other month, for example 28 or 29 for
		// February, so the range covers the whole month.
		pickDate(input, R.id.block_to_date, other.getActualMaximum(Calendar.DAY_OF_MONTH));
		input.findViewById(R.id.btn_save).performClick();
		assertTrue(input.isFinishing());
		// The editor's result is handed back by hand. Only the other month's 100.00 payment
		// remains, and the preset spinner shows Other.
		shadowOf(pays).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(input).getResultIntent());
		idle();
		assertEquals("[100.00]", rows(list, R.id.amount1).toString());
		assertEquals(pays.getString(R.string.other), presets.getSelectedItem());
	}

	/**
	 * Opens the date block and sets the date through TestSupport with the other month's year and
	 * 0-based month.
	 */
	private void pickDate(FragmentActivity input, int block, int day) {
		input.findViewById(block).performClick();
		idle();
		TestSupport.pickDate(other.get(Calendar.YEAR), other.get(Calendar.MONTH), day);
	}
}
