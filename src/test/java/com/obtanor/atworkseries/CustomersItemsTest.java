/*
 * Drives the customers and items screens end to end under Robolectric: each test seeds rows
 * straight into AccountingDatabase, builds the activity for a home-screen tab, performs clicks,
 * and asserts on views, started intents and rows read back. Activities are built one at a time, so
 * each hand-off between them is done by reading the next started intent and handing results back
 * with receiveResult. The db and company fields, set in setUp, tie the seeded rows to the screens
 * under test. Device contacts come from the nested FakeContacts provider, whose static contact row
 * a test must set before a contact is picked.
 */
package com.obtanor.atworkseries;

import static com.obtanor.atworkseries.TestSupport.fragment;
import static com.obtanor.atworkseries.TestSupport.reset;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.data.AccountingDatabase;

import com.obtanor.atworkseries.billing.CustomerViewActivity;
import com.obtanor.atworkseries.billing.dialogs.CustomerEditDialog;
import com.obtanor.atworkseries.billing.dialogs.FormDefaultsDialog;
import com.obtanor.atworkseries.billing.dialogs.InvoiceFragment;
import com.obtanor.atworkseries.billing.dialogs.SalesRegisterFragment;
import com.obtanor.atworkseries.billing.report.ReportFilterDialog;
import com.obtanor.atworkseries.billing.ui.BillingOptionsActivity;
import com.obtanor.atworkseries.billing.ui.TransactionActivity;
import com.obtanor.atworkseries.data.Company;
import com.obtanor.atworkseries.data.Customer;
import com.obtanor.atworkseries.data.LineItem;
import com.obtanor.atworkseries.fragment.CustomerDialogFragment;
import com.obtanor.atworkseries.fragment.CustomerListFragment;
import com.obtanor.atworkseries.fragment.CustomerPickerDialog2;
import com.obtanor.atworkseries.fragment.CustomerPickerDialog;
import com.obtanor.atworkseries.fragment.InvoiceLineEditDialog;
import com.obtanor.atworkseries.fragment.ItemEditDialog;
import com.obtanor.atworkseries.fragment.ItemListFragment;
import com.obtanor.atworkseries.fragment.ItemPickerDialog;
import com.obtanor.atworkseries.fragment.PaymentDialogFragment;
import com.obtanor.atworkseries.fragment.PriceHistoryDialog;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.ui.CardEditActivity;
import com.obtanor.atworkseries.ui.HomeActivity;
import com.obtanor.atworkseries.ui.PickContactActivity;
import com.obtanor.atworkseries.ui.PickCustomerActivity;
import com.obtanor.atworkseries.utils.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Calendar;

import org.joda.time.LocalDate;
import org.joda.time.Years;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The customers and items jobs, each from the home screen's tabs. */
@RunWith(RobolectricTestRunner.class)
public class CustomersItemsTest {
	/**
	 * Fetched fresh in each setUp; the seed helpers write through it and the assertions read rows
	 * back through it.
	 */
	private AccountingDatabase db;
	/**
	 * The current company of db; every seeded customer and item is stamped with its id so the
	 * screens, which show that company's data, list them.
	 */
	private Company company;

	@Before
	public void setUp() throws Exception {
		// Runs first, so the singleton and current company below are read only after it.
		reset(true);
		StandIns.start(RuntimeEnvironment.getApplication());
		// Runs AsyncTask work inline on the calling thread, so list loads, saves and deletes are
		// finished before the next assertion instead of waiting on a background queue.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		db = AccountingDatabase.getInstance();
		company = db.getCurrentCompany();
	}

	@Test
	public void customerListSearchCountAndRowActions() {
		// Joanne's id is kept to check the "cid" and "customerid" extras of the intents her row
		// starts.
		long ann = addCustomer("Joanne", "Smith", "jo@example.com", "555-0101");
		addCustomer("Bob", "Brown", "", "");
		HomeActivity home = home(2);
		View list = fragment(home, CustomerListFragment.class).getView();
		TextView count = list.findViewById(R.id.count);
		// Two customers were seeded, so the counter reads "2 results".
		assertEquals("2 results", count.getText().toString());

		ListView rows = list.findViewById(R.id.list);
		// Lays out the list's child rows; without it getChildAt returns null and the row buttons
		// below can't be clicked.
		shadowOf(rows).populateItems();
		// Joanne is expected at position 1 after Bob at 0, so the adapter's row order is part of
		// what this test checks.
		View row = rows.getChildAt(1);
		assertEquals("Joanne Smith", ((TextView) row.findViewById(R.id.customer_fullname)).getText().toString());
		row.findViewById(R.id.btn_email).performClick();
		// The started intent carries the mail intent inside EXTRA_INTENT, as a chooser does, so it
		// is unwrapped before checking.
		Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("jo@example.com", mail.getData().getSchemeSpecificPart());
		row.findViewById(R.id.btn_call).performClick();
		Intent dial = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:555-0101", dial.getDataString());

		// A plain row click opens the customer view, passing the customer id under "cid".
		shadowOf(rows).performItemClick(1);
		Intent view = shadowOf(home).getNextStartedActivity();
		assertEquals(CustomerViewActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(ann, view.getLongExtra("cid", 0));

		// Opens the row's long-press option dialog and clicks the entry whose text starts with
		// "New estimate".
		longPress(rows, 1, "New estimate");
		Intent estimate = shadowOf(home).getNextStartedActivity();
		assertEquals(TransactionActivity.class.getName(), estimate.getComponent().getClassName());
		assertEquals("estimate", estimate.getStringExtra("ttype"));
		assertEquals(ann, estimate.getLongExtra("customerid", 0));
		// The option dialog must have dismissed itself once an option was chosen.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// setup then recreate runs the editor's creation twice; the count of exactly one
		// transaction row below asserts that the recreated editor does not insert a second one.
		Robolectric.buildActivity(TransactionActivity.class, estimate).setup().recreate();
		assertEquals(1, db.getDatabase().rawQuery("select _id from transactions", null).getCount());
		// The same menu on the same row, this time starting an invoice.
		longPress(rows, 1, "New invoice");
		assertEquals("invoice", shadowOf(home).getNextStartedActivity().getStringExtra("ttype"));
	}

	@Test
	public void customerSearchMatchesNamesContactsAndParent() {
		long acme = addCustomer("Acme", "Corp", "sales@acme.test", "555-7000");
		long child = addCustomer("Zed", "Branch", "", "");
		// Makes Zed Branch a sub-customer of Acme Corp through en_parent, so searching the
		// parent's name also finds the child.
		ContentValues link = new ContentValues();
		link.put("_id", child);
		link.put("en_parent", acme);
		db.updateEntity(company, link);
		addCustomer("Bob", "Brown", "", "");
		View list = fragment(home(2), CustomerListFragment.class).getView();
		EditText search = list.findViewById(R.id.searchbox);
		// Each pair is a search text and its expected count. Traced: "" shows all 3; "CORP" shows
		// 2, Acme Corp plus Zed Branch through its parent, matching case-insensitively; "7000"
		// hits Acme's phone; "acme.test" hits Acme's email; "bran" hits Branch only, as "Brown"
		// holds no "bran"; "nobody" shows 0.
		String[][] cases = {{"", "3"}, {"CORP", "2"}, {"7000", "1"}, {"acme.test", "1"}, {"bran", "1"}, {"nobody", "0"}};
		for (String[] c : cases) {
			search.setText(c[0]);
			// Lets the filtering queued on the main looper by setText run before the counter is
			// read.
			ShadowLooper.idleMainLooper();
			// The search text is the failure message, so a broken case names itself.
			assertEquals(c[0], c[1] + " results", ((TextView) list.findViewById(R.id.count)).getText().toString());
		}
		// After the last case, "nobody", the list is empty and its empty view is shown.
		assertTrue(list.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
	}

	@Test
	public void addCustomerWithParentPickedFromExistingCustomers() {
		long acme = addCustomer("Acme", "Corp", "", "");
		HomeActivity home = home(2);
		// The add action on the customers tab starts CardEditActivity rather than showing a
		// dialog.
		shadowOf(home).clickMenuItem(R.id.menu_add);
		Intent cardIntent = shadowOf(home).getNextStartedActivity();
		assertEquals(CardEditActivity.class.getName(), cardIntent.getComponent().getClassName());
		CardEditActivity card = Robolectric.buildActivity(CardEditActivity.class, cardIntent).setup().get();
		View form = card.findViewById(R.id.root_container);
		((EditText) form.findViewById(R.id.customer_fname)).setText("Mary");
		((EditText) form.findViewById(R.id.customer_lname)).setText("Major");

		// Tapping the parent field starts PickCustomerActivity to choose an existing customer as
		// the parent.
		form.findViewById(R.id.customer_sub_id).performClick();
		Intent pickIntent = shadowOf(card).getNextStartedActivity();
		assertEquals(PickCustomerActivity.class.getName(), pickIntent.getComponent().getClassName());
		PickCustomerActivity pick = Robolectric.buildActivity(PickCustomerActivity.class, pickIntent).setup().get();
		((EditText) pick.findViewById(R.id.searchbox)).setText("acm");
		ListView rows = pick.findViewById(R.id.list);
		// "acm" matches only Acme Corp, so the picker holds one row.
		assertEquals(1, rows.getAdapter().getCount());
		shadowOf(rows).performItemClick(0);
		// The picker returns the chosen customer's id under "_id".
		assertEquals(acme, shadowOf(pick).getResultIntent().getLongExtra("_id", 0));
		// Hands the picker's result to the card, which then shows the parent's full name in the
		// same field.
		shadowOf(card).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
		assertEquals("Acme Corp", ((TextView) form.findViewById(R.id.customer_sub_id)).getText().toString());

		form.findViewById(R.id.btn_save).performClick();
		// Saving finishes the card, and its result goes back to home, which opens the view of the
		// new customer.
		assertTrue(card.isFinishing());
		shadowOf(home).receiveResult(cardIntent, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
		Intent view = shadowOf(home).getNextStartedActivity();
		assertEquals(CustomerViewActivity.class.getName(), view.getComponent().getClassName());
		Customer added = db.loadEntity(view.getLongExtra("cid", 0));
		assertEquals("Mary Major", added.getName());
		// The saved customer keeps the picked parent's id.
		assertEquals(acme, added.getParentId());
	}

	@Test
	public void addCustomerFromDeviceContactAsksForContactsFirst() {
		// Registers FakeContacts under the contacts authority, so the app's ContactsContract
		// queries reach it.
		Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
		// Fields in the order FakeContacts reads them: id, display name, given name, family name,
		// email, phone.
		FakeContacts.contact = new String[]{"7", "Carl Stone", "Carl", "Stone", "carl@example.com", "555-0107"};
		HomeActivity home = home(2);
		shadowOf(home).clickMenuItem(R.id.menu_add);
		CardEditActivity card = Robolectric.buildActivity(CardEditActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		card.findViewById(R.id.btn_contacts).performClick();
		// Without READ_CONTACTS the first tap only requests the permission; Robolectric records
		// the request and starts an activity with the permission-request action.
		assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(card).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(card).getNextStartedActivity().getAction());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		// With the permission granted, the same tap now starts PickContactActivity.
		card.findViewById(R.id.btn_contacts).performClick();
		Intent contactIntent = shadowOf(card).getNextStartedActivity();
		assertEquals(PickContactActivity.class.getName(), contactIntent.getComponent().getClassName());
		// Id 7 equals contact[0], so FakeContacts answers with Carl's rows and the activity
		// creates a customer from them.
		Intent result = pickContact(contactIntent, 7);
		long id = result.getLongExtra("_id", 0);
		// The customer row already exists when the result comes back, so the import happens inside
		// PickContactActivity.
		Customer imported = db.loadEntity(id);
		assertEquals("Carl Stone", imported.getName());
		assertEquals("carl@example.com", imported.getEmail());
		assertEquals("555-0107", imported.getPhone1());
		shadowOf(card).receiveResult(contactIntent, Activity.RESULT_OK, result);
		// Receiving the contact result finishes the card.
		assertTrue(card.isFinishing());
	}

	@Test
	public void pickedContactMatchesByEmailThenPhoneElseIsImported() {
		Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
		long byMail = addCustomer("Dora", "Mail", "dora@example.com", "");
		long byPhone = addCustomer("Ed", "Phone", "", "555-0202");
		// Built without an intent extra; its contacts button leads to the same
		// PickContactActivity.
		PickCustomerActivity customers = Robolectric.buildActivity(PickCustomerActivity.class).setup().get();
		customers.findViewById(R.id.btn_contacts).performClick();
		Intent pick = shadowOf(customers).getNextStartedActivity();
		// Same email as Dora, different phone, so finding Dora's id shows that the email match is
		// used.
		FakeContacts.contact = new String[]{"1", "D M", "D", "M", "dora@example.com", "555-0999"};
		Intent matched = pickContact(pick, 1);
		assertEquals(byMail, matched.getLongExtra("_id", 0));
		// Handing the match back makes PickCustomerActivity return the customer's own fields, such
		// as en_fname.
		shadowOf(customers).receiveResult(pick, Activity.RESULT_OK, matched);
		assertEquals("Dora", shadowOf(customers).getResultIntent().getStringExtra("en_fname"));
		// Empty email, so FakeContacts returns no email row and only the phone, equal to Ed's, can
		// match.
		FakeContacts.contact = new String[]{"2", "E P", "E", "P", "", "555-0202"};
		assertEquals(byPhone, pickContact(pick, 2).getLongExtra("_id", 0));
		// The third contact matches neither email nor phone, so exactly one new entity row must
		// appear.
		long before = count("entity");
		FakeContacts.contact = new String[]{"3", "Fay New", "Fay", "New", "fay@example.com", "555-0303"};
		long imported = pickContact(pick, 3).getLongExtra("_id", 0);
		assertEquals(before + 1, count("entity"));
		assertEquals("Fay New", db.loadEntity(imported).getName());
	}

	@Test
	public void addressOthersAndNotesCardsReturnTheirFields() {
		Bundle seed = new Bundle();
		// The seed bundle's keys are numeric strings; the card pre-fills its fields from them and
		// its result uses keys of the same kind, as the asserts show.
		seed.putString("2131296512", "12 Main St");
		seed.putString("2131296531", "old note");
		// A type 2 card shows the address, phone and email fields, the address pre-filled from the
		// seed.
		CardEditActivity address = card(2, seed);
		assertEquals("12 Main St", ((EditText) address.findViewById(R.id.customer_address)).getText().toString());
		((EditText) address.findViewById(R.id.customer_phone_1)).setText("555-0101");
		((EditText) address.findViewById(R.id.customer_email)).setText("jo@example.com");
		// The result carries every field of the card, the untouched address included.
		Intent saved = save(address);
		assertEquals("12 Main St", saved.getStringExtra("2131296512"));
		assertEquals("555-0101", saved.getStringExtra("2131296534"));
		assertEquals("jo@example.com", saved.getStringExtra("2131296520"));

		CardEditActivity others = card(3, seed);
		others.findViewById(R.id.btn_customer_dob).performClick();
		// The date dialog appears only after the main looper runs.
		ShadowLooper.idleMainLooper();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar months count from zero, so Calendar.MAY is 4, while the LocalDate below uses 5
		// for the same month.
		picker.updateDate(1990, Calendar.MAY, 17);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		((EditText) others.findViewById(R.id.customer_referredby)).setText("Bob");
		((RadioButton) others.findViewById(R.id.customer_gender_female)).setChecked(true);
		saved = save(others);
		Calendar dob = Calendar.getInstance();
		// The birth date comes back as epoch milliseconds in a string.
		dob.setTimeInMillis(Long.parseLong(saved.getStringExtra("2131296519")));
		assertEquals(1990, dob.get(Calendar.YEAR));
		assertEquals(17, dob.get(Calendar.DAY_OF_MONTH));
		// The expected age is computed at run time as whole years from the same birth date, so the
		// assert stays right as time passes.
		assertEquals("" + Years.yearsBetween(new LocalDate(1990, 5, 17), LocalDate.now()).getYears(), saved.getStringExtra("2131296513"));
		assertEquals("Bob", saved.getStringExtra("2131296536"));
		// The female radio button comes back as true under its key.
		assertTrue(saved.getBooleanExtra("2131296524", false));

		CardEditActivity notes = card(4, seed);
		assertEquals("old note", ((EditText) notes.findViewById(R.id.customer_notes)).getText().toString());
		((EditText) notes.findViewById(R.id.customer_notes)).setText("pays late");
		// The notes card starts from the seeded note and returns the edited text under the same
		// key.
		assertEquals("pays late", save(notes).getStringExtra("2131296531"));
	}

	@Test
	public void editAndDeleteCustomerFromTheList() {
		long id = addCustomer("Ann", "Lee", "", "");
		// One invoice, so the delete prompt reports 1 transaction.
		invoice("invoice", id, 10);
		HomeActivity home = home(2);
		ListView rows = fragment(home, CustomerListFragment.class).getView().findViewById(R.id.list);
		shadowOf(rows).populateItems();
		longPress(rows, 0, "Edit customer");
		View form = fragment(home, CustomerDialogFragment.class).getView();
		((EditText) form.findViewById(R.id.customer_email)).setText("ann@example.com");
		((EditText) form.findViewById(R.id.customer_terms)).setText("30");
		form.findViewById(R.id.btn_save).performClick();
		ShadowLooper.idleMainLooper();
		Customer saved = db.loadEntity(id);
		assertEquals("ann@example.com", saved.getEmail());
		assertEquals(30, saved.getTermsDays());

		longPress(rows, 0, "Edit customer");
		// Delete in the same dialog asks for confirmation first.
		fragment(home, CustomerDialogFragment.class).getView().findViewById(R.id.btn_delete).performClick();
		ShadowLooper.idleMainLooper();
		View confirm = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// find matches by case-insensitive prefix, so the whole message must start with this text,
		// name and transaction count included.
		assertNotNull(find(confirm, "Ann Lee has 1 transactions. Delete the customer and all of its transactions?"));
		click(confirm, "Yes");
		// Confirming removes the customer and its transaction, leaves home open and refreshes the
		// list counter to zero.
		assertNull(db.loadEntity(id));
		assertEquals(0, count("transactions"));
		assertFalse(home.isFinishing());
		assertEquals("0 results", ((TextView) fragment(home, CustomerListFragment.class).getView().findViewById(R.id.count)).getText().toString());
	}

	@Test
	public void customerViewShowsInfoBalanceTabsAndReceivesPayment() {
		long id = addCustomer("Joanne", "Smith", "jo@example.com", "555-0101");
		ContentValues more = new ContentValues();
		more.put("_id", id);
		more.put("en_address", "12 Main St");
		more.put("en_terms", 30);
		// Address and terms are set on the stored row so the view has more fields to show.
		db.updateEntity(company, more);
		// An invoice of 150 and an estimate of 40 for the same customer; only the invoice is
		// expected in the balance and among the open items to pay.
		long invoice = invoice("invoice", id, 150);
		invoice("estimate", id, 40);
		HomeActivity home = home(2);
		ListView rows = fragment(home, CustomerListFragment.class).getView().findViewById(R.id.list);
		shadowOf(rows).performItemClick(0);
		CustomerViewActivity view = Robolectric.buildActivity(CustomerViewActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper();
		View screen = view.getWindow().getDecorView();
		// Each text must start some view's text; "30 days" shows the terms are rendered with a
		// unit.
		for (String text : new String[]{"12 Main St", "555-0101", "jo@example.com", "30 days"}) {
			assertNotNull(text, find(screen, text));
		}
		TextView balance = view.findViewById(R.id.account_balance);
		// The balance must contain "150"; a figure that also counted the estimate, 190, would
		// fail.
		assertTrue(balance.getText().toString(), balance.getText().toString().contains("150"));
		ViewPager pager = view.findViewById(R.id.pager);
		assertEquals("INVOICES", pager.getAdapter().getPageTitle(1).toString().toUpperCase());
		// Moving to page 2 makes the pager create that page's fragment, so both register tabs
		// exist when fragments are counted.
		pager.setCurrentItem(2);
		ShadowLooper.idleMainLooper();
		int tabs = 0;
		for (Fragment f : view.getSupportFragmentManager().getFragments()) {
			if (f instanceof SalesRegisterFragment) {
				ListView list = f.getView().findViewById(R.id.list);
				// Header and footer views are subtracted so only transaction rows count; each tab
				// holds exactly one.
				assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
				tabs++;
			}
		}
		assertEquals(2, tabs);

		// Tapping the balance block opens the payment dialog listing open invoices.
		view.findViewById(R.id.block_account_balance).performClick();
		ShadowLooper.idleMainLooper();
		View pay = fragment(view, PaymentDialogFragment.class).getView();
		ListView open = pay.findViewById(R.id.list);
		shadowOf(open).populateItems();
		// Only the invoice is listed; the estimate is not an open item.
		assertEquals(1, open.getAdapter().getCount());
		open.getChildAt(0).findViewById(R.id.block_invoice).performClick();
		pay.findViewById(R.id.btn_save).performClick(); // shows the payment details
		// The second press submits; a confirmation dialog follows, answered with "Yes".
		pay.findViewById(R.id.btn_save).performClick();
		ShadowLooper.idleMainLooper();
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes");
		// Element 2 of the invoice's amounts is expected to be 0 once paid in full.
		assertEquals(0.0, db.getAmounts(company, invoice)[2], 0.001);
		assertTrue(balance.getText().toString(), balance.getText().toString().contains("0.00"));
	}

	@Test
	public void customerViewDeleteRemovesSubCustomersAndTheirFolders() {
		long parent = addCustomer("Acme", "Corp", "", "");
		long child = addCustomer("Acme", "Branch", "", "");
		ContentValues link = new ContentValues();
		link.put("_id", child);
		link.put("en_parent", parent);
		db.updateEntity(company, link);
		// The folders are worked out before the delete so their absence can be checked after it.
		File parentDir = AppUtils.getCustomerDir(RuntimeEnvironment.getApplication(), company.getId(), parent);
		File childDir = AppUtils.getCustomerDir(RuntimeEnvironment.getApplication(), company.getId(), child);
		CustomerViewActivity view = Robolectric.buildActivity(CustomerViewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CustomerViewActivity.class).putExtra("cid", parent)).setup().get();
		shadowOf(view).clickMenuItem(R.id.menu_delete);
		ShadowLooper.idleMainLooper();
		View confirm = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// The prompt lists the sub-customers by name before confirming.
		assertNotNull(find(confirm, "This customer has sub-customers: Acme Branch. Delete the customer, its sub-customers and all of their transactions?"));
		click(confirm, "Yes");
		assertNull(db.loadEntity(parent));
		assertNull(db.loadEntity(child));
		// Deleting the parent also deletes its sub-customer and both customer folders.
		assertFalse(parentDir.exists() || childDir.exists());
		assertTrue(view.isFinishing());
	}

	@Test
	public void exportCustomersCsvToEmailOrSavedNotice() throws Exception {
		addCustomer("Joanne", "Smith", "jo@example.com", "555-0101");
		HomeActivity home = home(2);
		shadowOf(home).clickMenuItem(R.id.menu_export);
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.export_to_email)).setChecked(true);
		dialog.findViewById(R.id.btn_export).performClick();
		Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The company's own email is the first recipient.
		assertEquals(company.getEmail(), send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		Uri csv = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The attachment is a content Uri served by the app's own provider authority, read back
		// through the content resolver.
		assertEquals("com.obtanor.atworkseries.invoice.provider", csv.getAuthority());
		assertTrue(read(home.getContentResolver().openInputStream(csv)).contains("Joanne"));

		shadowOf(home).clickMenuItem(R.id.menu_export);
		ShadowLooper.idleMainLooper();
		// Left unticked, export saves the file and reports it in a toast.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_export).performClick();
		String notice = ShadowToast.getTextOfLatestToast();
		// The toast is "Saved to " followed by the path; stripping the prefix leaves the file.
		File saved = new File(notice.substring("Saved to ".length()));
		assertEquals(AppUtils.getExportDir(home), saved.getParentFile());
		assertTrue(read(new FileInputStream(saved)).contains("Smith"));
	}

	@Test
	public void billToPickerAddsACustomerAndPicksIt() {
		addCustomer("Joanne", "Smith", "", "");
		HomeActivity home = home(2);
		ListView rows = fragment(home, CustomerListFragment.class).getView().findViewById(R.id.list);
		shadowOf(rows).populateItems();
		longPress(rows, 0, "New invoice");
		TransactionActivity editor = Robolectric.buildActivity(TransactionActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper();
		// The customer block of the invoice editor opens the bill-to dialog; its name field opens
		// the customer picker.
		editor.findViewById(R.id.block_fee_customer).performClick();
		ShadowLooper.idleMainLooper();
		View billTo = fragment(editor, CustomerEditDialog.class).getView();
		billTo.findViewById(R.id.customer_fullname).performClick();
		ShadowLooper.idleMainLooper();
		View picker = fragment(editor, CustomerPickerDialog.class).getView();
		// The picker's add button opens the customer form, whose name fields have their own ids,
		// unlike the card's.
		picker.findViewById(R.id.btn_add).performClick();
		ShadowLooper.idleMainLooper();
		View form = fragment(editor, CustomerDialogFragment.class).getView();
		((EditText) form.findViewById(R.id.customer_firstname)).setText("Newton");
		((EditText) form.findViewById(R.id.customer_lastname)).setText("Gray");
		form.findViewById(R.id.btn_save).performClick();
		ShadowLooper.idleMainLooper();
		((EditText) picker.findViewById(R.id.search)).setText("newt");
		ShadowLooper.idleMainLooper();
		StickyListHeadersListView list = picker.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		// Clicks the wrapped plain list at position 0; the null view and id 0 are enough for this
		// click.
		list.getWrappedList().performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		// Picking writes the customer's name back into the bill-to dialog.
		assertEquals("Newton Gray", ((TextView) billTo.findViewById(R.id.customer_fullname)).getText().toString());
	}

	@Test
	public void reportFilterPickerLimitsTheRegisterToOneCustomer() {
		long jo = addCustomer("Joanne", "Smith", "", "");
		invoice("invoice", jo, 10);
		// Two customers with one invoice each, so the unfiltered register would show two rows.
		invoice("invoice", addCustomer("Bob", "Brown", "", ""), 20);
		HomeActivity home = home(1);
		SalesRegisterFragment register = fragment(home, SalesRegisterFragment.class);
		register.getView().findViewById(R.id.btn_filter).performClick();
		ShadowPopupMenu popup = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
		// The popup's item listener is called directly with the edit item, which opens the report
		// filter dialog.
		popup.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_edit));
		ShadowLooper.idleMainLooper();
		fragment(home, ReportFilterDialog.class).getDialog().findViewById(R.id.btn_customer).performClick();
		ShadowLooper.idleMainLooper();
		// The filter's customer button opens a second kind of customer picker.
		View picker = fragment(home, CustomerPickerDialog2.class).getView();
		((EditText) picker.findViewById(R.id.search)).setText("smi");
		ShadowLooper.idleMainLooper();
		StickyListHeadersListView list = picker.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		list.getWrappedList().performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		ListView invoices = register.getView().findViewById(R.id.list);
		// After picking Smith, only her invoice is left in the register.
		assertEquals(1, invoices.getAdapter().getCount() - invoices.getHeaderViewsCount() - invoices.getFooterViewsCount());
	}

	@Test
	public void itemListGroupsByCategoryAndSearches() {
		addItem("Widget", "Parts", "12.5");
		addItem("Bolt", "Parts", "0.25");
		addItem("Repair", "Services", "80");
		HomeActivity home = home(3);
		View screen = fragment(home, ItemListFragment.class).getView();
		StickyListHeadersListView list = screen.findViewById(R.id.list);
		StickyListHeadersAdapter adapter = list.getAdapter();
		assertEquals(3, adapter.getCount());
		// Widget and Bolt share the Parts header; Repair starts a new header for Services.
		assertEquals(adapter.getHeaderId(0), adapter.getHeaderId(1));
		assertNotEquals(adapter.getHeaderId(1), adapter.getHeaderId(2));
		assertEquals("Services", ((TextView) adapter.getHeaderView(2, null, list).findViewById(R.id.text1)).getText().toString());
		// Bolt is at position 0 ahead of Widget, so names are ordered within a category; the rows
		// run Bolt, Widget, Repair.
		assertEquals("Bolt", ((TextView) adapter.getView(0, null, list.getWrappedList()).findViewById(R.id.text1)).getText().toString());

		((EditText) screen.findViewById(R.id.search)).setText("serv");
		ShadowLooper.idleMainLooper();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Repair", ((TextView) list.getAdapter().getView(0, null, list.getWrappedList()).findViewById(R.id.text1)).getText().toString());
	}

	@Test
	public void addEditAndDeleteItem() {
		addItem("Bolt", "Parts", "0.25");
		HomeActivity home = home(3);
		shadowOf(home).clickMenuItem(R.id.menu_add);
		ShadowLooper.idleMainLooper();
		View form = fragment(home, ItemEditDialog.class).getView();
		AutoCompleteTextView category = form.findViewById(R.id.item_category);
		// The category field suggests existing categories from a cursor; "Pa" brings up Parts,
		// read from its "title" column.
		category.setText("Pa");
		ShadowLooper.idleMainLooper();
		assertEquals("Parts", category.getAdapter().getItem(0) instanceof Cursor
				? AccountingDatabase.getString((Cursor) category.getAdapter().getItem(0), "title") : null);
		category.setText("Parts");
		((EditText) form.findViewById(R.id.item_name)).setText("Nut");
		((EditText) form.findViewById(R.id.item_price)).setText("0.10");
		form.findViewById(R.id.btn_save).performClick();
		ShadowLooper.idleMainLooper();
		StickyListHeadersListView list = fragment(home, ItemListFragment.class).getView().findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		// Position 1 is expected to be Nut, after Bolt, and its id is used to read the stored row.
		long nut = list.getAdapter().getItemId(1);
		assertEquals("Nut", itemColumn(nut, "i_name"));
		assertEquals("Parts", itemColumn(nut, "i_category"));

		// Clicking the row opens the same dialog filled in for editing.
		list.getWrappedList().performItemClick(null, 1, nut);
		ShadowLooper.idleMainLooper();
		form = fragment(home, ItemEditDialog.class).getView();
		EditText price = form.findViewById(R.id.item_price);
		assertEquals("Nut", ((EditText) form.findViewById(R.id.item_name)).getText().toString());
		price.setText("0.20");
		form.findViewById(R.id.btn_save).performClick();
		ShadowLooper.idleMainLooper();
		// The new price is stored in i_retailprice.
		assertEquals(0.2, Double.parseDouble(itemColumn(nut, "i_retailprice")), 0.001);

		list.getWrappedList().performItemClick(null, 1, nut);
		ShadowLooper.idleMainLooper();
		fragment(home, ItemEditDialog.class).getView().findViewById(R.id.btn_delete).performClick();
		ShadowLooper.idleMainLooper();
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes");
		// itemColumn returns null once the row is gone, and the list drops to the single remaining
		// item.
		assertNull(itemColumn(nut, "i_name"));
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void exportItemsCsvToEmailOrSavedAlert() throws Exception {
		addItem("Widget", "Parts", "12.5");
		HomeActivity home = home(3);
		shadowOf(home).clickMenuItem(R.id.menu_export);
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.export_to_email)).setChecked(true);
		dialog.findViewById(R.id.btn_export).performClick();
		Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri csv = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(read(home.getContentResolver().openInputStream(csv)).contains("Widget"));

		shadowOf(home).clickMenuItem(R.id.menu_export);
		ShadowLooper.idleMainLooper();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_export).performClick();
		ShadowLooper.idleMainLooper();
		// Unlike the customer export, the saved path is shown in a dialog; find locates it by the
		// "Saved to " prefix.
		TextView alert = (TextView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Saved to ");
		File saved = new File(alert.getText().toString().substring("Saved to ".length()));
		assertEquals(AppUtils.getExportDir(home), saved.getParentFile());
		assertTrue(saved.exists());
	}

	@Test
	public void lineEditorPicksAnItemAndAnEarlierPrice() {
		long widget = addItem("Widget", "Parts", "12.5");
		long customer = addCustomer("Joanne", "Smith", "", "");
		LineItem earlier = new LineItem();
		// An earlier invoice line for the same customer and item at rate 11 gives the price
		// history its one entry.
		earlier.qty = 1;
		earlier.rate = 11;
		db.addLineItem(company, invoice("invoice", customer, 11), "invoice", widget, "Widget", "", earlier);
		HomeActivity home = home(2);
		ListView rows = fragment(home, CustomerListFragment.class).getView().findViewById(R.id.list);
		shadowOf(rows).populateItems();
		longPress(rows, 0, "New invoice");
		TransactionActivity editor = Robolectric.buildActivity(TransactionActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper();
		// The invoice's add button opens the line editor; its search button opens the item list.
		fragment(editor, InvoiceFragment.class).getView().findViewById(R.id.btn_add).performClick();
		ShadowLooper.idleMainLooper();
		View line = fragment(editor, InvoiceLineEditDialog.class).getView();
		line.findViewById(R.id.btn_search).performClick();
		ShadowLooper.idleMainLooper();
		StickyListHeadersListView items = fragment(editor, ItemListFragment.class).getView().findViewById(R.id.list);
		assertEquals(1, items.getAdapter().getCount());
		items.getWrappedList().performItemClick(null, 0, widget);
		ShadowLooper.idleMainLooper();
		EditText rate = line.findViewById(R.id.line_rate);
		assertEquals("Widget", ((TextView) line.findViewById(R.id.line_title)).getText().toString());
		// Picking the item fills the line with the item's retail price, 12.5.
		assertEquals(12.5, Double.parseDouble(rate.getText().toString()), 0.001);

		line.findViewById(R.id.line_options).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem prices = popup.getMenu().findItem(R.id.menu_get_prices);
		// The get-prices option is shown for a line that has an item.
		assertTrue(prices.isVisible());
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(prices);
		ShadowLooper.idleMainLooper();
		ListView history = fragment(editor, PriceHistoryDialog.class).getView().findViewById(R.id.list);
		assertEquals(1, history.getAdapter().getCount());
		shadowOf(history).performItemClick(0);
		ShadowLooper.idleMainLooper();
		// Choosing the earlier price replaces the rate 12.5 with 11.
		assertEquals(11, Double.parseDouble(rate.getText().toString()), 0.001);
	}

	@Test
	public void formDefaultsItemPickerAddsAndPicksAnItem() {
		addItem("Widget", "Parts", "12.5");
		HomeActivity home = home(3);
		// The home button opens a list dialog; its entry at position 1 starts
		// BillingOptionsActivity.
		shadowOf(home).clickMenuItem(android.R.id.home);
		ShadowLooper.idleMainLooper();
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
		BillingOptionsActivity settings = Robolectric.buildActivity(BillingOptionsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		settings.findViewById(R.id.btn_form_others).performClick();
		ShadowLooper.idleMainLooper();
		View defaults = fragment(settings, FormDefaultsDialog.class).getView();
		// The default-item button opens an item picker, and its add button opens the item form.
		defaults.findViewById(R.id.btn_invoice_form_default_item).performClick();
		ShadowLooper.idleMainLooper();
		View picker = fragment(settings, ItemPickerDialog.class).getView();
		picker.findViewById(R.id.btn_add).performClick();
		ShadowLooper.idleMainLooper();
		View form = fragment(settings, ItemEditDialog.class).getView();
		((EditText) form.findViewById(R.id.item_name)).setText("Gasket");
		form.findViewById(R.id.btn_save).performClick();
		ShadowLooper.idleMainLooper();
		StickyListHeadersListView list = picker.findViewById(R.id.list);
		// The picker now lists the seeded Widget and the new Gasket; "gas" narrows it to one.
		assertEquals(2, list.getAdapter().getCount());
		((EditText) picker.findViewById(R.id.search)).setText("gas");
		ShadowLooper.idleMainLooper();
		assertEquals(1, list.getAdapter().getCount());
		list.getWrappedList().performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		// Picking the item shows its name as the invoice form's default item.
		assertEquals("Gasket", ((TextView) defaults.findViewById(R.id.invoice_form_default_item)).getText().toString());
	}

	/**
	 * The "tab" extra chooses the home screen's page: the tests use 1 for the sales register, 2
	 * for customers, 3 for items. The looper is idled so queued loading finishes before use.
	 */
	private HomeActivity home(int tab) {
		HomeActivity a = Robolectric.buildActivity(HomeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("tab", tab)).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	private void longPress(ListView rows, int position, String option) {
		// Calls the long-click listener directly with the row view from getChildAt, so the list
		// must have been populated first or a null view is passed.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(position), position, rows.getAdapter().getItemId(position));
		ShadowLooper.idleMainLooper();
		// The long press opens a dialog; the option is clicked by its text.
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), option);
	}

	/** Clicks the nearest clickable view holding the text. */
	private static void click(View root, String text) {
		View v = find(root, text);
		assertNotNull(text, v);
		// Text usually sits in a child TextView while the listener is on its row or button, so
		// this climbs parents until one has a listener, stopping at the root.
		while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		v.performClick();
		// Lets the effects queued by the click run before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	/** The first text view whose text starts with the given text, ignoring case. */
	private static View find(View v, String text) {
		// A prefix match, case-insensitive: "Saved to " finds a text of "Saved to " plus the full
		// path.
		if (v instanceof TextView && ((TextView) v).getText().toString().toLowerCase().startsWith(text.toLowerCase())) {
			return v;
		}
		// Depth-first, children in order, so the first match in layout order wins.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		// Null when nothing matches; click turns that into a failed assert naming the text.
		return null;
	}

	private long addCustomer(String first, String last, String email, String phone) {
		ContentValues v = new ContentValues();
		v.put("en_co_id", company.getId());
		v.put("en_fname", first);
		v.put("en_lname", last);
		// The full name is built from both parts, as "Joanne Smith", which the list and search
		// show.
		v.put("en_name", first + " " + last);
		v.put("en_email", email);
		v.put("en_phone1", phone);
		// Returns the new row's id; empty email or phone is stored as an empty string.
		return db.insertEntity(company, v);
	}

	private long invoice(String type, long customerId, double amount) {
		// Creates the transaction for the customer, then sets its amount in a second update.
		long id = db.insertTransaction(company, type, customerId);
		ContentValues v = new ContentValues();
		v.put("tran_amt", amount);
		db.updateTransaction(id, v);
		if (type.equals("invoice")) {
			// Only invoices get status 8; estimates keep the status they were inserted with.
			db.replaceTransactionStatus(company, id, 8);
		}
		return id;
	}

	private long addItem(String name, String category, String price) {
		ContentValues v = new ContentValues();
		v.put("i_co_id", company.getId());
		v.put("i_name", name);
		v.put("i_category", category);
		// The price is passed as text, e.g. "12.5", and the editors later read it back as 12.5.
		v.put("i_retailprice", price);
		return db.insertItem(company, v);
	}

	private String itemColumn(long id, String column) {
		// The cursor is closed by try-with-resources; null is returned when no row matches, which
		// the delete test relies on.
		try (Cursor c = db.queryItem(id)) {
			return c.moveToFirst() ? AccountingDatabase.getString(c, column) : null;
		}
	}

	private long count(String table) {
		// Counts every row of the table in the shared database.
		return DatabaseUtils.queryNumEntries(db.getSharedDatabase(), table);
	}

	private static String read(InputStream in) throws Exception {
		try (InputStream stream = in) {
			// Reads the whole stream and decodes it as UTF-8; the stream is closed even if reading
			// fails.
			return new String(stream.readAllBytes(), "UTF-8");
		}
	}

	private CardEditActivity card(int type, Bundle data) {
		// "data" seeds the form fields, "type" picks which card layout is shown.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardEditActivity.class).putExtra("data", data).putExtra("type", type);
		return Robolectric.buildActivity(CardEditActivity.class, intent).setup().get();
	}

	private static Intent save(CardEditActivity card) {
		card.findViewById(R.id.btn_save).performClick();
		// Asserts the card finished with RESULT_OK before returning its result, so a save that
		// fails stops here.
		assertTrue(card.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());
		return shadowOf(card).getResultIntent();
	}

	/** Runs PickContactActivity and answers its system contact picker with the contact's Uri. */
	private Intent pickContact(Intent intent, long contactId) {
		// Builds the activity from the given intent; on start it launches the system picker.
		PickContactActivity activity = Robolectric.buildActivity(PickContactActivity.class, intent).setup().get();
		Intent systemPick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, systemPick.getAction());
		shadowOf(activity).receiveResult(systemPick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)));
		// The picked contact has been matched or imported by now, and its customer id is in the
		// result.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent();
	}

	/** The device's contacts: one contact {id, display name, given, family, email, phone}, no address. */
	public static class FakeContacts extends ContentProvider {
		/**
		 * Static so the provider instance the framework creates sees what the test set; query
		 * reads it, so it must be assigned before any contact is picked.
		 */
		static String[] contact;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Contact lookups use paths starting "/contacts/", the others are data queries whose
			// first selection argument holds the contact id.
			String path = uri.getPath();
			// addRow needs as many values as columns, so each branch below matches the column
			// count of the projection it answers; null falls back to id plus display name.
			MatrixCursor c = new MatrixCursor(projection != null ? projection : new String[]{"_id", "display_name"});
			// E.g. "/contacts/7" gives "7" from the Uri; an email query gets its id from args[0]
			// instead.
			String id = path.startsWith("/contacts/") ? uri.getLastPathSegment() : args[0];
			if (!contact[0].equals(id)) {
				// Any other id gets an empty cursor, as if the contact were unknown.
				return c;
			}
			if (path.startsWith("/contacts/")) {
				c.addRow(new Object[]{contact[0], contact[1]});
			} else if (path.endsWith("/emails") && !contact[4].isEmpty()) {
				c.addRow(new Object[]{contact[4]});
			} else if (path.endsWith("/phones")) {
				c.addRow(new Object[]{contact[5]});
			} else if (args.length > 1 && ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(args[1])) {
				c.addRow(new Object[]{contact[2], contact[3]});
			}
			return c;
		}

		@Override
		public boolean onCreate() {
			// True marks the provider as loaded.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			// The remaining methods are fixed no-ops because the tests only query the provider.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
