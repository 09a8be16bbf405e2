/*
 * Shows the company's invoices and estimates as a filtered, searchable list with a running total,
 * and offers create, export, open and delete actions on it. The search box, the filter dialog, the
 * clear action, a delete, and the view-created and resume callbacks all go through reloadReport.
 * That method refreshes the title and starts a LoadSalesTask, which queries the list and totals
 * off the UI thread and then installs a fresh SalesRegisterAdapter. The inherited filter is the
 * shared state: the search box, the filter dialog and initFilter all change it, and every query
 * and export reads it. The fragment arguments decide whether the title, the customer name and the
 * type choices are shown.
 */
package com.obtanor.atworkseries.billing.dialogs;

import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;

import app.data.AccountingDatabase;
import app.dialogs.ConfirmDialogBuilder;
import app.dialogs.ExportInvoicesDialog;

import com.obtanor.atworkseries.billing.navigation.BillingNavigator;
import com.obtanor.atworkseries.billing.report.ReportFilter;
import com.obtanor.atworkseries.billing.report.ReportFilterDialog;
import com.obtanor.atworkseries.data.Customer;
import com.obtanor.atworkseries.fragment.report.AbstractReportFragment;
import com.obtanor.atworkseries.invoice.BaseApplication;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.utils.DateRange;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements FilterChangeListener so that ReportFilterDialog can hand an edited filter back to
 * this fragment through onFilterChanged.
 */
public class SalesRegisterFragment extends AbstractReportFragment implements ReportFilterDialog.FilterChangeListener {

	
	
	private EditText searchBox;
	private TextView countView;
	private ListView listView;
	private int overdueColor;
	private int paidColor;
	private int draftColor;
	private int lightGrayColor;
	/**
	 * Stays false when the fragment has no arguments, because onCreate only sets it inside the
	 * null check. That keeps updateTitle and updateSubtitle from reading missing arguments.
	 */
	private boolean showTitle;
	private boolean showCustomer = true;
	private boolean showTypes = true;
	/**
	 * Each edit copies the whole box text into filter.text and runs a full reload, so typing "abc"
	 * starts three loads. setText in onFilterChanged also fires this watcher.
	 */
	private TextWatcher searchWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			String text = searchBox.getText().toString();
			filter.text = text;
			reloadReport();
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {}
	};
	private SalesRegisterAdapter adapter;
	
	/**
	 * The title is refreshed before the load starts, and the subtitle is refreshed only after it
	 * finishes. With execute(), tasks run one at a time in start order, so the adapter that stays
	 * is the one from the last reload started.
	 */
	private void reloadReport() {
		
		updateTitle();
		new LoadSalesTask().execute();
		
	}

	/**
	 * Exports with the filter as it stands now, so the file matches the rows on screen. The
	 * listener then either mails the file or reports the saved path.
	 */
	private void exportReport() {
		ExportInvoicesDialog.showExportDialog(getFragmentManager(), filter, new ExportInvoicesDialog.InvoicesExportListener() {
			@Override
			public void onExport(File file, boolean sendEmail) {
				if (sendEmail) {
					sendExportEmail(file);
				} else {
					showNotice(getString(R.string.export_msg_success_export_saved_to_sdcard, file.getPath()));
				}
			}
		});
	}
	protected void updateTitle() {
		if (!showTitle) return;
		// Falls back to the generic sales title when the "title" argument is missing or blank.
		String title = getArguments().getString("title");
		if (!AppUtils.isNotBlank(title)) title = getString(R.string.title_sales);		
				
		ActionBar abar = getActivity().getActionBar();
		if (abar != null) {
			abar.setTitle(title);
		}
	}

	

	/**
	 * count and total are written in doInBackground and read in onPostExecute, which the task runs
	 * on the UI thread after the background work ends. Each task opens its own pair of cursors.
	 */
	class LoadSalesTask extends AsyncTask<Void, Void, Void> {

		int count = 0;
		double total = 0;
		private Cursor itemsCursor;
		private Cursor totalsCursor;

		@Override
		protected Void doInBackground(Void... args) {

			itemsCursor = dataStore.getTransactionList(company.getId(), filter);
			count = itemsCursor.getCount();

			totalsCursor = dataStore.getTotals(company.getId(), filter);
			// Only the first totals row is read. With an empty result moveToFirst is false, so
			// total stays 0.
			if (totalsCursor.moveToFirst()) {
				total = AccountingDatabase.getDouble(totalsCursor, "TOTAL_DUE");
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Drops the result while the application is not active, so no adapter or views are
			// touched then.
			if (BaseApplication.isActive() == false) return;
			// A new adapter is built for each load. The old adapter is replaced, not refreshed
			// with the new cursor.
			adapter = new SalesRegisterAdapter(getActivity(), itemsCursor, true);
			if (listView != null) {
				listView.setAdapter(adapter);
			}
			// The second argument tells updateTotal whether any rows matched. For example, zero
			// rows and a total of 0 pass false.
			updateTotal(total, count > 0);			
			updateSubtitle();
			// countView is still null if the task finishes before onCreateView has run.
			if (countView != null) countView.setText(getString(R.string.msg_invoice_total_results, count) );
			

		}

	}
	
	@Override
	protected Fragment getDialogTarget() {
		return this;
	}
	
	
	
	/**
	 * Sends a single attachment to the company's own email address, with an empty body. The file
	 * goes out as a URI from AppUtils.getFileUri, and FLAG_GRANT_READ_URI_PERMISSION lets the
	 * chosen app read it.
	 */
	protected void sendExportEmail(File exportFile) {
		Intent intent = new Intent(
				android.content.Intent.ACTION_SEND);
		String type = "text/html";
		String subject = getString(R.string.email_title_export_transactions);
		String to = company.getEmail();
		String[] tos = { to };
		String body = "";
		intent.putExtra(Intent.EXTRA_EMAIL, tos);

		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
		intent.putExtra(Intent.EXTRA_STREAM,
				AppUtils.getFileUri(getActivity(), exportFile));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setType(type);
		startActivity(Intent.createChooser(intent, null));

	}
	
	/**
	 * Binds each transaction row of the list cursor to the billing_list_item_rpt_salesregister
	 * layout.
	 */
	public class SalesRegisterAdapter extends CursorAdapter {

		public SalesRegisterAdapter(Context context, Cursor c,
				boolean autoRequery) {
			super(context, c, autoRequery);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			long id = AccountingDatabase.getLong(cursor, "_id");

			String fname = AccountingDatabase.getString(cursor, "en_fname");
			String lname = AccountingDatabase.getString(cursor, "en_lname");

			String phone1 = AccountingDatabase.getString(cursor, "en_phone1");
			String phone2 = AccountingDatabase.getString(cursor, "en_phone2");
			String email = AccountingDatabase.getString(cursor, "en_email");

			
			double balance = AccountingDatabase.getDouble(cursor, "BALANCE");
			double amount = AccountingDatabase.getDouble(cursor, "tran_amt");

			
			boolean sent = AccountingDatabase.getBoolean(cursor, "tran_sent");
			String number = AccountingDatabase.getString(cursor, "tran_id");
			String type = AccountingDatabase.getString(cursor, "tran_type");
			String stateName = AccountingDatabase.getString(cursor, "st_name");
			int stateType = AccountingDatabase.getInt(cursor, "st_type");

			Calendar tranDate = AccountingDatabase.readDate(cursor, "tran_date");
			Calendar dueDate = AccountingDatabase.readDate(cursor, "tran_duedate");

			// A null date becomes an empty string, so its label shows blank.
			String tranDateStr = (tranDate != null) ? 
					AppUtils.formatDateWithStyle(company, tranDate.getTime(), java.text.DateFormat.MEDIUM)
					: "";
					
			String dueDateStr = (dueDate != null) 
					? AppUtils.formatDateWithStyle(company, dueDate.getTime(), java.text.DateFormat.MEDIUM)
					: "";
			
			String entityName = AccountingDatabase.getString(cursor, "tran_en_name");


			TextView fullnameTxt = (TextView) view.findViewById(R.id.text1);
			fullnameTxt.setText(entityName);
			fullnameTxt.setVisibility(showCustomer ? View.VISIBLE : View.GONE);

			TextView label1 = (TextView) view.findViewById(R.id.text2);
			// For example, number "1001" with state "Sent" gives "1001 - Sent".
			label1.setText(number + " - " + stateName);

			TextView label2 = (TextView) view.findViewById(R.id.text3);
			label2.setText(tranDateStr);

			TextView label3 = (TextView) view.findViewById(R.id.text4);
			label3.setText(dueDateStr);
			
			TextView amountTxt = (TextView) view.findViewById(R.id.amount1);
			amountTxt.setText(plainFormat.format(amount));

			TextView balanceTxt = (TextView) view.findViewById(R.id.amount2);
			balanceTxt.setText(plainFormat.format(balance));
			// The balance is shown only when it is nonzero. Some invoice states below hide it
			// again.
			balanceTxt.setVisibility(balance == 0 ? View.GONE : View.VISIBLE);

					
			ImageView sentImage = (ImageView) view.findViewById(R.id.sent);
			sentImage.setVisibility(sent ? View.VISIBLE : View.GONE);

			

			TextView sentStatusText = (TextView) view.findViewById(R.id.status_sent);
						
			// The status badge starts hidden on every bound row. Among invoices, only paid (10)
			// and overdue rows make it visible again.
			sentStatusText.setVisibility(View.GONE);	
			// initially hide

			
			if (AccountingDatabase.isInvoice(type)) {
				// past due, unless the state is 7 or 10
				boolean overdue = dueDate.compareTo(DateRange.clearTime(Calendar.getInstance())) < 0
						&& stateType != 7
						&& stateType != 10;
				
				if (stateType == 7) {
					sentStatusText.setText(R.string.title_draft);
					sentStatusText.setBackgroundColor(draftColor);
					sentStatusText.setVisibility(View.GONE);
					balanceTxt.setVisibility(View.GONE);
				}
				
				if (stateType == 10) {
					sentStatusText.setText(R.string.title_paid);
					sentStatusText.setBackgroundColor(paidColor);
					sentStatusText.setVisibility(View.VISIBLE);
					amountTxt.setTextColor(draftColor);
				
				}
				
				// States 9 and 8 set the "sent" text but keep the badge hidden. State 8 uses the
				// paid colour and hides the balance, while state 9 greys the amount.
				if (stateType == 9) {
					sentStatusText.setText(R.string.title_sent);
					sentStatusText.setBackgroundColor(paidColor);
					sentStatusText.setVisibility(View.GONE);
					amountTxt.setTextColor(draftColor);					
				}
				
				if (stateType == 8) {
					sentStatusText.setText(R.string.title_sent);
					sentStatusText.setBackgroundColor(paidColor);
					sentStatusText.setVisibility(View.GONE);
					amountTxt.setTextColor(paidColor);
					balanceTxt.setVisibility(View.GONE);					
				}
				
				// Runs after the state checks on purpose, so it overrides them. For example, an
				// invoice in state 8 due yesterday first gets the green amount, then the red
				// "overdue" badge and a grey amount.
				if (overdue) {
					sentStatusText.setText(R.string.title_overdue);
					sentStatusText.setBackgroundColor(overdueColor);
					sentStatusText.setVisibility(View.VISIBLE);	
					amountTxt.setTextColor(draftColor);								
				}
				
				// Invoices stop here, so the estimate rules never apply to them.
				return;
			}
			
			
			// Estimates never show a balance or a badge. State 11 gives a green amount and state
			// 13 a light grey one. A state-11 estimate past its due date is overdue and ends up
			// light grey as well.
			if (AccountingDatabase.isEstimate(type)) {
				balanceTxt.setVisibility(View.GONE);		
				sentStatusText.setVisibility(View.GONE);
				boolean overdue = dueDate.compareTo(DateRange.clearTime(Calendar.getInstance())) < 0
						&& stateType == 11;
				
				if (stateType == 11) {
					amountTxt.setTextColor(paidColor);					
				}
				
				if (stateType == 13) {
					amountTxt.setTextColor(lightGrayColor);					
				}
				
				if (overdue) {
					amountTxt.setTextColor(lightGrayColor);					
				}
			}

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());		
			// Inflated without a parent, so the row's layout parameters come from the ListView
			// when it adds the row.
			View view = inflater.inflate(R.layout.billing_list_item_rpt_salesregister,
					null);
			return view;
		}

	}

	/**
	 * Replaces the filter object itself, so later queries use the dialog's copy. Putting
	 * filter.text back into the box also fires searchWatcher, so the reload here runs alongside
	 * the watcher's own.
	 */
	@Override
	public void onFilterChanged(ReportFilter newFilter) {
		this.filter = newFilter;
		searchBox.setText(filter.text);
		reloadReport();
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	
		Bundle args = getArguments();
		if (args != null) {
			// Each of these flags defaults to true when its key is missing from the arguments.
			showTitle = getArguments().getBoolean("show_title", true);
			showCustomer = getArguments().getBoolean("show_customer", true);
			showTypes = getArguments().getBoolean("show_types", true);
			
		}
		// The colours are resolved once here and reused by every bindView call.
		overdueColor = getResources().getColor(R.color.android_ltred);
		paidColor = getResources().getColor(R.color.android_green);
		draftColor = getResources().getColor(R.color.gray_1);
		lightGrayColor = getResources().getColor(R.color.ltgray);
		// Keeps the soft keyboard hidden even though the layout contains the search box.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.report_sales_register, menu);
	}

	@Override
	protected int getTotalColor() {
		return getResources().getColor(R.color.android_blue);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		
		View view = inflater.inflate(R.layout.billing_fragment_report_salesregister, null);
		listView = (ListView) view.findViewById(R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// CursorAdapter takes the item id from the cursor's _id column, so id is the
				// transaction's row id.
				BillingNavigator.openTransaction(getActivity(), id);	
				
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
				
				// The cursor returned is positioned at the long-pressed row, so the reads below
				// belong to that transaction.
				Cursor cursor = (Cursor) adapter.getItem(position);
				
				final long customerId = AccountingDatabase.getLong(cursor, "tran_en_id");
				String customerName = AccountingDatabase.getString(cursor, "en_name");
				if (!AppUtils.isNotBlank(customerName)) customerName = "client";				
				String transactionNumber = AccountingDatabase.getString(cursor, "tran_id");
				String recordType = AccountingDatabase.getString(cursor, "tran_type");				
				AppUtils.getRecordTypePrefix(getActivity(), recordType);
				
				// The order of this array fixes the which values in the switch: 0 opens the
				// transaction, 1 opens the customer and 2 asks to delete.
				String[] choices = new String[] { 
						getString(R.string.title_action_view_invoice, transactionNumber),
						getString(R.string.title_action_view_fullname, customerName),
						getString(R.string.title_action_delete_invoice, transactionNumber)
				};
				
				new de.mrapp.android.dialog.MaterialDialog.Builder(getActivity()).setTitle(getString(R.string.title_actions))
						.setItems(choices, new DialogInterface.OnClickListener() {							
							@Override
							public void onClick(DialogInterface dialog, int which) {								
								switch (which) {
								case 0: BillingNavigator.openTransaction(getActivity(), id);
									break;
								case 1: BillingNavigator.openCustomerView(getActivity(), customerId);
									break;
								case 2:
									confirmDeleteInvoice(id);
									break;
								}
								
							}
						}).create().show();
				
				return true;
			}
		});
		listView.setEmptyView(view.findViewById(R.id.empty));
		
		View menuButton = view.findViewById(R.id.btn_filter);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PopupMenu popup = new PopupMenu(getActivity(), view);
				Menu menu = popup.getMenu();
				
				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.report_list_filter, menu);
				
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						
						// Edit passes this fragment as the listener, so the dialog's result comes
						// back through onFilterChanged(ReportFilter).
						if (item.getItemId() == R.id.menu_edit) {
							ReportFilterDialog.showDialog(getFragmentManager(), 
									filter, showTypes, SalesRegisterFragment.this);	
							
						}
						
						if (item.getItemId() == R.id.menu_clear) {	
							// Resets the filter through the inherited initFilter and then reloads.
							initFilter();
							reloadReport();
							
						}
						
						if (item.getItemId() == R.id.menu_export) {
							exportReport();
						}
						
						return false;
					}
				});
				popup.show();
			}
		});
		
		searchBox = (EditText) view.findViewById(R.id.search_box);
		searchBox.addTextChangedListener(searchWatcher);
		countView = (TextView) view.findViewById(R.id.count);
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int item_id = item.getItemId();
		
		
		ArrayList<Long> list = filter.getCustomerIds();
		// A customer is preset only when the filter has exactly one. For example, [42] gives 42,
		// while [42, 7] or null gives 0.
		long customerId = (list != null && list.size() == 1) ? list.get(0) : 0L;
		
		
		
		if (item_id == R.id.menu_add_invoice) {			
			BillingNavigator.openTransactionByType(getActivity(), "invoice", customerId);
		}
		
		if (item_id == R.id.menu_add_estimate) {					
			BillingNavigator.openTransactionByType(getActivity(), "estimate", customerId);
		}
		
		if (item_id == R.id.menu_export) {
			exportReport();
		}
		
		return false;
	}
	
	@Override
	protected void updateSubtitle() {
		// Hides the subtitle under the same argument that hides the title.
		if (!showTitle) return;
		super.updateSubtitle();
	}
	
    private void confirmDeleteInvoice(final long invoiceId) {
    	
    	String title = getActivity().getString(R.string.msg_confirm_delete_invoice);
    	ConfirmDialogBuilder.createConfirmDialog(getActivity())
		.setMessage(title).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// The list is reloaded whether or not the delete succeeded. The toast tells the
				// two cases apart.
				boolean success = dataStore.deleteTransaction(company, invoiceId);				
				AppUtils.showLongToast(getActivity(), success ? getString(R.string.msg_record_delete_success) : getString(R.string.msg_record_delete_failed));
				reloadReport();
			}
		})
		.create()
		.show();
    	
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// On first display both onViewCreated and onResume call reloadReport, so two loads start.
		reloadReport();
	}

	/**
	 * Loads one customer for the customer screen; null when the id is unknown.
	 */
	public static Customer getCustomer(long customerId) {
		return AccountingDatabase.getInstance().loadEntity(customerId);
	}

	/**
	 * The customers whose parent is this customer.
	 */
	public static ArrayList<Customer> getSubCustomers(long customerId) {
		return AccountingDatabase.getInstance().getEntities(customerId);
	}

	/**
	 * Deletes the customer with its transactions and sub-customers; false when nothing was deleted.
	 */
	public static boolean removeCustomer(long customerId) {
		return AccountingDatabase.getInstance().deleteEntity(customerId);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		reloadReport();
		
		
		
	}

	/**
	 * The no-argument callback keeps the current filter object and only re-queries.
	 */
	@Override
	public void onFilterChanged() {
		reloadReport();
		
	}	

}
