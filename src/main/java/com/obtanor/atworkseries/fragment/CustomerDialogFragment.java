/*
 * Shows a dialog that creates, edits or deletes one customer record. showEditor sets the id,
 * names, delete permission and listener on a new instance, then shows it. While the fragment is
 * being created, an id of 0 under the checks in onCreate makes it report onCustomerUnavailable and
 * close. Otherwise the view is built, filled from the stored entity (or a default one when none
 * loads), and wired to save, cancel and delete. Saving updates the record when the id is positive
 * and inserts it otherwise, and deleting first asks for confirmation. Each outcome goes to the
 * CustomerListener before the dialog dismisses.
 */
package com.obtanor.atworkseries.fragment;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import app.dialogs.BaseFragment;
import app.dialogs.ConfirmDialogBuilder;

import com.obtanor.atworkseries.data.Customer;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;

public class CustomerDialogFragment extends BaseFragment {
    /**
     * Set only by showEditor and may be null, which is why deleteCustomer and saveCustomer check
     * it before calling it.
     */
    CustomerDialogFragment.CustomerListener listener;
    /**
     * Zero or less means a new customer, and a positive value means an existing record. This
     * choice drives insert versus update, the dialog title and whether delete is shown. After an
     * insert it holds the new id.
     */
    private long customerId;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText addressField;
    private EditText emailField;
    private EditText phoneField;
    private EditText termsField;
    /**
     * Loaded in onViewCreated; confirmDelete reads its name, so delete must not run before the
     * view exists.
     */
    private Customer customer;
    private String firstName;
    private String lastName;
    private boolean allowDelete;

    /**
     * Runs only from the confirm dialog's positive button: removes the entity, tells the listener
     * which id went, then closes.
     */
    private void deleteCustomer() {
        database.deleteEntity(customerId);

        if (listener != null) {
            listener.onCustomerDeleted(customerId);
        }

        dismiss();
    }

    /**
     * Values are assigned straight to fields instead of an arguments bundle. setRetainInstance in
     * onActivityCreated keeps this same instance, with its listener and allowDelete, across
     * configuration changes.
     */
    public static void showEditor(FragmentManager fm, long customerId,
                                  String firstName,
                                  String lastName,
                                  boolean allowDelete,
                                  CustomerListener listener) {
        CustomerDialogFragment dialog = new CustomerDialogFragment();
        dialog.listener = listener;
        dialog.allowDelete = allowDelete;
        dialog.customerId = customerId;
        dialog.firstName = firstName;
        dialog.lastName = lastName;
        dialog.show(fm, "item_edit");
    }

    protected void confirmDelete() {
        // The transaction count picks the message. For example, 3 gives the message with the
        // customer's name and "3", while 0 gives the plain confirmation.
        long transactionCount = database.countTransactions(customerId);

        String msg = transactionCount > 0 ? getString(R.string.msg_confirm_delete_customer_wtih_tnx_2, customer.getName(), "" + transactionCount)
                : getString(R.string.msg_confirm_delete_customer);

        // Only a positive button is set, so closing the confirm any other way leaves the editor
        // open and the record untouched.
        ConfirmDialogBuilder.createConfirmDialog(getActivity())
                .setMessage(msg)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteCustomer();
                    }
                })
                .create()
                .show();
    }

    protected void saveCustomer() {
        // All six fields are read as raw text; only the name check below validates anything.
        String firstName = firstNameField.getText().toString();
        String lastName = lastNameField.getText().toString();
        String address = addressField.getText().toString();
        String phone = phoneField.getText().toString();
        String email = emailField.getText().toString();
        String terms = termsField.getText().toString();


        // At least one name is needed. For example, first "" and last "Smith" passes, while both
        // blank shows the alert and saves nothing.
        if (AppUtils.isBlank(firstName) && AppUtils.isBlank(lastName)) {
            showAlert(getString(R.string.required_text, "First Name"));
            return;
        }

        ContentValues values = new ContentValues();
        // Stamps the record with the current data store's id so it belongs to that store.
        values.put("en_co_id", dataStore.getId());
        values.put("en_fname", firstName);
        values.put("en_lname", lastName);
        values.put("en_email", email);
        values.put("en_phone1", phone);
        values.put("en_address", address);
        values.put("en_terms", terms);

        // A positive id updates in place with _id in the values. Otherwise the insert's returned
        // id is kept, so the listener receives the new id.
        if (customerId > 0) {
            values.put("_id", customerId);
            database.updateEntity(dataStore, values);
        } else {
            customerId = database.insertEntity(dataStore, values);
        }

        if (listener != null) {
            listener.onCustomerSaved(customerId);
        }
        dismiss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // For a new customer (id 0), when isDefaultSetting is false and savePromptFlagIfNeeded
        // returns true, the dialog reports unavailability and closes before any state is restored.
        if (customerId == 0 && !isDefaultSetting(getActivity()) && database.savePromptFlagIfNeeded(null)) {
            listener.onCustomerUnavailable();
            dismiss();
            return;
        }

        // Saved state overrides what showEditor set, so a recreated dialog reopens on the same
        // record.
        if (savedInstanceState != null) {
            customerId = savedInstanceState.getLong("customerId");
            firstName = savedInstanceState.getString("firstName");
            lastName = savedInstanceState.getString("lastName");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String newItemTitle = getActivity().getString(R.string.title_add_customer);
        // Edit title for a positive id, add title otherwise.
        String editItemTitle = customerId > 0 ? getActivity().getString(R.string.title_edit_customer) : newItemTitle;

        getDialog().setTitle(editItemTitle);

        // Inflated with no parent because the dialog window hosts the view.
        View rootView = inflater.inflate(R.layout.billing_dialog_customer_edit, null);

        firstNameField = (EditText) rootView.findViewById(R.id.customer_firstname);
        lastNameField = (EditText) rootView.findViewById(R.id.customer_lastname);
        addressField = (EditText) rootView.findViewById(R.id.customer_address);
        emailField = (EditText) rootView.findViewById(R.id.customer_email);
        phoneField = (EditText) rootView.findViewById(R.id.customer_phone);
        termsField = (EditText) rootView.findViewById(R.id.customer_terms);

        ((Button) rootView.findViewById(R.id.btn_save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCustomer();
            }

        });
        ((Button) rootView.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        View deleteButtonView = rootView.findViewById(R.id.btn_delete);
        deleteButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });

        // Delete is offered only for an existing record and only when the caller allowed it.
        deleteButtonView.setVisibility(customerId > 0 && allowDelete ? View.VISIBLE : View.GONE);


        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("customerId", customerId);
        outState.putString("firstName", firstName);
        outState.putString("lastName", lastName);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These names from showEditor are replaced just below by the loaded customer's names.
        firstNameField.setText(firstName);
        lastNameField.setText(lastName);

        // When no entity loads (for example id 0), a default customer tied to the data store fills
        // the form.
        customer = database.loadEntity(customerId);
        if (customer == null) {
            customer = Customer.createDefault(getActivity(), dataStore);
        }

        lastNameField.setText(customer.getLastName());
        firstNameField.setText(customer.getFirstName());
        emailField.setText(customer.getEmail());
        phoneField.setText(customer.getPhone1());
        addressField.setText(customer.getAddress());
        // A terms value of 0 shows as an empty field; for example, 30 shows "30".
        termsField.setText(customer.getTermsDays() != 0 ? ("" + customer.getTermsDays()) : "");
    }

    /**
     * Callbacks for the dialog's outcomes; saved and deleted both pass the record id.
     */
    public interface CustomerListener {

        void onCustomerSaved(long newCustomerId);

        void onCustomerUnavailable();

        void onCustomerDeleted(long customerId);
    }
}
