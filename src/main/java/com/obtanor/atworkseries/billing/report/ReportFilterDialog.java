/*
 * Edits a shared ReportFilter through a dialog with controls for customers, statuses, record
 * types, date range, free text and two sort keys. Each control writes its change into the filter
 * and then calls applyFilter. applyFilter redraws every summary from the filter, reads the sort
 * controls back into it and hands it to the listener. Callers go through showDialog, so the
 * filter, listener and type flag are set before onCreate reads statuses from the filter and
 * onCreateDialog binds the views. Picked date ranges come back through onActivityResult, and
 * customers through the picker callback.
 */
package com.obtanor.atworkseries.billing.report;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import app.dialogs.BaseFragment;
import com.obtanor.atworkseries.data.LabelValueItem;
import com.obtanor.atworkseries.fragment.CustomerPickerDialog2;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.utils.DateRange;
import com.obtanor.atworkseries.utils.IntentNavigator;

import java.util.ArrayList;
import java.util.Date;

public class ReportFilterDialog extends BaseFragment implements CustomerPickerDialog2.OnCustomerSelectedListener {
	
	private TextView customerText;
	private TextView statusText;

	private EditText filterText;
	public ReportFilter filter;
	/**
	 * Status choices loaded in onCreate. Each item's checked flag mirrors the filter and decides
	 * what the status picker shows ticked.
	 */
	private ArrayList<LabelValueItem> statuses;
	private ArrayList<LabelValueItem> types;
    private CheckBox estimateBox;
    private CheckBox invoiceBox;
	private TextView dateRangeText;
	private LinearLayout customerRow;
	private Spinner dateSpinner;
	
	private Spinner sortSpinner1;
	private Spinner sortSpinner2;
	private ToggleButton sortDirection1;
	private ToggleButton sortDirection2;
	
	public FilterChangeListener listener;
	
	private boolean showTypes;
	
	/**
	 * The date filter text that means no date limit; the date range label is hidden while the
	 * filter holds it.
	 */
	protected static final String defaultValue = DateRange.all;
	
	public static interface FilterChangeListener{
		void onFilterChanged(ReportFilter f);
	}
	
	/**
	 * Builds the checked flags in the same order as statuses, because setMultiChoiceItems matches
	 * items and flags by index.
	 */
	private boolean[] statusChecked(){
		boolean[] b = new boolean[statuses.size()];
		for(int i = 0; i < statuses.size(); i++){
			b[i] = statuses.get(i).checked;
		}
		return b;
	}
	
	/** Static factory to create dialog and assign args */
	public static void showDialog(FragmentManager fragmentManager, ReportFilter aFilter, boolean atypes, FilterChangeListener aListener) {
		
		final ReportFilterDialog dialog = new ReportFilterDialog();
		dialog.setArgs(aFilter, atypes, aListener);
		dialog.show(fragmentManager, "dialog_filter");
		
	}
	
	/**
	 * Must run before the fragment is shown, because onCreate and bindViews read these fields.
	 */
	private void setArgs(ReportFilter aFilter, boolean atypes, FilterChangeListener aListener){
		filter = aFilter;
		listener = aListener;
		showTypes = atypes;
	}

	/**
	 * Converts between database column names and localized column titles. With addColumnName
	 * false, a column name such as tran_date becomes the localized date title. With it true, a
	 * localized title becomes the column name. appendText is added after a space and the result is
	 * trimmed: the date title with "desc" gives "tran_date desc", and an empty appendText gives
	 * just the title. A value that matches nothing gives an empty string.
	 */
	private String columnLabel(String col, String appendText, boolean addColumnName){

		String date = getString(R.string.title_date);
		String duedate = getString(R.string.title_due_date);
		String cust = getString(R.string.title_client_name);
		String total = getString(R.string.title_total_amount);
		String status = getString(R.string.title_trans_status);
		
		String label = "";
		
		if("tran_date".equals(col))
			label = date + " " + appendText;
		if("tran_duedate".equals(col))
			label = duedate + " " + appendText;
		if("en_name".equals(col))
			label = cust + " " + appendText;
		if("tran_amt".equals(col))
			label = total + " " + appendText;
		if("tran_status".equals(col))
			label = status + " " + appendText;
		
		// Runs after the first block, so for a localized title it overrides any label set above.
		if(addColumnName){
			if(date.equals(col))
				label = "tran_date" + " " + appendText;
			if(duedate.equals(col))
				label = "tran_duedate" + " " + appendText;
			if(cust.equals(col))
				label = "en_name" + " " + appendText;
			if(total.equals(col))
				label = "tran_amt" + " " + appendText;
			if(status.equals(col))
				label = "tran_status" + " " + appendText;
		}
		
		return label.trim();
	}
	
	/**
	 * Selects the spinner entry whose text equals the localized title of the filter's sort field
	 * at that index. If no entry matches, the first one is selected.
	 */
	private void setSortSelection(Spinner sortSpinner, int index){
		String sortField = filter.getSortField(index);
		sortField = columnLabel(sortField, "", false);
		String[] entries_sort = getResources().getStringArray(R.array.entries_report_sortby_choices);
		int selection = 0;
		for(int i = 0; i < entries_sort.length; i++){
			if(entries_sort[i].equals(sortField)){
				selection = i;
				break;
			}
		}
		sortSpinner.setSelection(selection);
	}
	
	/**
	 * Refresh controls with latest filter data and tell listener to reload the report
	 */
	private void applyFilter(){
		// getDialog returns null when this runs before the dialog exists, hence the check.
		Dialog d = getDialog();
		if(d != null)
			d.setTitle(R.string.title_filter);
		
		filter.text = filterText.getText().toString();

		// Redraws the customer, date, type and status displays from the filter first, then copies
		// the sort controls into it, so the listener receives the current sort.
		updateCustomers();
		updateDateRange();
		updateTypeChecks();
		updateItems();
		applySort();

		listener.onFilterChanged(filter);
	}

	private void updateDateRange(){
		
		String dateRangeTextValue = getString(R.string.title_not_set);
		
		Date[] d = filter.getDateRange();
		if(d != null){
			Date fromdate = d[0];
			Date todate = d[1];

			if(fromdate != null)
				dateRangeTextValue = AppUtils.formatMediumDate(dataStore, fromdate) + " - " + AppUtils.formatMediumDate(dataStore, todate);
		
			// A filter text starting with the custom prefix means a custom date was picked,
			// so select the last spinner entry (once: selecting it again re-applies the filter).
			if(filter.getDateFilterText().startsWith(DateRange.custom) && dateSpinner.getSelectedItemPosition() != dateSpinner.getCount()-1){
				dateSpinner.setSelection(dateSpinner.getCount()-1);
			}
			
		}
		
		// visible is false only when the filter holds the no-limit date text.
		boolean visible = !defaultValue.equals(filter.getDateFilterText());
		
		dateRangeText.setText(dateRangeTextValue);
		dateRangeText.setVisibility(!visible ? View.GONE : View.VISIBLE);
	}
	
	private void updateCustomers(){
		ArrayList<Long> ids = filter.getCustomerIds();
		// Joins the names one per line; the blank check keeps a newline from appearing before the
		// first name.
		String[] names = database.getEntityNames(ids);
		String str = "";
		for(int i = 0; i < names.length; i++){
			str += "" + (AppUtils.isNotBlank(str) ? "\n" : "") + names[i];
		}
		customerText.setText(str);
	}
	
	private void applySort(){
		String sort1 = (String) sortSpinner1.getSelectedItem();
		String sort2 = (String) sortSpinner2.getSelectedItem();
		// For both toggles, checked means descending.
		String dir1 = sortDirection1.isChecked() ? "desc" : "asc";
		String dir2 = !sortDirection2.isChecked() ? "asc" : "desc";
		
		// Spinner items are localized titles. Converting them with addColumnName gives the column
		// plus direction, for example "tran_amt asc".
		sort1 = columnLabel(sort1, dir1, true);
		sort2 = columnLabel(sort2, dir2, true);

		filter.setSortOrders(sort1, sort2);
	}
	
	private void updateTypeChecks(){
		
		// Clears both boxes first, so a type removed from the filter shows unchecked. Only the
		// invoice and estimate codes are shown here.
		estimateBox.setChecked(false);
		invoiceBox.setChecked(false);
		
		ArrayList<String> typeCodes = filter.getTypeCodes();
		for(String tranType : typeCodes){
			if("invoice".equals(tranType)){
				invoiceBox.setChecked(true);
			}
			if("estimate".equals(tranType)){
				estimateBox.setChecked(true);
			}

		}
		
	}
	
	/**
	 * Must run after setArgs, because it reads showTypes and filter to set the initial visibility
	 * and control states.
	 */
	public void bindViews(View v){

		customerText = (TextView) v.findViewById(R.id.filter_customer);
		dateRangeText = (TextView) v.findViewById(R.id.date_range_text);
		
		View typesBlock = v.findViewById(R.id.block_types);
		typesBlock.setVisibility(showTypes ? View.VISIBLE : View.GONE);

		statusText = (TextView) v.findViewById(R.id.filter_status);
		statusText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pickStatus();
			}
		});
		
		customerRow = (LinearLayout) v.findViewById(R.id.btn_customer);
		customerRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pickCustomer();
			}
		});
	
		
		
		
		/** Bind buttons */
		dateSpinner = (Spinner) v.findViewById(R.id.filter_date);
		// The date spinner may be absent from the layout; then no preset can be chosen here, only
		// a range from the date picker.
		if(dateSpinner != null){
			// Starts on the entry matching the filter's date (else the last, "other"), so the first
			// onItemSelected keeps the filter's date instead of resetting it.
			String current = filter.getDateFilterText();
			for(int i = 0; i < dateSpinner.getCount(); i++){
				dateSpinner.setSelection(i);
				if(resolveDateFilter().equals(current)) break;
			}
			dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> paramAdapterView,
						View paramView, int paramInt, long paramLong) {

					// A new preset replaces the filter's date text. For the other entry,
					// resolveDateFilter re-encodes the filter's current range.
					String value = resolveDateFilter();
					filter.setDateFilterText(value);
					applyFilter();
					
				}

				@Override
				public void onNothingSelected(AdapterView<?> paramAdapterView) {
					
				}
			});	
		}

		
		/** pick date */
		View btnPickDate = v.findViewById(R.id.btn_pick_date);
		btnPickDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Start and end stay 0 when the filter has no range, and a missing endpoint
				// defaults to now.
				long start = 0;
				long end = 0;
				
				Date d[] = filter.getDateRange();
				
				if(d != null){

					Date s = d[0];
					Date e = d[1];
					
					s = s == null ? new Date() : s;
					e = e == null ? new Date() : e;
				
					start = s.getTime();
					end = e.getTime();
					
				}
				// onActivityResult matches request code 1029 to read the chosen range.
				IntentNavigator.openDateTimeInputFromFragment(ReportFilterDialog.this, start, end, null, getString(R.string.title_ok), 1029);		
			}


		});
		
		
		
		estimateBox = (CheckBox) v.findViewById(R.id.filter_type_estimate);
		invoiceBox = (CheckBox) v.findViewById(R.id.filter_type_invoice);
		
		estimateBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				filter.setTypeSelected("estimate", estimateBox.isChecked());
				applyFilter();
			}
		});
		invoiceBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				filter.setTypeSelected("invoice", invoiceBox.isChecked());
				applyFilter();
			}
		});

		
		
		filterText = (EditText) v.findViewById(R.id.filter_text);
		// The text is set before the watcher is attached, so restoring the filter's text does not
		// trigger applyFilter.
		filterText.setText(filter.text);
		filterText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable e) {
				// Each edit re-applies the filter, so the report reloads on every keystroke.
				filter.text = e.toString();
				applyFilter();
			}
		});
		
		View clearTextBtn = v.findViewById(R.id.btn_clear_text);
		clearTextBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				filterText.setText("");
				applyFilter();
			}
		});
		
		/** Sort fields */
		sortSpinner1 = (Spinner) v.findViewById(R.id.filter_sort_1_fld);
		sortSpinner2 = (Spinner) v.findViewById(R.id.filter_sort_2_fld);
		sortDirection1 = (ToggleButton) v.findViewById(R.id.btn_sort_1_direction);
		sortDirection2 = (ToggleButton) v.findViewById(R.id.btn_sort_2_direction);

		// Controls take their state from the filter before their listeners are attached.
		setSortSelection(sortSpinner1, 0);
		setSortSelection(sortSpinner2, 1);
		sortDirection1.setChecked(filter.isSortDescending(0, true));
		sortDirection2.setChecked(filter.isSortDescending(1, false));
		
		sortSpinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> paramAdapterView,
					View paramView, int paramInt, long paramLong) {
				applyFilter();
			}

			@Override
			public void onNothingSelected(AdapterView<?> paramAdapterView) {
				
			}
		});
		
		sortSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> paramAdapterView,
					View paramView, int paramInt, long paramLong) {
				applyFilter();
			}

			@Override
			public void onNothingSelected(AdapterView<?> paramAdapterView) {
				
			}
		});
		
		sortDirection1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				applyFilter();	
			}
		});
		
		sortDirection2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				applyFilter();
			}
		});
		
		
	}
	
	
	/**
	 * Uses the customer row's view id as the request code, which onCustomerSelected checks before
	 * applying a result.
	 */
	protected void pickCustomer(){
		
		CustomerPickerDialog2.showPicker(
				getFragmentManager(), 
				customerRow.getId(), 
				getString(R.string.report_filter_select_a_customer),
				this);
		
	}
	
	
	protected void pickStatus(){
		
		String[] items = new String[statuses.size()];
		for(int i = 0; i < statuses.size(); i++){
			items[i] = statuses.get(i).label;
		}
		
		// Each tick updates the status item, the filter and the report at once; Done only
		// dismisses the list.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
		.setTitle(getString(R.string.report_filter_select_a_status))
		.setMultiChoiceItems(items, statusChecked(), new DialogInterface.OnMultiChoiceClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				LabelValueItem item = statuses.get(which);
				item.checked = isChecked;
				filter.setStatusSelected(Integer.valueOf(item.value), isChecked);
				applyFilter();
			}
		})
		.setPositiveButton(R.string.title_done, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
			
		builder.create().show();
	}

	
	/**
	 * Maps the spinner's localized label to a date filter code. Presets get fixed codes. Other
	 * gives an encoded range, or the no-limit value when the filter has no range. All gives the
	 * no-limit value. A label that matches none of these is returned unchanged.
	 */
	protected String resolveDateFilter(){
		
		String value = (String) dateSpinner.getSelectedItem();
			
		if(value.equals(getString(R.string.today))) value = "today";
		if(value.equals(getString(R.string.yesterday))) value = "yesterday";
		
		if(value.equals(getString(R.string.this_week))) value = "w+0";
		if(value.equals(getString(R.string.last_week))) value = "lw1";
		if(value.equals(getString(R.string.last_2weeks))) value = "lw2";
		if(value.equals(getString(R.string.last_3weeks))) value = "lw3";
		
		if(value.equals(getString(R.string.this_month))) value = "m+0";
		if(value.equals(getString(R.string.last_month))) value = "lm1";
		
		if(value.equals(getString(R.string.this_year))) value = "y+0";
		
		// Other stands for a custom range, so the filter's current range is re-encoded. This lets
		// the initial spinner loop in bindViews match a custom filter to the other entry.
		if(value.equals(getString(R.string.other))){
			Date d[] = filter.getDateRange();
			if(d != null){
				value = DateRange.encodeRange(d[0].getTime(), d[1].getTime());
			}else{
				value = defaultValue;
			}
		}
		
		
		if(value.equals(getString(R.string.all))) value = defaultValue;
		
		return value;
	}

	
	/**
	 * Copies the filter's status ids into an int array for getStatuses, then shows the returned
	 * labels one per line.
	 */
	protected void updateItems(){
		
		ArrayList<Integer> statusIds = filter.getStatusIds();
		
		int[] statuses = new int[statusIds.size()];
		for(int i = 0; i < statusIds.size(); i++){
			statuses[i] = statusIds.get(i);
		}
		
		ArrayList<LabelValueItem> list = database.getStatuses(dataStore.getId(), statuses);
		
		String str = "";
		
		for(LabelValueItem l: list){
			str += "" + (AppUtils.isNotBlank(str) ? "\n" : "") + l.label;
		}
		
		statusText.setText(str);
		
	}
	
	
	/**
	 * Called from Customer picker callback when a Customer has been selected.
	 */
	@Override
	public void onCustomerSelected(int aRequestCode, long aCustomerId, String aCustomerName) {
		// Applies only results for the customer row's request; the customer is added to the
		// filter's selection.
		if(aRequestCode == customerRow.getId()){
			filter.setCustomerSelected(aCustomerId, true);
			applyFilter();
		}
	}
	
	@Override
	public void onActivityCreated(android.os.Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// Keeps this instance when the activity is recreated, so the filter and listener set
		// through setArgs survive; they are not stored in arguments or saved state.
		setRetainInstance(true);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent i) {
		super.onActivityResult(requestCode, resultCode, i);
    
	    if (requestCode == 1029) {
	        if (resultCode == Activity.RESULT_OK) {
	        	
	        	long start = i.getLongExtra("fromdate", 0);
	        	long end = i.getLongExtra("todate", 0);
	        	
	        	// A zero from either extra means there is no usable range, so the filter falls
	        	// back to no date limit. Only the date display is refreshed here.
	        	String encoded = (start > 0 && end > 0) ? DateRange.encodeRange(start, end) : defaultValue;
				filter.setDateFilter(new DateRange(encoded));
				updateDateRange();
				
	        }
	    }
	}

	 @Override
	 public void onCreate(Bundle savedInstanceState) {

		 super.onCreate(savedInstanceState);
			 
		 // Loads the statuses with ids 10, 9 and 8 and ticks those already in the filter, so the
		 // status picker opens matching it.
		 statuses = database.getStatuses(dataStore.getId(), new int[]{10, 9, 8});
		 ArrayList<Integer> selectedStatusIds = filter.getStatusIds();
		 for(LabelValueItem item : statuses){
			 item.checked = selectedStatusIds.contains(Integer.valueOf(item.value));
		 }
		 
		 types = new ArrayList<LabelValueItem>();
		 types.add(new LabelValueItem(AppUtils.getRecordTypePrefix(getActivity(), "invoice"), "invoice"));
		 
	 }
	 
	 @Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(getActivity())
			.setPositiveButton(R.string.title_done, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface paramDialogInterface,
					int paramInt) {
						dismiss();
					}
			});
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View v = inflater.inflate(R.layout.billing_fragment_report_filter, null);
		bindViews(v);
		builder.setView(v);

		Dialog dialog = builder.create();
		// Keeps the keyboard hidden when the dialog opens, even though the dialog has a text
		// field.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		return dialog;
		}
	 
	@Override
	public void onResume() {
		super.onResume();
		// Pushes the filter to the listener each time the dialog resumes, including the first time
		// it is shown.
		applyFilter();
	}


	 
}
