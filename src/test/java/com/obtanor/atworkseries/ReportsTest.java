package com.obtanor.atworkseries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.widget.ListView;
import com.obtanor.atworkseries.billing.ui.BillingReportActivity;
import org.robolectric.fakes.RoboMenu;
import androidx.appcompat.view.menu.MenuBuilder;
import com.obtanor.atworkseries.billing.report.ReportFilter;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import com.echo.holographlibrary.Bar;
import com.echo.holographlibrary.BarGraph;
import com.obtanor.atworkseries.ui.HomeActivity;
import org.robolectric.shadows.ShadowDialog;
import java.lang.reflect.Field;
import java.util.ArrayList;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.data.AccountingDatabase;
import app.data.AppDatabaseHelper;

import com.obtanor.atworkseries.billing.report.ReportSalesActivity;
import com.obtanor.atworkseries.billing.report.ReportsHomeActivity;
import com.obtanor.atworkseries.data.Company;
import com.obtanor.atworkseries.data.LineItem;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;

/** Issue 11: the reports jobs, with invoices and payments in this month and the month before. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

	private AccountingDatabase db;
	private Company company;

	@Before
	public void setUp() throws Exception {
		// A fresh database per test: the data layer keeps its instance in a static field.
		Field instance = AccountingDatabase.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		AccountingDatabase.init(new AppDatabaseHelper(RuntimeEnvironment.getApplication()));
		StandIns.start(RuntimeEnvironment.getApplication());
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		db = AccountingDatabase.getInstance();
		company = db.getCurrentCompany();
	}

	private long customer(String first, String last) {
		ContentValues v = new ContentValues();
		v.put("en_co_id", company.getId());
		v.put("en_fname", first);
		v.put("en_lname", last);
		return db.insertEntity(company, v);
	}

	/** An invoice the way the editor makes one: header, one line, its date, then a payment. */
	private long invoice(long customerId, long itemId, double qty, double rate, int monthsBack, double paid) {
		long id = db.insertTransaction(company, "invoice", customerId);
		LineItem line = db.computeLineAmounts(qty, rate, false, false, 0, 0, 0, false, false, null, null, false, 1, false);
		db.addLineItem(company, id, "invoice", itemId, "Widget", "", line);
		Calendar date = Calendar.getInstance();
		date.add(Calendar.MONTH, -monthsBack);
		ContentValues v = new ContentValues();
		v.put("_id", id);
		v.put("tran_co_id", company.getId());
		v.put("tran_date", AppUtils.formatDateTime(date.getTime()));
		db.updateRecord(company, v, false);
		db.updateTranSent(company, id, "invoice", true);
		if (paid > 0) {
			db.insertPayment(company, id, paid, date.getTime(), "cash", "");
		}
		return id;
	}

	private void data() {
		ContentValues item = new ContentValues();
		item.put("i_co_id", company.getId());
		item.put("i_name", "Widget");
		item.put("i_retailprice", "50");
		long widget = db.insertItem(company, item);
		invoice(customer("Ann", "Lee"), widget, 2, 50, 0, 40);
		invoice(customer("Bob", "Ray"), widget, 1, 250, 1, 100);
	}

	private String page(Intent intent) {
		ReportSalesActivity a = Robolectric.buildActivity(ReportSalesActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		WebView web = a.findViewById(R.id.rpt_view);
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	private static void idle() {
		ShadowLooper.idleMainLooper();
	}

	private static Intent started(Activity from, Class<?> screen) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void dashboardFromHomeIcon() throws Exception {
		data();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idle();
		shadowOf(home).clickMenuItem(android.R.id.home);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		ReportsHomeActivity dash = Robolectric.buildActivity(ReportsHomeActivity.class, started(home, ReportsHomeActivity.class)).setup().get();
		idle();
		Fragment pane = dash.getSupportFragmentManager().findFragmentByTag("single_pane");
		FragmentManager children = pane.getChildFragmentManager();
		int month = Calendar.getInstance().get(Calendar.MONTH);

		BarGraph graph = pane.getView().findViewById(R.id.bargraph);
		Field field = BarGraph.class.getDeclaredField("bars");
		field.setAccessible(true);
		ArrayList<Bar> bars = (ArrayList<Bar>) field.get(graph);
		System.out.println("BARS " + bars.get(month).getValueString() + " " + bars.get(month - 1).getValueString() + " " + bars.get(month).getName());
		System.out.println("TITLE " + dash.getActionBar().getTitle() + " / " + dash.getActionBar().getSubtitle());

		View quarters = children.findFragmentById(R.id.fragment_2).getView();
		View q4 = quarters.findViewWithTag("quarter_4");
		System.out.println("Q4 " + ((TextView) q4.findViewWithTag("quarter_total")).getText() + " " + ((TextView) q4.findViewWithTag("quarter_title")).getText());

		ViewGroup top = children.findFragmentById(R.id.fragment_3).getView().findViewById(R.id.content_block);
		for (int i = 0; i < top.getChildCount(); i++) System.out.println("TOPC " + text(top.getChildAt(i), R.id.name) + " " + text(top.getChildAt(i), R.id.value));
		ViewGroup items = children.findFragmentById(R.id.fragment_4).getView().findViewById(R.id.content_block);
		for (int i = 0; i < items.getChildCount(); i++) System.out.println("TOPI " + text(items.getChildAt(i), R.id.name) + " " + text(items.getChildAt(i), R.id.value));

		Field lf = BarGraph.class.getDeclaredField("listener");
		lf.setAccessible(true);
		((BarGraph.OnBarClickedListener) lf.get(graph)).onClick(month);
		Intent byMonth = started(dash, ReportSalesActivity.class);
		System.out.println("BAR-> " + byMonth.getExtras());
		q4.performClick();
		System.out.println("Q4-> " + started(dash, ReportSalesActivity.class).getExtras());
		top.performClick();
		System.out.println("TOPC-> " + started(dash, ReportSalesActivity.class).getExtras());
		items.performClick();
		System.out.println("TOPI-> " + started(dash, ReportSalesActivity.class).getExtras());

		children.findFragmentById(R.id.fragment_3).getView().findViewById(R.id.filter_btn).performClick();
		idle();
		AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
		((Spinner) filter.findViewById(R.id.datefilter_spinner)).setSelection(0);
		((Spinner) filter.findViewById(R.id.maxnumber_spinner)).setSelection(0);
		filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		for (int i = 0; i < top.getChildCount(); i++) System.out.println("TOPC2 " + text(top.getChildAt(i), R.id.name) + " " + text(top.getChildAt(i), R.id.value));

		Menu menu = new RoboMenu(dash);
		dash.onCreateOptionsMenu(menu);
		System.out.println("MENU " + menu.getItem(0).getSubMenu().getItem(0).getTitle());
		dash.onOptionsItemSelected(menu.getItem(0).getSubMenu().getItem(0));
		idle();
		System.out.println("TITLE2 " + dash.getActionBar().getSubtitle());
	}

	private BillingReportActivity billingReport(BillingReportActivity.ReportType type, ReportFilter filter) {
		BillingReportActivity a = Robolectric.buildActivity(BillingReportActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), BillingReportActivity.class).putExtra("reporttype", type)
						.putExtra("reportfilter", filter.toJson())).setup().get();
		idle();
		return a;
	}

	@Test
	public void explore2() throws Exception {
		data();
		BillingReportActivity due = billingReport(BillingReportActivity.ReportType.BALANCE_DUE, ReportFilter.createUnpaidInvoiceFilter(company.getId()));
		ListView list = due.findViewById(R.id.list);
		shadowOf(list).populateItems();
		System.out.println("DUE count " + list.getCount() + " total " + text(due.getWindow().getDecorView(), R.id.total_amount) + " title " + due.getActionBar().getTitle() + " / " + due.getActionBar().getSubtitle());
		for (int i = 0; i < list.getChildCount(); i++) {
			View r = list.getChildAt(i);
			if (r.findViewById(R.id.customer_name) != null) System.out.println("DUE " + text(r, R.id.customer_name) + " " + text(r, R.id.total_due));
		}
		BillingReportActivity pays = billingReport(BillingReportActivity.ReportType.PAYMENTS, ReportFilter.createDefaultFilter(company.getId()));
		list = pays.findViewById(R.id.list);
		shadowOf(list).populateItems();
		System.out.println("PAY count " + list.getCount() + " total " + text(pays.getWindow().getDecorView(), R.id.total_amount) + " sub " + pays.getActionBar().getSubtitle());
		for (int i = 0; i < list.getChildCount(); i++) {
			View r = list.getChildAt(i);
			if (r.findViewById(R.id.amount1) != null) System.out.println("PAY " + text(r, R.id.text1) + " " + text(r, R.id.text2) + " " + text(r, R.id.text3) + " " + text(r, R.id.amount1));
		}
		Spinner sp = pays.findViewById(R.id.filter_date);
		System.out.println("SPINNER " + sp.getSelectedItem());
	}

	@Test
	public void explore3() throws Exception {
		data();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ReportSalesActivity.class).putExtra("sales_type", "sales_by_month");
		ReportSalesActivity a = Robolectric.buildActivity(ReportSalesActivity.class, i).setup().get();
		idle();
		Menu menu = new MenuBuilder(a);
		a.onCreateOptionsMenu(menu);
		a.onOptionsItemSelected(menu.findItem(13));
		idle();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		System.out.println("PREVIEW " + chooser + " " + chooser.getExtras());
		Intent v = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		System.out.println("PREVIEW " + v + " " + v.getData());
		a.onOptionsItemSelected(menu.findItem(14));
		idle();
		Intent mail = shadowOf(a).getNextStartedActivity();
		System.out.println("MAIL " + mail + " " + mail.getExtras());
		java.io.File dir = AppUtils.getReportsDirectory(a, company.getId());
		for (java.io.File f : dir.listFiles()) System.out.println("FILE " + f + " " + f.length());
	}

	@Test
	public void explore() {
		data();
		for (String t : new String[]{"sales_by_year", "sales_by_quarter", "sales_by_month", "sales_by_customer", "customer_aging", "sales_journal"}) {
			Intent i = new Intent(RuntimeEnvironment.getApplication(), ReportSalesActivity.class).putExtra("sales_type", t);
			try {
				System.out.println("==== " + t + "\n" + page(i));
			} catch (Throwable e) {
				System.out.println("==== " + t + " FAILED");
				e.printStackTrace(System.out);
			}
		}
	}
}
