/*
 * Robolectric tests that drive the settings screen and the note-template picker through their real
 * views, starting from the home screen, then check what was saved in the AccountingDatabase
 * singleton and what the screens show. setUp resets state before each test and makes AsyncTasks
 * run inline. Each test reaches BillingOptionsActivity through the home screen's list dialog, then
 * opens form dialogs, menus and child screens from there. Robolectric does not route activity
 * results between screens, so tests build each launched activity from the recorded intent and hand
 * its result back by hand. Robolectric's latest dialog, popup menu and toast are read right after
 * the action that made them, so the order of calls matters.
 */
package com.obtanor.atworkseries;

import static com.obtanor.atworkseries.TestSupport.click;
import static com.obtanor.atworkseries.TestSupport.fragment;
import static com.obtanor.atworkseries.TestSupport.idle;
import static com.obtanor.atworkseries.TestSupport.open;
import static com.obtanor.atworkseries.TestSupport.positive;
import static com.obtanor.atworkseries.TestSupport.reset;
import static com.obtanor.atworkseries.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.data.AccountingDatabase;

import com.obtanor.atworkseries.billing.ui.BillingOptionsActivity;
import com.obtanor.atworkseries.billing.ui.TransactionActivity;
import com.obtanor.atworkseries.data.Company;
import com.obtanor.atworkseries.fragment.RecentTemplatesFragment;
import com.obtanor.atworkseries.fragment.TemplatesFragment;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.ui.HomeActivity;
import com.obtanor.atworkseries.ui.ImageChooserActivity;
import com.obtanor.atworkseries.ui.MyBackupsActivity;
import com.obtanor.atworkseries.ui.PickTemplateActivity;
import com.obtanor.atworkseries.ui.TemplateEditActivity;
import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.utils.LogoCompany;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import de.mrapp.android.dialog.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

/** The settings screen and note templates, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTemplatesTest {

	/**
	 * Fetched again in setUp for every test. Tests use it to read back what the UI saved and to
	 * change rows behind the screens' backs.
	 */
	private AccountingDatabase db;

	@Before
	public void setUp() throws Exception {
		reset(false);
		db = AccountingDatabase.getInstance();
		StandIns.start(RuntimeEnvironment.getApplication());
		// Paused AsyncTasks now run their background work on the calling thread at once, so loads
		// and saves finish before the next assertion. idle() is still needed for work posted to
		// the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	// ---------------------------------------------------------------- company, logo, locale

	@Test
	public void companyNameAndAddress() {
		BillingOptionsActivity settings = settings(home());
		// editCompany opens the company dialog, fills name and address, and saves.
		editCompany(settings, "Acme Ltd", "1 Main St");

		Company company = db.getCurrentCompany();
		assertEquals("Acme Ltd", company.getName());
		assertEquals("1 Main St", company.getAddress());
		// Checks the settings screen's label as well as the stored row, so the screen must refresh
		// itself after the dialog saves.
		assertEquals("Acme Ltd", text(settings, R.id.co_company_name));
	}

	@Test
	public void companyIsInsertedWhenThereIsNone() {
		HomeActivity home = home();
		// Every company row is deleted after home is built but before settings opens. The save
		// path therefore has to insert a new row rather than update one, and getCurrentCompany
		// must then find that new row.
		db.getSharedDatabase().delete("company", null, null);
		BillingOptionsActivity settings = settings(home);
		editCompany(settings, "New Co", "2 High St");

		assertEquals("New Co", db.getCurrentCompany().getName());
		assertEquals("New Co", text(settings, R.id.co_company_name));
	}

	@Test
	public void logoAddReplaceRemove() throws Exception {
		// Both storage permissions are granted on the application's shadow, so the logo flow is
		// not held up by a runtime permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		BillingOptionsActivity settings = settings(home());
		File photo = image(900, 900);
		long photoSize = photo.length();
		// A 900 by 900 noise PNG is well over 71000 bytes. This makes sure the over-70 KB scaling
		// path is the one taken.
		assertTrue(photoSize > 71000);

		// add: ImageChooserActivity for request 1; a logo over 70 KB is scaled down
		settings.findViewById(R.id.btn_company_logo).performClick();
		pick(settings, 1, photo);
		// The stored logo is narrower than the picked image, while the picked file keeps its
		// length. Scaling therefore works on the decoded image and leaves the source file as it
		// was.
		assertTrue(logo().getWidth() < 900);
		assertEquals(photoSize, photo.length());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.company_logo).getVisibility());

		// replace: IntentNavigator.openImagePicker for request 2, after a confirmation
		settings.findViewById(R.id.btn_logo_toggle).performClick();
		// A 50 by 40 image is far below the size limit.
		pick(settings, 2, image(50, 40));
		positive();
		// The stored width is still 50, so a small logo is kept at its own size.
		assertEquals(50, logo().getWidth());

		// remove, from the logo menu
		settings.findViewById(R.id.btn_company_logo).performClick();
		// A shadow popup cannot be tapped, so the menu's click listener is called directly with
		// the remove item. positive() then answers the confirmation.
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_remove));
		positive();
		assertNull(db.getCurrentCompany().getLogo());
		assertEquals(View.GONE, settings.findViewById(R.id.company_logo).getVisibility());
	}

	@Test
	public void logoCompanyCropSaveRemove() throws Exception {
		File picture = image(300, 150);
		// LogoCompany is started on its own with an explicit intent, not from the settings screen.
		LogoCompany screen = Robolectric.buildActivity(LogoCompany.class,
				new Intent(RuntimeEnvironment.getApplication(), LogoCompany.class)).setup().get();
		// Delete stays disabled while the company has no logo.
		assertFalse(screen.findViewById(R.id.btn_delete).isEnabled());

		screen.findViewById(R.id.btn_edit).performClick();
		IntentForResult toCrop = shadowOf(screen).getNextStartedActivityForResult();
		// The edit button must launch the crop screen with request code 203. The same intent is
		// used later to hand the crop result back.
		assertEquals(203, toCrop.requestCode);
		CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, toCrop.intent).setup().get();
		// with no image given, the crop screen first asks for one
		IntentForResult toPicker = shadowOf(crop).getNextStartedActivityForResult();
		// The crop screen's own picker request is answered with the noise PNG's file URI.
		shadowOf(crop).receiveResult(toPicker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// The Done button is found by its label, by walking the crop screen's decor view.
		findButton(crop.getWindow().getDecorView(), "Done").performClick();
		// The crop screen's result code and intent are passed to LogoCompany by hand. idle() then
		// lets the screen save and refresh.
		shadowOf(screen).receiveResult(toCrop.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		idle();

		assertEquals(240, logo().getWidth());
		// Once a logo is stored, delete becomes enabled. After a confirmed delete the logo is null
		// and the button is disabled again.
		assertTrue(screen.findViewById(R.id.btn_delete).isEnabled());

		screen.findViewById(R.id.btn_delete).performClick();
		positive();
		assertNull(db.getCurrentCompany().getLogo());
		assertFalse(screen.findViewById(R.id.btn_delete).isEnabled());
	}

	@Test
	public void localeAndCurrency() {
		BillingOptionsActivity settings = settings(home());
		settings.findViewById(R.id.co_locale_block).performClick();
		idle();
		// The locale block opens a framework AlertDialog, which is why android.app.AlertDialog is
		// read here rather than the AppCompat class.
		android.app.AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] names = shadowOf(picker).getItems();
		// Picker items are locale display names in the test's default locale. If Germany is
		// absent, indexOf gives -1 and clickOnItem fails.
		int germany = java.util.Arrays.asList(names).indexOf(Locale.GERMANY.getDisplayName());
		shadowOf(picker).clickOnItem(germany);
		idle();

		Company company = db.getCurrentCompany();
		assertEquals(Locale.GERMANY, company.getLocale());
		assertEquals(Locale.GERMANY.getDisplayName(), text(settings, R.id.co_locale_btn));
		// Choosing a locale also sets the currency label, to the symbol for that locale's
		// currency.
		assertEquals("€", text(settings, R.id.co_currency_btn));
	}

	// ---------------------------------------------------------------- lists and forms

	@Test
	public void invoiceAndEstimateStatusNames() {
		BillingOptionsActivity settings = settings(home());
		settings.findViewById(R.id.btn_status_invoice).performClick();
		View dialog = dialogView(settings, "dialog_status");
		// Each child of block_list is one status row, with a label for the built-in name and a
		// field for a custom name.
		LinearLayout rows = dialog.findViewById(R.id.block_list);
		((EditText) rows.getChildAt(0).findViewById(R.id.field_value)).setText("Waiting");
		((EditText) rows.getChildAt(1).findViewById(R.id.field_value)).setText(" ");
		// Row 1 gets only a space. The built-in label is read first so the test can show that a
		// blank custom name falls back to it.
		String builtIn = ((TextView) rows.getChildAt(1).findViewById(R.id.field_label)).getText().toString();
		click(dialog, R.id.btn_save);

		// Category 2 holds the invoice statuses edited above; category 3 holds estimate statuses.
		ArrayList<String> names = statusNames(2);
		assertTrue(names.toString(), names.contains("Waiting"));
		assertTrue(names.toString(), names.contains(builtIn));

		settings.findViewById(R.id.btn_status_estimate).performClick();
		dialog = dialogView(settings, "dialog_status");
		rows = dialog.findViewById(R.id.block_list);
		((EditText) rows.getChildAt(0).findViewById(R.id.field_value)).setText("Offered");
		click(dialog, R.id.btn_save);
		// A name saved from the estimate dialog lands only in category 3 and never reaches the
		// invoice list.
		assertTrue(statusNames(3).contains("Offered"));
		assertFalse(statusNames(2).contains("Offered"));
	}

	@Test
	public void formDefaultsAreKeptPerType() {
		BillingOptionsActivity settings = settings(home());
		settings.findViewById(R.id.btn_form_others).performClick();
		View dialog = dialogView(settings, "edit_form");
		// The dialog opens on invoices, so these three values go to the invoice keys.
		setText(dialog, R.id.invoice_form_default_item, "Consulting");
		setText(dialog, R.id.invoice_form_paytype, "Check");
		setText(dialog, R.id.default_terms, "30");
		click(dialog, R.id.btn_save);

		// switching the type reloads the fields; typing for estimates leaves the invoice keys alone
		settings.findViewById(R.id.btn_form_others).performClick();
		dialog = dialogView(settings, "edit_form");
		assertEquals("Consulting", text(dialog, R.id.invoice_form_default_item));
		// Switching to estimates (item 1) reloads the fields from the estimate keys. These are
		// still empty, as the next line shows.
		switchType(dialog, 1);
		assertEquals("", text(dialog, R.id.invoice_form_default_item));
		// Estimates have no payment type, so that block is hidden once the type is switched.
		assertEquals(View.GONE, dialog.findViewById(R.id.block_paytype).getVisibility());
		setText(dialog, R.id.invoice_form_default_item, "Survey");
		setText(dialog, R.id.default_terms, "7");
		click(dialog, R.id.btn_save);

		Company company = db.getCurrentCompany();
		// Estimate keys are the invoice keys with an extra "e": if_dit and if_dite, if_tm and
		// if_tme. Saving the estimate form left the invoice values as they were.
		assertEquals("Consulting", company.getPref("if_dit"));
		assertEquals("30", company.getPref("if_tm"));
		assertEquals("Check", company.getPref("if_payt"));
		assertEquals("Survey", company.getPref("if_dite"));
		assertEquals("7", company.getPref("if_tme"));
	}

	@Test
	public void memoAndNotesDefaults() {
		BillingOptionsActivity settings = settings(home());
		settings.findViewById(R.id.btn_form_memo).performClick();
		View dialog = dialogView(settings, "edit_form");
		setText(dialog, R.id.default_memo, "Thank you");
		setText(dialog, R.id.default_note1, "Pay in 30 days");
		click(dialog, R.id.btn_save);

		settings.findViewById(R.id.btn_form_memo).performClick();
		dialog = dialogView(settings, "edit_form");
		assertEquals("Thank you", text(dialog, R.id.default_memo));
		// The same type switch works in the memo form, and the estimate memo starts empty.
		switchType(dialog, 1);
		assertEquals("", text(dialog, R.id.default_memo));
		setText(dialog, R.id.default_memo, "Valid for a month");
		click(dialog, R.id.btn_save);

		Company company = db.getCurrentCompany();
		// Memo keys follow the same pattern, if_mem for invoices and if_meme for estimates. Note 1
		// is stored under if_no1.
		assertEquals("Thank you", company.getPref("if_mem"));
		assertEquals("Pay in 30 days", company.getPref("if_no1"));
		assertEquals("Valid for a month", company.getPref("if_meme"));
	}

	@Test
	public void numberingAndReset() {
		BillingOptionsActivity settings = settings(home());
		settings.findViewById(R.id.btn_form_numbers).performClick();
		View dialog = dialogView(settings, "edit_form");
		setText(dialog, R.id.prefix_invoice, "A-");
		setText(dialog, R.id.nextno_invoice, "101");
		// The estimate's next-number field is cleared, and no assertion covers it.
		setText(dialog, R.id.nextno_estimate, "");
		click(dialog, R.id.btn_save);

		// the next number is stored as the last number used
		Company company = db.getCurrentCompany();
		assertEquals("A-", company.getPref("npi"));
		// The form stores the last number used, so typing 101 saves "100" under nni.
		assertEquals("100", company.getPref("nni"));
		// nextNumber adds one and puts the prefix in front: "A-" plus 100 + 1 gives "A-101". Its
		// first array element is the formatted number.
		assertEquals("A-101", db.nextNumber(company, "invoice", false)[0]);

		// reset puts the default prefixes back in the fields only; save stores them
		settings.findViewById(R.id.btn_form_numbers).performClick();
		dialog = dialogView(settings, "edit_form");
		assertEquals("101", text(dialog, R.id.nextno_invoice));
		click(dialog, R.id.btn_reset);
		// The reset confirmation is an AppCompat AlertDialog inside a DialogFragment tagged
		// confirm_generate. Its positive button is clicked directly.
		DialogFragment confirm = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("confirm_generate");
		((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		String defaultPrefix = AppUtils.getRecordTypePrefix(settings, "invoice");
		// After reset, the prefix field shows the app's default invoice prefix.
		assertEquals(defaultPrefix, text(dialog, R.id.prefix_invoice));
		// The stored prefix is still "A-" at this point, because reset only changes the fields.
		assertEquals("A-", db.getCurrentCompany().getPref("npi"));
		click(dialog, R.id.btn_save);
		assertEquals(defaultPrefix, db.getCurrentCompany().getPref("npi"));
		// nni stays "100" because the number field still reads 101 when saved, so 101 − 1 is
		// stored again.
		assertEquals("100", db.getCurrentCompany().getPref("nni"));
	}

	@Test
	public void agreementText() {
		BillingOptionsActivity settings = settings(home());
		settings.findViewById(R.id.btn_form_signature).performClick();
		View dialog = dialogView(settings, "signature_form");
		// The agreement field opens preloaded with the default agreement string.
		assertEquals(settings.getString(R.string.msg_default_agreement), text(dialog, R.id.default_agreement));
		switchType(dialog, 1);
		setText(dialog, R.id.default_agreement, "Accepted as quoted");
		click(dialog, R.id.btn_save);

		Company company = db.getCurrentCompany();
		assertEquals("Accepted as quoted", company.getPref("if_ate"));
		// Saving with the type switched to estimates stores the typed text under if_ate. The
		// invoice key if_at holds the default message.
		assertEquals(settings.getString(R.string.msg_default_agreement), company.getPref("if_at"));
	}

	@Test
	public void taxOnOffAndRate() {
		BillingOptionsActivity settings = settings(home());
		EditText rate = settings.findViewById(R.id.tax_rate);
		// Tax is switched off first, if needed, so the test starts from a known state whatever the
		// seeded company had.
		if (((android.widget.ToggleButton) settings.findViewById(R.id.use_tax)).isChecked()) {
			settings.findViewById(R.id.use_tax).performClick();
		}
		// Tax type 1 means tax off, and the rate field is then hidden.
		assertEquals(1, db.getCurrentCompany().getTaxType());
		assertEquals(View.GONE, rate.getVisibility());

		settings.findViewById(R.id.use_tax).performClick();
		assertEquals(View.VISIBLE, rate.getVisibility());
		// No save button is used: setting text in the rate field is stored at once, with tax type
		// 2.
		rate.setText("7.5");
		assertEquals(2, db.getCurrentCompany().getTaxType());
		assertEquals("7.5", db.getCurrentCompany().getTaxRate());

		settings.findViewById(R.id.use_tax).performClick();
		assertEquals(1, db.getCurrentCompany().getTaxType());
		// Turning tax off again sets type 1 and clears the stored rate to an empty string.
		assertEquals("", db.getCurrentCompany().getTaxRate());
	}

	@Test
	public void discountOnOff() {
		BillingOptionsActivity settings = settings(home());
		android.widget.ToggleButton toggle = settings.findViewById(R.id.use_discount);
		// The discount type is a string, "1" or "3". The test works from either starting state by
		// asserting relative to the first toggle state.
		boolean was = toggle.isChecked();
		toggle.performClick();
		assertEquals(was ? "1" : "3", db.getCurrentCompany().getDiscountType());
		toggle.performClick();
		assertEquals(was ? "3" : "1", db.getCurrentCompany().getDiscountType());
	}

	@Test
	public void menuBackupHelpContact() {
		BillingOptionsActivity settings = settings(home());
		// The backup menu item starts MyBackupsActivity as a plain start, not for a result.
		shadowOf(settings).clickMenuItem(R.id.menu_backup);
		assertEquals(MyBackupsActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		shadowOf(settings).clickMenuItem(R.id.menu_help);
		idle();
		// Help shows a dialog fragment tagged help_dialog. idle() lets its transaction commit
		// first.
		assertNotNull(settings.getSupportFragmentManager().findFragmentByTag("help_dialog"));

		shadowOf(settings).clickMenuItem(R.id.menu_contact);
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		// Contact starts a chooser. The real mail intent is carried in the chooser's EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// For a mailto URI the scheme-specific part is the address, so it must equal the support
		// address string. The body carries device details, including an "OS API Level" line.
		assertEquals(settings.getString(R.string.data_support_email), mail.getData().getSchemeSpecificPart());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("OS API Level"));
	}

	// ---------------------------------------------------------------- settings reach the invoices

	@Test
	public void settingsShowOnTheNextNewInvoice() {
		BillingOptionsActivity settings = settings(home());
		settings.findViewById(R.id.btn_form_others).performClick();
		View dialog = dialogView(settings, "edit_form");
		setText(dialog, R.id.invoice_form_default_item, "Consulting");
		setText(dialog, R.id.default_terms, "30");
		click(dialog, R.id.btn_save);
		settings.findViewById(R.id.btn_form_memo).performClick();
		dialog = dialogView(settings, "edit_form");
		setText(dialog, R.id.default_memo, "Thank you");
		click(dialog, R.id.btn_save);
		settings.findViewById(R.id.btn_form_numbers).performClick();
		dialog = dialogView(settings, "edit_form");
		setText(dialog, R.id.prefix_invoice, "A-");
		setText(dialog, R.id.nextno_invoice, "101");
		click(dialog, R.id.btn_save);
		// Tax is switched on here, the reverse of taxOnOffAndRate. The rate then set is stored at
		// once.
		if (!((android.widget.ToggleButton) settings.findViewById(R.id.use_tax)).isChecked()) {
			settings.findViewById(R.id.use_tax).performClick();
		}
		((EditText) settings.findViewById(R.id.tax_rate)).setText("7.5");

		// A fresh home screen is built and a new invoice opened from it, so the invoice screen
		// reads the settings saved above.
		TransactionActivity invoice = newInvoice(home());
		View form = invoice.getSupportFragmentManager().findFragmentByTag("sales_fragment").getView();
		// The number is the prefix "A-" plus the stored last number 100, plus one.
		assertEquals("A-101", text(form, R.id.fee_tranid));
		// The due-date view keeps its Calendar as the view's tag.
		Calendar due = (Calendar) form.findViewById(R.id.fee_tran_duedate).getTag();
		Calendar in30 = Calendar.getInstance();
		in30.add(Calendar.DATE, 30);
		// With 30-day terms, the due date is today plus 30 days, compared by day of year.
		assertEquals(in30.get(Calendar.DAY_OF_YEAR), due.get(Calendar.DAY_OF_YEAR));

		form.findViewById(R.id.btn_memo).performClick();
		// The memo dialog opens with the default invoice memo.
		assertEquals("Thank you", text(dialogView(invoice, "text_dialog"), R.id.text1));
		((DialogFragment) invoice.getSupportFragmentManager().findFragmentByTag("text_dialog")).dismiss();
		// The memo dialog is dismissed and idle() run before the add button is used, so the next
		// dialogView finds the line dialog.
		idle();

		form.findViewById(R.id.btn_add).performClick();
		View line = dialogView(invoice, "line_edit");
		// A new line starts with the default item as its title and the company tax rate.
		assertEquals("Consulting", text(line, R.id.line_title));
		assertEquals("7.5", text(line, R.id.line_tax));
	}

	// ---------------------------------------------------------------- note templates

	@Test
	public void templatesByCategorySearchAndSort() {
		PickTemplateActivity picker = templates(settings(home()));
		TemplatesFragment fragment = fragment(picker, TemplatesFragment.class);
		// list1 lists categories and list2 lists the templates of the chosen category. No category
		// is chosen at first, so list2 is empty.
		ListView categories = fragment.getView().findViewById(R.id.list1);
		ListView templates = fragment.getView().findViewById(R.id.list2);
		assertTrue(categories.getCount() > 1);
		assertEquals(0, templates.getCount());

		// The seeded data must hold a "Payment terms" category; if it does not, indexOf gives -1.
		clickRow(categories, indexOf(categories, "Payment terms"));
		int inFirst = templates.getCount();
		assertTrue(inFirst > 1);

		// sort by template keeps the category and orders its templates by name, both ways
		shadowOf(picker).clickMenuItem(R.id.menu_sort_template);
		ArrayList<String> names = names(templates);
		assertEquals(inFirst, names.size());
		// Only the first and last names are compared, case ignored. The first click sorts
		// ascending, the second descending.
		assertTrue(names.toString(), names.get(0).compareToIgnoreCase(names.get(names.size() - 1)) <= 0);
		shadowOf(picker).clickMenuItem(R.id.menu_sort_template);
		names = names(templates);
		assertTrue(names.toString(), names.get(0).compareToIgnoreCase(names.get(names.size() - 1)) >= 0);

		// sort by category orders the categories, both ways, and clears the selection
		shadowOf(picker).clickMenuItem(R.id.menu_sort_category);
		// Each category sort click flips the order. Reversing the second list must give back the
		// first.
		ArrayList<String> ascending = items(categories);
		shadowOf(picker).clickMenuItem(R.id.menu_sort_category);
		ArrayList<String> descending = items(categories);
		java.util.Collections.reverse(descending);
		assertEquals(ascending, descending);
		// The check starts at index 1, so the first row is left out. At least three categories are
		// needed.
		assertTrue(ascending.toString(), ascending.get(1).compareTo(ascending.get(2)) < 0);
		// Sorting categories clears the selection, which empties the template list.
		assertEquals(0, templates.getCount());

		// search looks through every category
		String wanted = names.get(0);
		// names still holds the descending order, so wanted is the last name alphabetically in
		// "Payment terms".
		search(picker, wanted);
		assertTrue(names(templates).contains(wanted));
		// The search result contains the wanted template but fewer rows than the whole tpl_notes
		// table, so search filters across categories instead of listing everything.
		assertTrue(templates.getCount() < db.getSharedDatabase().query("tpl_notes", null, null, null, null, null, null).getCount());
	}

	@Test
	public void templateAddAndEdit() {
		PickTemplateActivity picker = templates(settings(home()));
		TemplatesFragment fragment = fragment(picker, TemplatesFragment.class);
		ListView categories = fragment.getView().findViewById(R.id.list1);
		ListView templates = fragment.getView().findViewById(R.id.list2);
		clickRow(categories, indexOf(categories, "Payment terms"));
		// The new template should land in the category selected above.
		String category = "Payment terms";

		// Add starts TemplateEditActivity for a result. The editor is then built from that
		// recorded intent.
		shadowOf(picker).clickMenuItem(R.id.menu_add);
		IntentForResult toEditor = shadowOf(picker).getNextStartedActivityForResult();
		TemplateEditActivity editor = Robolectric.buildActivity(TemplateEditActivity.class, toEditor.intent).setup().get();
		setText(editor.getWindow().getDecorView(), R.id.template_title, "Rush order fee");
		EditText text = editor.findViewById(R.id.template_text);
		text.setText("Pay on time");
		// Selecting characters 0 to 3, "Pay", before bold makes the formatting apply to that word
		// only.
		text.setSelection(0, 3);
		editor.findViewById(R.id.btn_format_bold).performClick();
		shadowOf(editor).clickMenuItem(R.id.menu_save);
		assertTrue(editor.isFinishing());
		// Saving finishes the editor. Its result is passed to the picker by hand, and idle() lets
		// the list reload.
		shadowOf(picker).receiveResult(toEditor.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		idle();

		assertTrue(names(templates).contains("Rush order fee"));
		Cursor row = db.getSharedDatabase().query("tpl_notes", null, "tn_name='Rush order fee'", null, null, null, null);
		assertTrue(row.moveToFirst());
		String stored = row.getString(row.getColumnIndex("tn_text"));
		// The text is stored as HTML, so the bold span appears as a b tag around "Pay".
		assertTrue(stored, stored.contains("<b>Pay</b>"));
		// tn_cat holds the category that was selected when add was clicked.
		assertEquals(category, row.getString(row.getColumnIndex("tn_cat")));
		long id = row.getLong(row.getColumnIndex("_id"));

		// edit from the row's menu
		templateMenu(templates, names(templates).indexOf("Rush order fee"), R.id.menu_edit);
		// Edit from the row menu also starts the editor for a result, preloaded with the saved
		// title.
		toEditor = shadowOf(picker).getNextStartedActivityForResult();
		editor = Robolectric.buildActivity(TemplateEditActivity.class, toEditor.intent).setup().get();
		assertEquals("Rush order fee", text(editor.getWindow().getDecorView(), R.id.template_title));
		setText(editor.getWindow().getDecorView(), R.id.template_title, "Rush order charge");
		shadowOf(editor).clickMenuItem(R.id.menu_save);
		shadowOf(picker).receiveResult(toEditor.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		idle();
		// getCustomerName on the loaded template gives the new title, under the same row id.
		assertEquals("Rush order charge", db.getTemplate(id).getCustomerName());
		assertTrue(names(templates).contains("Rush order charge"));
	}

	@Test
	public void templateDelete() {
		PickTemplateActivity picker = templates(settings(home()));
		TemplatesFragment fragment = fragment(picker, TemplatesFragment.class);
		ListView templates = fragment.getView().findViewById(R.id.list2);
		ListView categories = fragment.getView().findViewById(R.id.list1);
		clickRow(categories, indexOf(categories, "Payment terms"));
		int count = templates.getCount();
		// The first row's id is kept so the row can be looked up after deletion.
		long first = templates.getAdapter().getItemId(0);

		// from the row's menu
		templateMenu(templates, 0, R.id.menu_delete);
		positive();
		// getTemplate on a deleted id returns an object whose getCustomerName is null.
		assertNull(db.getTemplate(first).getCustomerName());
		// The list reloads after deletion and shows one row fewer.
		assertEquals(count - 1, templates.getCount());

		// from the editor; a failed delete keeps the editor open and says so
		long second = templates.getAdapter().getItemId(0);
		templateMenu(templates, 0, R.id.menu_edit);
		IntentForResult toEditor = shadowOf(picker).getNextStartedActivityForResult();
		TemplateEditActivity editor = Robolectric.buildActivity(TemplateEditActivity.class, toEditor.intent).setup().get();
		// The row is deleted in the database while the editor is open. The editor's own delete
		// then has nothing to remove.
		db.deleteTemplateNote(second);
		shadowOf(editor).clickMenuItem(R.id.menu_delete);
		positive();
		// A failed delete leaves the editor open and shows a failure toast.
		assertFalse(editor.isFinishing());
		assertEquals(editor.getString(R.string.message_delete_template_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void categoryRenameAndDelete() {
		PickTemplateActivity picker = templates(settings(home()));
		TemplatesFragment fragment = fragment(picker, TemplatesFragment.class);
		ListView categories = fragment.getView().findViewById(R.id.list1);
		ListView templates = fragment.getView().findViewById(R.id.list2);
		// Index 0 is the default category. Per the test's own note it is stored as an empty
		// string.
		clickRow(categories, 0);
		ArrayList<String> inFirst = names(templates);

		// rename the first category (the default one, stored as ""): it stays selected with its templates
		longClickRow(categories, 0);
		// In the long-click dialog, item 0 renames and item 1 deletes.
		clickItem(ShadowDialog.getLatestDialog(), 0);
		Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.category_name)).setText("Renamed");
		positive();
		// After rename, no templates remain under the empty category name; all of them moved to
		// "Renamed".
		assertEquals(0, db.queryTemplates(db.getCurrentCompany().getId(), "", "", null, null, null).getCount());
		assertEquals(inFirst.size(), db.queryTemplates(db.getCurrentCompany().getId(), "", "Renamed", null, null, null).getCount());
		// The selection follows the renamed category, so the template list is unchanged.
		assertEquals(inFirst, names(templates));

		// delete it
		int at = indexOf(categories, "Renamed");
		longClickRow(categories, at);
		// Delete removes the category along with its templates, and a success toast appears.
		clickItem(ShadowDialog.getLatestDialog(), 1);
		positive();
		assertEquals(0, db.queryTemplates(db.getCurrentCompany().getId(), "", "Renamed", null, null, null).getCount());
		// The category list no longer shows "Renamed", so indexOf gives -1.
		assertEquals(-1, indexOf(categories, "Renamed"));
		assertEquals(picker.getString(R.string.message_delete_category_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void useThisPutsTheTextIntoTheFieldThatAsked() {
		TransactionActivity invoice = newInvoice(home());
		View form = invoice.getSupportFragmentManager().findFragmentByTag("sales_fragment").getView();
		form.findViewById(R.id.btn_memo).performClick();
		View memo = dialogView(invoice, "text_dialog");
		setText(memo, R.id.text1, "");
		// The memo is cleared before the templates button is clicked, so the later contains check
		// can only pass on inserted text.
		click(memo, R.id.btn_templates);

		IntentForResult toPicker = shadowOf(invoice).getNextStartedActivityForResult();
		// The memo dialog's button starts the picker for a result, from the invoice screen.
		PickTemplateActivity picker = Robolectric.buildActivity(PickTemplateActivity.class, toPicker.intent).setup().get();
		TemplatesFragment fragment = fragment(picker, TemplatesFragment.class);
		clickRow((ListView) fragment.getView().findViewById(R.id.list1), 0);
		ListView templates = fragment.getView().findViewById(R.id.list2);
		long id = templates.getAdapter().getItemId(0);
		clickRow(templates, 0);
		// Choosing a template asks for confirmation. positive() accepts it, and the picker then
		// finishes.
		positive();
		assertTrue(picker.isFinishing());
		Intent result = shadowOf(picker).getResultIntent();
		// The tf extra names the field that asked, here note_text, so the invoice screen knows
		// where to put the text.
		assertEquals("note_text", result.getStringExtra("tf"));
		shadowOf(invoice).receiveResult(toPicker.intent, Activity.RESULT_OK, result);
		idle();
		// The template is stored as HTML. It is turned to plain, trimmed text before checking that
		// the memo field contains it.
		String plain = android.text.Html.fromHtml(db.getTemplate(id).getMemo()).toString().trim();
		assertTrue(text(memo, R.id.text1).contains(plain));

		// it is now on the recently used tab, which gives it back the same way
		PickTemplateActivity again = Robolectric.buildActivity(PickTemplateActivity.class, toPicker.intent).setup().get();
		((androidx.viewpager.widget.ViewPager) again.findViewById(R.id.pager)).setCurrentItem(1);
		// The pager's page 1 is the recently used tab. idle() lets its fragment load.
		idle();
		// The recent fragment's view is itself the ListView. After one use it holds one entry.
		ListView recent = (ListView) fragment(again, RecentTemplatesFragment.class).getView();
		assertEquals(1, recent.getCount());
		clickRow(recent, 0);
		// A click on the recent list returns the stored HTML text in the tt extra, unchanged.
		assertEquals(db.getTemplate(id).getMemo(), shadowOf(again).getResultIntent().getStringExtra("tt"));
	}

	// ---------------------------------------------------------------- helpers

	private static HomeActivity home() {
		// setup() runs the activity through create, start and resume.
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/** Home icon on the launcher screen, then "Settings" in the list it shows. */
	private static BillingOptionsActivity settings(HomeActivity home) {
		// Selecting the home item opens a list dialog. It is an AppCompat AlertDialog, and row 1
		// is Settings.
		home.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		idle();
		AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
		// The row is clicked through the list with a null view and the same position and id.
		list.getListView().performItemClick(null, 1, 1);
		idle();
		// open, from TestSupport, turns the started intent into the BillingOptionsActivity under
		// test.
		return open(home, BillingOptionsActivity.class);
	}

	private static PickTemplateActivity templates(BillingOptionsActivity settings) {
		settings.findViewById(R.id.btn_note_templates).performClick();
		// The note templates button starts PickTemplateActivity, which is then opened the same
		// way.
		return open(settings, PickTemplateActivity.class);
	}

	/** The sales register's "new invoice" on the home screen. */
	private static TransactionActivity newInvoice(HomeActivity home) {
		// The home screen's add-invoice menu item starts TransactionActivity.
		shadowOf(home).clickMenuItem(R.id.menu_add_invoice);
		return open(home, TransactionActivity.class);
	}

	/** Runs ImageChooserActivity from the caller's request and hands its answer back. */
	private static void pick(Activity caller, int requestCode, File image) {
		// Must be called straight after the action that launched the chooser. The request code is
		// checked so the caller knows which logo path answered.
		IntentForResult toChooser = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(requestCode, toChooser.requestCode);
		ImageChooserActivity chooser = Robolectric.buildActivity(ImageChooserActivity.class, toChooser.intent).setup().get();
		// The chooser itself starts a gallery request. That request is answered with the file's
		// URI as if an image were picked.
		IntentForResult toGallery = shadowOf(chooser).getNextStartedActivityForResult();
		shadowOf(chooser).receiveResult(toGallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		assertTrue(chooser.isFinishing());
		// The chooser's result is handed to the caller. idle() then lets the caller decode and
		// store the image.
		shadowOf(caller).receiveResult(toChooser.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		idle();
	}

	/** A PNG of noise (so it does not compress) in the cache folder. */
	private static File image(int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The generator is seeded with the width, so the same size always gives the same pixels.
		Random random = new Random(width);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Each pixel is opaque, with a random 24-bit colour. Noise keeps PNG compression
				// from shrinking the file.
				bitmap.setPixel(x, y, 0xFF000000 | random.nextInt(0xFFFFFF));
			}
		}
		// A new temp file is made in the app cache folder on each call.
		File file = File.createTempFile("picked", ".png", RuntimeEnvironment.getApplication().getCacheDir());
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private Bitmap logo() {
		// The company logo is stored as Base64 text and decoded back to a Bitmap. Call only when a
		// logo is stored.
		byte[] bytes = Base64.decode(db.getCurrentCompany().getLogo(), Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	private ArrayList<String> statusNames(int category) {
		ArrayList<String> names = new ArrayList<>();
		// Reads the st_name of every status in the given category for the current company. The
		// cursor is closed once read.
		Cursor c = db.queryStatusByCategory(db.getCurrentCompany().getId(), category);
		while (c.moveToNext()) {
			names.add(c.getString(c.getColumnIndex("st_name")));
		}
		c.close();
		return names;
	}

	private static void editCompany(BillingOptionsActivity settings, String name, String address) {
		settings.findViewById(R.id.co_company_block).performClick();
		// The company block opens a dialog fragment tagged company_dialog, which is saved through
		// its own button.
		View dialog = dialogView(settings, "company_dialog");
		setText(dialog, R.id.company_name, name);
		setText(dialog, R.id.company_address, address);
		click(dialog, R.id.btn_save);
	}

	/** The form dialogs' "for invoice / for estimate" switch. */
	private static void switchType(View dialog, int which) {
		// Opens the type chooser. Item 0 is invoices and item 1 is estimates, as the tests use it.
		click(dialog, R.id.btn_transactiontype);
		clickItem(ShadowDialog.getLatestDialog(), which);
	}

	/** Types into the search box of the screen's options menu. */
	private static void search(Activity activity, String query) {
		// The options menu comes from the activity's shadow. The search item's action view is a
		// SearchView.
		android.view.Menu menu = shadowOf(activity).getOptionsMenu();
		((SearchView) menu.findItem(R.id.menu_search).getActionView()).setQuery(query, false);
		// setQuery is called with submit false, so filtering runs from text changes. idle() lets
		// the lists reload.
		idle();
	}

	private static ArrayList<String> names(ListView templates) {
		ArrayList<String> names = new ArrayList<>();
		for (int i = 0; i < templates.getCount(); i++) {
			// Each adapter item is a Cursor positioned at row i, and tn_name is read from it.
			Cursor c = (Cursor) templates.getAdapter().getItem(i);
			names.add(c.getString(c.getColumnIndex("tn_name")));
		}
		return names;
	}

	private static ArrayList<String> items(ListView list) {
		ArrayList<String> items = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			// Each item is turned into a string with String.valueOf, which suits lists of plain
			// category names.
			items.add(String.valueOf(list.getAdapter().getItem(i)));
		}
		return items;
	}

	private static int indexOf(ListView list, String value) {
		// Returns -1 when the value is absent.
		return items(list).indexOf(value);
	}

	private static void clickRow(ListView list, int position) {
		// A fresh row view is built from the adapter, since the test does not rely on the list
		// having laid out its children.
		View row = list.getAdapter().getView(position, null, list);
		// Calls the list's item-click listener with the row's position and adapter id. idle() then
		// runs whatever the listener posts.
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		idle();
	}

	private static void longClickRow(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		// Calls the long-click listener directly. If none is set, this throws
		// NullPointerException.
		AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
		l.onItemLongClick(list, row, position, list.getAdapter().getItemId(position));
		idle();
	}

	/** The item's popup menu (template_actions) on a template row. */
	private static void templateMenu(ListView templates, int position, int itemId) {
		// The row view is built from the adapter so its popup button can be clicked.
		View row = templates.getAdapter().getView(position, null, templates);
		row.findViewById(R.id.tpl_popup).performClick();
		// The row's popup button showed this menu. Its listener is called with the wanted item, as
		// if that item were tapped.
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
		idle();
	}

	/** A row of a list dialog: AppCompat / framework AlertDialog or MaterialDialog. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private static void clickItem(Dialog dialog, int which) {
		// A MaterialDialog lists its rows in a RecyclerView. A holder is created and bound for the
		// row, and its item view is clicked.
		if (dialog instanceof MaterialDialog) {
			RecyclerView list = ((MaterialDialog) dialog).getListView();
			RecyclerView.Adapter adapter = list.getAdapter();
			RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(which));
			adapter.bindViewHolder(holder, which);
			holder.itemView.performClick();
		} else if (dialog instanceof AlertDialog) {
			((AlertDialog) dialog).getListView().performItemClick(null, which, which);
		} else {
			// Any other dialog is treated as a framework AlertDialog. A different type fails the
			// cast.
			shadowOf((android.app.AlertDialog) dialog).clickOnItem(which);
		}
		idle();
	}

	private static Button findButton(View view, String label) {
		// Depth-first search returning the first Button whose text equals the label, in child
		// order. Returns null when none matches.
		if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = findButton(((ViewGroup) view).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static View dialogView(FragmentActivity activity, String tag) {
		// idle() first runs the pending fragment transactions, so a dialog just requested can be
		// found by its tag.
		idle();
		DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		// Fails with the tag in the message when no such dialog is shown.
		assertNotNull("no dialog " + tag, f);
		return f.getView();
	}

	/**
	 * Works for any TextView, EditText included. A missing id fails with NullPointerException.
	 */
	private static void setText(View root, int id, String value) {
		((TextView) root.findViewById(id)).setText(value);
	}
}
