package com.obtanor.atworkseries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.obtanor.atworkseries.billing.CustomerViewActivity;
import com.obtanor.atworkseries.billing.ui.GetSignatureActivity;
import com.obtanor.atworkseries.billing.ui.TransactionActivity;
import com.obtanor.atworkseries.billing2.Up;
import com.obtanor.atworkseries.data.Company;
import com.obtanor.atworkseries.data.Customer;
import com.obtanor.atworkseries.data.LineItem;
import com.obtanor.atworkseries.fingerpaint.FingerPaintDialog;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.ui.HomeActivity;

import de.mrapp.android.dialog.AbstractButtonBarDialog;
import de.mrapp.android.dialog.AbstractListDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Calendar;

import app.data.AccountingDatabase;

/** Issue 9 (invoices and estimates jobs) and the data-layer tests of issue 3. */
@RunWith(RobolectricTestRunner.class)
public class InvoicesTest {

	private AccountingDatabase db;
	private Company co;
	private HomeActivity home;

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		StandIns.start(RuntimeEnvironment.getApplication());
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idle();
		db = AccountingDatabase.getInstance();
		co = db.getCurrentCompany();
	}

	// ---- helpers ----

	private static void idle() {
		ShadowLooper.idleMainLooper();
	}

	private static View click(View root, int id) {
		View v = root.findViewById(id);
		v.performClick();
		idle();
		return v;
	}

	private static void type(View root, int id, String s) {
		((TextView) root.findViewById(id)).setText(s);
		idle();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static View dialog(FragmentActivity a, String tag) {
		idle();
		DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, f);
		return f.getDialog().getWindow().getDecorView();
	}

	private static boolean shown(FragmentActivity a, String tag) {
		idle();
		return a.getSupportFragmentManager().findFragmentByTag(tag) != null;
	}

	/** Presses a button of the latest dialog (MaterialDialog or AlertDialog). */
	private static void press(Dialog d, int which) {
		if (d instanceof AbstractButtonBarDialog) ((AbstractButtonBarDialog) d).getButton(which).performClick();
		else if (d instanceof androidx.appcompat.app.AlertDialog) ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
		else ((android.app.AlertDialog) d).getButton(which).performClick();
		idle();
	}

	private static void yes() {
		press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
	}

	private static void done(FragmentActivity a, String tag) {
		press(((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog(), DialogInterface.BUTTON_POSITIVE);
	}

	/** Chooses item i of the latest MaterialDialog list. */
	private static void choose(int i) {
		RecyclerView list = ((AbstractListDialog) ShadowDialog.getLatestDialog()).getListView();
		list.measure(1000, 1000);
		list.layout(0, 0, 1000, 1000);
		list.findViewHolderForAdapterPosition(i).itemView.performClick();
		idle();
	}

	private static void pickDate(int y, int m, int d) {
		DatePickerDialog p = (DatePickerDialog) ShadowDialog.getLatestDialog();
		p.updateDate(y, m, d);
		p.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void popup(int id) {
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(id));
		idle();
	}

	private static ListView list(View root) {
		ListView l = root.findViewById(R.id.list);
		shadowOf(l).populateItems();
		return l;
	}

	private static void itemClick(ListView l, int pos) {
		assertTrue(l.performItemClick(l.getChildAt(pos), pos, l.getItemIdAtPosition(pos)));
		idle();
	}

	private static <T extends Activity> T start(Class<T> type, Intent next) {
		assertEquals(type.getName(), next.getComponent().getClassName());
		T a = Robolectric.buildActivity(type, next).setup().get();
		idle();
		return a;
	}

	private TransactionActivity editor(long id) {
		return start(TransactionActivity.class, new Intent(home, TransactionActivity.class).putExtra("tid", id));
	}

	private static void menu(Activity a, int id) {
		assertTrue(shadowOf(a).clickMenuItem(id));
		idle();
	}

	private long customer(String first, String last, Integer terms) {
		ContentValues cv = new ContentValues();
		cv.put("en_co_id", co.getId());
		cv.put("en_fname", first);
		cv.put("en_lname", last);
		cv.put("en_name", first + " " + last);
		if (terms != null) cv.put("en_terms", terms);
		return db.insertEntity(co, cv);
	}

	private LineItem line(double qty, double rate, double taxPct) {
		return db.computeLineAmounts(qty, rate, taxPct > 0, false, taxPct, 0, 0, false, false, null, null, taxPct > 0, taxPct > 0 ? 2 : 1, false);
	}

	/** A saved invoice or estimate with one line per rate (quantity 1, no tax). */
	private long tran(String type, long customerId, double... rates) {
		Customer c = customerId > 0 ? db.loadEntity(customerId) : Customer.createDefault(home, co);
		long id = db.saveTransaction(c, null, co, type, null, "Item 1", "", co.getDiscountType(), line(1, rates[0], 0), null);
		for (int i = 1; i < rates.length; i++) db.addLineItem(co, id, type, null, "Item " + (i + 1), "", line(1, rates[i], 0));
		return id;
	}

	private Cursor row(long id) {
		Cursor c = db.queryTransactionDetail(id);
		assertTrue(c.moveToFirst());
		return c;
	}

	private String col(long id, String name) {
		return AccountingDatabase.getString2(row(id), name);
	}

	private int status(long id) {
		return AccountingDatabase.getInt(row(id), "st_type");
	}

	private double amount(long id) {
		return AccountingDatabase.getDouble(row(id), "tran_amt");
	}

	private int count(String sql) {
		Cursor c = db.getDatabase().rawQuery(sql, null);
		c.moveToFirst();
		return c.getInt(0);
	}

	private static String read(String path) {
		try {
			return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)), "UTF-8");
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	// ---- the register ----

	@Test
	public void registerListsSearchesAndActsOnLongPress() {
		long ann = customer("Ann", "Lee", null);
		tran("invoice", ann, 100);
		long second = tran("invoice", customer("Bob", "Ray", null), 50, 25);
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idle();
		View reg = home.findViewById(R.id.search_box).getRootView();
		assertEquals(home.getString(R.string.msg_invoice_total_results, 2), text(reg, R.id.count));
		assertEquals(2, list(reg).getCount());
		type(reg, R.id.search_box, "Bob");
		ListView l = list(reg);
		assertEquals(1, l.getCount());
		assertTrue(text(reg, R.id.total_amount).contains("75"));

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
		yes();
		assertEquals(0, list(reg).getCount());
		assertEquals(1, count("select count(*) from transactions"));
	}

	@Test
	public void registerFilterEditClearAndExport() {
		long ann = customer("Ann", "Lee", null);
		long paid = tran("invoice", ann, 100);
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
		ListView customers = ((se.emilsjolander.stickylistheaders.StickyListHeadersListView) dialog(home, "items_picker").findViewById(R.id.list)).getWrappedList();
		shadowOf(customers).populateItems();
		int at = 0;
		while (((Cursor) customers.getItemAtPosition(at)).getLong(0) != ann) at++;
		itemClick(customers, at);
		assertEquals(2, list(reg).getCount());
		assertEquals("Ann Lee", text(f, R.id.filter_customer));
		click(f, R.id.filter_type_estimate);
		assertEquals(1, list(reg).getCount());
		((android.widget.Spinner) f.findViewById(R.id.filter_date)).setSelection(1); // today
		idle();
		assertEquals(1, list(reg).getCount());
		((android.widget.Spinner) f.findViewById(R.id.filter_date)).setSelection(2); // yesterday
		idle();
		assertEquals(0, list(reg).getCount());
		done(home, "dialog_filter");

		click(reg, R.id.btn_filter);
		popup(R.id.menu_clear);
		assertEquals(3, list(reg).getCount());
		click(reg, R.id.btn_filter);
		popup(R.id.menu_edit);
		f = dialog(home, "dialog_filter");
		click(f, R.id.filter_status);
		androidx.appcompat.app.AlertDialog statuses = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(statuses.getListView()).populateItems();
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
		assertEquals(paid, list(reg).getItemIdAtPosition(2));
		done(home, "dialog_filter");

		click(reg, R.id.btn_filter);
		popup(R.id.menu_export);
		View x = dialog(home, "dialog_export");
		click(x, R.id.btn_export);
		String saved = org.robolectric.shadows.ShadowToast.getTextOfLatestToast().replace("Export saved to ", "");
		assertTrue(read(saved), read(saved).contains("Bob Ray"));
		click(reg, R.id.btn_filter);
		popup(R.id.menu_export);
		x = dialog(home, "dialog_export");
		click(x, R.id.export_to_email);
		click(x, R.id.btn_export);
		Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
