/*
 * Drives an invoice from the home screen's sales register into its editor, then checks PDF
 * generation, viewing, email and share, plus the print template editor, by reading the written PDF
 * back with PDFBox. setUp builds one customer and one two-line invoice, and each test reopens that
 * invoice through openInvoice. The menu helper clicks an item and unwraps the intent nested in
 * EXTRA_INTENT of whatever was started, so tests assert on the target intent. pdfFile and pdfText
 * locate and parse the invoice's PDF by its tran_id.
 */
package com.obtanor.atworkseries;

import static com.obtanor.atworkseries.TestSupport.choose;
import static com.obtanor.atworkseries.TestSupport.grantStoragePermissions;
import static com.obtanor.atworkseries.TestSupport.idle;
import static com.obtanor.atworkseries.TestSupport.positive;
import static com.obtanor.atworkseries.TestSupport.reset;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obtanor.atworkseries.billing.dialogs.TermsOptionMap;
import com.obtanor.atworkseries.billing.ui.PrintTemplateActivity;
import com.obtanor.atworkseries.billing.ui.TransactionActivity;
import com.obtanor.atworkseries.data.Company;
import com.obtanor.atworkseries.data.LabelValueItem;
import com.obtanor.atworkseries.invoice.BaseApplication;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.ui.HomeActivity;
import com.obtanor.atworkseries.utils.AppUtils;

import com.mobeta.android.dslv.DragSortListView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import app.data.AccountingDatabase;

/** Print template editor and PDF (generate, view, email, share) through the PDF service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PdfTest {

	private BaseApplication app;
	private AccountingDatabase db;
	private Company co;
	private long invoiceId;

	@Before
	public void setUp() throws Exception {
		reset(true);
		grantStoragePermissions();
		// AsyncTasks run inline on the test thread, so each PDF is written by the time a menu
		// click returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = (BaseApplication) RuntimeEnvironment.getApplication();
		StandIns.start(app);
		db = AccountingDatabase.getInstance();
		co = db.getCurrentCompany();
		ContentValues cv = new ContentValues();
		cv.put("en_co_id", co.getId());
		cv.put("en_fname", "Ann");
		cv.put("en_lname", "Lee");
		cv.put("en_name", "Ann Lee");
		cv.put("en_email", "ann@example.com");
		long ann = db.insertEntity(co, cv);
		// The first line is "Widget" at 12.5 and the second below is "Gadget" at 30, so the PDF
		// total is expected to read 42.50.
		invoiceId = db.saveTransaction(db.loadEntity(ann), null, co, "invoice", null, "Widget", "", co.getDiscountType(), line(12.5), null);
		db.addLineItem(co, invoiceId, "invoice", null, "Gadget", "Blue gadget", line(30));
	}

	private com.obtanor.atworkseries.data.LineItem line(double rate) {
		// Builds the line amounts for a single line at the given rate; both items in setUp go
		// through this.
		return db.computeLineAmounts(1, rate, false, false, 0, 0, 0, false, false, null, null, false, 1, false);
	}

	/** The invoice editor, opened from the home screen's sales register. */
	private TransactionActivity openInvoice() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idle();
		// The sales list is found through the root view of the search box.
		ListView rows = home.findViewById(R.id.search_box).getRootView().findViewById(R.id.list);
		shadowOf(rows).populateItems();
		// The invoice saved in setUp is expected at row 0.
		assertTrue(rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0)));
		idle();
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(TransactionActivity.class.getName(), open.getComponent().getClassName());
		TransactionActivity editor = Robolectric.buildActivity(TransactionActivity.class, open).setup().get();
		idle();
		return editor;
	}

	private static Intent menu(Activity a, int id) {
		assertTrue(shadowOf(a).clickMenuItem(id));
		idle();
		Intent next = shadowOf(a).getNextStartedActivity();
		// Returns null when the click started nothing, which the service error test relies on.
		return next == null ? null : next.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private File pdfFile() {
		Cursor c = db.queryTransactionDetail(invoiceId);
		assertTrue(c.moveToFirst());
		// The PDF is named after the transaction's tran_id and sits in the company's invoice
		// directory.
		return new File(AppUtils.getInvoiceDirectory(app, co.getId()), AccountingDatabase.getString(c, "tran_id") + ".pdf");
	}

	private String pdfText() throws Exception {
		try (PDDocument doc = PDDocument.load(pdfFile())) {
			return new PDFTextStripper().getText(doc);
		}
	}

	@Test
	public void generateViewEmailAndShareThePdf() throws Exception {
		// an app that takes ACTION_SEND, as on a device with mail
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new android.content.pm.ActivityInfo();
		mail.activityInfo.packageName = "mail";
		mail.activityInfo.name = "mail.Send";
		// Registers a receiver for ACTION_SEND with both HTML and PDF types, so email and share
		// each have an app to resolve to.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/html"), mail);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("application/pdf"), mail);
		TransactionActivity editor = openInvoice();

		Intent view = menu(editor, R.id.menu_generate_pdf);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// The PDF is handed out as a content URI under the app's ".provider" authority, not as a
		// file path.
		assertEquals(app.getPackageName() + ".provider", view.getData().getAuthority());
		String text = pdfText();
		assertTrue(text, text.contains("Widget") && text.contains("Gadget") && text.contains("Blue gadget"));
		assertTrue(text, text.contains("42.50"));
		assertTrue(text, text.contains("Ann Lee"));

		// Viewing reuses the URI that generation produced.
		assertEquals(view.getData(), menu(editor, R.id.menu_view_pdf).getData());

		Intent email = menu(editor, R.id.menu_send_email);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("ann@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(view.getData(), email.getParcelableExtra(Intent.EXTRA_STREAM));
		Cursor c = db.queryTransactionDetail(invoiceId);
		assertTrue(c.moveToFirst());
		// Emailing the invoice sets tran_sent to 1.
		assertEquals(1, AccountingDatabase.getInt(c, "tran_sent"));

		assertTrue(pdfFile().delete()); // share makes the PDF first when there is none
		Intent share = menu(editor, R.id.menu_share);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("application/pdf", share.getType());
		assertEquals(view.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));
		// A non-empty file shows that share wrote the PDF again after it was deleted.
		assertTrue(pdfFile().length() > 0);
	}

	/**
	 * Fills the list views, then returns the row whose text equals the label; if no row matches,
	 * the test fails with an AssertionError.
	 */
	private static View child(ListView list, String label) {
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = list.getChildAt(i).findViewById(R.id.text);
			if (text != null && label.equals(text.getText().toString())) return list.getChildAt(i);
		}
		throw new AssertionError("no column " + label);
	}

	private static String field(Activity tpl, String key) {
		// Finds the row tagged with the key and reads its displayed value.
		return ((TextView) tpl.findViewById(R.id.list).findViewWithTag(key).findViewById(R.id.field_value)).getText().toString();
	}

	@Test
	public void savedTemplateChangesShowInTheNextPdfRefreshKeepsThemResetDropsThem() throws Exception {
		TransactionActivity editor = openInvoice();
		assertTrue(shadowOf(editor).clickMenuItem(R.id.menu_print_template));
		Intent open = shadowOf(editor).getNextStartedActivity();
		PrintTemplateActivity tpl = Robolectric.buildActivity(PrintTemplateActivity.class, open).setup().get();
		idle();
		DragSortListView columns = tpl.findViewById(R.id.list);
		View title = columns.findViewWithTag("title");
		// The title field's grandparent view carries the category label, here "Header".
		assertEquals("Header", ((TextView) ((View) title.getParent().getParent()).findViewById(R.id.field_category)).getText().toString());
		((EditText) title.findViewById(R.id.field_value)).setText("STATEMENT OF WORK");
		columns.findViewWithTag("show_duedate").findViewById(R.id.btn_list).performClick();
		idle();
		// Choosing the second option sets the due date display to "No", as the next line checks.
		choose(1);
		assertEquals("No", field(tpl, "show_duedate"));
		child(columns, "Item").findViewById(R.id.text).performClick();
		idle();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.text)).setText("Product");
		positive();
		// Clicking the Description checkbox hides that column, which is why "Blue gadget" is
		// absent later.
		child(columns, "Description").findViewById(R.id.cbox).performClick();
		columns.moveItem(8, 1); // drag "Amount" up to after "#"
		assertTrue(shadowOf(tpl).clickMenuItem(R.id.menu_save));
		// Saving closes the template editor.
		assertTrue(tpl.isFinishing());

		menu(editor, R.id.menu_generate_pdf);
		String text = pdfText();
		// "Amount" appearing before "Product" confirms that the column move took effect in the
		// PDF.
		assertTrue(text, text.contains("STATEMENT OF WORK") && text.contains("Product") && text.indexOf("Amount") < text.indexOf("Product"));
		assertFalse(text, text.contains("Blue gadget") || text.contains("Due Date"));

		// Reopens the template with the same intent so that the saved values are loaded again.
		tpl = Robolectric.buildActivity(PrintTemplateActivity.class, open).setup().get();
		idle();
		assertTrue(shadowOf(tpl).clickMenuItem(R.id.menu_refresh));
		idle();
		positive();
		// Refresh, once confirmed, keeps the saved title.
		assertEquals("STATEMENT OF WORK", field(tpl, "title"));
		assertTrue(shadowOf(tpl).clickMenuItem(R.id.menu_reset));
		idle();
		positive();
		// Reset, once confirmed, restores the default "INVOICE" title.
		assertEquals("INVOICE", field(tpl, "title"));
		assertTrue(shadowOf(tpl).clickMenuItem(R.id.menu_save));
		menu(editor, R.id.menu_generate_pdf);
		text = pdfText();
		// After the reset is saved, the PDF again shows the description and due date, and the
		// custom title is gone.
		assertTrue(text, text.contains("Blue gadget") && text.contains("Due Date") && !text.contains("STATEMENT OF WORK"));
	}

	@Test
	public void serviceErrorLeavesNoPdfAndMovesTheSelectionOn() {
		// Two entries are added, and "#1" is the one selected at the start.
		TermsOptionMap terms = app.getBillingManager();
		terms.put(1, new LabelValueItem("#1", "http://127.0.0.1:9/a"));
		terms.put(2, new LabelValueItem("#2", "http://127.0.0.1:9/b"));
		assertEquals("#1", terms.getSelectedName());
		String url = PreferenceManager.getDefaultSharedPreferences(app).getString(TermsOptionMap.KEY_PDF_SERVICE_URL, null);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(TermsOptionMap.KEY_PDF_SERVICE_URL, url.replace("/pdf", "/none")).commit();
		TransactionActivity editor = openInvoice();

		// A null intent means nothing was started for viewing.
		assertNull(menu(editor, R.id.menu_generate_pdf));
		assertFalse(pdfFile().exists());
		// After the failure, the selection moves from "#1" to the next entry, "#2".
		assertEquals("#2", terms.getSelectedName());
	}
}
