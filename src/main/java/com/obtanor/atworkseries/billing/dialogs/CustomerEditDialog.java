/*
 * Dialog fragment that edits the bill-to customer of a transaction held in the caller's
 * ContentValues. showCustomerEdit passes in the customer, the transaction values and a listener.
 * The pickers replace the customer field, and refreshFields then redraws the name and address.
 * Save stores a new customer row when one is needed. It then copies the customer's name, id,
 * address and possibly payment terms into the transaction values, saves the transaction and
 * reports its row id to the listener before closing.
 */
package com.obtanor.atworkseries.billing.dialogs;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.dialogs.BaseFragment;

import com.obtanor.atworkseries.data.Customer;
import com.obtanor.atworkseries.fragment.CustomerDialogFragment;
import com.obtanor.atworkseries.fragment.CustomerPickerDialog;
import com.obtanor.atworkseries.invoice.BaseApplication;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.utils.IntentNavigator;

public class CustomerEditDialog extends BaseFragment {

	/**
	 * Receives the saved transaction's row id and the customer it now points to; after a deletion
	 * it gets 0 when the transaction had no positive _id yet.
	 */
	public interface CustomerEditListener {
		public void onCustomerChanged(long entityRecordId, Customer activeCustomer);
	}

	/**
	 * The caller's own ContentValues object, so every put made here is also seen by the caller.
	 */
	private ContentValues values;
	private Customer customer;
	/**
	 * The customer shown when the dialog opened; saveCustomer compares its id with the current
	 * customer's id to decide whether to copy payment terms.
	 */
	private Customer originalCustomer;
	private boolean isNewCustomer;
	private CustomerEditListener listener;

	private TextView fullNameView;
	private EditText addressView;

	private ImageButton editButton;
	private ImageButton addButton;

	/**
	 * Runs on Save. The name comes from the display field, which only the pickers fill, while the
	 * address is typed; both go into entityValues for a possible insert.
	 */
	private void saveCustomer() {
		String fullName = fullNameView.getText().toString();
		String address = addressView.getText().toString();
		customer.setAddress(address);

		ContentValues entityValues = new ContentValues();
		entityValues.put("en_co_id", dataStore.getId());
		entityValues.put("en_name", fullName);
		entityValues.put("en_address", address);

		boolean isCustomerSaved = customer.isSaved(getActivity(), dataStore);
		// A customer with id 0 that isSaved does not report as stored is inserted first, so the
		// transaction below can carry its new id.
		if (customer.getId() == 0 && !isCustomerSaved) {
			customer.setId(database.insertEntity(dataStore, entityValues));
		}
		else if (customer.getId() > 0) {
			entityValues.put("_id", customer.getId());
		}

		// Transaction columns go into the caller's values; tran_en_id is left untouched while the
		// customer still has no positive id.
		values.put("tran_en_name", customer.getName());
		if (customer.getId()>0) values.put("tran_en_id", customer.getId());

		// Take over the payment terms only when another customer was chosen
		if ((originalCustomer.getId() != customer.getId()) &&
				customer.hasTermsDays()) {

			// For example, opened with customer 5 and switched to customer 8 with 30 terms days,
			// tran_termsdays becomes 30; keeping customer 5 leaves the transaction's terms as they
			// were.
			values.put("tran_termsdays", customer.getTermsDays());
		}

		values.put("tran_billadd", address);
		// saveEntity returns the transaction row id, and the listener gets it before the dialog
		// closes.
		long transId = database.saveEntity(dataStore, values, customer);

		listener.onCustomerChanged(transId, customer);
		dismiss();
	}

	private void refreshFields() {
		// The fields stay as inflated until BaseApplication reports it is active.
		if (BaseApplication.isActive()) {
			fullNameView.setText(customer.getName());
			addressView.setText(customer.getAddress());

			// Edit is offered only for a stored customer (id above 0); an unsaved one can only be
			// replaced through Add or the name field.
			editButton.setVisibility(customer.getId()>0 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * forNew opens a blank editor with id 0 and empty names; otherwise the editor opens with the
	 * current customer's id and names.
	 */
	private void openCustomerPicker(boolean forNew) {
		CustomerDialogFragment.showEditor(getFragmentManager(), forNew ? 0 : customer.getId(),
				forNew ? "" : customer.getFirstName(), forNew ? "" : customer.getLastName(), false, new CustomerDialogFragment.CustomerListener() {
			public void onCustomerSaved(long customerId) {
				customer = database.loadEntity(customerId);
				refreshFields();
			}

			// When the editor reports that no customer is available, the hosting activity is left
			// through its up target and finished, not only this dialog.
			public void onCustomerUnavailable() {
				IntentNavigator.openUp(getActivity());
				getActivity().finish();
			}

			public void onCustomerDeleted(long customerId) {
				// After a deletion the transaction falls back to the data store's system customer;
				// only a transaction that already has a positive _id is rewritten in the database
				// at once.
				customer = database.getSystemEntity(dataStore);
				Long transId = values.getAsLong("_id");

				if ((transId!=null) && transId>0) {
					values.put("tran_en_id", customer.getId());
					database.updateRecord(dataStore, values, true);
				}

				// The listener is still called, with 0 for an unsaved transaction, and the dialog
				// closes without running saveCustomer.
				listener.onCustomerChanged(transId != null ? transId : 0L, customer);
				dismiss();
			}});
	}

	/**
	 * Only the picked id is used and the full customer is reloaded from the database, so the other
	 * picked fields are ignored.
	 */
	private void openCustomerList() {
		CustomerPickerDialog.showPicker(getFragmentManager(), getString(R.string.title_customers), false,
				new CustomerPickerDialog.OnCustomerPickedListener() {
			public void onCustomerPicked(long entityId, String name, String email, String address, String terms,
					String reference) {

				customer = database.loadEntity(entityId);
				refreshFields();
			}});
	}

	/**
	 * Fields are set directly on the new instance rather than through arguments; setRetainInstance
	 * in onActivityCreated keeps this instance, and with it these fields, across configuration
	 * changes.
	 */
	public static void showCustomerEdit(FragmentManager fragmentManager, Customer customer,
			ContentValues values, CustomerEditListener listener) {

		CustomerEditDialog customerFragment = new CustomerEditDialog();
		customerFragment.customer = customer;
		// Both fields start on the same object; the pickers later assign a new object to customer,
		// so originalCustomer stays the opening one.
		customerFragment.originalCustomer = customer;
		customerFragment.isNewCustomer = true;

		customerFragment.listener = listener;
		customerFragment.values = values;

		customerFragment.show(fragmentManager, "customer_edit");
	}

	/**
	 * Prompts to open the system location settings only while device location is off; when
	 * location is on, the button does nothing.
	 */
	protected void openLocationSettings() {
		if (!AppUtils.isLocationEnabled(getActivity())) {
			ConfirmDialog.showConfirm(getFragmentManager(), getString(R.string.msg_enable_device_location_for_address),
					new ConfirmDialog.ConfirmListener() {
				public void onConfirm() {
					Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(settingsIntent);
				}

				public void onCancel() {}});
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// getDialog is null when the fragment is embedded instead of shown as a dialog, so the
		// window mode and title are set only in the dialog case.
		if (getDialog()!=null) {
			getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			getDialog().setTitle(R.string.title_bill_to);
		}

		View root = inflater.inflate(R.layout.billing_fragment_customer_edit, null);

		fullNameView = (TextView)root.findViewById(R.id.customer_fullname);
		addressView = (EditText)root.findViewById(R.id.customer_address);

		addButton = (ImageButton)root.findViewById(R.id.btn_add);
		addButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				openCustomerPicker(true);
			}});

		fullNameView.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// With a data store id above 0, tapping the name opens the customer list;
				// otherwise it opens the editor for the current customer.
				if (dataStore.getId()>0) {
					openCustomerList();
				}
				else {
					openCustomerPicker(false);
				}
			}});

		ImageButton imageButton = (ImageButton)root.findViewById(R.id.btn_location);
		imageButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				openLocationSettings();
			}});

		editButton = (ImageButton)root.findViewById(R.id.btn_edit);
		editButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				openCustomerPicker(false);
			}});

		Button b = (Button)root.findViewById(R.id.btn_save);
		b.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				saveCustomer();
			}});

		b = (Button)root.findViewById(R.id.btn_cancel);
		b.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				CustomerEditDialog.this.dismiss();
			}});

		// Fills the views from the customer once every view field above is bound.
		refreshFields();

		return root;
	}

}
