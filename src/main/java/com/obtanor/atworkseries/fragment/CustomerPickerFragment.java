/*
 * Lets the user pick a customer from a searchable list, or from the device contacts, and passes
 * the choice to the host activity as an Intent. Each edit of the search box reruns
 * filterCustomers, which puts a new cursor adapter on the list. A tapped row, or a contact
 * returned with request code 1, is loaded as a Customer. It then goes through returnCustomer to
 * the listener that onAttach takes from the host activity.
 */
package com.obtanor.atworkseries.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.data.AccountingDatabase;
import com.obtanor.atworkseries.data.Customer;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.ui.PickContactActivity;
import com.obtanor.atworkseries.utils.AppUtils;

public class CustomerPickerFragment extends BaseFragment {
	private ListView customerList;
	private EditText searchBox;
	private boolean includePurchaseOrders;
	private boolean includeCustomers;
	
	/**
	 * Host activity, cast in onAttach. Every pick is delivered here, so it must be set before any
	 * row tap or contact result arrives.
	 */
	OnCustomerPickedListener listener;
	
	public interface OnCustomerPickedListener {
		public void onCustomerSelected(Intent data);
	}
	
	@Override
	public int getTitleResId() {
		return R.string.blank;
	}
	
	/**
	 * Packs the customer into an Intent using the extras en_parent, en_fname, en_lname and _id,
	 * the same names the list cursor uses. It then hands the Intent to the listener. The fragment
	 * itself does not close.
	 */
	protected void returnCustomer(Customer customer) {
		String fname = customer.getFirstName();
		String lname = customer.getLastName();
		long _id = customer.getId();
		long parentId = customer.getParentId();
		
		Intent data = new Intent();
		data.putExtra("en_parent", parentId);
		data.putExtra("en_fname", fname);
		data.putExtra("en_lname", lname);
		data.putExtra("_id", _id);
		
		listener.onCustomerSelected(data);
		
	}	
	
	/**
	 * Reruns the search after every edit. This includes the clear button's setText(""), which
	 * brings back the unfiltered result.
	 */
	private TextWatcher searchWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			String searchstr = searchBox.getText().toString();
			filterCustomers(searchstr);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};
	
	/**
	 * Queries the company's customers that match query and installs a fresh adapter over the
	 * result. The old adapter's cursor is closed with changeCursor(null) only after the list has
	 * switched, so the list never draws from a closed cursor.
	 */
	protected void filterCustomers(String query) {
		Cursor c = dataStore.searchCustomers(company, query, false);
		CustomerCursorAdapter adapter = new CustomerCursorAdapter(getActivity(), c);
		Object old = customerList.getAdapter();
		customerList.setAdapter(adapter);
		if (old instanceof CursorAdapter) {
			((CursorAdapter) old).changeCursor(null);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle b) {
		super.onActivityCreated(b);
		
		// Initial fill with an empty query. It runs after onCreateView, so customerList and the
		// search box already exist.
		filterCustomers("");
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// request code 1: contact picked from PickContactActivity
		if (requestCode == 1) {

			if (resultCode == Activity.RESULT_OK) {
				// The contact screen returns a stored entity id, read as 0 when the extra is
				// absent. A null loadEntity result is ignored, so nothing is delivered.
				long _id = data.getLongExtra("_id", 0);
				Customer customer = dataStore.loadEntity(_id);
				if (customer != null) {
					returnCustomer(customer);
				}
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException unless the host activity implements OnCustomerPickedListener,
		// so every host must implement it.
		listener = (OnCustomerPickedListener) activity;
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Arguments are optional. Without them, both flags keep their default of false.
        Bundle b = getArguments();
        if (b != null) {
        	includePurchaseOrders = b.getBoolean("po");
        	includeCustomers = b.getBoolean("co");
        }		
	}	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_pick_customer, null);
		
		customerList = (ListView) v.findViewById(R.id.list);
		searchBox = (EditText) v.findViewById(R.id.searchbox);
		searchBox.addTextChangedListener(searchWatcher);
		
		v.findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchBox.setText("");
			}
		});		
		
		v.findViewById(R.id.btn_contacts).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), PickContactActivity.class);
				// With CLEAR_TOP, an already running PickContactActivity in the task is brought
				// forward instead of a second copy being started.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, 1);
			}
		});
		
		v.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
			
		});
		
		customerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
				
				// The id passed in is the cursor row's _id, which is used directly as the entity
				// id to load.
				Customer cust = dataStore.loadEntity(id);
				returnCustomer(cust);
				
			}
		});
		
		return v;
    }
    

	@Override
	public void onDestroyView() {
		// Releases the cursor of the last installed adapter when the view is torn down, mirroring
		// the swap in filterCustomers.
		Object current = customerList.getAdapter();
		if (current instanceof CursorAdapter) {
			((CursorAdapter) current).changeCursor(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		searchBox.removeTextChangedListener(searchWatcher);
	}    
    
	/**
	 * Binds rows of the search cursor. Each row carries the customer's own en_ columns plus the
	 * parent's names under the PARENT prefix.
	 */
	public class CustomerCursorAdapter extends CursorAdapter {

		public CustomerCursorAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			
			long _id = AccountingDatabase.getLong(cursor, "_id");
			String fname = AccountingDatabase.getString(cursor, "en_fname");
			String lname = AccountingDatabase.getString(cursor, "en_lname");
			String phone1 = AccountingDatabase.getString(cursor, "en_phone1");
			String phone2 = AccountingDatabase.getString(cursor, "en_phone2");
			long parentId = AccountingDatabase.getLong(cursor, "en_parent");

			String parentName = null;
			// Only rows with a positive en_parent get a parent line. Its text is the parent
			// Customer's getName() followed by "  > ".
			if (parentId > 0) {
				String parentFirst = AccountingDatabase.getString(cursor, "PARENTen_fname");
				String parentLast = AccountingDatabase.getString(cursor, "PARENTen_lname");
				parentName = new Customer(parentId, parentFirst, parentLast).getName()+"  > ";
			}
			Customer cust = new Customer(_id, fname, lname);
			cust.setPhone1(phone1);
			cust.setPhone2(phone2);
			
			TextView nameView = (TextView) view.findViewById(R.id.text1);
			nameView.setText(cust.getName());

			String subtitle = cust.getSubtitle();
			TextView subtitleView = (TextView) view.findViewById(R.id.text2);
			subtitleView.setText(subtitle);
			// The subtitle line is removed with GONE when the customer's subtitle is blank.
			subtitleView.setVisibility(AppUtils.isNotBlank(subtitle) ? View.VISIBLE : View.GONE);
			
			TextView parentNameView = (TextView) view.findViewById(R.id.text3);
			parentNameView.setText(parentName);
			// parentName stays null for customers without a parent, which hides the third line.
			parentNameView.setVisibility(AppUtils.isNotBlank(parentName) ? View.VISIBLE : View.GONE);

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater(null);
			View view = inflater.inflate(R.layout.list_item_customer, null);
			return view;
		}

	}		
	
}
