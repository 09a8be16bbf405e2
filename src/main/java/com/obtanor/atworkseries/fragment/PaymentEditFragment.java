/*
 * Dialog for entering a new payment on an invoice or changing an existing one. showPaymentEditor
 * sets the invoice id, payment id and callback before showing the dialog. onCreateView fills the
 * form from the stored payment when a row for paymentId exists, and otherwise from the invoice's
 * balance due. The chosen date lives as a Calendar in the date button's tag; the picker callback,
 * the label and savePayment all read it from there. Saving inserts when paymentId is 0 and updates
 * otherwise, then dismisses and notifies the listener.
 */
package com.obtanor.atworkseries.fragment;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import app.data.AccountingDatabase;
import app.db.adapter.MethodDropdownAdapter;
import app.dialogs.BaseFragment;
import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;

import java.util.Calendar;

public class PaymentEditFragment extends BaseFragment implements CalendarDatePickerDialog.OnDateSetListener {
	
	/**
	 * Invoice the payment belongs to. No database write happens unless it is positive.
	 */
	private long invoiceId;
	/**
	 * 0 means a new payment; a positive id selects an existing payment to edit.
	 */
	private long paymentId;

	private Button dateButton;
	private EditText amountInput;
	private AutoCompleteTextView methodInput;
	private EditText memoInput;
	
	/**
	 * Called after every save, whether or not a row was written.
	 */
	public OnPaymentSavedListener listener;

	/**
	 * Creates an instance of this Fragment and displays it.
	 */
	public static void showPaymentEditor(FragmentManager fragmentManager, long invoiceId, long paymentId, OnPaymentSavedListener listener) {
		PaymentEditFragment dialog = new PaymentEditFragment();
		
		dialog.listener = listener;
		
		dialog.invoiceId = invoiceId;
		dialog.paymentId = paymentId;
		dialog.show(fragmentManager, "edit_payment");
	}

	public interface OnPaymentSavedListener {
		public void onSaved();
	}

	
	/**
	 * Shows the Calendar held in the button's tag. If the tag is empty, it falls back to the
	 * current time and stores it, so later reads of the tag find a Calendar.
	 */
	private void updateDateLabel() {
		
		Calendar cal = (Calendar) dateButton.getTag();
		if (cal == null) {
			cal = Calendar.getInstance();
		}
		
		dateButton.setText(AppUtils.formatMediumDate(dataStore, cal.getTime()));
		dateButton.setTag(cal);
	}	
	
	protected void savePayment() {
		
		String amountString = amountInput.getText().toString();
		// Blank text is rejected with an alert and the dialog stays open. Any other text goes
		// through parseDoubleSafe.
		if (AppUtils.isBlank(amountString)) {
			showAlert("Payment amount is required");
			return;
		}
		double amount = AppUtils.parseDoubleSafe(amountString);
		String memo = memoInput.getText().toString();
		String method = methodInput.getText().toString();
		Calendar cal = (Calendar) dateButton.getTag();
		
		// When invoiceId is 0 or below, nothing is written, yet the dialog still closes and
		// onSaved still fires.
		if (invoiceId > 0) {
			
			if (paymentId == 0) {
				//Insert
				database.insertPayment(dataStore, invoiceId, amount, cal.getTime(), method, memo);
				
			} else {
				//update
				database.updatePayment(dataStore, paymentId, amount, cal.getTime(), method, memo);
			}
			
		}
		
		// Dismisses first, then notifies. PaymentsFragment's listener may respond by reloading or
		// by dismissing its own dialog.
		dismiss();
		
		listener.onSaved();
		
	}
	
	/**
	 * Retaining matters because invoiceId, paymentId and listener are set directly by
	 * showPaymentEditor and never written to a Bundle.
	 */
	@Override
	public void onActivityCreated(Bundle b) {
		super.onActivityCreated(b);
		
		/* Retain this fragment */
		setRetainInstance(true);
	}	

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.billing_fragment_payment_edit, null);
		
		amountInput = (EditText) v.findViewById(R.id.pay_amount);
		amountInput.setTag(Double.valueOf(0.0));
		
		memoInput = (EditText) v.findViewById(R.id.pay_comments);
		
		// The method dropdown is built with the action bar's themed context, so the host activity
		// must have an action bar.
		final Context context = getActivity().getActionBar().getThemedContext();

		methodInput = (AutoCompleteTextView) v.findViewById(R.id.pay_type);
			// The default method is the stored if_payt preference, or the cash label when none is
			// stored. A threshold of 1 shows suggestions after one typed character.
			methodInput.setText(dataStore.getPref("if_payt", getString(R.string.data_label_paymethod_cash)));
			methodInput.setAdapter(MethodDropdownAdapter.create(context, dataStore, database));
			methodInput.setThreshold(1);
        
		dateButton = (Button) v.findViewById(R.id.pay_date);
		// Seeded with today's date so the picker and the save step always find a Calendar in the
		// tag.
		dateButton.setTag(Calendar.getInstance());
		dateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Calendar cal = (Calendar) dateButton.getTag();
				
				// Opens the picker on the date in the tag. onDateSet gets the result because this
				// fragment is passed as the listener.
				CalendarDatePickerDialog
					.newInstance(PaymentEditFragment.this,
							cal.get(Calendar.YEAR),
							cal.get(Calendar.MONTH),
							cal.get(Calendar.DAY_OF_MONTH)
						)
						.show(getFragmentManager(), "fromdate_picker");
			}
			
		});
		updateDateLabel();
		
		v.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				savePayment();
			}
		});

		v.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});		
		
		v.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});	
		
		
		double balance = 0;
		// Looks up the row for paymentId. For a new payment, with id 0, no row is expected, and
		// the amount defaults to getBalanceDue for the invoice.
		Cursor c = database.queryAccountTrans(paymentId);
		if (c.moveToFirst()) {
			
			double amount = AccountingDatabase.getDouble(c, "acctt_amt");
			String method = AccountingDatabase.getString(c, "acctt_method");
			String memo = AccountingDatabase.getString(c, "acctt_memo");
			Calendar cal = AccountingDatabase.readDate(c, "acctt_date");
			
			// Replaces the default of today with the stored date, then refreshes the label.
			dateButton.setTag(cal);
			updateDateLabel();
			
			
			memoInput.setText(memo);
			methodInput.setText(method);
			
			balance = amount;
			
		} else {
			
			balance = database.getBalanceDue(dataStore, invoiceId);
		}
		amountInput.setText(AppUtils.formatNumber(balance));
		c.close();

		return v;
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}		
	
	/**
	 * Sets the title depending on whether an existing payment is edited
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		long pid = paymentId;
		
		Dialog d = getDialog();
		// Picks the title from paymentId, using the same zero-versus-positive split that
		// savePayment uses to choose between insert and update.
		if (pid > 0) {
			d.setTitle("Edit Payment");
		} else {
			d.setTitle(R.string.title_add_payment);
		}
		
	}

	@Override
	public void onDateSet(CalendarDatePickerDialog dialog, int year,
			int monthOfYear, int dayOfMonth) {
		// save value
		Calendar cal = (Calendar) dateButton.getTag();
		// Changes only year, month and day on the shared Calendar and keeps its time of day.
		// monthOfYear is zero-based like Calendar.MONTH, so it is set unchanged.
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, monthOfYear);
		cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		dateButton.setTag(cal);
		
		updateDateLabel();
	}

	
}
