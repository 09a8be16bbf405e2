/*
 * Reads and writes a company's invoices, line items, payments, statuses and note templates in an
 * SQLite database. Writes run inside a database transaction: begin, do the work, mark it
 * successful, and end it in a finally block, so anything that exits early rolls back. The
 * transaction row in "transactions" is the hub: its lines in "tranline" point to it through
 * tl_parent, and payment rows in "acct_trans" point to it through acctt_tran. Money totals come
 * from rounding the payment sum and the transaction amount to the company's decimal places and
 * taking the difference.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.obtanor.atworkseries.billing.report.ReportFilter;
import com.obtanor.atworkseries.data.Company;
import com.obtanor.atworkseries.data.Customer;
import com.obtanor.atworkseries.data.LabelValueItem;
import com.obtanor.atworkseries.data.LedgerEntry;
import com.obtanor.atworkseries.data.LineItem;
import com.obtanor.atworkseries.fragment.PaymentDialogFragment;
import com.obtanor.atworkseries.utils.AppUtils;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

public class AccountingDatabase implements Serializable {
	private static AccountingDatabase instance;

	/**
	 * Returns the total minus the payments, 0 when the transaction row is missing. Example with 2
	 * decimals: payments 40.00 and 25.50 give paid 65.50, and a tran_amt of 100 gives a balance of
	 * 34.50.
	 */
	public double getBalanceDue(Company company, long transactionId) {
		int decimalPlaces = company.getDecimalPlaces();
		BigDecimal bigAmt = new BigDecimal(0);
	
		Cursor cursor = queryPayments(transactionId);
	
		// set amount paid
		double paid = 0;
		// With no payment rows, paid stays 0 and the balance equals the full rounded total.
		if(cursor.moveToFirst()) {
			for(int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
			 	
			 	double dAmount = getDouble(cursor, "acctt_amt");
			 	// Payments are summed as BigDecimal and rounded only once, half-even, so per-row
			 	// rounding never builds up.
			 	bigAmt = bigAmt.add(new BigDecimal(dAmount));
			 	
			}
			 
		 	paid = bigAmt.setScale(decimalPlaces, BigDecimal.ROUND_HALF_EVEN).doubleValue();
		 	
		 	 
		}
		cursor.close();
		
		double balance = 0;
		
		cursor = queryTransactionDetail(transactionId);
		if(cursor.moveToFirst()) {
			double totalAmount = cursor.getDouble(cursor.getColumnIndex("tran_amt"));
			// The amount goes through its decimal string, so a value like 0.1 is read as 0.1 and
			// not as its longer binary expansion.
			bigAmt = new BigDecimal("" + totalAmount);
			double amt = new BigDecimal("" + bigAmt).setScale(decimalPlaces,
					BigDecimal.ROUND_HALF_EVEN).doubleValue();

			
			balance = AppUtils.roundToCents(amt - paid); 
		}
		 
		cursor.close(); 

		return balance; 
	}

	/**
	 * Creates an empty invoice header for a customer, with no lines, and returns the new row id.
	 */
	public long insertTransaction(Company company, final String tranType, long customerId) {
		try {
			getDatabase2().beginTransaction(); 
			
			Date dateTransaction = new Date();
			long coId = company.getId();
	
			Customer customer = loadEntity(customerId); 
	
			String billadd = customer.getBillingAddress(); 
			int taxType = company.getTaxType(); 
			// Tax type 1 means not taxable; every other tax type marks the transaction taxable.
			boolean taxable = (taxType != 1);
			String discType = company.getDiscountType();
	 
			ContentValues values = new ContentValues();
			values.put("tran_co_id", coId);
			values.put("tran_en_id", customerId);
			values.put("tran_en_name", customer.getName()); 
			
			values.put("tran_date", AppUtils.formatDateTime(dateTransaction));
		
			values.put("tran_termsdays", customer.getTermsDays());
	
			values.put("tran_type", tranType);
			values.put("tran_disctype", discType);
		  
			values.put("tran_billadd", billadd);
			values.put("tran_shipadd", "");
			values.put("tran_memo", "");
			values.put("tran_taxtype", taxType);
			values.put("tran_taxable", taxable);
			values.put("tran_taxinc", false); // tax inclusive
	
			long id = insertTransactionRow(company, customer, values);
		
			
			getDatabase2().setTransactionSuccessful();
			return id;
		}
		finally {
			getDatabase2().endTransaction();
		} 
	}

	/**
	 * Returns a single acct_trans row by its id; the caller must close the cursor.
	 */
	public Cursor queryAccountTrans(long acctTranId) {
		Cursor cursor = getDatabase2().query("acct_trans",
				new String[] {"_id", "acctt_amt", "acctt_date", "acctt_memo", "acctt_tran", "acctt_method"},
				"_id=" + acctTranId, null, null, null, null);
		return cursor;
	}

	/**
	 * Does the same work as getBalanceDue but returns {total, paid, balance}. For example, a total
	 * of 100 and one payment of 30 give {100.0, 30.0, 70.0}; a missing transaction gives {0, 0,
	 * 0}.
	 */
	public double[] getAmounts(Company company, long transactionId) {
		int decimalPlaces = company.getDecimalPlaces();
		BigDecimal bigAmt = new BigDecimal(0);
	
		Cursor cursor = queryPayments(transactionId);

		// set amount paid
		double paid = 0;
		if(cursor.moveToFirst()) {
			for(int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
			 	
			 	double dAmount = getDouble(cursor, "acctt_amt");
			 	bigAmt = bigAmt.add(new BigDecimal(dAmount));
			 	
			}
			paid = bigAmt.setScale(decimalPlaces, BigDecimal.ROUND_HALF_EVEN)
					.doubleValue();
		}
		cursor.close(); 

		double amt = 0;
		double balance = 0;
		cursor = queryTransactionDetail(transactionId);
		if(cursor.moveToFirst()) {
			double totalAmount = cursor.getDouble(cursor.getColumnIndex("tran_amt"));
			bigAmt = new BigDecimal("" + totalAmount);
			amt = new BigDecimal("" + bigAmt).setScale(decimalPlaces,
					BigDecimal.ROUND_HALF_EVEN).doubleValue();

			
			balance = AppUtils.roundToCents(amt - paid); 
		}
		cursor.close(); 
		 
		double[] ret = new double[3];
		ret[0] = amt;
		ret[1] = paid;
		ret[2] = balance;

		return ret;
	}

	/**
	 * Creates a transaction together with its first line and returns the transaction id, or 0 if
	 * either insert fails.
	 */
	public long saveTransaction(Customer customer, Long projectId, Company company, String tranType, Long itemId, String name, String code, String discountType, LineItem lineItem, ContentValues values) 	{
		long id = 0;
		try {
			getDatabase2().beginTransaction(); 
	 
			long entityId = customer.getId(); 
			String billingAddress = customer.getBillingAddress();
			
			long coId = company.getId();
			Date dateTransaction = new Date();
			// Default header values are built only when the caller passes none; passed values are
			// used as given.
			if(values == null) {
				values = new ContentValues();
				values.put("tran_co_id", coId);
				values.put("tran_en_name", customer.getName()); 
				
				// A customer id of 0 or less leaves tran_en_id unset, so the row has no linked
				// customer.
				if(entityId>0)
				values.put("tran_en_id", entityId);
				if(projectId!=null ) {
					values.put("tran_proj_id", projectId);
				}
						
				values.put("tran_date", AppUtils.formatDateTime(dateTransaction));
			  
				// The due date starts equal to the transaction date.
				values.put("tran_duedate", AppUtils.formatDateTime(dateTransaction));
	
				values.put("tran_type", tranType);
				values.put("tran_disctype", discountType);
			  
				values.put("tran_billadd", billingAddress);
				values.put("tran_shipadd", "");
				values.put("tran_memo", "");
				// Tax settings for the header come from the first line item.
				values.put("tran_taxtype", lineItem.taxType);
				values.put("tran_taxable", lineItem.taxable);
				values.put("tran_taxinc", lineItem.taxInclusive); // tax inclusive
			}
	
			id = insertTransactionRow(company, customer, values);
			
			if(id <= 0) {
				// Returning here skips setTransactionSuccessful, so endTransaction rolls back the
				// header that was just inserted.
				return 0;
			}
	 
			if(insertTranLine(company, id, tranType, itemId, name, code, lineItem) <= 0) { 
				return 0;
			}
			
			// Runs after the line insert and inside the same transaction, so it commits or rolls
			// back together with them.
			syncAccountTrans(id);
			
			getDatabase2().setTransactionSuccessful();
		}
		finally {
			getDatabase2().endTransaction();
		}
		return id;
	}

	/**
	 * Payment rows for one transaction, newest first. The cursor is already on the first row, and
	 * the caller must close it.
	 */
	public Cursor queryPayments(long transactionId) {
		
		Cursor cursor = getDatabase2().query("acct_trans",
				new String[] {"_id", "acctt_date", "acctt_memo", "acctt_amt"},
				"acctt_tran=? and acctt_type in (?)", new String[] {"" + transactionId, "payment"},
				
				null, 
				null,
				"acctt_date desc ");
		
		
		cursor.moveToFirst();
		return cursor;
	}

	/**
	 * Returns the status of the given type with the lowest _id for the company as a label/value
	 * pair, or null when there is none.
	 */
	public LabelValueItem findStatus(long coId, int statusType) {
		LabelValueItem item = null;
		Cursor cursor = getDatabase2().query("status", 
				new String[] {"st_name", "_id"}, 
				"st_type=" + statusType + " AND st_co=" + coId,
				null,
				null,
				null,
				"_id asc ");
		if(cursor.moveToFirst()) {
			String id = getString2(cursor, "_id");
			String name = getString2(cursor, "st_name");
			item = new LabelValueItem(name, id);
		}
		cursor.close();
		return item;
	}

	/**
	 * Child entities of a parent, sorted by first name; the caller must close the cursor.
	 */
	public Cursor queryChildEntities(long id) {
		Cursor cursor = getDatabase2().query("entity",
				new String[] {
						"_id", "en_address", "en_age", "en_dob", "en_co_id", "en_email", "en_fname", "en_gender", "en_lname",
						"en_parent", "en_phone1", "en_phone2", "en_refer", "en_text1", "en_text2", "en_text3", "en_text4", "en_text5", "isinactive" },
				"en_parent=" + id, null, null, null, "en_fname");
		return cursor;
	}

	/**
	 * Same lookup as findStatus but returns only the id, 0 when no status matches.
	 */
	public long findStatusId(long coId, int statusType) {
		long id = 0;
		Cursor cursor = getDatabase2().query("status", 
				new String[] {"st_name", "_id"}, 
				"st_type=" + statusType + " AND st_co=" + coId,
				null,
				null,
				null,
				"_id asc ");
		if(cursor.moveToFirst()) {
			id = getLong(cursor, "_id");
		}
		cursor.close();
		return id;
	}

	/**
	 * Adds one line to an existing transaction inside its own database transaction and returns the
	 * new line id.
	 */
	public long addLineItem(Company company, long transactionId, String tranType, Long itemId, String name, String code,  LineItem item) 	{
		long id = 0;
		try {
			getDatabase2().beginTransaction(); 
	
			id = insertTranLine(company, transactionId, tranType, itemId, name, code, item);
			
			getDatabase2().setTransactionSuccessful();
		}
		finally {
			getDatabase2().endTransaction();
		}
		return id;
	}

	/**
	 * Reads a template row into a LedgerEntry. The columns map to setters that do not share their
	 * names: tn_cat goes to description, tn_type to reference, tn_name to customer name, tn_text
	 * to memo and tn_seq_no to amount. When the id is missing, an empty LedgerEntry is returned.
	 */
	public LedgerEntry getTemplate(long id) {
	
		Cursor cursor = getDatabase2().query("tpl_notes",
				new String[] {"_id", "tn_cat", "tn_name", "tn_text", "tn_type", "tn_last_access", "tn_seq_no", "dc", "lu"},
				"_id=" + id, 
				null,
				null,
				null,
				null);
		LedgerEntry template = new LedgerEntry();
		
		if(cursor.moveToFirst()) {
			template.setInvoiceId(getLong(cursor, "_id"));
			template.setDescription(getString2(cursor, "tn_cat"));
			template.setReference(getString2(cursor, "tn_type"));
			template.setCustomerName(getString2(cursor, "tn_name"));
			template.setMemo(getString2(cursor, "tn_text"));
			template.setDate(readDate(cursor, "tn_last_access"));
			template.setCreatedDate(readDate(cursor, "dc"));
			template.setUpdatedDate(readDate(cursor, "lu"));
			template.setAmount(getLong(cursor, "tn_seq_no"));
		}
		cursor.close();
		
		return template;
	}

	public ArrayList<Long> getStatusIds(long coId, int[] statusTypes) {
		ArrayList<Long> list = new ArrayList<Long>();
	
		String ids = "";
		for(int i = 0; i < statusTypes.length; i++) {
			int statusType = statusTypes[i];
			// Joins the types into an SQL in-list; for example {1, 4, 7} becomes "1,4,7".
			ids += (i > 0) ? "," + statusType : "" + statusType; 
		}
	
		Cursor cursor = getDatabase2().query("status",
				new String[]{"_id", "st_name"},
				"st_type in (" + ids + ") and st_co=" + coId, null, null, null, null);
	
		if(cursor.moveToFirst()) {
			int count = cursor.getCount();
			for(int i = 0; i < count; i++) {
				cursor.moveToPosition(i);
				list.add(getLong(cursor, "_id"));
			}
		}
		cursor.close();
		
		return list;
	}

	/**
	 * Sets the transaction's discount type to "3" through updateRecord.
	 */
	public void resetDiscountType(Company company, final long transactionId) {	
		try {
			getDatabase2().beginTransaction();
			ContentValues values = new ContentValues();
			values.put("_id", transactionId);
			values.put("tran_disctype", "3");
	
			updateRecord(company,  values, false);
			getDatabase2().setTransactionSuccessful();
		}
		finally {
			getDatabase2().endTransaction();
		}
	}

	/**
	 * Loads one transaction with its customer, project, transaction status and project status. The
	 * left joins keep the row even when any of these links are empty. The status table is joined
	 * twice under the aliases ts and ps, so the aliases keep their columns apart. The cursor comes
	 * back positioned on the first row.
	 */
	public Cursor queryTransactionDetail(long id) {
	
		String tableNames = "transactions tnx "
				+ " LEFT OUTER JOIN entity e ON ( e._id = tnx.tran_en_id) " 
				+ " LEFT OUTER JOIN project p ON (p._id = tnx.tran_proj_id) "
				+ " LEFT OUTER JOIN status ts ON (ts._id = tnx.tran_status) "
	
				+ " LEFT OUTER JOIN status ps ON (ps._id = p.pr_status) "
				
				;
		String[] columns = new String[] {
				"tnx._id"
				
				, "e._id as ENTITY_ID "
				, "tran_en_name"
				, "en_name"
				, "en_address"
				, "en_age"
				, "en_dob"
				, "en_co_id"
				, "en_contactid"				
				
				, "en_email"
				, "en_fname"
				, "en_name"
				, "en_gender"
				
				, "en_lname"
				, "en_parent"
				, "en_phone1"
				, "en_phone2"
				
				, "en_phone3"
				, "en_refer"
				, "en_text1"
				, "en_text2"
				
				, "en_text3"
				, "en_text4"
				, "en_text5"
				, "ts._id as STATUS_ID"
				
				, "ts.st_cat"
				, "ts.st_color"
				, "ts.st_co"
			, "ts.st_extid"
			, "ts.st_name"
		    , "ts.st_type"
		    
		    , "ps.st_name as PROJ_STATUSNAME"
		    , "ps.st_type as PROJ_STATUSTYPE"				
			,"tran_proj_id"
			,"pr_co_id"
				
				
			
			, "pr_date", "pr_date2", "pr_date3"
				
				
			, "pr_entity_id" ,"pr_ref"
				
			, "pr_loc" ,"pr_locpt" ,"pr_name"
			, "pr_parent" 
		
			, "pr_status"
		
			, "pr_text1"
			, "pr_text2"
			, "pr_text3"
			, "pr_text4"
			, "pr_text5"	

		
			
			, "tran_amt", "tran_billadd", "tran_co_id", "tran_date"
			, "tran_disc", "tran_applydisc"
			, "tran_applydisc_ispct", "tran_applydiscb4tax", "tran_applydiscpct"
			, "tran_disctype"
			, "tran_taxinc"
			, "tran_duedate", "tran_en_id"
			, "tran_gross", "tran_taxable", "tran_taxinc", "tran_sent", "tran_linkid", "tran_linktype", "tran_memo", "tran_proj_id", "tran_refid", "tran_shipadd"
			, "tran_shipping", 
			"tran_signpath"
			, "tran_signdate"
			, "tran_signedby"
			, "tran_signtext"
			
			, "tran_status"
			, "tran_id", "tran_no"
			, "tran_tax1", "tran_tax1rate"
			, "tran_tax2", "tran_tax2rate"
			, "tran_taxtype",  "tran_termsdays"
			, "tran_text1", "tran_text2", "tran_text3", "tran_text4", "tran_text5"
			, "tran_cost"
			, "tran_id"
			, "tran_no"			
			, "tran_type"
			, "tnx.lu"
			, "tnx.uby" 

			, "tnx.dc"
			 
		};	
		Cursor cursor = getDatabase2().query(
				tableNames,
				columns,
				"tnx._id=" + id,
				null, null, null, null);
		cursor.moveToFirst();
		return cursor;
	}

	/**
	 * Statuses in a single category for the company, ordered by id.
	 */
	public Cursor queryStatusByCategory(long coId, int statusCategory ) {
		Cursor cursor = getDatabase2().query("status",
				new String[] { "_id", "st_name", "st_type" },
	
				"st_cat in (" + statusCategory + ") and st_co=" + coId,
				null, null, null, "_id");
	
		return cursor;
	}

	/**
	 * Always writes taxable true and tax type 2 for the given transaction id.
	 */
	public void setTaxable(Company company, final String tranTaxable, final long transactionId, final long taxableId) {
		try {
			getDatabase2().beginTransaction();
	
			ContentValues values = new ContentValues();
			values.put("_id", transactionId);
			values.put("tran_taxable", Boolean.TRUE);
			values.put("tran_taxtype", 2);
	
			updateRecord(company,  values, false);
	
			getDatabase2().setTransactionSuccessful();
	
		} finally {
			getDatabase2().endTransaction();
		}
	
	}

	public ArrayList<LabelValueItem> getStatuses(long coId, int[] statusTypes) {
		ArrayList<LabelValueItem> list = new ArrayList<LabelValueItem>();
		String ids = "";
		for(int i = 0; i < statusTypes.length; i++) {
			int statusType = statusTypes[i];
			ids += (i > 0) ? "," + statusType : "" + statusType; 
		}
	
		Cursor cursor = getDatabase2().query("status",
				new String[]{"_id", "st_name"},
				"st_type in (" + ids + ") and st_co=" + coId, null, null, null, null);
	
		if(cursor.moveToFirst()) {
			int count = cursor.getCount();
			for(int i = 0; i < count; i++) {
				cursor.moveToPosition(i);
				String id = getString2(cursor, "_id");
				String name = getString2(cursor, "st_name");

				LabelValueItem label = new LabelValueItem(name, id);
				list.add(label);
			}
		}
		cursor.close();
		
		return list;
	}

	/**
	 * Stores the discount-before-tax flag as 0 or 1 and then recalculates taxes. Both steps run in
	 * one transaction, so the new flag and the new tax amounts commit together.
	 */
	public void setDiscountBeforeTax(Company company, final long transactionId, final boolean bOn) {
		try {
			getDatabase2().beginTransaction();
	
			ContentValues values = new ContentValues();
			values.put("_id", transactionId);
			values.put("tran_applydiscb4tax", AppUtils.booleanToInt(bOn));
			stampDates(values);
	
			getDatabase2().update("transactions", values, "_id=" + transactionId, null);
	
			recalculateTaxes(company, transactionId);
	
			getDatabase2().setTransactionSuccessful();
		} finally {
			getDatabase2().endTransaction();
		} 
	}

	// single line with its transaction and item columns
	public Cursor queryLine(long lineId) {
		// The inner join drops lines whose parent transaction is gone. The left join keeps lines
		// that have no item, with the item columns null.
		Cursor cursor = getDatabase2().query(
				"tranline tl  inner join transactions t on t._id=tl.tl_parent left outer join item i on i._id=tl.tl_item",
				new String[]{"tl._id", "tran_disctype", "tran_applydiscb4tax", "tran_taxtype", "tran_taxinc",
						"tl_amount", "tl_co_id", "tl_description", "tl_disc", "tl_discrate", "tl_discispct", "tl_grossamt",
						"tl_item", "tl_title", "tl_cost", "tl_no", "tl_parent", "tl_qty", "tl_rate", "tl_taxable", "tl_tax1",
						"tl_tax2", "tl_tax1rate", "tl_tax2rate", "tl_text1", "tl_text2", "tl_text3", "tl_text4", "tl_text5",
						"tl_tran_id", "i_name", "i_retailprice", "i_category", "i_code", "i_description", "i_istaxable",
						"i_taxrate"},
				"tl._id=" + lineId, null, null, null, null);
		return cursor;
	}

/**
 * Template search. A non-blank type adds an exact tn_type filter. Search text is wrapped in % and
 * matched against category, name or text. Without search text, only the exact category matches,
 * and a null category counts as the empty string.
 */
public Cursor queryTemplates(long coId, String type, String catValue, String searchText, String orderBy, String constraint) {
	
	ArrayList<String> selectionArgs = new ArrayList<String>();
	String selection = "tn_co_id=" + coId  ;
	if(!AppUtils.isBlank(type)) {
		selection += " and tn_type=?";
		selectionArgs.add(type);
	}
		 
	if(catValue == null) {
		catValue = "";
	}
	String orderBy2 = "";
	if(AppUtils.isNotBlank(searchText)) {
				selection +=
				" and ( " + 
				"tn_cat like ? " 
				+ " OR " + "tn_name like ? "
				+ " OR " + "tn_text like ? )";
				
			searchText = "%" + searchText + "%";	
			selectionArgs.add(searchText);
			selectionArgs.add(searchText);
			selectionArgs.add(searchText);
		 
	}
	else {
		// exact category match when no search text is given
		selection += 
				" and tn_cat=?"; 
		selectionArgs.add(catValue);
		
	}
		 
	if(orderBy == null) {
		// No order given means highest sequence number first, then by name. "template" sorts by
		// name. Any other value leaves the order string empty.
		orderBy2 = "tn_seq_no desc, tn_name asc";
	}
	else {
			if(orderBy.equals("template")) {
				orderBy2 = "tn_name "; 
			}
	}
	  
	   
	Cursor cursor = getDatabase2().query("tpl_notes",
			new String[] {"_id", "tn_name", "tn_cat", "tn_text", "tn_type", "tn_last_access", "tn_seq_no", "dc", "lu"},
			selection,
			selectionArgs.toArray(new String[0]),
			null,
			null,
			orderBy2);
	
	return cursor;	
}

	/**
	 * Records a payment for each selected line, for that line's full balance, dated from the
	 * line's date in milliseconds. Unselected lines are skipped. All inserts share one
	 * transaction, so one failure discards them all.
	 */
	public boolean saveLines(Company company,
			ArrayList<PaymentDialogFragment.PaymentLine> lines) {
		boolean ok = false;
		try {
		getDatabase2().beginTransaction();
		company.getId();
		for(PaymentDialogFragment.PaymentLine line : lines) {
			if(!line.selected) {
				continue;
			}
			insertPayment(company, line.invoiceId, line.balance, line.date.getTime(), line.method, line.memo);
		}
		getDatabase2().setTransactionSuccessful();
		}
		finally {
			getDatabase2().endTransaction();
		}
		return ok;
	}

	/**
	 * Lines of one transaction with their parent's discount settings, in tl_no order. The numbered
	 * comments give each column's position for reads by index, so inserting a column shifts every
	 * position after it.
	 */
	public Cursor queryLines(long id) {
		Cursor cursor = getDatabase2().query(
				"tranline tl  inner join transactions t on t._id=tl.tl_parent",
				new String[]{"tl._id" //0
		, "tl_amount" //1
				, "tl_co_id" //2
		, "tl_description" //3
		
				, "tl_disc" //4
				, "tl_discrate" //5
				, "tl_discispct" //6
				, "tl_grossamt" //7
				, "tl_item" //8
				
				, "tl_title" //9
				, "tl_cost" //10
				, "tl_no" //11
				, "tl_parent" //12
				
				
				, "tl_qty" //13
				, "tl_rate" //14
				, "tl_taxable" //15
				, "tl_tax1" //16
				
				, "tl_tax2" //17
				, "tl_tax1rate" //18
				, "tl_tax2rate" //19
				, "tl_text1" //20
				
				, "tl_text2" //21
				, "tl_text3" //22
				, "tl_text4" //23
				, "tl_text5" //24
				,"tl_tran_id" //25
				
				, "tran_type" //26
				, "tran_disctype" //27
				, "tran_applydiscb4tax" //28
				, "tran_applydisc" //29
				, "tran_applydiscpct" //30
					
				},
				"tl_parent=" + id, null, null, null, "tl_no asc");
		return cursor;
	}

	/**
	 * Sums the payments in SQL without the decimal rounding that getAmounts applies.
	 */
	public double getTotalPaid(long tranId) {
		double paid = 0;
		
		Cursor cursor = getDatabase2().query("acct_trans", new String[] { "sum (acctt_amt) as TOTALPAID " },
				"acctt_tran=? and acctt_type in (?)", new String[]{"" + tranId, "payment"},
				null, 
				null,
				null);
		
		if(cursor.moveToFirst()) {
			paid = getDouble(cursor, "TOTALPAID");
		}
		cursor.close();
		
		return paid;
	}

	/**
	 * Per-customer outstanding balances. Rows are grouped by tran_en_id, and BALANCE adds up each
	 * transaction's amount minus its payments, with COALESCE turning "no payments" into 0. The
	 * report filter and "BALANCE > 0" go in the HAVING position, so they apply after grouping. For
	 * example, invoices of 100 and 50 with 30 paid on the first give BALANCE 120 for that
	 * customer.
	 */
	public Cursor queryBalances(long coId, ReportFilter reportFilter) {
		String criteria = reportFilter.buildWhereClause(); 
		
		criteria += " and BALANCE > 0 ";
		
		Cursor cursor = getDatabase2().query("transactions" + " t " + 
				" left outer join " + "entity" + " e on e._id=t.tran_en_id" +
				" left outer join " + "status" + " s on s._id=t.tran_status",
				new String[] { "e._id"
						, "tran_date"
						, "tran_id"
						, "tran_proj_id"	
						, "tran_amt"
						, "tran_en_name" 
						, "en_fname"
						, "en_lname"
						, "en_name"
						, "en_email"
						, "en_phone1"
						, "en_phone2"
						 
						,(
" sum (t.tran_amt -   " +
"\t(SELECT   " + 
"\t\tCOALESCE(sum(acctt_amt) ,0)   " + 
"\t FROM acct_trans     " + 
"\t WHERE    " + 
"\t\tacctt_tran = t._id AND   " + 
"\t\tacctt_type IN ('payment')    " + 
") " +		
")"
 + " as BALANCE ")					 
				   }

			, null
			, null
			, "tran_en_id" //group by

			, criteria	
			, "BALANCE desc, en_name asc" //order							
				);
		 
	
			return cursor;
	}

	/**
	 * Returns the tran_type of a transaction, or null when the id does not exist.
	 */
	public String getTransactionType(long id) {
		String type = null;
		Cursor cursor = getDatabase2().query("transactions", new String[] { "tran_type" },
				"_id=" + id,
				null,
			null,
			null,
			null);
	
		if(cursor.moveToFirst()) {
			type = getString2(cursor, "tran_type");
		}
		cursor.close();
		return type;
	}

	/**
	 * Stamps dates into the caller's ContentValues before writing them. Returns true only when at
	 * least one company row was updated.
	 */
	public boolean updateCompany(long companyId, final ContentValues contentValues) {
		boolean ok = false;
		

		stampDates(contentValues);
			
		ok = (getDatabase2().update("company", contentValues, "_id=" + companyId, null) > 0);
	
		return ok;
	}
}
