package com.obtanor.atworkseries.data;

import android.content.Context;
import android.database.Cursor;

import java.util.Calendar;

import app.data.AccountingDatabase;

import com.obtanor.atworkseries.invoice.R;

/**
 * A customer (table entity). Its name is the stored display name when one was given, else first
 * and last name joined by a space. A sub-customer has a parent id above 0.
 */
public class Customer extends BaseModel {

	private long id;
	private String name;
	private String firstName;
	private String lastName;
	private String email;
	private String phone1;
	private String phone2;
	private String address;
	private String age;
	private String gender;
	private String referral;
	private String text1;
	private Calendar dateOfBirth;
	private int terms;
	private String termsText;
	private long parentId;
	private String parentName;
	private boolean active = true;
	private boolean system;

	public Customer() {
	}

	public Customer(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public Customer(long id, String firstName, String lastName) {
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
	}

	/**
	 * The customer used when a transaction has none: the company's customer label, with id 0.
	 */
	public static Customer createDefault(Context context, Company company) {
		Customer customer = new Customer(0, context.getString(R.string.data_label_customer));
		customer.setSystem(true);
		return customer;
	}

	/**
	 * True when the customer is stored, or is the default customer, which is used by name only.
	 */
	public boolean isSaved(Context context, Company company) {
		return id > 0 || (system && getName().equals(createDefault(context, company).getName()));
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		if (name != null && name.trim().length() > 0) {
			return name;
		}
		String first = firstName != null ? firstName.trim() : "";
		String last = lastName != null ? lastName.trim() : "";
		return (first + " " + last).trim();
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone1() {
		return phone1;
	}

	public void setPhone1(String phone1) {
		this.phone1 = phone1;
	}

	public void setPhone2(String phone2) {
		this.phone2 = phone2;
	}

	/**
	 * The phone numbers that are set, joined by ", "; "" when none.
	 */
	public String getSubtitle() {
		StringBuilder sb = new StringBuilder();
		for (String phone : new String[] {phone1, phone2}) {
			if (phone != null && phone.trim().length() > 0) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(phone.trim());
			}
		}
		return sb.toString();
	}

	/**
	 * The (billing) address.
	 */
	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setReferral(String referral) {
		this.referral = referral;
	}

	public void setText1(String text1) {
		this.text1 = text1;
	}

	public void setDateOfBirth(Calendar dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	/**
	 * Payment terms in days (en_terms); 0 when none.
	 */
	public int getTermsDays() {
		return terms;
	}

	public boolean hasTermsDays() {
		return terms > 0;
	}

	public void setTerms(int terms) {
		this.terms = terms;
	}

	public void setTermsText(String termsText) {
		this.termsText = termsText;
	}

	public long getParentId() {
		return parentId;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	public boolean isSubCustomer() {
		return parentId > 0;
	}

	/**
	 * True when a stored customer has entities under it (en_parent).
	 */
	public boolean hasSubCustomers() {
		if (id <= 0) {
			return false;
		}
		Cursor c = AccountingDatabase.getInstance().queryChildEntities(id);
		try {
			return c.getCount() > 0;
		} finally {
			c.close();
		}
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}

}
