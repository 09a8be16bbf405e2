/*
 * Shows and edits one billing transaction, an invoice or an estimate, in a fragment that runs
 * either as a page or as a dialog. refreshView is the hub: it reloads the company record and the
 * transaction row, then fills the header, totals, status badge, memo, message and signature blocks
 * and the line list. Each editor callback (line, customer, dates, text, payment, discount,
 * signature result) ends by calling refreshView again, often after taking the transaction id that
 * the editor returns when it first saves a new transaction. PDF actions check storage permissions
 * and then either reuse an up-to-date PDF file or run a background export task. That task copies
 * its result into the company's invoice or estimate folder before viewing, sharing or emailing it.
 * Per-line popup listeners call back into moveLine, confirmDeletePayment and refreshView.
 */
package com.obtanor.atworkseries.billing.dialogs;

import android.Manifest;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentManager;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.obtanor.atworkseries.billing.navigation.BillingNavigator;
import com.obtanor.atworkseries.billing.ui.GetSignatureActivity;
import com.obtanor.atworkseries.data.Customer;
import com.obtanor.atworkseries.data.PaymentStatus;
import com.obtanor.atworkseries.data.RecentItem;
import com.obtanor.atworkseries.fragment.CollapseToggle;
import com.obtanor.atworkseries.fragment.InvoiceLineEditDialog;
import com.obtanor.atworkseries.fragment.PaymentEditFragment;
import com.obtanor.atworkseries.fragment.PaymentsFragment;
import com.obtanor.atworkseries.invoice.BaseApplication;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.utils.DateRange;
import com.obtanor.atworkseries.utils.IntentNavigator;

import app.data.AccountingDatabase;
import app.dialogs.BaseFragment;
import app.dialogs.ConfirmDialogBuilder;

import de.mrapp.android.dialog.MaterialDialog;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * Receives line-editor callbacks (onLineSaved, onAddCancelled), date-picker callbacks and
 * EasyPermissions callbacks. newInstance sets transactionId, showsAsDialog and changeListener
 * directly on the object, and only transactionId and transactionType are carried through the
 * saved-state bundle.
 */
public class InvoiceFragment extends BaseFragment implements
	InvoiceLineEditDialog.LineEditListener, CalendarDatePickerDialog.OnDateSetListener,
	EasyPermissions.PermissionCallbacks{
	
	/**
	 * Request code for GetSignatureActivity; onActivityResult refreshes the view for it whatever
	 * the result code is.
	 */
	private static final int SIGNATURE_REQUEST_CODE = 10;
	/**
	 * Permission request codes for the storage prompts; onPermissionsGranted is empty, so a grant
	 * does not resume the action that asked for it.
	 */
	private static final int RC_DEVICE_STORAGE_INVOICE = 400;
	private static final int RC_DEVICE_STORAGE_SHARE_FILE = 401;
	
	/**
	 * Zero means a new, unsaved transaction, and many visibility rules test for a value above
	 * zero; editors return the id assigned on first save, and that id replaces this value.
	 */
	long transactionId;
	/**
	 * Passed to setShowsDialog in onCreate; it also decides whether close() dismisses or finishes
	 * the activity, and which context the line popup uses.
	 */
	boolean showsAsDialog;
	/**
	 * May be null; it gets onChanged at the end of every refreshView and on dismiss, and
	 * onCancelled when adding a line is cancelled.
	 */
	InvoiceChangeListener changeListener;
	
	/**
	 * transactionNumber stays empty until refreshView loads it or takes the next number; it
	 * becomes the action bar title and the PDF file name. signaturePath holds Base64 image bytes
	 * from tran_signpath, which refreshView decodes.
	 */
	private String transactionNumber, signaturePath;
	private ListView listView;
	private InvoiceLineAdapter lineAdapter;
	private TextView memoView, message1View, message2View;
	private TextView dateView;
	private ImageView signatureView;
	private Customer customer;
	private String transactionType;
	/**
	 * Holds st_type, the status type and not a status row id, and is compared with literal codes
	 * in updateStatusBadge, isPdfReady and the to-invoice button.
	 */
	private int status;
	private boolean sent;
	/**
	 * isPdfReady treats a PDF file older than this as stale; it keeps its earlier value, zero at
	 * first, when the row has no lu value.
	 */
	private long lastModifiedMillis;
	//the discount type set for the transaction (may not be same as company default settings)
	private String discountType;
	/**
	 * Reset to the company default on each refresh and then replaced by the row value; it picks
	 * which discount block shows and sets the initial state of the dialog checkbox.
	 */
	private boolean discountBeforeTax;
	//format for quantity values
	private DecimalFormat decimalFormat = new DecimalFormat("#.##############");
	
	
	/**
	 * Delegates to sharePdf, which does the permission, storage and freshness checks.
	 */
	private void share(){
		//get pdf file
		sharePdf();
	}

	//attempt to open pdf with other apps
	private void viewPdf() {
		// Opens only a file that already exists and never generates one; onPrepareOptionsMenu
		// hides this action unless the transaction is saved and the file exists.
		if(!AppUtils.isExternalStorageAvailable()){
			showAlert(getString(R.string.msg_sdcard_is_not_writable));
			return;
		}
		File file = getPdfFile();
		// When the file is missing nothing happens and no message is shown.
		if(file.exists()){
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setAction(Intent.ACTION_VIEW);
			// The URI comes from AppUtils.getFileUri, and the read grant lets the chosen viewer
			// app open it.
			intent.setDataAndType(AppUtils.getFileUri(context, file), "application/pdf");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(intent, null));
		}
	}

	/**
	 * Rebuilds the whole screen from the database and needs getView() to be non-null;
	 * onViewCreated and onResume call it, as does each editor callback. The company record is
	 * reloaded first because the discount, terms and default text settings are read from
	 * dataStore.
	 */
	final void refreshView(){
		
		//read company information into data store
		dataStore = database.getCompany(dataStore.getId());
				
		// Cleared first so that a missing row falls through to the new-transaction branch with no
		// number left over.
		transactionNumber = "";//default if new
		Cursor cursor = database.queryTransactionDetail(transactionId);
		// Reset so that a new transaction does not show the sent mark of a row loaded earlier.
		sent = false;
		//always reset values with the datastore values 
		discountType = dataStore.getDiscountType();
		discountBeforeTax = dataStore.isApplyDiscountBeforeTax();
		int statusType;
		String statusName;
		Calendar date, duedate;
		String tranMemo, message1, message2;
		double tax, gross, discountAmount, total, applyDiscount, applyDiscountPct;
		boolean applyDiscIsPct;
		
		tax = gross = discountAmount = total = applyDiscount = applyDiscountPct = 0;
		applyDiscIsPct = false;
		tranMemo = message1 = message2 = "";
		
		// A saved row overrides the company defaults set above, including the discount type and
		// the before-tax flag.
		if(cursor.moveToFirst()){
			transactionId = AccountingDatabase.getLong(cursor, "_id");
            transactionNumber = AccountingDatabase.getString(cursor, "tran_id");
            
			date = AccountingDatabase.readDate(cursor, "tran_date");
			duedate = AccountingDatabase.readDate(cursor, "tran_duedate");
			
			String termsDays = AccountingDatabase.getString(cursor, "tran_termsdays");
			tranMemo = AccountingDatabase.getString(cursor, "tran_memo");
			message1 = AccountingDatabase.getString(cursor, "tran_text1");
			message2 = AccountingDatabase.getString(cursor, "tran_text2");
			signaturePath = AccountingDatabase.getString(cursor, "tran_signpath");

			String billAddress = AccountingDatabase.getString(cursor, "tran_billadd");
			String shipAddress = AccountingDatabase.getString(cursor, "tran_shipadd");
			
			statusName = AccountingDatabase.getString(cursor, "st_name");
			statusType = AccountingDatabase.getInt(cursor, "st_type");
            status = statusType;
			String customerNameBackup = AccountingDatabase.getString(cursor, "tran_en_name");
			sent = AccountingDatabase.getBoolean(cursor, "tran_sent");
			
			// When lu is null the earlier lastModifiedMillis stays; at zero any existing PDF
			// counts as fresh in isPdfReady.
			Calendar lastModified = AccountingDatabase.readDate(cursor, "lu");
			if(lastModified != null){
				lastModifiedMillis = lastModified.getTimeInMillis();
			}
						
            long customerId = AccountingDatabase.getLong(cursor, "tran_en_id");
			// A positive customer id loads the stored customer, but the bill address saved on the
			// transaction replaces its current address; otherwise a customer with id 0 is built
			// from the stored name.
			if(customerId > 0){
				customer = database.loadEntity(customerId);
				customer.setAddress(billAddress);//use transaction address as opposed to current customer address
				customer.setId(customerId);
			}
			else {
				customer = new Customer(0, customerNameBackup);
			}

			tax = AccountingDatabase.getDouble(cursor, "tran_tax1");
			gross = AccountingDatabase.getDouble(cursor, "tran_gross");
			discountAmount = AccountingDatabase.getDouble(cursor, "tran_disc");
			total = AccountingDatabase.getDouble(cursor, "tran_amt");
			//override if set
			discountType = AccountingDatabase.getString(cursor, "tran_disctype");
			applyDiscount = AccountingDatabase.getDouble(cursor, "tran_applydisc");
			applyDiscountPct = AccountingDatabase.getDouble(cursor, "tran_applydiscpct");
			applyDiscIsPct = AccountingDatabase.getBoolean(cursor, "tran_applydisc_ispct");
			discountBeforeTax = AccountingDatabase.getBoolean(cursor, "tran_applydiscb4tax");
			
			transactionType = AccountingDatabase.getString(cursor, "tran_type");
		}
		else {//new transaction
			// New transaction: default customer, the next number (the first element of the
			// returned array), today's date, and a due date moved on by the default terms days for
			// this type.
			customer = Customer.createDefault(getActivity(), dataStore);
			
			transactionNumber = database.nextNumber(dataStore, transactionType, false)[0];
			//make new date default to current date 
			date = Calendar.getInstance();
			duedate = Calendar.getInstance();
			
			// For example, terms "30" with today as 1 March gives a due date of 31 March; the
			// value must be a whole number, as Integer.valueOf throws NumberFormatException
			// otherwise.
			String dueDaysString = dataStore.getDefaultTermsDays(transactionType);
			if(AppUtils.isNotBlank(dueDaysString))
				duedate.add(Calendar.DATE, Integer.valueOf(dueDaysString));
			
			//set the default status
			statusType = AccountingDatabase.isEstimate(transactionType) ?
				11 :
				7;
			// Estimates start with status type 11 and other types with 7; only the local
			// statusType is set here, so the status field keeps whatever it held before.
			statusName = database.findStatus(dataStore.getId(), statusType).label;
		}
		// Closed once every column has been read, before any UI work.
		cursor.close();
		//show customer info
		showCustomer();
		//set the action bar subtitle
		ActionBar abar = getActivity().getActionBar();
		// The title and subtitle are set only when the host activity has a platform ActionBar.
		if(abar != null){
			abar.setTitle(transactionNumber);
			abar.setSubtitle(statusName);
		}
		//update status badge
		updateStatusBadge((TextView)getView().findViewById(R.id.fee_status), 
				date, duedate);
		//sent indicator
		((ImageView)getView().findViewById(R.id.fee_sent))
			.setVisibility(sent ? View.VISIBLE : View.GONE);
		//amount,paid,balance
		double[] amounts = database.getAmounts(dataStore, transactionId);
		// getAmounts returns total, paid and balance at indexes 0, 1 and 2; the due figure shown
		// below comes from the row's tran_amt, while the paid status and the subtotal check use
		// this total.
		double amountTotal = amounts[0];
		double paid = amounts[1];
		double balance = amounts[2];
		
		// Resolved once per refresh and captured by the balance click listener below.
		final PaymentStatus.Status paidStatus = new PaymentStatus(dataStore.getCurrency(),
				amountTotal,paid).resolveStatus(getActivity());
		
		//discount
		final View blockDiscountBeforeTax = getView().findViewById(R.id.block_discount_before_tax);
		final View blockDiscountAfterTax = getView().findViewById(R.id.block_discount_after_tax);
		final TextView totalDiscountBeforeTax = (TextView)getView().findViewById(R.id.total_discount_beforetax);
		final TextView totalDiscountAfterTax = (TextView)getView().findViewById(R.id.total_discount_aftertax);
		
		// Both labels get the same amount because only one of the two blocks is ever shown.
		totalDiscountBeforeTax.setText(priceFormat.format(discountAmount));
		totalDiscountAfterTax.setText(priceFormat.format(discountAmount));
		// Discount rows appear only when the discount type is "3" and the amount is not zero; the
		// before-tax or after-tax block is chosen by discountBeforeTax, and either one opens the
		// discount dialog.
		if("3".equals(discountType)){//allow discount
			//hide if discount amount is 0
			if(discountAmount == 0){
				blockDiscountBeforeTax.setVisibility(View.GONE);
				blockDiscountAfterTax.setVisibility(View.GONE);
			}
			else {
				//show only one
				blockDiscountBeforeTax.setVisibility(discountBeforeTax ? View.VISIBLE :
					View.GONE);
				blockDiscountAfterTax.setVisibility(discountBeforeTax ? View.GONE :
					View.VISIBLE);
				//set click listeners
				blockDiscountBeforeTax.setOnClickListener(new DiscountClickListener(applyDiscIsPct,applyDiscountPct,applyDiscount));
				blockDiscountAfterTax.setOnClickListener(new DiscountClickListener(applyDiscIsPct,applyDiscountPct,applyDiscount));
			}
		}
		else {
			blockDiscountBeforeTax.setVisibility(View.GONE);
			blockDiscountAfterTax.setVisibility(View.GONE);
		}
			
		//totals
		//tax
		final View blockTax = getView().findViewById(R.id.block_tax);
		((TextView)getView().findViewById(R.id.total_tax)).setText(priceFormat.format(tax));
		// The tax row is hidden only when tax is exactly zero.
		blockTax.setVisibility(tax == 0 ? View.GONE : View.VISIBLE);
		//gross
		final View blockSubTotal = getView().findViewById(R.id.block_subtotal);
		((TextView)getView().findViewById(R.id.total_subtotal)).setText(priceFormat.format(gross));
		//hide gross if gross == amount && tax == 0 && discount == 0
		boolean showGross = (amountTotal != gross) || (tax != 0) || (discountAmount != 0);
		// Example: gross 100, tax 0, discount 0 and total 100 hide the subtotal row; tax 8 with
		// total 108 shows it. The divider follows the subtotal row.
		blockSubTotal.setVisibility(showGross ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.block_divider).setVisibility(blockSubTotal.getVisibility());
				
		((TextView)getView().findViewById(R.id.total_due)).setText(numberFormat.format(total));
		
		((TextView)getView().findViewById(R.id.total_paid)).setText(priceFormat.format(paid));
		((TextView)getView().findViewById(R.id.total_balance)).setText(numberFormat.format(balance));
		
		final View payBlock = getView().findViewById(R.id.block_total_paid);
		// Payments exist only for saved invoices, so the paid row is hidden for estimates and for
		// unsaved transactions.
		payBlock.setVisibility(transactionId > 0 && AccountingDatabase.isInvoice(transactionType)
								? View.VISIBLE : View.GONE);
		payBlock.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				openPaymentList();
			}});
		
		//to invoice
		final View toInvoiceBlock = getView().findViewById(R.id.block_to_invoice);
		final View btnToInvoice = getView().findViewById(R.id.btn_to_invoice);
		
		// The conversion block shows for saved estimates, but its button shows only at status 11,
		// the status given to new estimates; confirming calls saveAsInvoice(true).
		toInvoiceBlock.setVisibility(transactionId > 0 && AccountingDatabase.isEstimate(transactionType)
				? View.VISIBLE : View.GONE);
		btnToInvoice.setVisibility(status == 11
				? View.VISIBLE : View.GONE);
		btnToInvoice.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ConfirmDialog.showConfirm(getFragmentManager(),
					getString(R.string.msg_convert_estimate_to_invoice_, transactionNumber), 
					new ConfirmDialog.ConfirmListener(){
						@Override
						public void onConfirm() {
							saveAsInvoice(true);
						}
						@Override
						public void onCancel() {
						}
						});
				}});

		// Shown under the same rule as the paid row.
		final View balanceBlock = getView().findViewById(R.id.block_total_balance);
		//invoice only
		balanceBlock.setVisibility(transactionId > 0 && AccountingDatabase.isInvoice(transactionType)
				? View.VISIBLE : View.GONE);
		
		balanceBlock.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//open the payment dialog for editing a new payment entry if status is pending payment or partially paid
				//otherwise open the payment list
				if(paidStatus != PaymentStatus.Status.PENDING_PAYMENT &&
					paidStatus != PaymentStatus.Status.PARTIALLY_PAID){
					openPaymentList();
				}
				else {
					openPaymentDialog();
				}
			}});
		
		((TextView)getView().findViewById(R.id.fee_tranid)).setText(transactionNumber);
		
		TextView dateField = ((TextView)getView().findViewById(R.id.fee_tran_date));
		TextView duedateField = ((TextView)getView().findViewById(R.id.fee_tran_duedate));
		
		dateField.setText(AppUtils.formatMediumDate(dataStore, date.getTime()));
		// The Calendar objects are kept as view tags because buildValues and onDateSet read them
		// back from these views.
		dateField.setTag(date);
		duedateField.setText(AppUtils.formatMediumDate(dataStore, duedate.getTime()));
		duedateField.setTag(duedate);
		
		//signature
		TextView btnSignature = (TextView)getView().findViewById(R.id.btn_signature);
		View.OnClickListener signatureListener;
		// A stored signature is decoded into a bitmap, and the button then toggles the image
		// through CollapseToggle; with no signature the button opens the capture screen. Bytes
		// that are not an image make decodeByteArray return null, and the view shows nothing.
		if(AppUtils.isNotBlank(signaturePath)){
			//display signature	
			byte[] signatureBytes = Base64.decode(signaturePath, Base64.DEFAULT);
			Bitmap signatureBitmap = BitmapFactory.decodeByteArray(signatureBytes, 0,
					signatureBytes.length);
			signatureView.setImageBitmap(signatureBitmap);
			signatureListener = new CollapseToggle(true, new View[]{signatureView});
			
		}
		else {
			signatureListener = new View.OnClickListener(){
				
				@Override
				public void onClick(View v) {
					openSignature();
			}};	
		}
		btnSignature.setOnClickListener(signatureListener);
		//always allow update signature from image click
		signatureView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				openSignature();
		}});
		signatureView.setVisibility(signaturePath != null ? View.VISIBLE : View.GONE);
		
		//default memo passed to the editor of a new transaction
		String memoValue = tranMemo;
		// The company default memo is offered only to an unsaved transaction with a blank memo; it
		// becomes the editor's starting text and is not shown in the field.
		if(AppUtils.isBlank(tranMemo) && transactionId == 0){
			memoValue = dataStore.getDefaultMemo(transactionType);
		}

		//MEMO
		TextView btnMemo = (TextView)getView().findViewById(R.id.btn_memo);
		TextView memoField = ((TextView)memoView);
		memoField.setText(tranMemo);
		btnMemo.setText(AppUtils.isNotBlank(message1) ? getString(R.string.title_memo)+" **" 
				: getString(R.string.title_memo));
		memoField.setVisibility(AppUtils.isNotBlank(message1) ? View.VISIBLE : View.GONE);
		
		final String memoTag = memoValue;
		View.OnClickListener memoListener;
		// With memo text, the button toggles the field and " **" marks that content exists; with
		// none, the button opens the editor directly. Tapping the field always opens the editor.
		if(AppUtils.isNotBlank(tranMemo)){
			memoField.setVisibility(View.VISIBLE);
			btnMemo.setText(getString(R.string.title_memo)+" **");
			memoListener = new CollapseToggle(false, new View[]{memoField});
		}
		else {
			memoField.setVisibility(View.GONE);
			btnMemo.setText(getString(R.string.title_memo));
			
			memoListener = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The last argument is the column name that TextEditDialog saves, tran_memo
					// here.
					editTextField(getString(R.string.title_memo), memoTag, "tran_memo");
			}};
		}
		btnMemo.setOnClickListener(memoListener);
		memoField.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				editTextField(getString(R.string.title_memo), memoTag, "tran_memo");
		}});
		
		
		//auto fill message 1
		String message1Value = message1;
		// Same default rule as the memo, using the company's first message text for this type.
		if(AppUtils.isBlank(message1) && transactionId == 0){
			message1Value = dataStore.getDefaultText1(transactionType);
		}
		
		//MESSAGE 1
		TextView btnMessage1 = (TextView)getView().findViewById(R.id.btn_message_1);
		TextView message1Field = ((TextView)message1View);
		message1Field.setText(message1);
		btnMessage1.setText(AppUtils.isNotBlank(message1) ? getString(R.string.title_message_1)+" **" 
				: getString(R.string.title_message_1));
		message1Field.setVisibility(AppUtils.isNotBlank(message1) ? View.VISIBLE : View.GONE);
		
		final String message1Tag = message1Value;
		View.OnClickListener message1Listener;
		// Same toggle-or-edit rule as the memo, saving into tran_text1.
		if(AppUtils.isNotBlank(message1)){
			message1Field.setVisibility(View.VISIBLE);
			btnMessage1.setText(getString(R.string.title_message_1)+" **");
			message1Listener = new CollapseToggle(false, new View[]{message1Field});
		}
		else {
			message1Field.setVisibility(View.GONE);
			btnMessage1.setText(getString(R.string.title_message_1));
			
			message1Listener = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					editTextField(getString(R.string.title_message_1), message1Tag, 
							"tran_text1");
			}};
		}
		btnMessage1.setOnClickListener(message1Listener);
		message1Field.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				editTextField(getString(R.string.title_message_1), message1Tag, 
						"tran_text1");
		}});
		
		
		
		//auto fill message 2
		String message2Value = message2;
		// Same default rule, using the company's second message text.
		if(AppUtils.isBlank(message2) && transactionId == 0){
			message2Value = dataStore.getDefaultText2(transactionType);
		}
		
		//MESSAGE 2
		TextView btnMessage2 = (TextView)getView().findViewById(R.id.btn_message_2);
		TextView message2Field = ((TextView)message2View);
		
		message2Field.setText(message2);
		
		final String message2Tag = message2Value;
		View.OnClickListener message2Listener;
		// Same toggle-or-edit rule, saving into tran_text2.
		if(AppUtils.isNotBlank(message2)){
			message2Field.setVisibility(View.VISIBLE);
			btnMessage2.setText(getString(R.string.title_message_2)+" **");
			message2Listener = new CollapseToggle(false, new View[]{message2Field});
		}
		else {
			message2Field.setVisibility(View.GONE);
			btnMessage2.setText(getString(R.string.title_message_2));
			
			message2Listener = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					editTextField(getString(R.string.title_message_2), message2Tag, 
							"tran_text2");
			}};
		}
		
		btnMessage2.setOnClickListener(message2Listener);
		message2Field.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				editTextField(getString(R.string.title_message_2), message2Tag, 
						"tran_text2");
		}});
		
		//show message/signature blocks only after transaction has been 
		//saved
		getView().findViewById(R.id.block_messages)
			.setVisibility(transactionId > 0 ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.block_fee_signature)
			.setVisibility(transactionId > 0 ? View.VISIBLE : View.GONE);
		
		//log
		logActivity();
		//set the list view
		InvoiceLineAdapter adapter = new InvoiceLineAdapter(getActivity(), 
				database.queryLines(transactionId));
		// The new adapter is attached before the old one lets go of its cursor; changeCursor(null)
		// closes that previous cursor, so each refresh leaves only one open.
		listView.setAdapter(adapter);
		if(lineAdapter != null) lineAdapter.changeCursor(null);
		lineAdapter = adapter;
		// Makes onPrepareOptionsMenu run again so that the menu follows the new id, sent flag and
		// PDF state.
		getActivity().invalidateOptionsMenu();
		
		//listen to changes
		if(changeListener != null) changeListener.onChanged();
	}
	/**
	 * The buildValues result lets the dialog save a transaction that does not exist yet; the id it
	 * returns becomes transactionId before the refresh.
	 */
	private void editTextField(String title, String value, String name) {
		TextEditDialog.showTextDialog(getFragmentManager(), buildValues(), title, value, name, 
				new TextEditDialog.TextEditListener(){
				
					@Override
					public void onTextSaved(String tag, long id) {
						transactionId = id;
						refreshView();
				}});
	}
	/**
	 * The payment editor is opened for this transaction, and the view refreshes after a save so
	 * that paid and balance update.
	 */
	private void openPaymentDialog() {
		PaymentEditFragment.showPaymentEditor(getFragmentManager(), transactionId, 
				0, new PaymentEditFragment.OnPaymentSavedListener(){
					@Override
					public void onSaved() {
						refreshView();
					}});
		
	}
	
	/**
	 * Any change in the payment list triggers a refresh.
	 */
	private void openPaymentList() {
		PaymentsFragment.showPayments(getFragmentManager(), transactionId, 
				new PaymentsFragment.OnPaymentsChangedListener(){
					@Override
					public void onPaymentsChanged() {
						refreshView();
					}});
		
	}
	/**
	 * The result comes back through onActivityResult under SIGNATURE_REQUEST_CODE.
	 */
	private void openSignature(){
		Intent i = new Intent(getActivity(), GetSignatureActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("transaction_id", transactionId);
		
    	startActivityForResult(i, SIGNATURE_REQUEST_CODE);
	}
	/**
	 * Shows the status badge for invoices (paid, overdue, draft)
	 * and estimates (open, won, lost, expired).
	 * 
	 * @param statusView
	 * @param date
	 * @param duedate
	 */
	private void updateStatusBadge(TextView statusView,
			Calendar date, Calendar duedate) {
		// Hidden first so that a type or status with no matching badge shows none.
		statusView.setVisibility(View.GONE);
		if ("invoice".equals(transactionType)) {
			//1.paid
			if (status == 10) {
				statusView.setText(R.string.title_paid);
				statusView.setBackgroundColor(getResources().getColor(
						R.color.android_green));
				statusView.setVisibility(View.VISIBLE);
			} else if (status == 9
					|| status == 8) {
				//2.overdue
				if (duedate.compareTo(DateRange.clearTime(Calendar
						.getInstance())) < 0) {
					if (status != 7
							&& status != 10) {
						statusView.setText(R.string.title_overdue);
						statusView.setBackgroundColor(getResources().getColor(
								R.color.android_ltred));
						statusView.setVisibility(View.VISIBLE);
					}
				}
			}
			else if(status == 0 || status == 7){
				//3.drafts
				statusView.setText(R.string.title_draft);
				statusView.setBackgroundColor(getResources().getColor(R.color.gray_1));
				statusView.setVisibility(View.VISIBLE);
			}

		} 
		else if("estimate".equals(transactionType)){
			// Estimate badges: 0 and 11 show open, 12 won and 13 lost; 11 turns into expired once
			// the due date has passed.
			if(status == 0){
				//open
				statusView.setText(R.string.title_open);
				statusView.setBackgroundColor(getResources().getColor(R.color.android_green));
				statusView.setVisibility(View.VISIBLE);
			}
			else if(status == 12){
				//won
				statusView.setText(R.string.title_won);
				statusView.setBackgroundColor(getResources().getColor(R.color.android_green));
				statusView.setVisibility(View.VISIBLE);
			}
			else if(status == 13){
				//lost
				statusView.setText(R.string.title_lost);
				statusView.setBackgroundColor(getResources().getColor(R.color.android_red));
				statusView.setVisibility(View.VISIBLE);
			}
			else if(status == 11){
				//expired or open
				if (duedate.compareTo(DateRange.clearTime(Calendar
						.getInstance())) < 0 && status != 12) {
					// Example: status 11 with a due date before today shows expired; a due date of
					// today or later shows open.
					statusView.setText(R.string.title_expired);
					statusView.setBackgroundColor(getResources().getColor(
							R.color.android_ltred));
					statusView.setVisibility(View.VISIBLE);
				}
				else {
					statusView.setText(R.string.title_open);
					statusView.setBackgroundColor(getResources().getColor(R.color.android_green));
					statusView.setVisibility(View.VISIBLE);
				}
			}
		}
		
	}
	private void printTemplate(){
		// The print template screen needs both the id and the type.
		BillingNavigator.openPrintTemplate(getActivity(), transactionId, transactionType);
	}
	
	//rewrites the pdf file through a temporary copy
	private  void refreshPdfFile() {
		 // Copying the PDF out and back gives it a new last-modified time, which isPdfReady
		 // compares with the row's last update time; an IOException is only printed.
		 File file = getPdfFile();
		 if(file != null && file.exists()) {
			 String path = file.getPath();
			 File tempFile = new File(file.getParentFile(), "temp");
			 try {
				FileUtils.copyFile(file, tempFile);
				file.delete();
				FileUtils.copyFile(tempFile, new File(path));
				tempFile.delete();
			} catch (IOException e) {
				e.printStackTrace();
			}
		 }
	}
	private void close(){
		// In dialog mode the dismiss goes through onDismiss, which notifies changeListener;
		// otherwise the host activity is finished.
		if(showsAsDialog) dismiss();
		else {
			getActivity().finish();
		}
	}
	/**
	 * Deletes one line of the transaction, given by its line id and type, after a yes; the line
	 * popup calls it for its remove item.
	 */
	final void confirmDeletePayment(final long id, final String type){
		ConfirmDialogBuilder.createConfirmDialog(getActivity())
		.setMessage(getString(R.string.msg_confirm_delete_line))
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.yes, 
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						database.deleteTransactionLine(id, type, dataStore);
						refreshView();
				}})
		.create().show();
	
	}
	/**
	 * Moves a line one place up or down within this transaction. Used by the line popup.
	 */
	final void moveLine(long lineId, boolean up){
		// Does not refresh; LineMenuItemClickListener calls refreshView afterwards.
		database.moveLine(transactionId, lineId, up);
	}
	/**
	 * Lists the transaction's lines from the cursor of database.queryLines, and gives per-row
	 * listeners a way back to the outer fragment through getFragment.
	 */
	public class InvoiceLineAdapter extends CursorAdapter{
		public InvoiceLineAdapter(Context context,
				Cursor c) {
			// The third argument turns on autoRequery in CursorAdapter.
			super(context, c, true);
		}
		InvoiceFragment getFragment(){
			return InvoiceFragment.this;
		}
		@Override
		public void bindView(View v, Context context, Cursor cursor) {
			// The row id and type go to the options listener, because deleting a line needs both.
			final long id = AccountingDatabase.getLong(cursor, "_id");
			final String type = AccountingDatabase.getString(cursor, "tran_type");
			
			double total = AccountingDatabase.getDouble(cursor, "tl_grossamt");
			String description = AccountingDatabase.getString(cursor, "tl_description");
			String title = AccountingDatabase.getString(cursor, "tl_title");
			double qty = AccountingDatabase.getDouble(cursor, "tl_qty");
			double rate = AccountingDatabase.getDouble(cursor, "tl_rate");
			
			
			// Example: quantity 2.5 at rate 40 shows as "2.5 x " followed by the price-formatted
			// 40.
			String qtyString = formatQuantity(qty)+" x "+priceFormat.format(rate);
			
			final TextView firstLine, qtyOrRate, secondLine, amount;
			firstLine = (TextView)v.findViewById(R.id.line_title);
			qtyOrRate = (TextView)v.findViewById(R.id.line_qty);
			secondLine = (TextView)v.findViewById(R.id.line_description);
			amount = (TextView)v.findViewById(R.id.line_amount);
			
			// With a title, the description goes to the second line and is hidden when blank;
			// without one, the description moves up to the first line.
			if(AppUtils.isNotBlank(title)){
				firstLine.setText(title);
				secondLine.setText(description);
				secondLine.setVisibility(AppUtils.isBlank(description) ? View.GONE : View.VISIBLE);
			}
			else {
				//ignore description only
				firstLine.setText(description);
				secondLine.setText("");
				secondLine.setVisibility(View.GONE);
			}
			amount.setText(priceFormat.format(total));
			qtyOrRate.setText(qtyString);
			qtyOrRate.setVisibility(AppUtils.isBlank(qtyString) ?
					View.GONE :
					View.VISIBLE);
			//options
			View optionsView = v.findViewById(R.id.line_options);
			// A new listener is set on every bind because row views are recycled and must carry
			// the current row's id and type.
			optionsView.setOnClickListener(new LineOptionsClickListener(this,id, type));
		}
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(context);
            final View view = inflater.inflate(
            		R.layout.billing_list_item_invoice, null);
            		
            return view;
		}
		
	}
	
	/**
	 * When the setting check fails and savePromptFlagIfNeeded returns true, the screen navigates
	 * up and closes instead of converting. Otherwise convertDocument returns the new estimate's
	 * id, and a value above zero leads to an offer to open it.
	 */
	private void copyToEstimate(){
		if(!isDefaultSetting(getActivity())
				&& database.savePromptFlagIfNeeded(null)){
			IntentNavigator.openUpFromFragment(this);
			getActivity().finish();
			return;
		}
		//create a new estimate and jump to it
		final long newId = database.convertDocument(dataStore, transactionType, 
				"estimate", 
				transactionId);
		if(newId > 0){
			
			ConfirmDialog.showConfirm(getFragmentManager(),
					getString(R.string.msg_confirm_open_estimate),
					new ConfirmDialog.ConfirmListener(){
						@Override
						public void onConfirm() {
							//open the transaction
							getActivity().finish();//close the current activity
							BillingNavigator.openTransaction(getActivity(), newId);
						}
						@Override
						public void onCancel() {
							
						}
						});
		}
	}
	/**
	 * The copy keeps the source unchanged, because convert is false.
	 */
	private void copyToInvoice(){
		//save as an INVOICE
		saveAsInvoice(false);
	}
	/**
	 * convert is true from an estimate's to-invoice button and false from the copy menu. The view
	 * refreshes before the prompt so that it shows any status change the conversion made to the
	 * source.
	 */
	private void saveAsInvoice(boolean convert){
		if(!isDefaultSetting(getActivity())
				&& database.savePromptFlagIfNeeded(null)){
			IntentNavigator.openUpFromFragment(this);
			getActivity().finish();
			return;
		}
		//create a new invoice and jump to it
		final long newId = database.convertDocumentRecurring(dataStore, transactionType, 
				"invoice", 
				transactionId,
				convert
				);
		//refresh the view
		refreshView();
		
		if(newId > 0){
			
			ConfirmDialog.showConfirm(getFragmentManager(),
					getString(R.string.msg_confirm_open_invoice),
					new ConfirmDialog.ConfirmListener(){
						@Override
						public void onConfirm() {
							//open the transaction
							getActivity().finish();//close the current activity
							BillingNavigator.openTransaction(getActivity(), newId);
						}
						@Override
						public void onCancel() {
							
						}
						});
		}
	}
	
	/**
	 * Needs writable external storage and a network connection. The two flags pick the step after
	 * export: email comes first, then share, and with neither the PDF is opened for viewing.
	 */
	private void generatePdf(final boolean email, final boolean share){
		if(!AppUtils.isExternalStorageAvailable()){
			showAlert(getString(R.string.msg_sdcard_is_not_writable));
			return;
		}
		if(!AppUtils.isNetworkConnected(getActivity())){
			AppUtils.showShortToast(getActivity(), getString(R.string.msg_internet_connection_is_required));
			return;
		}
		new PdfExportTask(email, share).execute();
	}
	/**
	 * Asks for storage permissions first and returns; the menu action has to be chosen again after
	 * a grant.
	 */
	private void sendEmail() {
		String[] perms = {
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE};
		
		if(!EasyPermissions.hasPermissions(getActivity(), perms)){
			EasyPermissions.requestPermissions( new PermissionRequest.Builder(this,
					RC_DEVICE_STORAGE_SHARE_FILE, perms)
			.setRationale(R.string.permission_rational_device_storage_invoice_share)
	     	.setPositiveButtonText(R.string.permissions_grant_permission)
	     	.setNegativeButtonText("")
		  	.build());
			return;
		}
		//check for external storage availability
		if(!AppUtils.isExternalStorageAvailable()){
			showAlert(getString(R.string.msg_sdcard_is_not_writable));
			return;
		}
		File file = getPdfFile();
		// Drafts are allowed here; a PDF that is missing or older than the row's last update is
		// exported again with email as the next step.
		if(isPdfReady(true, true)){
			emailPdf(file);
		}
		else {
			generatePdf(true, false);
		}
	}
	
	/**
	 * Example: 3.0 formats as "3", 2.50 as "2.5", and up to 14 fractional digits are kept.
	 */
	private String formatQuantity(double qty){
		return decimalFormat.format(qty);
	}

	private void confirmGeneratePdf() {
		String[] perms = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE};
		
		if(!EasyPermissions.hasPermissions(getActivity(), perms)){
			EasyPermissions.requestPermissions( new PermissionRequest.Builder(this,
					RC_DEVICE_STORAGE_INVOICE, perms)
			.setRationale(R.string.permission_rational_device_storage_invoice)
	     	.setPositiveButtonText(R.string.permissions_grant_permission)
	     	.setNegativeButtonText("")
		  	.build());
			return;
		}
		// A fresh, non-draft PDF already exists, so overwriting it is confirmed first; in any
		// other case the export starts at once.
		if(isPdfReady(true, false)){
			ConfirmDialog.showConfirm(getFragmentManager(),
				getString(R.string.msg_generate_pdf_warning, transactionNumber), 
				new ConfirmDialog.ConfirmListener(){
					@Override
					public void onConfirm() {
						generatePdf(false, false);
					}
					@Override
					public void onCancel() { }});
		}
		else {
			generatePdf(false, false);
		}
		
	}
	
	/**
	 * These are the values editors need to save the transaction, including a new one. For an
	 * unsaved transaction, the customer's term days are added to a copy of the due-date Calendar
	 * held in the tag. Example: due on the 1st with 15 term days becomes the 16th.
	 */
	private ContentValues buildValues(){
		ContentValues values  = new ContentValues();
		// _id is 0 for an unsaved transaction, which lets the receiving editor create the row.
		values.put("_id", transactionId);
		values.put("tran_type", transactionType);
		values.put("tran_en_id", customer.getId());
		values.put("tran_en_name", customer.getName());
		// The tags set in refreshView must already be present, so this runs only after a refresh.
		Calendar tranDate = ((Calendar)getView().findViewById(R.id.fee_tran_date).getTag());
		// A copy, so the term days below are not added to the shown due date again on every call.
		Calendar tranDueDate = (Calendar)((Calendar)getView().findViewById(R.id.fee_tran_duedate).getTag()).clone();
		
		if(transactionId == 0 && customer.hasTermsDays()){//read the term days
			tranDueDate.add(Calendar.DATE, customer.getTermsDays());
		}
		
		values.put("tran_date",
				AppUtils.formatDateTime(tranDate.getTime()));
		values.put("tran_duedate", 
				AppUtils.formatDateTime(tranDueDate.getTime()));
		
		return values;
	}
	/**
	 * Invoices go to the company's invoice folder and estimates to its estimates folder; number
	 * "1005" gives "1005.pdf". Any other type gets null.
	 */
	private File getPdfFile(){
		File billingDir = AccountingDatabase.isInvoice(transactionType)
		? AppUtils.getInvoiceDirectory(getActivity(), dataStore.getId())
		: null;
		if(AccountingDatabase.isEstimate(transactionType))
			billingDir = AppUtils.getEstimatesDir(getActivity(), dataStore.getId());
		return billingDir != null ? new File(billingDir, transactionNumber+".pdf") : null;
	}
	/**
	 * Ready means saved, file present and, when checkModified is set, a file time at or after
	 * lastModifiedMillis. Example: file written at 10:00 and row changed at 10:05 is stale. Status
	 * 7 fails unless allowDraft.
	 */
	private boolean isPdfReady(boolean checkModified, boolean allowDraft){
		boolean saved = (transactionId > 0);
		boolean notDraft = (7 != status);
		
		File pdfFile = getPdfFile();
		
		boolean isAfterLastUpdated = checkModified ? ((pdfFile != null) && pdfFile.exists() && (pdfFile.lastModified() >= lastModifiedMillis))
			: ((pdfFile != null) && pdfFile.exists());
		
		return allowDraft ? (saved && isAfterLastUpdated)
				: (saved && isAfterLastUpdated && notDraft);
			
	}
	
	/**
	 * Marks a transaction sent or not sent.
	 * 
	 * @param sent
	 */
	private void markSent(boolean sent){
		// Invoices and estimates both get the database update and the PDF timestamp refresh; any
		// other type only refreshes the view.
		if(AccountingDatabase.isInvoice(transactionType)){
			database.updateTranSent(dataStore,transactionId, transactionType, sent);
			refreshPdfFile();
		}
		if(AccountingDatabase.isEstimate(transactionType)){
			database.updateTranSent(dataStore,transactionId, transactionType, sent);
			refreshPdfFile();
		}
		
		refreshView();
	}	
	
	/**
	 * The arguments are stored in fields, not in an arguments bundle, so after recreation only the
	 * id and type come back through onSaveInstanceState, and the listener does not.
	 */
	public static InvoiceFragment newInstance(FragmentManager fm, 
			long transactionId,
			String type,
			InvoiceChangeListener listener){
		InvoiceFragment fragment = new InvoiceFragment();
		fragment.changeListener = listener;
		fragment.showsAsDialog = false;
		fragment.transactionId = transactionId;
		fragment.transactionType = type;
		
		return fragment;
	}
	
	/**
	 * Only saved transactions are recorded. The recent entry holds the id as text, the type,
	 * "customer name : number", the type's display name and the current time, stored per company.
	 */
	private void logActivity(){
		//read data
		if(transactionId > 0){
			String entityName = customer.getName();
			String description = entityName+" : "+transactionNumber;
			
			RecentItem.add(preferences, new RecentItem(""+transactionId,
					transactionType,
					description,//description 
					AppUtils.getRecordTypeName(getActivity(), transactionType),
					new Date()
					),
					dataStore.getId());
		}
	}
	
	/**
	 * Same flow as sendEmail, except that a fresh PDF is shared and a stale one is exported with
	 * share as the next step.
	 */
	private void sharePdf() {
		String[] perms = {
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE};
		
		if(!EasyPermissions.hasPermissions(getActivity(), perms)){
			EasyPermissions.requestPermissions( new PermissionRequest.Builder(this,
					RC_DEVICE_STORAGE_SHARE_FILE, perms)
			.setRationale(getString(R.string.permission_rational_device_storage_invoice_share))
	     	.setPositiveButtonText(R.string.permissions_grant_permission)
	     	.setNegativeButtonText("")
		  	.build());
			return;
		}
		//check for external storage availability
		if(!AppUtils.isExternalStorageAvailable()){
			showAlert(getString(R.string.msg_sdcard_is_not_writable));
			return;
		}
		File file = getPdfFile();
		if(isPdfReady(true, true)){
			sharePdfFile(file);
		}
		else {//generate
			generatePdf(false, true);
		}
	}
	
	protected void sharePdfFile(File file) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM,
					AppUtils.getFileUri(context, file)
		);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setType("application/pdf");
		
		// The chooser starts only when some app can handle the SEND intent; otherwise nothing
		// happens.
		Intent sendIntent = Intent.createChooser(intent, getString(R.string.msg_share_with, file.getName()));
		if(intent.resolveActivity(getActivity().getPackageManager()) != null){
			startActivity(sendIntent);
		}
		
	}
	/**
	 * For a saved customer the address shown is the bill address stored on the transaction.
	 */
	protected void showCustomer() {
		View customerLayout = getView();
		final TextView customerName = ((TextView)customerLayout.findViewById(R.id.fee_customer_name));
		final TextView customerAddress= ((TextView)customerLayout.findViewById(R.id.fee_customer_address));
		
		customerName.setText(customer.getName());
		customerAddress.setText(customer.getAddress());
	}
	/**
	 * buildValues lets a customer change create the transaction; the callback replaces both the
	 * customer and the transaction id.
	 */
	protected void editCustomer() {
		CustomerEditDialog.showCustomerEdit(getFragmentManager(), 
				customer, 
			  buildValues(), 
			  new CustomerEditDialog.CustomerEditListener(){
				@Override
				public void onCustomerChanged(long id, Customer customer) {
					InvoiceFragment.this.customer = customer;
					InvoiceFragment.this.transactionId = id;
					refreshView();
				}});
		
	}


	/**
	 * The dates dialog can also save a new transaction, and its returned id is adopted.
	 */
	protected void editDate() {
		InvoiceDatesDialog.showFor(getFragmentManager(), buildValues(), 
				new InvoiceDatesDialog.DatesListener(){

					@Override
					public void onSaved(long tranId) {
						InvoiceFragment.this.transactionId = tranId;
						refreshView();
				}});
	}
	
	/**
	 * Only the before-tax checkbox is edited here; Done writes it for this transaction and
	 * refreshes, so the discount block can switch between before-tax and after-tax.
	 */
	protected void showDiscountDialog(boolean ispct, double value) {
		
		View contentView = LayoutInflater.from(
				getActivity()).inflate(
						R.layout.billing_dialog_discount_body,
						null);
		final CheckBox discountBeforeTaxCheck = (CheckBox)contentView.findViewById(
				R.id.discount_before_tax);
		discountBeforeTaxCheck.setChecked(discountBeforeTax);
		
        new MaterialDialog.Builder(
        getActivity()).setTitle(R.string.title_discount)
        .setView(contentView)
          
        .setPositiveButton(R.string.title_done,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                    	final boolean discountBeforeTax = discountBeforeTaxCheck.isChecked();
                    	database.setDiscountBeforeTax(dataStore, 
                    			transactionId, 
                	  			discountBeforeTax);
                    	refreshView();
                    }

                }).setNegativeButton(R.string.cancel, null).create().show();
        
			
		}
	/**
	 * Id 0 adds a new line, as the add button passes; row clicks pass the row's cursor _id. The
	 * fragment itself receives onLineSaved or onAddCancelled.
	 */
	protected void editLine(long id) {
		InvoiceLineEditDialog.showLineEdit(getFragmentManager(), 
				transactionType, transactionId,
				id, 
				buildValues(), 
				null, this);
	}
	
	 @Override
    public void onAddCancelled() {
            if(changeListener != null) changeListener.onCancelled();
    }
	
	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		// Only a permanent denial leads to the app settings screen; an ordinary denial is silent.
		if(EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
	        new AppSettingsDialog.Builder(this).build().show();
	    }
		
	}
	/**
	 * Holds the discount values read at the refresh that created it, so a click shows the state as
	 * of that refresh.
	 */
	public class DiscountClickListener implements View.OnClickListener{

		private boolean isPercent;
		private double percentValue;
		private double amountValue;
		
		public DiscountClickListener(boolean isPercent, double percentValue,
				double amountValue){
			this.isPercent = isPercent;
			this.percentValue = percentValue;
			this.amountValue = amountValue;
		}
		@Override
		public void onClick(View v) {
			showDiscountDialog(isPercent, isPercent ? percentValue : amountValue);
		}
		
	}
	private void confirmDelete(){
		String msg = getActivity().getString(R.string.msg_confirm_delete_invoice);
		// Estimates get the generic delete message instead of the invoice one.
		if(AccountingDatabase.isEstimate(transactionType))
			msg = getActivity().getString(R.string.msg_confirm_delete_transaction);
		
		ConfirmDialogBuilder.createConfirmDialog(getActivity())
		.setMessage(msg)
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.yes, 
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						database.deleteTransaction(dataStore,transactionId);
						// After the row is deleted the screen closes, since nothing is left to
						// show.
						close();
				}})
		.create().show();
	
	}
	
	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retaining the instance keeps every field, including changeListener, across configuration
		// changes.
		setRetainInstance(true);
	}
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
		case SIGNATURE_REQUEST_CODE:
			refreshView();
			break;
		// Request code 20 reloads the company record first, because settings changed elsewhere
		// feed the defaults that refreshView reads.
		case 20:
			//company settings might have changed
			//update the data store from DB
			dataStore = database.getCompany(dataStore.getId());
			
			refreshView();
			break;
		default:
			break;
		}
    }
	 @Override
     public void onCreate(Bundle savedInstanceState) {
             super.onCreate(savedInstanceState);
             
             // The same setting check as the copy actions runs before a new transaction is
             // created; when it fails the screen closes.
             if(transactionId == 0){
            	 if(!isDefaultSetting(getActivity())
            		&& database.savePromptFlagIfNeeded(null)){
            	 	IntentNavigator.openUpFromFragment(this);
	            	getActivity().finish();
		     		return;
		     		}
		     }
             
             //setters - reset if data was written to bundle
             if(savedInstanceState != null){
            	 // Restored values override those set by newInstance.
            	 transactionId = savedInstanceState.getLong("transactionId");
            	 transactionType = savedInstanceState.getString("transactionType");
             }
             
             //setup here for dialog and new mode
             setShowsDialog(showsAsDialog);
             
             
             setHasOptionsMenu(true);
     }
	 @Override
     public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
       //always inflate required menu, dialog or context-menu
    	   inflater.inflate(R.menu.billing_invoice_view, menu);
    	
 		//make preview as an action
 	   for(int i = 0; i < menu.size(); i++){
 		  // Preview and send are forced into the action bar.
 		  MenuItem item = menu.getItem(i);
 		  if(item.getItemId() == R.id.menu_preview || item.getItemId() == R.id.menu_send){
 			 item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
 		  }
 	   }
     }
	 @Override
     public View onCreateView(LayoutInflater inflater, 
    		 ViewGroup container, Bundle savedInstanceState) {
		 
		 if(getDialog() != null){
			 // The title feature must be requested before content is set, which is why it happens
			 // here.
			 getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		 }
         
		 
		 final View view = inflater.inflate(R.layout.billing_fragment_invoice, null);
	     
		listView = ((ListView)view.findViewById(R.id.list));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				editLine(id);
				
			}});
		// The empty view shows when the transaction has no lines.
		listView.setEmptyView(view.findViewById(R.id.empty));
		
		//populate header, footer
		final View headerView = inflater.inflate(R.layout.billing_list_item_invoice_header, null);
		final View footerView = inflater.inflate(R.layout.billing_list_item_invoice_footer, null);
		
		// The header and footer are not selectable, so item clicks reach editLine only for line
		// rows; the memo, message and signature views live in the footer.
		listView.addHeaderView(headerView, null, false);
		listView.addFooterView(footerView, null, false);
		//assign views
		memoView = (TextView)footerView.findViewById(R.id.fee_memo);
		message1View = (TextView)footerView.findViewById(R.id.fee_message_1);
		message2View = (TextView)footerView.findViewById(R.id.fee_message_2);
		signatureView = (ImageView)footerView.findViewById(R.id.fee_signature);
		
		//bind listeners
		view.findViewById(R.id.block_fee_date).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				editDate();	
			}});
		
		view.findViewById(R.id.block_fee_customer).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) { editCustomer(); }});
		
		//add line
		view.findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						editLine(0);
				}});
		//close
		view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				close();
			}});
		
		return view;
    }
	@Override
     public void onDismiss(DialogInterface dialog) {
             super.onDismiss(dialog);
             // Lets the caller reload once the dialog closes.
             if(changeListener != null) changeListener.onChanged();
     }
     
     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
           switch (item.getItemId()) {
           // Home finishes the activity directly instead of relying on the caller to handle a
           // result.
           case android.R.id.home:
        	   //some activities may not handle result -> finish if not handled
    	   	   getActivity().finish();
    	   	   return true;
           }
           if(item.getItemId() == R.id.menu_generate_pdf){
        	   confirmGeneratePdf();
        	   return true;
           }
           if(item.getItemId() == R.id.menu_view_pdf){
        	   viewPdf();
        	   return true;
           }
           if(item.getItemId() == R.id.menu_copyto_estimate){
        	   //confirm 
        	   ConfirmDialog.showConfirm(getFragmentManager(), 
        			getString(R.string.msg_copy_transaction_to_a_new_estimate_, transactionNumber), 
        			new ConfirmDialog.ConfirmListener(){

						@Override
						public void onConfirm() {
							copyToEstimate();
						}

						@Override
						public void onCancel() {}});
        	   
        	   return true;
           }
           if(item.getItemId() == R.id.menu_copyto_invoice){
        	   //confirm 
        	   ConfirmDialog.showConfirm(getFragmentManager(), 
        			getString(R.string.msg_copy_transaction_to_a_new_invoice_, transactionNumber), 
        			new ConfirmDialog.ConfirmListener(){
						@Override
						public void onConfirm() {
							copyToInvoice();
						}

						@Override
						public void onCancel() {}});
        	   return true;
           }
           if(item.getItemId() == R.id.menu_settings){
        	   BillingNavigator.openBillingOptions(getActivity());
        	   return true;
           }
           if(item.getItemId() == R.id.menu_print_template){
        	   printTemplate();
        	   return true;
           }
           if(item.getItemId() == R.id.menu_mark_sent){
        	   // Toggles the current flag; markSent refreshes afterwards, which also flips the
        	   // menu title.
        	   markSent(!sent);
        	   return true;
           }
           if(item.getItemId() == R.id.menu_mark_estimate_open){

	       	   // Estimate status codes: 11 is used for open, 12 for won and 13 for lost, matching
	       	   // the badges in updateStatusBadge.
	       	   database.replaceTransactionStatus(dataStore, transactionId, 11);
	       	   refreshView();
	       	   return true;
           }
           if(item.getItemId() == R.id.menu_mark_estimate_won){
        	   //set estimate status closed won
        	   database.replaceTransactionStatus(dataStore, transactionId, 12);
        	   refreshView();
        	   return true;
           }
           if(item.getItemId() == R.id.menu_mark_estimate_lost){
        	   //set estimate status closed lost
        	   database.replaceTransactionStatus(dataStore, transactionId, 13);
        	   refreshView();
        	   return true;
           }
           if(item.getItemId() == R.id.menu_send_email){
                   sendEmail();
                   return true;
           }
           if(item.getItemId() == R.id.menu_delete){
   	   	   	   confirmDelete();
   	   	   	   return true;
	   	   }
           if(item.getItemId() == R.id.menu_share){
   	   		share();
   	   		return true;
	   	   }
           if(item.getItemId() == R.id.menu_send_sms){
   	   		return true;
	   	   }
           return false;
     }
     @Override
     public void onPrepareOptionsMenu(Menu menu) {
             super.onPrepareOptionsMenu(menu);
             // Actions that need a saved row are hidden while transactionId is zero.
             boolean visible = (transactionId > 0);
             
             menu.findItem(R.id.menu_preview).setVisible(visible);
             menu.findItem(R.id.menu_send).setVisible(visible);
             menu.findItem(R.id.menu_copy).setVisible(visible);
        	 menu.findItem(R.id.menu_delete).setVisible(visible);
             
             menu.findItem(R.id.menu_share).setVisible(visible);
             
            	MenuItem markItem = menu.findItem(R.id.menu_mark);
            	markItem.setVisible(transactionId > 0);
            	
            	SubMenu estimateMenu = markItem.getSubMenu();
            	// The estimate status group is hidden first and shown again only for estimates.
            	estimateMenu.setGroupVisible(R.id.menu_group_estimate_status, false );
            	
            	if(AccountingDatabase.isEstimate(transactionType)){
            		estimateMenu.setGroupVisible(R.id.menu_group_estimate_status, true);
            	}
             	//read field to determine which menu is to show
             menu.findItem(R.id.menu_mark_sent).setTitle(sent ? 
            		 R.string.title_not_sent : R.string.title_sent);
        	 
             MenuItem item = menu.findItem(R.id.menu_view_pdf);
     		 //Check if it exists 
             if(isPdfReady(false, true)){
            	 //enable menu for viewing
            	 item.setVisible(true);
            	}
        	else {//disable view pdf
        		item.setVisible(false);
        	}
     		
     }
    
	@Override
		public void onRequestPermissionsResult(int requestCode,
				String[] permissions, int[] grantResults) {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			
			// Hands the result to EasyPermissions, which calls onPermissionsGranted or
			// onPermissionsDenied.
			EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
		}


     @Override
		    public void onResume() {
		            super.onResume();
		            // Refreshing on every resume picks up changes made in screens opened from
		            // here.
		            refreshView();
		    }
     @Override
             public void onSaveInstanceState(Bundle outState) {
                     super.onSaveInstanceState(outState);
                     // Only these two values survive recreation; everything else is reloaded by
                     // refreshView.
                     outState.putLong("transactionId", transactionId);
                     outState.putString("transactionType",transactionType);
             }
     @Override
             public void onStart() {
                     super.onStart();
             	
                     //set dialog width to the screen width less 24dp
                     if(getDialog() != null){
                     	int w = getDialog().getWindow().getAttributes().width;
                     	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
                     		Display display = getActivity().getWindowManager().getDefaultDisplay();
                     		Point size = new Point();
                     		display.getSize(size);
                     		w = size.x;
                     	}
                     	else {
                     		w = getActivity().getWindowManager().getDefaultDisplay().getWidth();
                     	}
                     	// Example: a screen 1080 px wide at density 3 gives 1080 - 72 = 1008 px;
                     	// the dialog keeps its current height.
                     	w -= ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
                     	int h = getDialog().getWindow().getAttributes().height;
                     	getDialog().getWindow().setLayout(w, h);
                     }
             }
     @Override
     public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
     	super.onViewCreated(view, savedInstanceState);
     	// Runs the first full refresh; on a first open the memo and message fields are then
     	// hidden, overriding what the refresh set.
     	refreshView();
     	  
         //hide all elements on first open
         if(savedInstanceState == null){
         	memoView.setVisibility(View.GONE);
         	message1View.setVisibility(View.GONE);
         	message2View.setVisibility(View.GONE);
         }
     }

	@Override
	public void onLineSaved(long id) {
		// A line saved on a new transaction returns that transaction's id, which is adopted here.
		transactionId = id;
		refreshView();
	}

	/**
	 * onChanged follows each refresh and each dismiss; onCancelled follows a cancelled line add.
	 */
	public static interface InvoiceChangeListener {
		void onChanged();
		void onCancelled();
	}
	
	
	@Override
	public void onDateSet(CalendarDatePickerDialog dialog,
			int year, int monthOfYear, int dayOfMonth) {
		//update values
		Calendar date = (Calendar)dateView.getTag();
		date.set(Calendar.YEAR, year);
		date.set(Calendar.MONTH, monthOfYear);
		date.set(Calendar.DATE, dayOfMonth);
		
		//save value to DB
		ContentValues values  = new ContentValues();
		values.put("_id", transactionId);
		values.put("tran_co_id", dataStore.getId());
		values.put("tran_date",
				AppUtils.formatDateTime(date.getTime()));
		
		database.updateRecord(dataStore, values, false);
		
		refreshView();
	}

	protected void emailPdf(File file){
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/html");
		// The customer's email fills the recipient; subject and body are empty.
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{customer.getEmail()});
		intent.putExtra(Intent.EXTRA_SUBJECT, "");
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(""));
		intent.putExtra(Intent.EXTRA_STREAM,
					AppUtils.getFileUri(context, file));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		Intent sendIntent = Intent.createChooser(intent, 
				getString(R.string.msg_share_with, file.getName()));
		if(intent.resolveActivity(getActivity().getPackageManager()) != null){
			startActivity(sendIntent);
			
			// Marked sent as soon as the chooser starts, not when a message is actually sent.
			database.updateTranSent(dataStore,transactionId, transactionType, true);
		}
		
	}
		/**
		 * Generates the PDF off the main thread into a temporary file, then on the main thread
		 * copies it to getPdfFile(), runs the chosen next step and deletes the temporary file.
		 */
		class PdfExportTask extends AsyncTask<Void, Void, File> {
			private final boolean emailAfter;
			private final boolean shareAfter;
			private ProgressDialog dialog;
			
			PdfExportTask(boolean emailAfter, boolean shareAfter){
				this.emailAfter = emailAfter;
				this.shareAfter = shareAfter;
			}
	          @Override
	          protected File doInBackground(Void... params) {
	        	// The temporary folder and file names are fixed, so each export overwrites the
	        	// previous temporary file.
	        	File tempDir = new File(AppUtils.getExternalAppFilesDir(getActivity()),
	        			 "BA4A64B32C0636F3E3F4BD9773098734");
	        	tempDir.mkdirs();
	     		
	     		File tempFile = new File(tempDir,
	     					"865C0C0B4AB0E063E5CAA3387C1A8741");
	        	return new PdfInvoiceGenerator(getActivity(), dataStore,
	        			transactionId, tempFile).generatePdf();
	          }
			@Override
			protected void onPreExecute() {
				//display busy dialog
				String product = ((BaseApplication)getActivity().getApplication()).getBillingManager().getSelectedName();
				String msg = getActivity().getString(R.string.msg_preparing_transaction, 
						transactionNumber, "["+product+"] ");
				// The dialog is indeterminate and can be cancelled by the user.
				dialog = ProgressDialog.show(getActivity(), null, //title
						msg, true, true);
				//indeterminate, cancelable
			}
	          @Override
	          protected void onPostExecute(File file) {
	        	// Nothing happens when the application is no longer active, or when the user
	        	// already closed the progress dialog; the result is dropped in both cases.
	        	if(!BaseApplication.isActive()){//do nothing if application context is closed
	        		return;
	        	}
	        	if(dialog != null && !dialog.isShowing()) return;//do nothing if dismissed/closed 
	        	try {
	        		//dismiss dialog
					if(dialog != null) dialog.dismiss();
				}
				catch(Exception e){}
	        	
	        	// A null result means generation produced no file, so there is nothing to copy or
	        	// open.
	        	if(file == null) return;
		          	//copy result to the pdf file
		          	File outputFile = getPdfFile();
		          	// The copy in the transaction's folder is what gets emailed, shared or viewed,
		          	// and its new time makes it fresh for isPdfReady.
		          	AppUtils.copyFile(file, outputFile);
		          	
		          	
		          	if(emailAfter) {
    					emailPdf(outputFile);//use copy
    				}
					else if(shareAfter){
	    				  sharePdfFile(outputFile);
	    				}
					else {
						//view
						 Intent intent = new Intent();
						 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						 intent.setAction(Intent.ACTION_VIEW);
						 
						 intent.setDataAndType(
				         AppUtils.getFileUri(context, outputFile), "application/pdf");
						 intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						 Intent sendIntent = Intent.createChooser(intent, null);
						
						 startActivity(sendIntent);
					}
		          	
		          	//update invalidate menu
		          	getActivity().invalidateOptionsMenu();
		          	//delete file
		          	file.delete();
	          }
	}
}
