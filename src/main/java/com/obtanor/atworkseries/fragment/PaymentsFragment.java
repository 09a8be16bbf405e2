/*
 * Dialog that lists the payments recorded against one transaction, together with their total. On
 * each resume, after a delete, and after an existing payment is edited, reloadPayments refreshes
 * the total, swaps the list cursor and tells the listener. Tapping a row opens PaymentEditFragment
 * for that payment, and the add button opens it with id 0. A row's options view asks for
 * confirmation before deleting. The transaction id survives recreation both through the retained
 * instance and through the saved state Bundle.
 */
package com.obtanor.atworkseries.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentManager;

import app.data.AccountingDatabase;
import app.dialogs.BaseFragment;
import app.dialogs.ConfirmDialogBuilder;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;

import java.text.DateFormat;
import java.util.Calendar;

public class PaymentsFragment extends BaseFragment {

	/**
	 * Set by showPayments and restored in onCreate from saved state. reloadPayments may overwrite
	 * it with the _id from the transaction detail query.
	 */
	private long transactionId;
	
	private ListView paymentList;
	
	/**
	 * May be null; both call sites check it before notifying.
	 */
	OnPaymentsChangedListener listener;
	
	public interface OnPaymentsChangedListener {
		public void onPaymentsChanged();
	}
	
	/**
	 * Creates an instance of this Fragment and displays it.
	 */
	public static void showPayments(FragmentManager fragmentManager, long transactionId, OnPaymentsChangedListener listener) {
		PaymentsFragment dialog = new PaymentsFragment();
		
		dialog.listener = listener;
		dialog.transactionId = transactionId;
		dialog.show(fragmentManager, "payment_dialog");
	}

	/**
	 * Deletes only after the user taps yes, then reloads so the total and the list match the
	 * database.
	 */
	private void confirmDeletePayment(final long paymentId) {

		ConfirmDialogBuilder.createConfirmDialog(getActivity())
			.setMessage(getString(R.string.msg_delete_payment_confirmation))
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					database.deletePayment(dataStore, paymentId);
					reloadPayments();
					
				}
			})
			.create()
			.show();
	}
	
	/**
	 * Reloads the total paid and the payment list of the transaction
	 */
	private void reloadPayments() {

		// Re-reads the transaction's own _id. When the query returns no row, the current id is
		// kept.
		Cursor c = database.queryTransactionDetail(transactionId);
		if (c.moveToFirst()) {
			transactionId = AccountingDatabase.getLong(c, "_id");
		}
		c.close();
		
		double totalPaid = database.getTotalPaid(transactionId);
		((TextView) getView().findViewById(R.id.total_paid)).setText(priceFormat.format(totalPaid));
		
		// Closes the previous cursor before the list gets its new adapter.
		if (paymentList.getAdapter() instanceof CursorAdapter) {
			((CursorAdapter) paymentList.getAdapter()).changeCursor(null);
		}
		// The new adapter wraps the payment rows for transactionId. The cursor it wraps is closed
		// on the next reload.
		PaymentsAdapter adapter = new PaymentsAdapter(getActivity(), database.getPayments(transactionId));
		paymentList.setAdapter(adapter);

		// Fires on every reload, including the first one triggered by onResume.
		if (listener != null) {
			listener.onPaymentsChanged();
		}
	}	
	
	protected void openPaymentEditor(final long paymentId) {
		PaymentEditFragment.showPaymentEditor(getFragmentManager(), transactionId, paymentId, new PaymentEditFragment.OnPaymentSavedListener() {

			@Override
			public void onSaved() {
				// After an existing payment is edited, this list refreshes. After a new payment is
				// added, the whole payments dialog closes, and that close fires onDismiss and its
				// listener call.
				boolean isEditing = (paymentId > 0);
				if (isEditing) {
					reloadPayments();
				} else {
					dismiss();
				}
			}
			
		});
	}
	
	@Override
	public void onActivityCreated(Bundle b) {
		super.onActivityCreated(b);
		
		/* Retain this fragment */
		setRetainInstance(true);
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			transactionId = savedInstanceState.getLong("transactionId");
		}
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	// No title bar when shown as a dialog. requestFeature has to run before the window gets
    	// content, so it comes before the inflate.
    	if (getDialog() != null) {
    		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    	}
		View v = inflater.inflate(R.layout.billing_fragment_invoice_payments, null);

		paymentList = (ListView) v.findViewById(R.id.list);
		paymentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// id is the cursor row's _id, so the editor opens that payment.
				openPaymentEditor(id);
			}
				
		});
		
		v.findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 0 tells the editor to create a new payment.
				openPaymentEditor(0);
			}
		});
		
		
		v.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});	
		
		
		return v;
    }
    
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		// Closing reports a change even when nothing was edited, so the caller always refreshes.
		if (listener != null) {
			listener.onPaymentsChanged();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Reloads on each resume, so the list is current on first display, after returning from
		// the editor, and after recreation.
		reloadPayments();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("transactionId", transactionId);
	}
	
    public class PaymentsAdapter extends CursorAdapter {

    	public PaymentsAdapter(Context context, Cursor c) {
    		// true turns on auto-requery when the cursor's content changes.
    		super(context, c, true);
    	}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			
			final long paymentId = AccountingDatabase.getLong(cursor, "_id");
			double amount = AccountingDatabase.getDouble(cursor, "acctt_amt");
			String method = AccountingDatabase.getString(cursor, "acctt_method");
			String memo = AccountingDatabase.getString(cursor, "acctt_memo");
			Calendar cal = AccountingDatabase.readDate(cursor, "acctt_date");
			String datestr = "";
			if (cal != null) {
				datestr = AppUtils.formatDateWithStyle(dataStore, cal.getTime(), DateFormat.SHORT);
			}
			
			// Without a method, the date moves into the title slot and the date line is hidden.
			// For example, a row with a blank method shows its SHORT-format date as the title.
			if (AppUtils.isBlank(method)) {
				method = datestr;
				datestr = null;
			}
			
			TextView nameView = (TextView) view.findViewById(R.id.line_title);
			nameView.setText(method);
			
			TextView descView = (TextView) view.findViewById(R.id.line_description);
			descView.setText(memo);
			// The memo line collapses when the memo is blank; the date line below follows the same
			// rule.
			descView.setVisibility(AppUtils.isNotBlank(memo) ? View.VISIBLE : View.GONE);

			TextView dateView = (TextView) view.findViewById(R.id.line_date);
			dateView.setText(datestr);
			dateView.setVisibility(AppUtils.isNotBlank(datestr) ? View.VISIBLE : View.GONE);
			
			TextView amountView = (TextView) view.findViewById(R.id.line_amount);
			amountView.setText(priceFormat.format(amount));

			View lineOptions = view.findViewById(R.id.line_options);
			// paymentId is captured per bind, so each row's options view asks to delete that row's
			// payment.
			lineOptions.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					confirmDeletePayment(paymentId);
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor,
				ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(R.layout.billing_list_item_payments, null);
			return view;
		}

    	
    }   
	
}
