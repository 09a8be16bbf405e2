/*
 * Dialog for recording a customer's payment against open invoices. The customer and project ids
 * come from the arguments; loadInvoices turns the database's open-balance cursor into PaymentLine
 * rows, which the inner adapter shows with a checkbox each. Checking rows sums their balances into
 * the amount view and enables Save. The first Save tap reveals the details block (date, method,
 * memo); a later tap asks for confirmation, and savePayments stamps the lines with those details,
 * hands them to the database and dismisses, which fires the PaymentCallback.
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
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.obtanor.atworkseries.invoice.R;

import app.data.AccountingDatabase;
import app.db.adapter.MethodDropdownAdapter;
import app.dialogs.BaseFragment;
import app.dialogs.ConfirmDialogBuilder;
import com.obtanor.atworkseries.data.Customer;
import com.obtanor.atworkseries.utils.AppUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class PaymentDialogFragment extends BaseFragment implements CalendarDatePickerDialog.OnDateSetListener {

	/**
	 * Row model shared by the adapter, updateTotal and savePayments; rebuilt by loadInvoices and
	 * saved in the state Bundle under "data".
	 */
	ArrayList<PaymentLine> items = new ArrayList<PaymentDialogFragment.PaymentLine>();
	/**
	 * Set only by newInstance and called from onDismiss.
	 */
	PaymentCallback listener;
	private PaymentListAdapter adapter;
	private TextView amountView;
	private ListView listView;
	private View saveButton;
	private Button dateButton;
	private Long customerId;
	private Long projectId;
	private Customer customer;
	private EditText memoInput;
	private AutoCompleteTextView payMethodInput;

	/**
	 * Payments are written only after Yes is pressed in this confirmation.
	 */
	private void showConfirmDialog() {
        ConfirmDialogBuilder.createConfirmDialog(getActivity())
                .setMessage(getString(R.string.msg_confirm_apply_payments_to_selected_invoices))
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            	savePayments();
                            }
                        }).create().show();
    }

    /**
     * Called from onDismiss, whether the dialog closed through saving or through Cancel.
     */
    public interface PaymentCallback {
        void onPaymentDismissed();
    }

    /**
     * The ids are also kept in the arguments Bundle. The callback lives only in a field and
     * outlasts rotation only because the instance is retained.
     */
    public static void newInstance(FragmentManager fragmentManager, Long customerId, Long projectId, PaymentCallback listener) {
		PaymentDialogFragment fragment = new PaymentDialogFragment();
		fragment.listener = listener;
		fragment.customerId = customerId;
		fragment.projectId = projectId;
		Bundle args = new Bundle();
		args.putSerializable("customerId", customerId);
		args.putSerializable("projectId", projectId);
		fragment.setArguments(args);
		fragment.show(fragmentManager,"payment_dialog");
	}
    
  	/**
  	 * One open invoice row, Serializable so the list can go into the saved-state Bundle. balance,
  	 * transactionId, date and dateText come from the cursor; selected follows the checkbox;
  	 * method, memo and date are overwritten in savePayments.
  	 */
  	public static class PaymentLine implements Serializable {
  		public double balance;
  		public long invoiceId;
  		public long projectId;
  		public boolean selected;
  		public String transactionId;
  		public String method;
  		public String memo;
  		public Calendar date;
  		public String dateText;
  	}
  	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Re-reads the ids from the arguments, which covers re-creation by the system, where the
		// fields set in newInstance are gone.
		if (getArguments()!=null) {
			customerId = (Long)getArguments().getSerializable("customerId");
			projectId = (Long)getArguments().getSerializable("projectId");
		}
		// Needs customerId to be set; loadInvoices later shows this entity's name.
		customer = database.loadEntity(customerId); 
		// Restores the rows that onSaveInstanceState wrote under the same key.
		if (savedInstanceState!=null) {
			items = (ArrayList<PaymentLine>)savedInstanceState.getSerializable("data");
		}
	}
	
	/**
	 * The chosen date lives in the button's tag; when it is absent, today is stored there so
	 * onDateSet and savePayments find a Calendar.
	 */
	private void updateDateText() {
		Calendar cal = (Calendar)dateButton.getTag();
		if (cal==null) cal = Calendar.getInstance();
		dateButton.setText(AppUtils.formatMediumDate(dataStore,cal.getTime()));
		dateButton.setTag(cal);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Android needs the no-title request before the dialog gets its content, so it is made
		// here before the view is returned.
		if (getDialog() != null)
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		// Only the first value shown; onViewCreated's updateTotal replaces it with the sum of the
		// checked rows.
		double balance = database.getBalanceSummary(dataStore, customerId, null).getBalance();
		
		View view = inflater.inflate(R.layout.billing_fragment_payment_accept, null);

		listView = (ListView)view.findViewById(R.id.list);
		
		// The id passed here is the row's invoiceId from getItemId, so the editor opens that
		// invoice.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				editInvoiceAt(id);
			}
		});
		
		adapter = new PaymentListAdapter();
		listView.setAdapter(adapter);
		
		View detailsBlock = view.findViewById(R.id.block_pay_details);
		
		amountView = (TextView)view.findViewById(R.id.pay_amount);
		// Tapping the amount shows or hides the payment details block.
		amountView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int visibility = detailsBlock.getVisibility();
				detailsBlock.setVisibility(visibility==View.VISIBLE?View.GONE:View.VISIBLE);
			}
		});
		amountView.setText(priceFormat.format(balance));
		amountView.setTag(balance);
		
		dateButton = (Button)view.findViewById(R.id.pay_date);
		// Defaults to now; onDateSet later changes this same Calendar in place.
		dateButton.setTag(Calendar.getInstance());
		
		dateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Calendar cal = (Calendar)dateButton.getTag();
				// This fragment is the picker's listener, so the chosen day comes back through
				// onDateSet.
				CalendarDatePickerDialog.newInstance(
						PaymentDialogFragment.this,
						cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
						cal.get(Calendar.DAY_OF_MONTH))
						.show(getFragmentManager(), "fromdate_picker");
			}
		});
		updateDateText();
		
		
		// Themed from the action bar so the dropdown matches it; the activity must have an action
		// bar here.
		Context context = getActivity().getActionBar().getThemedContext();
		payMethodInput = (AutoCompleteTextView)view.findViewById(R.id.pay_method);
		// Prefills the method from the if_payt preference, falling back to the localized cash
		// label.
		payMethodInput.setText(dataStore.getPref("if_payt",getString(R.string.data_label_paymethod_cash)));
		
		payMethodInput.setAdapter(MethodDropdownAdapter.create(context, dataStore,database));
		// Suggestions appear after one typed character.
		payMethodInput.setThreshold(1);
		
		memoInput = (EditText)view.findViewById(R.id.pay_memo);
		
		
		
		saveButton = (View)view.findViewById(R.id.btn_save);
		// Stays disabled until updateTotal finds a positive total of checked balances.
		saveButton.setEnabled(false);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				View blockPayDetails = getView().findViewById(R.id.block_pay_details);
				
				
				boolean isVisible = blockPayDetails.getVisibility()==View.VISIBLE;
				
				// the first tap reveals the payment details, a later one asks to apply the payments
				if (!isVisible) {
					blockPayDetails.setVisibility(View.VISIBLE);
					// Focus goes to the method field when it is blank, otherwise to the memo.
					if (AppUtils.isBlank(payMethodInput.getText().toString())) {
						payMethodInput.requestFocus();
					} else {
						memoInput.requestFocus();
					}
				} else {
					// An empty list never opens the confirmation.
					if (!items.isEmpty()) {
						showConfirmDialog();
					}
				}
				
				
				
			}
		});
		
		
		
		View btnCancel = (View)view.findViewById(R.id.btn_cancel);
		
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
			 
		});
		
		
		
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
 		updateTotal();
	}
	
	
	
	/**
	 * Sums the balances of checked rows only: checked rows of 40.00 and 12.50 show 52.50 and
	 * enable Save, while no checks or a sum of zero or less keep Save disabled.
	 */
	protected void updateTotal() {
		double total = 0;
		for (PaymentLine line: items) {
			if (line.selected) total+=line.balance;
		}
		
		amountView.setText(priceFormat.format(total));
		saveButton.setEnabled(total>0);
		
	}

	/**
	 * Stamps each line with the memo text, the method text and the Calendar from the date button
	 * (one instance shared by all lines), passes the list to saveLines and dismisses, which
	 * triggers the callback through onDismiss.
	 */
	protected void savePayments() {
		
		EditText editText = (EditText)getView().findViewById(R.id.pay_memo);
		String description = editText.getText().toString();
		
		Calendar date = (Calendar)dateButton.getTag();
		
		for (PaymentLine line : items) {
			line.memo = description;
			line.method = payMethodInput.getText().toString();
			line.date = date;
		}
		
	 	database.saveLines(dataStore,items);
			 
 		dismiss();
		
	}
	
	/**
	 * Binds each row to the PaymentLine at its position on every getView call, so recycled views
	 * get fresh listeners for their current line.
	 */
	class PaymentListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The invoiceId as row id is what onItemClick passes to editInvoiceAt.
			return items.get(position).invoiceId;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Reuses a recycled row when given one and inflates only on first use.
			if (view==null) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				view = inflater.inflate(R.layout.billing_list_item_payment_accept, null);
			}

			final PaymentLine line = items.get(position);

			String title = line.transactionId;
			String description = line.dateText;

			TextView titleView = (TextView)view.findViewById(R.id.line_title);
			titleView.setText(title);
			final TextView descriptionView = (TextView)view.findViewById(R.id.line_description);
			descriptionView.setText(description);
			descriptionView.setVisibility(AppUtils.isNotBlank(description)?View.VISIBLE:View.GONE);
			
			EditText amountView = (EditText)view.findViewById(R.id.line_amount);
			amountView.setText(AppUtils.formatNumber(line.balance));
			
			final CheckBox optionsBox = (CheckBox)view.findViewById(R.id.line_options);
			optionsBox.setChecked(line.selected);
			optionsBox.setTag(AppUtils.formatNumber(line.balance));
			// The checkbox has already toggled itself on click, so its new state is copied to the
			// line.
			optionsBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View checkBox) {
					boolean checked = optionsBox.isChecked();
					line.selected = checked;
					
					updateTotal();
				}
			});
			
			// A tap anywhere in the row block flips the checkbox by hand and keeps line.selected
			// in step with it.
			view.findViewById(R.id.block_invoice).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					optionsBox.setChecked(!optionsBox.isChecked());
					line.selected = optionsBox.isChecked();
					
					updateTotal();
				}
			});
			

			return view;
		}

	}

	@Override
	public void onSaveInstanceState ( Bundle outState ) {
		super.onSaveInstanceState(outState);
		// PaymentLine is Serializable, so the whole list can be stored in the Bundle.
		outState.putSerializable("data", items);
	};

	@Override
	public void onDestroy() {
		super.onDestroy();


	}
	
	/**
	 * Opens the editor for that invoice; a save reloads the open balances so changed amounts
	 * appear.
	 */
	protected void editInvoiceAt(long id) {
		PaymentEditFragment.showPaymentEditor(getFragmentManager(), id, 0, new PaymentEditFragment.OnPaymentSavedListener() {

			@Override
			public void onSaved() {
				loadInvoices();
			}
		});
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		// listener stays null when the fragment was re-created without newInstance, and then no
		// callback runs.
		if (listener!=null) {
			listener.onPaymentDismissed();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads rows on every resume, so returning to the screen shows the current open
		// balances.
		loadInvoices();
	}

	/**
	 * Needs the view and customer to exist. It clears items and rebuilds them from the
	 * open-balance cursor, so every new line starts unchecked.
	 */
	private void loadInvoices() {

		TextView customerView = (TextView)getView().findViewById(R.id.account_customer);
		customerView.setText(customer.getName());
		
		items.clear();

		Cursor cursor = database.getOpenBalances(customerId);
		
		long id;
		long projectId;
		double balance;
		String key;
		Calendar date;
		String dateText;
		
		// Walks the cursor by position up to its count; it is closed once the loop ends.
		for (int index = 0; index < cursor.getCount(); index++) {
			cursor.moveToPosition(index);
			
			id = AccountingDatabase.getLong(cursor, "_id");
			// This local projectId hides the field of the same name, so the field keeps the value
			// from the arguments.
			projectId = AccountingDatabase.getLong(cursor, "tran_proj_id");
			
			balance = AccountingDatabase.getDouble(cursor, "BALANCE");
			key = AccountingDatabase.getString(cursor,"tran_id");
			
			date = AccountingDatabase.readDate(cursor, "tran_date");
			// Invoices with no date get an empty dateText.
			dateText = (date!=null)?AppUtils.formatDateWithStyle(dataStore, date.getTime(),DateFormat.MEDIUM):"";
			
			PaymentLine line = new PaymentLine();
			line.invoiceId = id;
			line.projectId = projectId;
			
			line.balance = balance;
			line.transactionId = key;
			line.date = date;
			line.dateText = dateText;
			
			items.add(line);
			
		}
		cursor.close();
		 
		// Tells the list view that items changed so it redraws its rows.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDateSet(CalendarDatePickerDialog dialog, int year,
			int monthOfYear, int dayOfMonth) {
		// Changes the tagged Calendar in place, keeping its time of day, then relabels the button.
		Calendar cal = (Calendar)dateButton.getTag();
		
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, monthOfYear);
		cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		dateButton.setTag(cal);
		
		updateDateText();
	}

}
