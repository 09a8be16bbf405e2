/*
 * Shows a payments report as a list with a paid total. loadPayments runs two queries off the UI
 * thread through the inherited dataStore, company and filter, then binds the payment rows through
 * the inner CursorAdapter and passes the total to the inherited updateTotal. A reload happens on
 * every resume, on each filter change, and after a payment is saved from the editor that opens
 * when a row is tapped. The "show_title" and "show_customer" arguments, read in onCreate, control
 * the action bar title and the customer line on each row.
 */
package com.obtanor.atworkseries.billing.dialogs;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.cursoradapter.widget.CursorAdapter;
import app.data.AccountingDatabase;
import com.obtanor.atworkseries.billing.report.ReportFilter;
import com.obtanor.atworkseries.billing.report.ReportFilterDialog;
import com.obtanor.atworkseries.fragment.PaymentEditFragment;
import com.obtanor.atworkseries.fragment.report.AbstractReportFragment;
import com.obtanor.atworkseries.invoice.BaseApplication;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;

import java.text.DateFormat;
import java.util.Calendar;

public class PaymentsReportFragment extends AbstractReportFragment implements ReportFilterDialog.FilterChangeListener {

	private ListView list;
	private boolean showTitle;
	private boolean showCustomer;
	/**
	 * Replaced on every load, and the old adapter's cursor is released through changeCursor before
	 * the new adapter is attached.
	 */
	private PaymentsAdapter adapter;

	private void loadPayments() {
		// The title is set on the UI thread before the background work starts, so it appears even
		// while the rows are still loading.
		updateReportTitle();
		
		AsyncTask<Void, Void, Void> loadTask = new AsyncTask<Void, Void, Void>() {
			// Both cursors are kept as task fields so that onPostExecute, which runs on the UI
			// thread, can use the results of doInBackground.
			private Cursor paymentsCursor;
			private Cursor totalsCursor;
			
			@Override
			protected Void doInBackground(Void... params) {
				paymentsCursor = dataStore.getPaymentsByMonth(company.getId(), filter);
				totalsCursor = dataStore.getTotals(company.getId(), filter);

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// When isActive reports false, nothing is bound and both cursors are closed here
				// instead, so neither is left open.
				if (BaseApplication.isActive()) {
					if (adapter != null) {
						// changeCursor(null) closes the previous adapter's cursor before the new
						// adapter takes ownership of paymentsCursor.
						adapter.changeCursor(null);
					}
					adapter = new PaymentsAdapter(getActivity(), paymentsCursor, true);
					list.setAdapter(adapter);
	
					// The total stays 0 when the totals query returns no row.
					double totalPaid = 0;
	
					if (totalsCursor.moveToFirst()) {
						totalPaid = AccountingDatabase.getDouble(totalsCursor, "TOTAL_PAID");
					}
					// Only the totals cursor is closed here; paymentsCursor now belongs to the
					// adapter and is closed on the next reload.
					totalsCursor.close();
	
					// The second argument is true only when at least one payment row was returned.
					updateTotal(totalPaid, (paymentsCursor.getCount() > 0));
					updateSubtitle();
				} else {
					paymentsCursor.close();
					totalsCursor.close();
				}
			}
		};
		
		loadTask.execute();
	}
	
	private void updateReportTitle() {
		if (showTitle) {
			String title = getArguments().getString("title");
	
			// Falls back to the default payments title when the "title" argument is missing or
			// isNotBlank rejects it.
			if (!AppUtils.isNotBlank(title)) {
				title = getString(R.string.title_payments_received);
			}
	
			getActivity().getActionBar().setTitle(title);
		}
	}
	
	@Override
	protected Fragment getDialogTarget() {
		return this;
	}

	@Override
	protected int getTotalColor() {
		return getResources().getColor(R.color.android_green);
	}
	
	// ---------------------------------------------------------------
	//
	// Classes
	//
	// ---------------------------------------------------------------
	
	public class PaymentsAdapter extends CursorAdapter {
	
		public PaymentsAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
		}

		@Override
		public void bindView(View v, Context context, Cursor c) {
			long id = AccountingDatabase.getLong(c, "_id");
	    	String firstName = AccountingDatabase.getString(c, "en_fname");
	    	String lastName = AccountingDatabase.getString(c, "en_lname");
	    	String phone1 = AccountingDatabase.getString(c, "en_phone1");
	    	String phone2 = AccountingDatabase.getString(c, "en_phone2");
	    	String email = AccountingDatabase.getString(c, "en_email");
	    	String entityName = AccountingDatabase.getString(c, "tran_en_name");
	    	String paymentRefId = AccountingDatabase.getString(c, "acctt_tranid");
	    	String method = AppUtils.trimOrEmpty(AccountingDatabase.getString(c, "acctt_method"));
	    	String memo = AccountingDatabase.getString(c, "acctt_memo");
	    	String invoiceId = AccountingDatabase.getString(c, "tran_id");
	    	String statusName = AccountingDatabase.getString(c, "st_name");
	    	double amount = AccountingDatabase.getDouble(c, "acctt_amt");
	    	Calendar cal = AccountingDatabase.readDate(c, "acctt_date");
	    	// The date text is empty when no date is stored; otherwise it is formatted in the
	    	// medium style using the company settings.
	    	String date = cal != null 
	    			? AppUtils.formatDateWithStyle(company,cal.getTime(),DateFormat.MEDIUM) 
	    			: "";

	    	TextView tv = (TextView) v.findViewById(R.id.text1);
	    	tv.setText(entityName);
	    	// The customer name is always set, but the line is hidden when the show_customer
	    	// argument was false.
	    	tv.setVisibility(showCustomer ? View.VISIBLE : View.GONE);
	    	
			tv = (TextView) v.findViewById(R.id.text2);

			// The method is upper-cased as a prefix, so method "cash" and invoice "INV-7" show
			// "CASH : INV-7", and a blank method shows only "INV-7".
			StringBuilder sb = new StringBuilder();
			if (AppUtils.isNotBlank(method)) {
				sb.append(method.toUpperCase()).append(" : ");
			}
			sb.append(invoiceId);
			tv.setText(sb.toString());

			tv = (TextView) v.findViewById(R.id.text3);
			tv.setText(date);

			tv = (TextView) v.findViewById(R.id.text4);
			tv.setText(memo);
			// The whole memo block is hidden when the memo is blank, not just its text view.
			v.findViewById(R.id.block_text4).setVisibility(!AppUtils.isNotBlank(memo) ? View.GONE : View.VISIBLE);

			tv = (TextView) v.findViewById(R.id.amount1);
			tv.setText(plainFormat.format(amount));
		}
	
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater li = LayoutInflater.from(getActivity());
			// Inflated with a null parent, so the layout's root layout parameters are not applied.
			return li.inflate(R.layout.billing_list_item_rpt_payment,null);
		}
			
	}
	
	// ---------------------------------------------------------------
	//
	// Delegate methods
	//
	// ---------------------------------------------------------------
			
	public void onFilterChanged() {
		// Reloads with the filter already held by the fragment.
		loadPayments();
	}

	public void onFilterChanged(ReportFilter filter) {
		// The new filter must be stored before the reload, because loadPayments reads the field.
		this.filter = filter;
		loadPayments();
	}


	// ---------------------------------------------------------------
	//
	// Lifecycles
	//
	// ---------------------------------------------------------------
			
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		// Both flags default to true when the argument is absent.
		showTitle = getArguments().getBoolean("show_title", true);
		showCustomer = getArguments().getBoolean("show_customer", true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

	}
	
	@Override
	public View onCreateView(LayoutInflater li, ViewGroup container, Bundle savedInstanceState) {
		View view = li.inflate(R.layout.billing_fragment_report_payments, null);

		list = (ListView) view.findViewById(R.id.list);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list has a header row, so the row is read through the list, not the adapter.
				Cursor cursor = (Cursor) parent.getItemAtPosition(position);
				// The header row was added with no data, so tapping it yields null and the tap is
				// ignored.
				if (cursor == null) {
					return;
				}
				long paymentId = AccountingDatabase.getLong(cursor,"PAYMENT_ID");
				long transactionId = AccountingDatabase.getLong(cursor,"TRANSACTION_ID");
				
				// The editor gets both the transaction id and the payment id from the tapped row.
				PaymentEditFragment.showPaymentEditor(getFragmentManager(), transactionId, paymentId, new PaymentEditFragment.OnPaymentSavedListener() {
					public void onSaved() {
						// Reloads the report so the saved change shows in the rows and the total.
						loadPayments();
					}
				});
			}
		});
		
		// Added here, before loadPayments attaches any adapter.
		list.addHeaderView(createHeaderView(li));
		
		return view;
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns false so that no menu item is treated as handled by this fragment.
		return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Reloading on every resume picks up changes made while the fragment was not visible.
		loadPayments();
	}
	
}
