/*
 * Lets the user pick a phone contact and turns it into a customer id for the caller. On first
 * creation it launches the system contact picker with request code 1. The picked contact's first
 * email and first phone are looked up among the store's customers, and the first match's id is
 * returned. If nothing matches, the contact is imported as a new customer and that id is returned.
 * A cancelled pick or missing data finishes with no result set.
 */
package com.obtanor.atworkseries.ui;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import app.data.AccountingDatabase;

import com.obtanor.atworkseries.data.Customer;
import com.obtanor.atworkseries.invoice.BaseActivity;

import java.util.ArrayList;

public class PickContactActivity extends BaseActivity {
    /**
     * Reads the picked contact row, then its first email and phone rows, both keyed by the
     * contact's _ID. Every customer row that database.findEntities returns for that email and
     * phone becomes a Customer. Fields the contact lacks stay as empty strings, and a null
     * pickResult gives an empty list.
     */
    private ArrayList<Customer> queryPickedContacts(Intent pickResult) {
        ArrayList<Customer> customers = new ArrayList<>();
        if (pickResult != null) {
            ContentResolver cr = getContentResolver();
            Uri contactData = pickResult.getData();
            Cursor c = getContentResolver().query(contactData, null, null, null, null);
            String contactPhone = "", contactMail = "", contactNm = "";
            // Only the first row of the picked contact is read.
            if (c.moveToFirst()) {
                long id = c.getLong(c.getColumnIndex(ContactsContract.Contacts._ID));
                contactNm = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                Cursor emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Email.DATA},
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[]{String.valueOf(id)}, null);
                // When a contact has several emails, only the first row returned is kept; phones
                // below work the same way.
                if (emails.moveToFirst()) {
                    contactMail = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                }
                emails.close();

                Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{String.valueOf(id)}, null);
                if (phones.moveToFirst()) {
                    contactPhone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                }
                phones.close();
            }
            c.close();

            // The contact's phone is matched against both customer phone columns.
            Cursor customerCursor = database.findEntities(store.getId(), contactMail, contactPhone, contactPhone);
            if (customerCursor.moveToFirst()) {
                // moveToPosition walks the rows in cursor order, so index 0 of the list is the
                // match that returnPickedContact uses.
                for (int i=0; i < customerCursor.getCount(); i++) {
                    customerCursor.moveToPosition(i);
                    long id = AccountingDatabase.getLong(customerCursor, "_id");
                    String nm = AccountingDatabase.getString(customerCursor, "en_name");
                    String mail = AccountingDatabase.getString(customerCursor, "en_email");
                    String phone1 = AccountingDatabase.getString(customerCursor, "en_phone1");
                    String phone2 = AccountingDatabase.getString(customerCursor, "en_phone2");

                    Customer customer = new Customer(id, nm);
                    customer.setEmail(mail);
                    customer.setPhone1(phone1);
                    customer.setPhone2(phone2);
                    customers.add(customer);
                }
            }
            customerCursor.close();
        }
        return customers;
    }

    private void returnPickedContact(Intent pickResult) {
        Intent data = new Intent();
        ArrayList<Customer> matchedCustomers = queryPickedContacts(pickResult);
        // A match returns the first matching customer's "_id"; when the import gives null, the
        // result is RESULT_OK with no "_id".
        if (matchedCustomers.isEmpty()) { //Add as a new customer
            Long customerId = database.importContact(store, pickResult);
            if (customerId != null) {
                data.putExtra("_id", customerId);
            }
        } else {
            data.putExtra("_id", matchedCustomers.get(0).getId());
        }
        setResult(RESULT_OK, data);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other outcome, such as backing out of the picker, still finishes; with no setResult
        // call the caller receives RESULT_CANCELED.
        if (resultCode == RESULT_OK && data != null) {
            returnPickedContact(data);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        currentTag = "contact pick";
        super.onCreate(savedInstanceState);
        Intent pickContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // The savedInstanceState check keeps a recreated activity, for example after rotation,
        // from opening a second picker while the first one is still pending.
        if (savedInstanceState == null) startActivityForResult(pickContact, 1);
    }
}
