/*
 * Shows a dialog that lets the user pick a customer from a searchable list with headers grouped by
 * the first character of each title. The chosen row's fields go to a caller's listener. showPicker
 * creates the instance and sets its title, allowEdit flag and listener before showing it.
 * loadCustomers runs on resume and after every search edit: it queries on a worker thread, swaps
 * in a new adapter and closes the previous cursor. The add button opens the customer editor and
 * reloads after a save or delete. Tapping a row reads its columns, calls the listener and
 * dismisses the dialog.
 */
package com.obtanor.atworkseries.fragment;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import app.data.AccountingDatabase;
import app.dialogs.BaseFragment;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.utils.FontUtils;
import com.obtanor.atworkseries.utils.IntentNavigator;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class CustomerPickerDialog extends BaseFragment implements AdapterView.OnItemClickListener {
	private String title;
    private StickyListHeadersListView listView;
    private CustomerPickerAdapter adapter;
    private EditText searchBox;
    private boolean allowEdit;
	private OnCustomerPickedListener listener;
	
	public interface OnCustomerPickedListener {
		public void onCustomerPicked(long id, String displayName, String firstName, String lastName, String address, String email);
	}
	
	public static void showPicker(androidx.fragment.app.FragmentManager fm, String title, boolean allowEdit, OnCustomerPickedListener listener) {
        CustomerPickerDialog dialog = new CustomerPickerDialog();
        // These fields are set directly rather than through fragment arguments. The
        // setRetainInstance(true) call in onActivityCreated keeps this instance, and with it these
        // values, across configuration changes.
        dialog.title = title;
        dialog.allowEdit = allowEdit;
        dialog.listener = listener;
        dialog.show(fm, "customer_picker");
	}
	
	protected void loadCustomers() {
		new AsyncTask<Void, Void, Boolean>() {
			private Cursor cursor;
			protected Boolean doInBackground(Void... params) {
				String searchText = searchBox.getText().toString();
				// The search text is read from the box on the worker thread, and the query is
				// scoped by dataStore.getId().
				cursor = database.queryEntities(dataStore.getId(), searchText, true);
				return true;
			};
			protected void onPostExecute(Boolean result) {
				// The previous cursor is captured before it is replaced. It is closed only when it
				// differs from the new one, so a shared cursor is never closed while still in use.
				Cursor oldCursor = adapter != null ? adapter.getCursor() : null;
				adapter = new CustomerPickerAdapter(getActivity(), cursor);
				listView.setAdapter(adapter);
				if (oldCursor != null && oldCursor != cursor) oldCursor.close();
			};
			
		}.execute();
	}
	
	public class CustomerPickerAdapter extends androidx.cursoradapter.widget.CursorAdapter implements StickyListHeadersAdapter {

		public CustomerPickerAdapter(Context context, Cursor c) {
			// The third argument turns on autoRequery in the androidx CursorAdapter.
			super(context, c, true);
		}

		// binds the title and address of a customer row
		@Override
		public void bindView(View view, Context context, Cursor c) {
			String id = AccountingDatabase.getString(c, "_id");
			String title = AccountingDatabase.getString(c, "title");
			String firstname = AccountingDatabase.getString(c, "firstname");
			String lastname = AccountingDatabase.getString(c, "lastname");
			String address = AccountingDatabase.getString(c, "address");
			String email = AccountingDatabase.getString(c, "email");
			
			TextView titleText = (TextView) view.findViewById(R.id.text1);
			TextView addressText = (TextView) view.findViewById(R.id.text2);
			
			// Only the title and address are shown. The address line collapses when it is blank.
			titleText.setText(title);
			addressText.setText(address);
			addressText.setVisibility(AppUtils.isNotBlank(address) ? View.VISIBLE : View.GONE );
		}

		// inflates a new customer row
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.billing_list_item_customers, null);
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			// A fresh header view is inflated and given the Roboto font on every call, rather than
			// reusing convertView.
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.billing_list_item_customers_header, null);
			FontUtils.applyRobotoFont(getActivity(), view);
			TextView text = (TextView) view.findViewById(R.id.text1);
			Cursor cursor = getCursor();
			// If the cursor cannot move to the position, the header keeps its layout's default
			// text.
			if(cursor.moveToPosition(position)) {
				String title = AppUtils.trimOrEmpty( AccountingDatabase.getString(cursor, "title") );
				// The header shows the first character of the trimmed title as it is, for example
				// "B" for "Baker".
				text.setText((title.length() > 0 ? title.substring(0, 1) : ""));
			}
			return view;
		}

		@Override
		public long getHeaderId(int position) {
			Cursor cursor = getCursor();
			if(cursor.moveToPosition(position)) {
				String title = AppUtils.trimOrEmpty( AccountingDatabase.getString(cursor, "title") );
				// The header id is the char value of the first character, for example 66 for
				// "Baker". Case is kept, so "apple" and "Apple" fall under different headers. A
				// blank title maps to id 0.
				return AppUtils.isNotBlank(title) ? (long)title.charAt(0) : 0;
			}
			return 0;
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setTitle(title);
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.billing_fragment_picker_customer, null);
		
		searchBox = (EditText) view.findViewById(R.id.search);
		searchBox.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Reloading after each edit gives live filtering. The handler does not wait for
				// typing to stop.
				loadCustomers();
			}
		});
		
		listView = (StickyListHeadersListView) view.findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		listView.setEmptyView( view.findViewById(R.id.empty) );
		listView.setDrawingListUnderStickyHeader(true);
		// With sticky headers off, each header scrolls with its group, and the list is still drawn
		// under the header area.
		listView.setAreHeadersSticky(false);
		
		view.findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// An id of 0 and empty names open the editor for a new customer. allowEdit is
				// passed through from showPicker.
				CustomerDialogFragment.showEditor(getFragmentManager(), 0, "", "", allowEdit, new CustomerDialogFragment.CustomerListener() {
					@Override
					public void onCustomerSaved(long id) {
						loadCustomers();
					}
					@Override
					public void onCustomerUnavailable() {
						IntentNavigator.openUp(getActivity());
						getActivity().finish();
					}
					@Override
					public void onCustomerDeleted(long id) {
						loadCustomers();
					}
				});
			}
		});
		
		view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		return view;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int position,
			long id) {
		// The item at this position is the adapter's cursor, already moved to the tapped row.
		Cursor c = (Cursor) listView.getAdapter().getItem(position);
		
		// The id is read as a string and parsed with parseLongSafe.
		long custId = AppUtils.parseLongSafe( AccountingDatabase.getString(c, "_id") );
		String title = AccountingDatabase.getString(c, "title");
		String email = AccountingDatabase.getString(c, "email");
		String fname = AccountingDatabase.getString(c, "firstname");
		String lname = AccountingDatabase.getString(c, "lastname");
		String address = AccountingDatabase.getString(c, "address");
		// The listener set in showPicker is called before the dialog closes, so it receives the
		// row's values while the cursor is still open.
		listener.onCustomerPicked(custId, title, fname, lname, address, email);
		dismiss();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		loadCustomers();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Keeps the soft keyboard hidden when the dialog opens, even though the dialog contains a
		// search box.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
}
