/*
 * Shows the current company's customers in a searchable list that reloads on resume and on every
 * edit to the search box. Each reload runs LoadCustomersTask, which queries the data store on a
 * background thread and then, on the UI thread, swaps in a new CustomerAdapter, releases the
 * previous adapter's cursor and updates the result count. Rows offer call and email buttons, a tap
 * opens the customer, and a long press offers edit, new estimate or new invoice. The add menu item
 * starts CardEditActivity with request code 1, and onActivityResult turns the returned names into
 * a new entity row.
 */
package com.obtanor.atworkseries.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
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
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.data.AccountingDatabase;
import app.dialogs.ExportCustomersDialog;
import com.obtanor.atworkseries.billing.navigation.BillingNavigator;
import com.obtanor.atworkseries.data.Customer;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.ui.CardEditActivity;
import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.utils.IntentNavigator;
import com.obtanor.atworkseries.utils.MailIntents;

import java.io.File;
import java.util.Calendar;

public class CustomerListFragment extends BaseFragment {
	private ListView listView;
	private TextView countView;
	private EditText searchBox;
	/**
	 * Passed to every search, and nothing in this class changes it, so the list always uses this
	 * filter value.
	 */
	private boolean activeOnly = true;
	/**
	 * Stays null until the first text change, so the reload from onResume runs its first search
	 * with a null search text.
	 */
	private String searchText;
	
	private TextWatcher searchWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
            // Reads the whole box rather than the changed span. Each keystroke starts a separate
            // load task, and whichever task finishes last sets the adapter.
            searchText = searchBox.getText().toString();
            reloadCustomers();
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the fragment gets no onCreateOptionsMenu callback, and the add and
		// export items never appear.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.customer_list_home, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only menu_add reports the item as handled. menu_export starts the export and then falls
		// through to return false, the same result as an unknown item.
		switch (item.getItemId()) {
		case R.id.menu_add:
			openNewCustomer();
			return true;
		case R.id.menu_export:
			exportCustomers();
		}
		return false;
	}

	class LoadCustomersTask extends AsyncTask<Void, Void, Cursor> {
		@Override
		protected Cursor doInBackground(Void... args) {
			// Runs on a worker thread and reads searchText and activeOnly as they are when the
			// task executes, not as they were when it was created.
			Cursor c = dataStore.searchCustomers(company, searchText, activeOnly);
			return c;
		}
		protected void onPostExecute(Cursor c) {
			// The old adapter is captured before the new one is set. Its cursor is released with
			// changeCursor(null) only after the list holds the new cursor, so the list never binds
			// rows from a closed cursor.
			CursorAdapter oldAdapter = (CursorAdapter) listView.getAdapter();
			CustomerAdapter adapter = new CustomerAdapter(getActivity(), c);
			listView.setAdapter(adapter);
			if (oldAdapter != null) {
				oldAdapter.changeCursor(null);
			}
			
			int count = c.getCount();
			// The count comes from the new cursor. For example, three matching rows give "3
			// results".
			countView.setText( count +" results");
		}
	}
	
	public class CustomerAdapter extends CursorAdapter {
		
		public CustomerAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor c) {
			TextView fullNameView = (TextView) view.findViewById(R.id.customer_fullname);
			TextView parentNameView = (TextView) view.findViewById(R.id.customer_parentname);
			TextView dateCreatedView = (TextView) view.findViewById(R.id.customer_datecreated);
			TextView addressView = (TextView) view.findViewById(R.id.customer_address);
			TextView statusLabel = (TextView) view.findViewById(R.id.customer_status);
			final View emailButton = view.findViewById(R.id.btn_email);
			final View callButton = view.findViewById(R.id.btn_call);

			long id = AccountingDatabase.getLong(c, "_id");
			final String email = AccountingDatabase.getString(c, "en_email");
			String firstName = AccountingDatabase.getString(c, "en_fname");
			String lastName = AccountingDatabase.getString(c, "en_lname");
			String phone1 = AccountingDatabase.getString(c, "en_phone1");
			String phone2 = AccountingDatabase.getString(c, "en_phone2");
			String address = AccountingDatabase.getString(c, "en_address");
			boolean isInactive = AccountingDatabase.getBoolean(c, "isinactive");
			long parentId = AccountingDatabase.getLong(c, "en_parent");
			String parentFullName = null;
			boolean parentInactive = false;
			// Parent columns are read only when en_parent is above zero. The parent name gets a "
			// >  " suffix so it reads as a prefix path, for example "Acme  >  " shown above the
			// child's name.
			if(parentId > 0) {
				String pFirstName = AccountingDatabase.getString(c, "PARENTen_fname");
				String pLastName = AccountingDatabase.getString(c, "PARENTen_lname");
				Customer p = new Customer(parentId, pFirstName, pLastName);
				parentFullName = p.getName() + "  >  ";
				parentInactive = AccountingDatabase.getBoolean(c, "PARENTisinactive");
			}
			
			// A null creation date leaves dateText empty, so the date view is hidden further down.
			Calendar dateCreated = AccountingDatabase.readDate(c, "ENTITY_DATECREATED");
			String dateText = "";
			if(dateCreated != null) {
				String formattedDate = AppUtils.formatDateWithStyle(company, dateCreated.getTime(), 2);
				dateText = getActivity().getString(R.string.title_customer_since, formattedDate);
			}
			
			Customer customer = new Customer(id, firstName, lastName);
			customer.setPhone1(phone1);
			customer.setPhone2(phone2);
			customer.setAddress(address);
			customer.setParentName(parentFullName);
			customer.setActive(!parentInactive);

			// Only phone1 controls the call button. A row with only phone2 set shows no call
			// button.
			boolean hasPhone = AppUtils.isNotBlank(customer.getPhone1());
			boolean hasEmail = AppUtils.isNotBlank(email);

			callButton.setVisibility(hasPhone ? View.VISIBLE : View.GONE);
			emailButton.setVisibility(hasEmail ? View.VISIBLE : View.GONE);
			
			fullNameView.setText(customer.getName());
			parentNameView.setText(customer.getParentName());
			parentNameView.setVisibility(parentId > 0 ? View.VISIBLE : View.GONE);

			dateCreatedView.setText(dateText);
			dateCreatedView.setVisibility(AppUtils.isNotBlank(dateText) ? View.VISIBLE : View.GONE);

			addressView.setText(customer.getAddress());
			addressView.setVisibility(AppUtils.isNotBlank(customer.getAddress()) ? View.VISIBLE : View.GONE);
			statusLabel.setVisibility(isInactive ? View.VISIBLE : View.GONE);
			
			// Listeners are set again on every bind because row views are reused. Each click
			// therefore uses the email and phone of the row that was bound last.
			emailButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Starts the email for a result with request code 0, which onActivityResult
					// ignores because it only handles code 1.
					MailIntents.sendEmailForResult(CustomerListFragment.this, 0, email, "", "");
				}
			});
			
			final String phone = customer.getPhone1();
			callButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialPhone(phone);
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflated without a parent, so the list item's root layout parameters are not applied
			// from the parent.
			return LayoutInflater.from(context).inflate(R.layout.list_item_customer_list, null);
		}
	}

	private void dialPhone(String phone) {
		// trimOrEmpty turns a null or padded number into a clean "tel:" URI. A null phone gives
		// just "tel:".
		String numberToDial = "tel:" + AppUtils.trimOrEmpty(phone);

		Intent dialIntent = new Intent(Intent.ACTION_DIAL);
		dialIntent.setData(Uri.parse(numberToDial));
		startActivity(Intent.createChooser(dialIntent, getString(R.string.title_call_customer)));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_customer_list, null);
		
		listView = (ListView) view.findViewById(R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1,
					int position, long id) {
				// The id here is the row's _id, as supplied by the cursor adapter.
				BillingNavigator.openCustomerView(getActivity(), id);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View arg1,
					 int position, final long id) {
				// Loads the full customer on the UI thread so the dialog can show its name and the
				// editor can be filled with its first and last name.
				final Customer customer = dataStore.loadEntity(id);

				// The order of these options must match cases 0 to 2 in the click handler below.
				String[] options = new String[]{
						getString(R.string.title_edit_customer),
						getString(R.string.title_new_estimate),
						getString(R.string.title_new_invoice)
				};
				new de.mrapp.android.dialog.MaterialDialog.Builder(getActivity())
						.setTitle(customer.getName())
						.setSingleChoiceItems(options, 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						// Dismissing on the first choice makes the single-choice list behave like
						// a menu.
						dialog.dismiss();
						switch(i) {
							case 0:
								CustomerDialogFragment.showEditor(getFragmentManager(), id, customer.getFirstName(), customer.getLastName(), true, new CustomerDialogFragment.CustomerListener() {
									@Override
									public void onCustomerSaved(long id) {
										// A save and a delete both trigger a reload so the list
										// and its count reflect the change.
										reloadCustomers();
									}
									@Override
									public void onCustomerUnavailable() {
										// When the customer is unavailable, the host
										// activity is finished for the purchase screen.
										IntentNavigator.openUp(getActivity());
										getActivity().finish();
									}
									@Override
									public void onCustomerDeleted(long id) {
										reloadCustomers();
									}
								});
								break;
							case 1:
								BillingNavigator.openTransactionByType(getActivity(), "estimate", customer.getId());
								break;
							case 2:
								BillingNavigator.openTransactionByType(getActivity(), "invoice", customer.getId());
								break;
						}
					}
				}).create().show();
				return true;
			}

		});
		// When the adapter has no rows, the list shows the layout's empty view.
		listView.setEmptyView( view.findViewById(R.id.empty) );
		
		searchBox = (EditText) view.findViewById(R.id.searchbox);
		searchBox.addTextChangedListener(searchWatcher);
		
		countView = (TextView) view.findViewById(R.id.count);
		return view;
	}
	
	/**
	 * parentId is parsed with Long.valueOf, so a null or non-numeric value throws
	 * NumberFormatException. en_parent is written only when the parsed value is above zero.
	 */
	private void addCustomer(String parentId, String firstname, String lastname) {
		Customer customer = new Customer();
		customer.setFirstName(firstname);
		customer.setLastName(lastname);
		
		ContentValues row = new ContentValues();
		row.put("en_co_id", company.getId());
		row.put("en_fname", firstname);
		row.put("en_lname", lastname);
		// en_name is derived from the first and last names through Customer.getName, so it matches
		// how names are shown elsewhere.
		row.put("en_name", customer.getName());
		if(Long.valueOf(parentId) > 0) {
			row.put("en_parent", parentId);
		}
		
		long id = dataStore.insertEntity(company, row);
		// A returned id of zero or less counts as a failed insert. In that case the user gets a
		// toast instead of the customer view.
		if(id > 0) {
			BillingNavigator.openCustomerView(getActivity(), id);
		} else {
			showToastText(getString(R.string.msg_failed_to_add_customer));
		}
	}
	
	private void openNewCustomer() {
		// Because of short-circuit evaluation, savePromptFlagIfNeeded runs only when isRestricted
		// is false. The editor is blocked only when both conditions hold.
		final boolean blocked = isRestricted(getActivity()) == false
				&& dataStore.savePromptFlagIfNeeded(null);
		if(blocked) {
			IntentNavigator.openUp(getActivity());
		} else {
			Intent intent = new Intent(getActivity(), CardEditActivity.class);
			Bundle data = new Bundle();
			data.putBoolean("2131296515", true);
			data.putBoolean("2131296517", true);
			data.putBoolean("2131296514", true);
			intent.putExtra("data", data );
			// The type value 1 goes out with the request and is checked again on the result before
			// any names are read.
			intent.putExtra("type", 1);
			// Request code 1 must match the check in onActivityResult.
			startActivityForResult(intent, 1);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Only an OK result for request 1 that carries a type extra of 1 adds a customer. A
		// missing type defaults to 0 and is ignored.
		if(requestCode == 1 && resultCode == Activity.RESULT_OK) {
			if(intent != null) {
				int type = intent.getIntExtra("type", 0);
				if(type == 1) {
					String parentId = intent.getStringExtra("2131296538");
					String fname = intent.getStringExtra("2131296522");
					String lname = intent.getStringExtra("2131296529");
					addCustomer(parentId, fname, lname);
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume picks up customers changed on other screens, such as the
		// customer view opened after a tap.
		reloadCustomers();
	}

	private void reloadCustomers() {
		// A new task object is created for each call because an AsyncTask instance can only
		// execute once.
		new LoadCustomersTask().execute();
	}
	
	private void exportCustomers() {
		ExportCustomersDialog.showExportDialog(getFragmentManager(), new ExportCustomersDialog.CustomersExportListener() {
			@Override
			public void onExport(File file, boolean attach) {
				// attach true sends the file through a share chooser. Otherwise the user only sees
				// a notice with the saved file's path.
				if(attach) {
					shareExport(file);
				} else {
					showNotice(getString(R.string.export_saved_to, file.getPath()));
				}
			}
		});
	}
	
	protected void shareExport(File file) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/html");
		// The message is addressed to the company's own email, and its body is empty.
		shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{company.getEmail()});
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_title_export_customers));
		shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(""));
		shareIntent.putExtra(Intent.EXTRA_STREAM, AppUtils.getFileUri(getActivity(), file));
		// Without this flag the receiving app could not read the file URI that AppUtils.getFileUri
		// returns.
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(shareIntent, null));
	}
	
}
