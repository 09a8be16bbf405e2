/*
 * Robolectric tests cover the invoice and estimate screens (register, editor, line editor,
 * payments, conversions, signature) and the AccountingDatabase calculations behind them. Helpers
 * such as customer, item, tran and line seed rows directly into the database. Screens are then
 * built with Robolectric and driven by clicks, popup-menu listeners and dialog fragments found by
 * tag. Results are read back through SQL helpers (only, str, col, status, amount). Tests that seed
 * data after setUp rebuild HomeActivity so its register loads the new rows. Statuses are compared
 * as raw integers, and each test ties a value to the step that set it.
 */
package com.obtanor.atworkseries;

import static com.obtanor.atworkseries.TestSupport.choose;
import static com.obtanor.atworkseries.TestSupport.click;
import static com.obtanor.atworkseries.TestSupport.idle;
import static com.obtanor.atworkseries.TestSupport.pickDate;
import static com.obtanor.atworkseries.TestSupport.positive;
import static com.obtanor.atworkseries.TestSupport.press;
import static com.obtanor.atworkseries.TestSupport.reset;
import static com.obtanor.atworkseries.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.obtanor.atworkseries.billing.CustomerViewActivity;
import com.obtanor.atworkseries.billing.ui.GetSignatureActivity;
import com.obtanor.atworkseries.billing.ui.TransactionActivity;
import com.obtanor.atworkseries.data.Company;
import com.obtanor.atworkseries.data.Customer;
import com.obtanor.atworkseries.data.LineItem;
import com.obtanor.atworkseries.fingerpaint.FingerPaintDialog;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.ui.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Calendar;

import app.data.AccountingDatabase;

/** The invoices and estimates jobs, and the data-layer tests they rest on. */
@RunWith(RobolectricTestRunner.class)
public class InvoicesTest {

	/**
	 * Both are cached in setUp. co is the company current at that moment and is reloaded in tests
	 * that change its numbering.
	 */
	private AccountingDatabase db;
	private Company co;
	/**
	 * Replaced by a freshly built HomeActivity in tests that seed rows after setUp.
	 */
	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		reset(false);
		// AsyncTask work runs on the calling thread, so loads done in tasks finish before the next
		// idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		StandIns.start(RuntimeEnvironment.getApplication());
		// Home is built before db and co are read, and co is whichever company is current once it
		// is up.
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idle();
		db = AccountingDatabase.getInstance();
		co = db.getCurrentCompany();
	}

	// ---- helpers ----

	private static boolean checked(View v) {
		// Casts to CompoundButton. click returns the clicked view, so callers can write
		// checked(click(...)) in one expression.
		return ((android.widget.CompoundButton) v).isChecked();
	}

	private static void type(View root, int id, String s) {
		((TextView) root.findViewById(id)).setText(s);
		// Idling after setText lets work posted by text watchers, such as recomputed line amounts,
		// run before the caller reads it.
		idle();
	}

	private static View dialog(FragmentActivity a, String tag) {
		// Idles first so a pending fragment transaction that shows the dialog gets committed, or
		// findFragmentByTag would miss it. The assert names the missing tag.
		idle();
		DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, f);
		return f.getDialog().getWindow().getDecorView();
	}

	private static String message() {
		// The latest dialog must be an AbstractMaterialDialog.
		return ((de.mrapp.android.dialog.AbstractMaterialDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	private static void done(FragmentActivity a, String tag) {
		// Presses the positive button of the dialog held by the fragment with this tag.
		press(((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog(), DialogInterface.BUTTON_POSITIVE);
	}

	private static void popup(int id) {
		// Calls the latest popup's listener directly with the item, then idles so the reaction
		// runs.
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(id));
		idle();
	}

	private static ListView list(View root) {
		ListView l = root.findViewById(R.id.list);
		// populateItems creates child views from the adapter, so getChildAt and item clicks work
		// without layout.
		shadowOf(l).populateItems();
		return l;
	}

	private static ListView sticky(View root) {
		// The sticky-header list wraps a plain ListView, and positions and ids are read from that
		// inner list.
		ListView l = ((se.emilsjolander.stickylistheaders.StickyListHeadersListView) root.findViewById(R.id.list)).getWrappedList();
		shadowOf(l).populateItems();
		return l;
	}

	private static void itemClick(ListView l, int pos) {
		// performItemClick returns false when no listener took the click, so a list that ignores
		// taps fails here.
		assertTrue(l.performItemClick(l.getChildAt(pos), pos, l.getItemIdAtPosition(pos)));
		idle();
	}

	private static <T extends Activity> T start(Class<T> type, Intent next) {
		// Fails plainly if the intent targets some class other than the one expected.
		assertEquals(type.getName(), next.getComponent().getClassName());
		T a = Robolectric.buildActivity(type, next).setup().get();
		idle();
		return a;
	}

	private TransactionActivity editor(long id) {
		// The editor opens the transaction whose database id is passed as "tid".
		return start(TransactionActivity.class, new Intent(home, TransactionActivity.class).putExtra("tid", id));
	}

	private static void menu(Activity a, int id) {
		shadowOf(a).clickMenuItem(id);
		idle();
	}

	private long customer(String first, String last, Integer terms) {
		ContentValues cv = new ContentValues();
		cv.put("en_co_id", co.getId());
		cv.put("en_fname", first);
		cv.put("en_lname", last);
		cv.put("en_name", first + " " + last);
		// en_terms is written only when terms is given.
		if (terms != null) cv.put("en_terms", terms);
		return db.insertEntity(co, cv);
	}

	private LineItem line(double qty, double rate, double taxPct) {
		// Only taxPct changes the tax. Above 0 it sets taxable and the override flag and passes
		// tax type 2; at 0 it clears both and passes type 1. There is no discount, compound tax or
		// inclusive price.
		return db.computeLineAmounts(qty, rate, taxPct > 0, false, taxPct, 0, 0, false, false, null, null, taxPct > 0, taxPct > 0 ? 2 : 1, false);
	}

	/** A saved invoice or estimate with one line per rate (quantity 1, no tax). */
	private long tran(String type, long customerId, double... rates) {
		// A customerId of 0 or less uses the company's default customer.
		Customer c = customerId > 0 ? db.loadEntity(customerId) : Customer.createDefault(home, co);
		// The first rate is saved with the transaction itself. Each further rate becomes its own
		// line titled "Item 2", "Item 3" and so on, so rates needs at least one value.
		long id = db.saveTransaction(c, null, co, type, null, "Item 1", "", co.getDiscountType(), line(1, rates[0], 0), null);
		for (int i = 1; i < rates.length; i++) db.addLineItem(co, id, type, null, "Item " + (i + 1), "", line(1, rates[i], 0));
		return id;
	}

	private long item(String name, String price, String taxRate) {
		ContentValues cv = new ContentValues();
		cv.put("i_co_id", co.getId());
		cv.put("i_name", name);
		cv.put("i_retailprice", price);
		cv.put("i_taxrate", taxRate);
		// Price and rate are stored as strings, and a null rate marks the item not taxable.
		cv.put("i_istaxable", taxRate != null ? "1" : "0");
		return db.insertItem(co, cv);
	}

	private long only(String sql) {
		Cursor c = db.getDatabase().rawQuery(sql, null);
		// Fails unless there is exactly one row. The first column is read as a long, which fits
		// counts and single ids.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		return c.getLong(0);
	}

	private String str(String sql) {
		Cursor c = db.getDatabase().rawQuery(sql, null);
		assertTrue(c.moveToFirst());
		return c.getString(0);
	}

	private Cursor row(long id) {
		// Each call queries again, so col, status and amount always see the latest writes.
		Cursor c = db.queryTransactionDetail(id);
		assertTrue(c.moveToFirst());
		return c;
	}

	private Cursor lines(long id) {
		// No assert here: an empty result is allowed, and getCount still gives the line count.
		Cursor c = db.queryLines(id);
		c.moveToFirst();
		return c;
	}

	private String col(long id, String name) {
		return AccountingDatabase.getString(row(id), name);
	}

	private int status(long id) {
		return AccountingDatabase.getInt(row(id), "st_type");
	}

	private double amount(long id) {
		return AccountingDatabase.getDouble(row(id), "tran_amt");
	}


	private static String read(String path) {
		try {
			return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)), "UTF-8");
		} catch (java.io.IOException e) {
			// Turns IOException into an AssertionError so tests can read files without declaring
			// it.
			throw new AssertionError(e);
		}
	}

	// ---- the register ----

	@Test
	public void registerListsSearchesAndActsOnLongPress() {
		long ann = customer("Ann", "Lee", null);
		tran("invoice", ann, 100);
		long second = tran("invoice", customer("Bob", "Ray", null), 50, 25);
		// Home is rebuilt after seeding so the register loads both invoices.
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idle();
		View reg = home.findViewById(R.id.search_box).getRootView();
		assertEquals(home.getString(R.string.msg_invoice_total_results, 2), text(reg, R.id.count));
		assertEquals(2, list(reg).getCount());
		// Searching "Bob" leaves his one invoice, whose lines total 50 + 25 = 75.
		type(reg, R.id.search_box, "Bob");
		ListView l = list(reg);
		assertEquals(1, l.getCount());
		assertTrue(text(reg, R.id.total_amount).contains("75"));

		// The long-press listener is called with the invoice id, and choose picks an entry by
		// position: 0 opens the editor with "tid", 1 opens the customer view, and 2 deletes after
		// a confirmation.
		l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(0), 0, second);
		idle();
		choose(0);
		assertEquals(second, shadowOf(home).getNextStartedActivity().getSerializableExtra("tid"));
		l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(0), 0, second);
		idle();
		choose(1);
		Intent view = shadowOf(home).getNextStartedActivity();
		assertEquals(CustomerViewActivity.class.getName(), view.getComponent().getClassName());
		l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(0), 0, second);
		idle();
		choose(2);
		positive();
		// The "Bob" search still applies, so the list is empty while Ann's invoice remains.
		assertEquals(0, list(reg).getCount());
		assertEquals(1, only("select count(*) from transactions"));
	}

	@Test
	public void registerFilterEditClearAndExport() {
		long ann = customer("Ann", "Lee", null);
		long paid = tran("invoice", ann, 100);
		// Marked sent and then paid 100 in full, so it is the only fully paid row for the status
		// filter.
		db.updateTranSent(co, paid, "invoice", true);
		db.insertPayment(co, paid, 100, new java.util.Date(), "Cash", "");
		tran("estimate", ann, 40);
		tran("invoice", customer("Bob", "Ray", null), 50);
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		View reg = home.findViewById(R.id.search_box).getRootView();
		assertEquals(3, list(reg).getCount());

		click(reg, R.id.btn_filter);
		popup(R.id.menu_edit);
		View f = dialog(home, "dialog_filter");
		click(f, R.id.btn_customer);
		ListView customers = sticky(dialog(home, "items_picker"));
		int at = 0;
		while (customers.getItemIdAtPosition(at) != ann) at++;
		itemClick(customers, at);
		// Ann has an invoice and an estimate, so choosing her leaves 2 of the 3 rows.
		assertEquals(2, list(reg).getCount());
		assertEquals("Ann Lee", text(f, R.id.filter_customer));
		click(f, R.id.filter_type_estimate);
		assertEquals(1, list(reg).getCount());
		((android.widget.Spinner) f.findViewById(R.id.filter_date)).setSelection(1); // today
		idle();
		// Every row was created today, so "today" keeps the one row and "yesterday" then clears
		// it.
		assertEquals(1, list(reg).getCount());
		((android.widget.Spinner) f.findViewById(R.id.filter_date)).setSelection(2); // yesterday
		idle();
		assertEquals(0, list(reg).getCount());
		click(f, R.id.btn_pick_date); // custom range through DateTimeInputActivity
		// A range from one day before now to one day after is returned as the picker's result. It
		// keeps the row, and the date spinner switches to its "other" entry.
		long now = System.currentTimeMillis(), day = 24L * 3600 * 1000;
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), android.app.Activity.RESULT_OK,
				new Intent().putExtra("fromdate", now - day).putExtra("todate", now + day));
		idle();
		assertEquals(1, list(reg).getCount());
		assertEquals(home.getString(R.string.other), ((android.widget.Spinner) f.findViewById(R.id.filter_date)).getSelectedItem());
		done(home, "dialog_filter");

		click(reg, R.id.btn_filter);
		popup(R.id.menu_clear);
		// Clearing the filter brings back all three rows.
		assertEquals(3, list(reg).getCount());
		click(reg, R.id.btn_filter);
		popup(R.id.menu_edit);
		f = dialog(home, "dialog_filter");
		click(f, R.id.filter_status);
		androidx.appcompat.app.AlertDialog statuses = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(statuses.getListView()).populateItems();
		// The status list is populated and searched by the fully paid label's text.
		int paidAt = 0;
		while (!home.getString(R.string.title_status_fully_paid).equals(statuses.getListView().getItemAtPosition(paidAt))) paidAt++;
		itemClick(statuses.getListView(), paidAt);
		assertEquals(1, list(reg).getCount());
		assertEquals(paid, list(reg).getItemIdAtPosition(0));
		statuses.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		done(home, "dialog_filter");

		click(reg, R.id.btn_filter);
		popup(R.id.menu_clear);
		click(reg, R.id.btn_filter);
		popup(R.id.menu_edit);
		f = dialog(home, "dialog_filter");
		((android.widget.Spinner) f.findViewById(R.id.filter_sort_1_fld)).setSelection(3); // total amount
		idle();
		assertEquals(paid, list(reg).getItemIdAtPosition(0)); // descending
		click(f, R.id.btn_sort_1_direction);
		// Flipping the direction puts the 100 invoice last among the amounts 40, 50 and 100.
		assertEquals(paid, list(reg).getItemIdAtPosition(2));
		done(home, "dialog_filter");

		click(reg, R.id.btn_filter);
		popup(R.id.menu_export);
		View x = dialog(home, "dialog_export");
		click(x, R.id.btn_export);
		// The prefix is stripped from the toast to get the saved path. The file read back from it
		// must contain Bob's name.
		String saved = org.robolectric.shadows.ShadowToast.getTextOfLatestToast().replace("Export saved to ", "");
		assertTrue(read(saved), read(saved).contains("Bob Ray"));
		click(reg, R.id.btn_filter);
		popup(R.id.menu_export);
		x = dialog(home, "dialog_export");
		// Email export starts a chooser whose EXTRA_INTENT is an ACTION_SEND carrying the file as
		// EXTRA_STREAM.
		click(x, R.id.export_to_email);
		click(x, R.id.btn_export);
		Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	// ---- the editor ----

	@Test
	public void newInvoiceAndEstimateStartWithDefaultCustomerAndNextNumber() {
		long widget = item("Widget", "12.5", "10");
		menu(home, R.id.menu_add_invoice);
		TransactionActivity ed = start(TransactionActivity.class, shadowOf(home).getNextStartedActivity());
		View v = ed.getWindow().getDecorView();
		// The first element of nextNumber is the number a new invoice gets, and the editor shows
		// it before anything is saved.
		String number = db.nextNumber(co, "invoice", false)[0];
		assertEquals(number, text(v, R.id.fee_tranid));
		String defaultName = Customer.createDefault(ed, co).getName();
		assertEquals(defaultName, text(v, R.id.fee_customer_name));

		// Saving the first line creates the single transaction row that is read back below.
		click(v, R.id.btn_add);
		View d = dialog(ed, "line_edit");
		assertEquals(View.VISIBLE, d.findViewById(R.id.block_discount).getVisibility());
		android.widget.AutoCompleteTextView title = d.findViewById(R.id.line_title);
		title.setText("Wid");
		// Autocomplete filtering is normally asynchronous, so the test runs the query and swaps in
		// the cursor itself. The item click with Widget's id then fills the line from the item.
		androidx.cursoradapter.widget.CursorAdapter found = (androidx.cursoradapter.widget.CursorAdapter) title.getAdapter();
		found.changeCursor(found.runQueryOnBackgroundThread("Wid"));
		title.getOnItemClickListener().onItemClick(null, null, 0, widget);
		type(d, R.id.line_qty, "2");
		// Widget costs 12.5, so quantity 2 gives 25.00. The regex keeps only digits and the point,
		// dropping currency signs.
		assertEquals("25.00", text(d, R.id.line_amount).replaceAll("[^0-9.]", ""));
		click(d, R.id.line_options);
		popup(R.id.menu_use_tax);
		// The tax option shows the taxable box. Checking it applies the item's 10% rate: 25 + 2.50
		// = 27.50.
		assertTrue(checked(click(d, R.id.line_taxable)));
		assertEquals("27.50", text(d, R.id.line_amount).replaceAll("[^0-9.]", ""));
		click(d, R.id.btn_save);

		long id = only("select _id from transactions");
		assertEquals(number, col(id, "tran_id"));
		assertEquals(defaultName, col(id, "tran_en_name"));
		assertEquals(27.5, amount(id), 0.001);
		assertEquals(widget, AccountingDatabase.getLong(lines(id), "tl_item"));
		assertTrue(text(v, R.id.total_due).contains("27.50"));
		// The saved invoice keeps the number it showed before saving.
		assertEquals(number, text(v, R.id.fee_tranid));

		menu(home, R.id.menu_add_estimate);
		ed = start(TransactionActivity.class, shadowOf(home).getNextStartedActivity());
		v = ed.getWindow().getDecorView();
		// Estimates follow their own sequence, and a new one shows the open status.
		assertEquals(db.nextNumber(co, "estimate", false)[0], text(v, R.id.fee_tranid));
		assertEquals(ed.getString(R.string.title_open), text(v, R.id.fee_status));
	}

	@Test
	public void lineEditorPicksItemPriceHistoryTaxAndDiscount() {
		long gadget = item("Gadget", "20", null);
		// Ann's invoice sold Gadget at 18, which becomes the past price offered below.
		db.saveTransaction(db.loadEntity(customer("Ann", "Lee", null)), null, co, "invoice", gadget, "Gadget", "", co.getDiscountType(), line(1, 18, 0), null);
		long id = tran("invoice", customer("Bob", "Ray", null), 100);
		TransactionActivity ed = editor(id);
		View v = ed.getWindow().getDecorView();
		click(v, R.id.btn_add);
		View d = dialog(ed, "line_edit");
		click(d, R.id.btn_search);
		// Position 0 of the picker is Gadget, the only item added, which fills in its retail price
		// of 20.
		itemClick(sticky(dialog(ed, "pick_item")), 0);
		assertEquals("Gadget", text(d, R.id.line_title));
		assertEquals("20", text(d, R.id.line_rate));
		click(d, R.id.line_options);
		popup(R.id.menu_get_prices);
		// The first past price is the 18 from Ann's invoice.
		itemClick(list(dialog(ed, "pricelist")), 0);
		assertEquals("18", text(d, R.id.line_rate));
		type(d, R.id.line_qty, "1");
		click(d, R.id.line_options);
		popup(R.id.menu_use_discount);
		type(d, R.id.line_discount, "10");
		assertTrue(checked(click(d, R.id.line_discount_ispct)));
		// 18 less a 10% discount is 16.20.
		assertEquals("16.20", text(d, R.id.line_amount).replaceAll("[^0-9.]", ""));
		click(d, R.id.line_options);
		popup(R.id.menu_use_tax);
		assertTrue(checked(click(d, R.id.line_taxable)));
		type(d, R.id.line_tax, "5");
		// 5% tax on the discounted 16.20 adds 0.81, giving 17.01 and an invoice total of 100 +
		// 17.01 = 117.01.
		assertEquals("17.01", text(d, R.id.line_amount).replaceAll("[^0-9.]", ""));
		click(d, R.id.btn_save);
		assertEquals(117.01, amount(id), 0.001);
		assertTrue(text(v, R.id.total_due).contains("117.01"));

		ListView l = list(v);
		// Child 2 is the Gadget line. With quantity 2 it becomes 36 − 3.60 = 32.40 plus 1.62 tax =
		// 34.02, for a total of 134.02. There are still two lines, so the edit replaced the line
		// rather than adding one.
		itemClick(l, 2);
		d = dialog(ed, "line_edit");
		assertEquals("Gadget", text(d, R.id.line_title));
		type(d, R.id.line_qty, "2");
		click(d, R.id.btn_save);
		assertEquals(134.02, amount(id), 0.001);
		assertEquals(2, lines(id).getCount());
		// A fresh register must show Bob as the invoice's customer.
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		l = list(home.findViewById(R.id.search_box).getRootView());
		int at = 0;
		while (l.getItemIdAtPosition(at) != id) at++;
		assertEquals("Bob Ray", text(l.getChildAt(at), R.id.text1));
	}

	@Test
	public void linesMoveUpAndDownAndRemove() {
		long id = tran("invoice", 0, 100, 50);
		TransactionActivity ed = editor(id);
		View v = ed.getWindow().getDecorView();
		// Children 1 and 2 are the two lines. The first row from lines() shows the order as stored
		// after each move.
		click(list(v).getChildAt(2), R.id.line_options);
		popup(R.id.menu_move_up);
		assertEquals("Item 2", AccountingDatabase.getString(lines(id), "tl_title"));
		assertEquals("Item 2", text(list(v).getChildAt(1), R.id.line_title));
		click(list(v).getChildAt(1), R.id.line_options);
		popup(R.id.menu_move_down);
		assertEquals("Item 1", AccountingDatabase.getString(lines(id), "tl_title"));
		click(list(v).getChildAt(1), R.id.line_options);
		// Removing the 100 line after confirming leaves only the 50 line.
		popup(R.id.menu_remove);
		assertEquals(ed.getString(R.string.msg_confirm_delete_line), message());
		positive();
		assertEquals(1, lines(id).getCount());
		assertEquals(50, amount(id), 0.001);
		assertTrue(text(v, R.id.total_due).contains("50.00"));
	}

	@Test
	public void billToPicksOrAddsACustomer() {
		// Ann has 15-day terms, which picking her copies onto the invoice.
		long ann = customer("Ann", "Lee", 15);
		long id = tran("invoice", 0, 100);
		TransactionActivity ed = editor(id);
		View v = ed.getWindow().getDecorView();
		click(v, R.id.block_fee_customer);
		View d = dialog(ed, "customer_edit");
		click(d, R.id.customer_fullname);
		ListView l = sticky(dialog(ed, "customer_picker"));
		int at = 0;
		while (l.getItemIdAtPosition(at) != ann) at++;
		itemClick(l, at);
		assertEquals("Ann Lee", text(d, R.id.customer_fullname));
		type(d, R.id.customer_address, "1 Main St");
		click(d, R.id.btn_save);
		assertEquals(ann, AccountingDatabase.getLong(row(id), "tran_en_id"));
		assertEquals("1 Main St", col(id, "tran_billadd"));
		assertEquals("15", col(id, "tran_termsdays"));
		// The due date is the invoice date plus Ann's 15 days.
		Calendar due = AccountingDatabase.readDate(row(id), "tran_date");
		due.add(Calendar.DATE, 15);
		assertEquals(due.getTime(), AccountingDatabase.readDate(row(id), "tran_duedate").getTime());
		assertEquals("Ann Lee", text(v, R.id.fee_customer_name));
		assertEquals("1 Main St", text(v, R.id.fee_customer_address));

		click(v, R.id.block_fee_customer);
		d = dialog(ed, "customer_edit");
		// btn_add opens item_edit for a new customer, whose full name is first name plus last
		// name.
		click(d, R.id.btn_add);
		View n = dialog(ed, "item_edit");
		type(n, R.id.customer_firstname, "Cy");
		type(n, R.id.customer_lastname, "Doe");
		click(n, R.id.btn_save);
		assertEquals("Cy Doe", text(d, R.id.customer_fullname));
		click(d, R.id.btn_save);
		assertEquals("Cy Doe", col(id, "tran_en_name"));
		assertEquals("Cy Doe", text(v, R.id.fee_customer_name));
	}

	@Test
	public void datesNumberPrefixAndTerms() {
		long id = tran("invoice", 0, 100);
		TransactionActivity ed = editor(id);
		View v = ed.getWindow().getDecorView();
		click(v, R.id.block_fee_date);
		View d = dialog(ed, "date_dialog");
		click(d, R.id.btn_fee_date);
		pickDate(2024, Calendar.JANUARY, 10);
		// With 30 days of terms, the due date becomes thirty days after the picked date.
		type(d, R.id.fee_term_days, "30");
		click(d, R.id.btn_tranid);
		type(d, R.id.fee_tranid, "INV-");
		// Both "from now on" boxes keep the prefix and number for later invoices, which is why the
		// next number is INV-101.
		click(d, R.id.fee_tranprefix_use_fromnow_on);
		type(d, R.id.fee_tranno, "100");
		click(d, R.id.fee_tranno_use_fromnow_on);
		assertEquals("INV-100", text(d, R.id.btn_tranid));
		click(d, R.id.btn_save);
		assertEquals("INV-100", col(id, "tran_id"));
		assertTrue(col(id, "tran_date").startsWith("2024-01-10"));
		assertTrue(col(id, "tran_duedate").startsWith("2024-02-09"));
		assertEquals("30", col(id, "tran_termsdays"));
		assertEquals("INV-100", text(v, R.id.fee_tranid));
		assertEquals("INV-101", db.nextNumber(db.getCompany(co.getId()), "invoice", false)[0]);

		click(v, R.id.block_fee_date);
		d = dialog(ed, "date_dialog");
		// Resetting the terms allows an explicit due date. The invoice date stays as it was.
		click(d, R.id.btn_terms_reset);
		click(d, R.id.btn_fee_duedate);
		pickDate(2024, Calendar.MARCH, 1);
		click(d, R.id.btn_save);
		assertTrue(col(id, "tran_duedate").startsWith("2024-03-01"));
		assertTrue(col(id, "tran_date").startsWith("2024-01-10"));
	}

	@Test
	public void memoAndMessagesWithANoteTemplate() {
		long id = tran("invoice", 0, 100);
		TransactionActivity ed = editor(id);
		View v = ed.getWindow().getDecorView();
		click(v, R.id.btn_memo);
		View d = dialog(ed, "text_dialog");
		type(d, R.id.text1, "Thanks");
		click(d, R.id.btn_save);
		assertEquals("Thanks", col(id, "tran_memo"));
		assertEquals("Thanks", text(v, R.id.fee_memo));

		click(v, R.id.btn_message_1);
		d = dialog(ed, "text_dialog");
		click(d, R.id.btn_templates);
		Intent pick = shadowOf(ed).getNextStartedActivity();
		// The template picker is its own activity, and its result intent is handed back to the
		// editor by hand.
		Activity picker = start(com.obtanor.atworkseries.ui.PickTemplateActivity.class, pick);
		View p = picker.getWindow().getDecorView();
		ListView categories = p.findViewById(R.id.list1);
		shadowOf(categories).populateItems();
		// The first category and then its first template are chosen and confirmed, and they must
		// fill the note.
		itemClick(categories, 0);
		ListView templates = p.findViewById(R.id.list2);
		shadowOf(templates).populateItems();
		itemClick(templates, 0);
		positive();
		assertTrue(picker.isFinishing());
		Intent chosen = shadowOf(picker).getResultIntent();
		shadowOf(ed).receiveResult(pick, Activity.RESULT_OK, chosen);
		idle();
		String note = text(d, R.id.text1);
		assertTrue(note.length() > 0);
		click(d, R.id.btn_save);
		assertEquals(note, col(id, "tran_text1"));

		click(v, R.id.btn_message_2);
		d = dialog(ed, "text_dialog");
		type(d, R.id.text1, "Bye");
		click(d, R.id.btn_save);
		assertEquals("Bye", col(id, "tran_text2"));
		assertEquals("Bye", text(v, R.id.fee_message_2));
	}

	@Test
	public void discountBeforeTaxChangesTheTotal() {
		// One line of 100 with 10% tax and an amount discount of 10 after tax: 110 − 10 = 100.
		LineItem li = db.computeLineAmounts(1, 100, true, false, 10, 0, 10, false, false, null, null, true, 2, false);
		long id = db.saveTransaction(Customer.createDefault(home, co), null, co, "invoice", null, "Item", "", "3", li, null);
		// resetDiscountType runs right after saving. The total stays 100 and the before-tax block
		// is hidden.
		db.resetDiscountType(co, id);
		assertEquals(100, amount(id), 0.001);
		TransactionActivity ed = editor(id);
		View v = ed.getWindow().getDecorView();
		assertEquals(View.GONE, v.findViewById(R.id.block_discount_before_tax).getVisibility());
		click(v, R.id.block_discount_after_tax);
		// With the discount moved before tax, the tax is on 90: 90 + 9 = 99, and the before-tax
		// block shows.
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.discount_before_tax);
		positive();
		assertEquals(99, amount(id), 0.001);
		assertTrue(text(v, R.id.total_due).contains("99.00"));
		assertEquals(View.VISIBLE, v.findViewById(R.id.block_discount_before_tax).getVisibility());
	}

	// ---- payments ----

	@Test
	public void paymentsAddEditDeleteAndStatusFollowsTheBalance() {
		long id = tran("invoice", 0, 100);
		TransactionActivity ed = editor(id);
		View v = ed.getWindow().getDecorView();
		// A new invoice starts at 7, and marking it sent moves it to 8.
		assertEquals(7, status(id));
		menu(ed, R.id.menu_mark_sent);
		assertEquals(8, status(id));
		click(v, R.id.block_total_balance);
		View d = dialog(ed, "edit_payment");
		// The payment dialog offers the full 100 balance; trailing ".0" digits are stripped before
		// comparing.
		assertEquals("100", text(d, R.id.pay_amount).replaceAll("\\.0+$", ""));
		type(d, R.id.pay_amount, "40");
		click(d, R.id.btn_save);
		// Paying 40 leaves 60 and sets 9.
		assertEquals(9, status(id));
		assertTrue(text(v, R.id.total_balance).contains("60.00"));
		// The payment's acctt_tranid is saved to show that an edit updates this record and does
		// not add another.
		long payment = only("select _id from acct_trans where acctt_type='payment'");
		String number = str("select acctt_tranid from acct_trans where _id=" + payment);

		click(v, R.id.block_total_paid);
		View p = dialog(ed, "payment_dialog");
		// Position 0 is the 40 payment. Raising it to 100 clears the balance and sets 10.
		itemClick(list(p), 0);
		d = dialog(ed, "edit_payment");
		assertEquals("40", text(d, R.id.pay_amount).replaceAll("\\.0+$", ""));
		type(d, R.id.pay_amount, "100");
		click(d, R.id.btn_save);
		assertEquals(10, status(id));
		assertEquals(number, str("select acctt_tranid from acct_trans where _id=" + payment));
		// line_options on a payment row asks to delete it. With no payments left, the sent invoice
		// goes back to 8.
		click(list(p).getChildAt(0), R.id.line_options);
		positive();
		assertEquals(0, list(p).getCount());
		assertEquals(8, status(id));
		click(p, R.id.btn_add);
		// Saving a new payment at the offered amount pays the full balance again.
		click(dialog(ed, "edit_payment"), R.id.btn_save);
		assertEquals(10, status(id));
		assertTrue(text(v, R.id.total_paid).contains("100.00"));
		assertTrue(text(v, R.id.total_balance).contains("0.00"));
	}

	@Test
	public void receivePaymentAcrossACustomersOpenInvoices() {
		long ann = customer("Ann", "Lee", null);
		long a = tran("invoice", ann, 100);
		long b = tran("invoice", ann, 50);
		db.updateTranSent(co, a, "invoice", true);
		db.updateTranSent(co, b, "invoice", true);
		// "id" and "cid" both carry Ann's id.
		Intent view = new Intent(home, CustomerViewActivity.class).putExtra("id", ann).putExtra("cid", ann);
		CustomerViewActivity cv = start(CustomerViewActivity.class, view);
		click(cv.getWindow().getDecorView(), R.id.block_account_balance);
		// The account balance block opens payment_dialog listing Ann's two sent invoices.
		View d = dialog(cv, "payment_dialog");
		ListView l = list(d);
		assertEquals(2, l.getCount());
		long first = l.getItemIdAtPosition(0);
		itemClick(l, 0);
		View e = dialog(cv, "edit_payment");
		type(e, R.id.pay_amount, "20");
		click(e, R.id.btn_save);
		// Paying 20 on the first invoice listed moves it to 9.
		assertEquals(9, status(first));
		l = list(d);
		click(l.getChildAt(0), R.id.line_options);
		click(l.getChildAt(1), R.id.line_options);
		// With both rows selected, the dialog offers the remaining 150 − 20 = 130.
		assertTrue(text(d, R.id.pay_amount).contains("130.00"));
		click(d, R.id.btn_save);
		type(d, R.id.pay_memo, "April");
		click(d, R.id.btn_save);
		positive();
		// Both invoices reach 10, and the two payments with the April memo (one per invoice) plus
		// the earlier 20 make three distinct payment numbers.
		assertEquals(10, status(a));
		assertEquals(10, status(b));
		assertEquals(2, only("select count(*) from acct_trans where acctt_type='payment' and acctt_memo='April'"));
		assertEquals(3, only("select count(distinct acctt_tranno) from acct_trans where acctt_type='payment'"));
	}

	// ---- conversions, marks, delete ----

	@Test
	public void convertEstimateToInvoiceCopiesItsLines() {
		long ann = customer("Ann", "Lee", null);
		long est = tran("estimate", ann, 100, 50);
		TransactionActivity ed = editor(est);
		click(ed.getWindow().getDecorView(), R.id.btn_to_invoice);
		// The first confirmation converts the estimate, which gets 12, the same status the won
		// menu sets. The second confirmation opens the new invoice and finishes this editor.
		positive();
		assertEquals(12, status(est));
		long inv = only("select _id from transactions where tran_type='invoice'");
		positive();
		assertTrue(ed.isFinishing());
		assertEquals(inv, shadowOf(ed).getNextStartedActivity().getSerializableExtra("tid"));
		assertEquals(ann, AccountingDatabase.getLong(row(inv), "tran_en_id"));
		// The invoice copies the customer and both lines: 100 + 50 = 150.
		assertEquals(150, amount(inv), 0.001);
		Cursor l = lines(inv);
		assertEquals(2, l.getCount());
		assertEquals("Item 1", AccountingDatabase.getString(l, "tl_title"));
	}

	@Test
	public void copyToEstimateAndToInvoiceKeepLinesAndTax() {
		// 2 × 50 with 10% tax: 100 + 10 = 110.
		LineItem taxed = line(2, 50, 10);
		long id = db.saveTransaction(Customer.createDefault(home, co), null, co, "invoice", null, "Taxed", "", co.getDiscountType(), taxed, null);
		assertEquals(110, amount(id), 0.001);
		TransactionActivity ed = editor(id);
		menu(ed, R.id.menu_copyto_estimate);
		positive();
		long est = only("select _id from transactions where tran_type='estimate'");
		positive();
		assertEquals(est, shadowOf(ed).getNextStartedActivity().getSerializableExtra("tid"));
		assertEquals(110, amount(est), 0.001);
		// The copy starts at 11, the status the open menu sets for an estimate.
		assertEquals(11, status(est));

		ed = editor(id);
		menu(ed, R.id.menu_copyto_invoice);
		positive();
		// With the source invoice still present, max(_id) picks the new copy.
		long copy = only("select max(_id) from transactions where tran_type='invoice'");
		positive();
		assertEquals(copy, shadowOf(ed).getNextStartedActivity().getSerializableExtra("tid"));
		assertEquals(110, amount(copy), 0.001);
		assertEquals("Taxed", AccountingDatabase.getString(lines(copy), "tl_title"));
		// The source invoice stays at 7.
		assertEquals(7, status(id));
	}

	@Test
	public void markEstimateOpenWonLostAndMarkSent() {
		long est = tran("estimate", 0, 100);
		TransactionActivity ed = editor(est);
		View v = ed.getWindow().getDecorView();
		// The won, lost and open menu items set 12, 13 and 11, and fee_status shows the matching
		// label.
		menu(ed, R.id.menu_mark_estimate_won);
		assertEquals(12, status(est));
		assertEquals(ed.getString(R.string.title_won), text(v, R.id.fee_status));
		menu(ed, R.id.menu_mark_estimate_lost);
		assertEquals(13, status(est));
		assertEquals(ed.getString(R.string.title_lost), text(v, R.id.fee_status));
		menu(ed, R.id.menu_mark_estimate_open);
		assertEquals(11, status(est));
		// Mark sent toggles: the first press sets tran_sent to "1" and shows the sent mark, and
		// the second clears both.
		menu(ed, R.id.menu_mark_sent);
		assertEquals("1", col(est, "tran_sent"));
		assertEquals(View.VISIBLE, v.findViewById(R.id.fee_sent).getVisibility());
		menu(ed, R.id.menu_mark_sent);
		assertEquals("0", col(est, "tran_sent"));
		assertEquals(View.GONE, v.findViewById(R.id.fee_sent).getVisibility());
	}

	@Test
	public void deleteFromTheEditor() {
		long id = tran("invoice", 0, 100);
		TransactionActivity ed = editor(id);
		menu(ed, R.id.menu_delete);
		assertEquals(ed.getString(R.string.msg_confirm_delete_invoice), message());
		positive();
		assertTrue(ed.isFinishing());
		assertEquals(0, only("select count(*) from transactions"));
		// Deleting the invoice also removes its lines from tranline.
		assertEquals(0, only("select count(*) from tranline"));
	}

	// ---- signature ----

	@Test
	public void signatureDrawnWithAgreementSignedByAndDateThenDeleted() {
		long id = tran("invoice", customer("Ann", "Lee", null), 100);
		TransactionActivity ed = editor(id);
		View v = ed.getWindow().getDecorView();
		click(v, R.id.btn_signature);
		Intent sign = shadowOf(ed).getNextStartedActivity();
		GetSignatureActivity g = start(GetSignatureActivity.class, sign);
		View gv = g.getWindow().getDecorView();
		// Tapping the preview block starts FingerPaintDialog.
		click(gv, R.id.block_preview_image);
		Intent paint = shadowOf(g).getNextStartedActivity();
		FingerPaintDialog f = start(FingerPaintDialog.class, paint);
		View canvas = f.findViewById(R.id.canvas);
		// A positive width shows the canvas was laid out, so the touches at (10,10) and (60,40)
		// fall inside it.
		assertTrue(canvas.getWidth() > 0);
		long t = SystemClock.uptimeMillis();
		// Down, move and up events draw one stroke.
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 40, 0));
		click(f.getWindow().getDecorView(), R.id.btn_save);
		assertTrue(f.isFinishing());
		// The drawing result is passed back to GetSignatureActivity, whose preview then shows.
		shadowOf(g).receiveResult(paint, Activity.RESULT_OK, shadowOf(f).getResultIntent());
		idle();
		assertEquals(View.VISIBLE, gv.findViewById(R.id.signature_preview_image).getVisibility());
		click(gv, R.id.signature_text);
		View d = dialog(g, "text_dialog");
		type(d, R.id.agreement_text, "I agree");
		click(d, R.id.btn_save);
		assertEquals("I agree", text(gv, R.id.signature_text));
		type(gv, R.id.signature_signedby, "A. Lee");
		click(gv, R.id.signature_signdate);
		pickDate(2024, Calendar.MAY, 2);
		// Saving stores the drawing, agreement, signer and picked date on the invoice and
		// finishes.
		menu(g, R.id.menu_save);
		assertTrue(g.isFinishing());
		// Only the length of tran_signpath is checked, which must exceed 100 characters.
		assertTrue(col(id, "tran_signpath").length() > 100);
		assertEquals("I agree", col(id, "tran_signtext"));
		assertEquals("A. Lee", col(id, "tran_signedby"));
		assertTrue(col(id, "tran_signdate").startsWith("2024-05-02"));
		// The editor gets RESULT_OK with no data and shows its signature block.
		shadowOf(ed).receiveResult(sign, Activity.RESULT_OK, null);
		idle();
		assertEquals(View.VISIBLE, v.findViewById(R.id.fee_signature).getVisibility());

		// Reopening with the same intent and deleting clears the signature fields.
		g = start(GetSignatureActivity.class, sign);
		menu(g, R.id.menu_delete);
		positive();
		assertTrue(g.isFinishing());
		assertEquals(null, col(id, "tran_signpath"));
		assertEquals(null, col(id, "tran_signedby"));
	}

	// ---- rules ----

	@Test
	public void lineAmountsWithTaxDiscountAndInclusivePrice() {
		// qty, price, taxable, compound, tax1 %, tax2 %, discount, is %, before tax, list prices, override, tax type, inclusive
		LineItem taxed = db.computeLineAmounts(2, 50, true, false, 10, 0, 0, false, false, null, null, true, 2, false);
		// 2 × 50 gives 100 gross; 10% tax is 10, so the amount is 110. The untaxed line stays at
		// 100.
		assertEquals(100, taxed.grossAmount, 1e-6);
		assertEquals(10, taxed.tax1, 1e-6);
		assertEquals(110, taxed.amount, 1e-6);
		LineItem untaxed = db.computeLineAmounts(2, 50, false, false, 10, 0, 0, false, false, null, null, false, 2, false);
		assertEquals(0, untaxed.tax1, 1e-6);
		assertEquals(100, untaxed.amount, 1e-6);
		// 10% of 200 is a discount of 20. Tax is on 180, giving 18, so the amount is 198.
		LineItem pctBeforeTax = db.computeLineAmounts(2, 100, true, false, 10, 0, 10, true, true, null, null, true, 2, false);
		assertEquals(20, pctBeforeTax.discount, 1e-6);
		assertEquals(18, pctBeforeTax.tax1, 1e-6);
		assertEquals(198, pctBeforeTax.amount, 1e-6);
		// An amount discount after tax: 100 + 10 tax − 5 = 105.
		LineItem amountAfterTax = db.computeLineAmounts(1, 100, true, false, 10, 0, 5, false, false, null, null, true, 2, false);
		assertEquals(10, amountAfterTax.tax1, 1e-6);
		assertEquals(105, amountAfterTax.amount, 1e-6);
		// A percent discount after tax: 200 + 20 = 220, and 10% of that is 22, so 198 again.
		LineItem pctAfterTax = db.computeLineAmounts(2, 100, true, false, 10, 0, 10, true, false, null, null, true, 2, false);
		assertEquals(22, pctAfterTax.discount, 1e-6);
		assertEquals(198, pctAfterTax.amount, 1e-6);
		// An inclusive price of 110 at 10% splits into a subtotal of 100 and tax of 10.
		LineItem inclusive = db.computeLineAmounts(1, 110, true, false, 10, 0, 0, false, true, null, null, true, 2, true);
		assertEquals(100, inclusive.subtotal, 1e-6);
		assertEquals(10, inclusive.tax1, 1e-6);
		assertEquals(110, inclusive.grossAmount, 1e-6);
		// Compound tax: the 5% second tax is on 100 + 10, giving 5.5 and an amount of 115.5.
		LineItem taxOnTax = db.computeLineAmounts(1, 100, true, true, 10, 5, 0, false, false, null, null, true, 4, false);
		assertEquals(5.5, taxOnTax.tax2, 1e-6);
		assertEquals(115.5, taxOnTax.amount, 1e-6);
	}

	@Test
	public void invoiceTotalsFromTwoTaxedLinesAndLineDeletion() {
		long id = db.saveTransaction(Customer.createDefault(home, co), null, co, "invoice", null, "A", "", co.getDiscountType(), line(2, 50, 10), null);
		db.addLineItem(co, id, "invoice", null, "B", "", line(1, 20, 10));
		// Line A is 110 and line B is 20 + 2 = 22, giving 132, with gross 120 and tax 12.
		assertEquals(132, amount(id), 0.001);
		assertEquals(120, AccountingDatabase.getDouble(row(id), "tran_gross"), 0.001);
		assertEquals(12, AccountingDatabase.getDouble(row(id), "tran_tax1"), 0.001);
		// With no payments, element 0 is the 132 total, element 1 is 0, and element 2 is the 132
		// balance.
		double[] amounts = db.getAmounts(co, id);
		assertEquals(132, amounts[0], 0.001);
		assertEquals(0, amounts[1], 0.001);
		assertEquals(132, amounts[2], 0.001);
		Cursor l = lines(id);
		// The first line returned, A, is deleted, and the totals fall to B's 22.
		assertTrue(db.deleteTransactionLine(AccountingDatabase.getLong(l, "_id"), "invoice", co));
		assertEquals(22, amount(id), 0.001);
		assertEquals(22, db.getAmounts(co, id)[2], 0.001);
	}

	@Test
	public void paymentsMoveASentInvoiceToPartiallyThenFullyPaid() {
		// The invoice is 100 + 50 = 150. A payment of 30 while it is a draft leaves the status at
		// 7.
		long id = tran("invoice", 0, 100, 50);
		db.insertPayment(co, id, 30, new java.util.Date(), "Cash", "");
		assertEquals(7, status(id)); // a draft stays a draft
		// Once sent with 30 paid it goes to 9 with a 120 balance. Paying 120 then gives 10 and a
		// balance of 0.
		db.updateTranSent(co, id, "invoice", true);
		assertEquals(9, status(id));
		assertEquals(120, db.getAmounts(co, id)[2], 0.001);
		db.insertPayment(co, id, 120, new java.util.Date(), "Cash", "");
		assertEquals(10, status(id));
		assertEquals(0, db.getAmounts(co, id)[2], 0.001);
		// A new line of 10 reopens the balance and goes back to 9.
		db.addLineItem(co, id, "invoice", null, "More", "", line(1, 10, 0));
		assertEquals(9, status(id)); // a new line reopens the balance
	}

	@Test
	public void numbersFollowEachTypesSequenceAndPrefix() {
		String first = db.nextNumber(co, "invoice", false)[0];
		long a = tran("invoice", 0, 10);
		assertEquals(first, col(a, "tran_id"));
		// The company is reloaded because saving advanced its counter. The check expects the
		// counter digit "1" in the first number to become "2".
		co = db.getCompany(co.getId());
		String[] next = db.nextNumber(co, "invoice", false);
		assertEquals(first.replace("1", "2"), next[0]);
		long e = tran("estimate", 0, 10);
		// Estimates run their own sequence, starting at 1 after their prefix.
		assertEquals(db.getCompany(co.getId()).getPrefix("estimate") + "1", col(e, "tran_id"));
		// Setting "npi" to "X-" and "nni" to "41" makes the next invoice X-42, since 41 + 1 = 42,
		// and X-43 comes after it.
		db.savePref(co.getId(), "npi", "X-");
		db.savePref(co.getId(), "nni", "41");
		co = db.getCompany(co.getId());
		assertEquals("X-42", col(tran("invoice", 0, 10), "tran_id"));
		assertEquals("X-43", db.nextNumber(db.getCompany(co.getId()), "invoice", false)[0]);
	}
}
