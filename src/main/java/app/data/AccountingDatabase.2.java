/*
 * Stores and recalculates an invoicing app's companies, customers, transactions, line items and
 * account entries in SQLite, mostly through row filters built by string concatenation. A single
 * shared instance is created by init and reached through a static helper, and every query goes
 * through the shared SQLiteDatabase. Creating a transaction fills the company defaults, status,
 * numbering and dates, inserts the row, and adds an acct_trans row only for invoices. Editing
 * lines is followed by recalcTotals, which sums the lines and saves the totals through
 * saveTransaction. saveTransaction then copies amount, date and entity into the matching
 * acct_trans row.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.obtanor.atworkseries.data.Company;
import com.obtanor.atworkseries.data.Customer;
import com.obtanor.atworkseries.data.LineItem;
import com.obtanor.atworkseries.invoice.AppConstants;
import com.obtanor.atworkseries.utils.AppUtils;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AccountingDatabase implements Serializable {

	/**
	 * Shared by every instance and set only by the first successful init call; getContext and
	 * getDatabase both read it, so init must run before either is used.
	 */
	private static AppDatabaseHelper app;
	private static AccountingDatabase instance;
	private SQLiteDatabase database;
	
	/**
	 * Counts getDatabase calls; only the call that takes the count from 0 to 1 opens the database,
	 * and later calls return the cached handle.
	 */
	private AtomicInteger refCount = new AtomicInteger();	
	
	/**
	 * Synchronized so two threads cannot both see a null instance; the first call wins, and later
	 * calls with a different helper are silently ignored.
	 */
	public static synchronized void init(AppDatabaseHelper app) {
		if( instance == null ) {
			instance = new AccountingDatabase(app.context);
			AccountingDatabase.app = app;
		}
	}

	/**
	 * The literal is on the left, so a null type returns false instead of throwing.
	 */
	public static boolean isEstimate(String tranType2) {			
		return "estimate".equals(tranType2);
	}
	
	public static boolean isInvoice(String tranType2) {			
		return "invoice".equals(tranType2);
	}

	private Context getContext() {
		return app.context;
	}		

	/**
	 * Only the stored value 1 counts as true, so 0, 2 or -1 all read as false; the field must be
	 * in the cursor's projection.
	 */
	public static boolean getBoolean(Cursor cur, String field) {
		return cur.getInt(cur.getColumnIndex(field)) == 1;
	}
	
	/**
	 * Fills the given Company in place from the cursor's current row, so the caller must already
	 * have positioned it.
	 */
	private void readCompany(Company company, Cursor company2) {		
		company.setId( getLong(company2, "_id") );			
		company.setDefault( getBoolean(company2, "co_isdefault") );			
		company.setSystem( getBoolean(company2, "issys") );			
		company.setName( getString2(company2, "co_name") );			
		company.setName2( getString2(company2, "co_name2") );			
		company.setAddress( getString2(company2, "co_address") );			
		company.setPhone( getString2(company2, "co_phone") );			
		company.setCurrency( getString2(company2, "co_currency") );			
		company.setLogo( getString2(company2, "co_logo") );			
		company.setSchedule( getString2(company2, "co_sched") );			
		company.setLocale( getString2(company2, "co_locale") );			
		company.setEmail( getString2(company2, "co_email") );
		company.setText1( getString2(company2, "co_text1") );
		company.setText2( getString2(company2, "co_text2") );
		company.setText3( getString2(company2, "co_text3") );
		company.setText4( getString2(company2, "co_text4") );
		company.setText5( getString2(company2, "co_text5") );
	}

	/**
	 * Returns 0 when no entity of that company has this contact id, and the first row's id when
	 * several match.
	 */
	private long findEntityId(long aEpnCompanyInd, long contactInd) {
		long ret = 0L;
		Cursor ent = getDatabase2().query("entity", new String[]{ "_id", "en_name" }, 
				"en_co_id="+aEpnCompanyInd+" and en_contactid="+contactInd, null, null, null, null);
		if( ent.moveToFirst() ) {
			ret = getLong(ent, "_id");				
		}
		ent.close();
		return ret;
	}	

	/**
	 * Merges into the company's existing prefs map instead of replacing it; if a key appears in
	 * more than one row, the later row's value overwrites the earlier one.
	 */
	private void loadPrefs(Company company) {
		Cursor prefs = getDatabase2().query("prefs", 
    			new String[]{ "p_group", "p_key", "p_label", "p_value", "p_ref", "p_reftype" }, 
    			"p_co="+company.getId()+" and p_group="+AppConstants.defaultSelection+" and p_ref='"+company.getId()+"' and p_reftype='company' ", 
    			null, null, null, null);
	    if( prefs.moveToFirst() ) {
	        Map<String,String> prefMap = company.getPrefs();
		    	for(int i=0; i<prefs.getCount(); i++) {
		    		prefs.moveToPosition(i);
		    		String key = getString2(prefs, "p_key");
		    		String val = getString2(prefs, "p_value");
		    		prefMap.put(key, val);
		    	}
	    }	 
	    prefs.close();		
	}	
	
	/**
	 * Only new rows, those with a blank _id, get a status: estimates look up code 11 and invoices
	 * code 7, and any other type is left without tran_status.
	 */
	private void setTranStatus(ContentValues tran, Company company) {
		if( AppUtils.isBlank( tran.getAsString("_id") ) ) {
			String type = tran.getAsString("tran_type");
			if( "estimate".equals(type) ) {
				tran.put("tran_status", findStatusId(company.getId(), 11) );	
			}
			if( "invoice".equals(type) ) {
				tran.put("tran_status", findStatusId(company.getId(), 7) );
			}
		}	
	}
	
	/**
	 * Each of the five fields is filled from the company default for this transaction type only
	 * when the caller left it blank and the default is not blank, so values the caller supplied
	 * are always kept.
	 */
	private void fillTermsFromDefaults(Company company, ContentValues tran, String tranType) {
		if( AppUtils.isNotBlank(tranType) ) {
			
			String termsDays = tran.getAsString("tran_termsdays"); 
			String signText = tran.getAsString("tran_signtext");
			String tranMemo = tran.getAsString("tran_memo");
			String tranText1 = tran.getAsString("tran_text1");
			String tranText2 = tran.getAsString("tran_text2");
			
			if( AppUtils.isBlank(termsDays) ) {
				String terms = company.getDefaultTermsDays(tranType);
				if( AppUtils.isNotBlank(terms) ) {
					tran.put("tran_termsdays", terms);
				}
			}		
			
			if( AppUtils.isBlank(signText) ) {
				String terms = company.getDefaultSignText(tranType);
				if( AppUtils.isNotBlank(terms) ) {
					tran.put("tran_signtext", terms);
				}
			}			
			
			if( AppUtils.isBlank(tranMemo) ) {
				String terms = company.getDefaultMemo(tranType);
				if( AppUtils.isNotBlank(terms) ) {
					tran.put("tran_memo", terms);
				}
			}	
			
			if( AppUtils.isBlank(tranText1) ) {
				String terms = company.getDefaultText1(tranType);
				if( AppUtils.isNotBlank(terms) ) {
					tran.put("tran_text1", terms);
				}
			}	
			
			if( AppUtils.isBlank(tranText2) ) {
				String terms = company.getDefaultText2(tranType);
				if( AppUtils.isNotBlank(terms) ) {
					tran.put("tran_text2", terms);
				}
			}				
				
		}
	}
	
	private void changeStatus(Company company, Long tranInd, long statusId) {
		writeStatus(company, tranInd, statusId, true);
	}
	
	/**
	 * Because tranInd is placed in _id before stampDates runs, stamping only refreshes lu and
	 * leaves dc untouched.
	 */
	private void writeStatus(Company company, Long tranInd, long statusId, boolean stamp) {
		ContentValues tran = new ContentValues();
		tran.put("_id", tranInd);
		tran.put("tran_status", statusId);
		if( stamp ) {
			stampDates(tran);
		}
		getDatabase2().update("transactions", tran, "_id="+tranInd, null);
	}
	
	/**
	 * Builds and inserts a new transaction row from the caller's tran values; when the type is
	 * invoice, the same ContentValues is cleared and reused for the acct_trans row, so the caller
	 * must not rely on its contents afterwards.
	 */
	private long insertTransaction(Company company, Customer customer, ContentValues tran) {	
		long coInd = company.getId();
		// Without a customer the company's system entity is used, so the customer fields below
		// always have a source.
		if( customer == null ) {
			customer = getSystemEntity(company);			
		}
		long entityInd = customer.getId();
		String entityAddress = customer.getAddress();	
		
		// An existing customer (id above 0) has its name, email and address written back to the
		// entity table before the transaction copies them.
		if( customer.getId() > 0 ) {
			ContentValues entity = new ContentValues();
			entity.put("_id", entityInd);
			entity.put("en_fname", customer.getFirstName());
			entity.put("en_lname", customer.getLastName());
			entity.put("en_name", customer.getName());
			entity.put("en_email", customer.getEmail());
			entity.put("en_address", customer.getAddress());
			updateEntity(company, entity);
		} 
		
		int acctTaxDefault = company.getDefaultTaxType();
		// Tax type 1 marks the transaction as not taxable; every other default tax type makes it
		// taxable.
		boolean taxable = acctTaxDefault != 1;
		
		// Clearing _id makes this a new record: setTranStatus sees a blank id, and the row id
		// comes from the insert.
		tran.putNull("_id");
		tran.put("tran_co_id", coInd);
		tran.put("tran_en_name", customer.getName());
		if( entityInd > 0 ) {
			tran.put("tran_en_id", entityInd);			
		}
		tran.put("tran_billadd", entityAddress);
		tran.put("tran_shipadd", "");
		tran.put("tran_taxtype", acctTaxDefault);
		tran.put("tran_taxable", taxable);
		tran.put("tran_taxinc", false);
		tran.put("tran_applydiscb4tax", company.isApplyDiscountBeforeTax());	
		tran.put("tran_disctype", company.getDiscountType());	
		
		final String tranType = tran.getAsString("tran_type");
		
		setTranStatus(tran, company);
		fillTermsFromDefaults(company, tran, tranType);
	    
		boolean newTran = true;
	    prepareTransaction(company, tran, newTran);
		
		// SQLiteDatabase.insert returns -1 on failure, and that value is what this method hands
		// back.
		long tranInd = getDatabase2().insert("transactions", null, tran);
		
		if( isInvoice(tranType) ) {
			insertAccountTrans(tran, coInd, entityInd, tranInd);
		}
		
		return tranInd;
	}	
	
	/**
	 * Picks a status code by comparing the balance due with the rounded amount: for an amount of
	 * 100, a balance of 0 or less gives code 10, a balance of 40 gives code 9, and a balance of
	 * 100 or more stays at code 8.
	 */
	private void updateStatusFromBalance(Company company, double tranAmt, long tranInd) {
		double amtDue = getBalanceDue(company, tranInd);
		tranAmt = Double.valueOf( AppUtils.formatAmount(tranAmt) );
		int type = 8;
		if( amtDue <= 0 ) {
			type = 10;
		} else
			if( amtDue > 0 && amtDue < tranAmt ) {
				type = 9;
			}
		
		long statusId = findStatusId(company.getId(), type);
		ContentValues tran = new ContentValues();
		tran.put("_id", tranInd);
		tran.put("tran_status", statusId);
		stampDates(tran);
		getDatabase2().update("transactions", tran, "_id="+tranInd, null);
		
	}	

	/**
	 * Writes one line item's figures as strings; when the line is not taxable, both tax amounts
	 * and tax rates are stored as 0 whatever the item holds.
	 */
	private void putLineValues(ContentValues values, LineItem li) {
		values.put("tl_rate", li.rate);
		values.put("tl_qty", li.qty);
		values.put("tl_amount", AppUtils.formatAmountPrecise(li.amount));
		values.put("tl_grossamt", AppUtils.formatAmountPrecise(li.grossAmount));
		values.put("tl_tax1", li.taxable ? AppUtils.formatAmountPrecise(li.tax1) : "0");
		values.put("tl_tax2", li.taxable ? AppUtils.formatAmountPrecise(li.tax2) : "0");
		values.put("tl_disc", AppUtils.formatAmountPrecise(li.discount));
		values.put("tl_cost", li.cost);
		values.put("tl_taxable", li.taxable);
		values.put("tl_tax1rate", li.taxable ? AppUtils.formatAmountPrecise(li.tax1Rate) : "0");
		values.put("tl_tax2rate", li.taxable ? AppUtils.formatAmountPrecise(li.tax2Rate) : "0");
		// The discount rate is written only for percent discounts, so on an update a fixed-amount
		// discount leaves any earlier tl_discrate value in place.
		if( li.discountIsPercent ) {
			values.put("tl_discrate", li.discountRate);
		}
		values.put("tl_discispct", AppUtils.booleanToInt(li.discountIsPercent) );		
	}

	/**
	 * Payment numbers come from the "payment" sequence and are always requested as new: element 0
	 * is stored as the id and element 1 as the number.
	 */
	private void putPaymentNumbers(ContentValues acct, boolean newTran, Company company) {
		String[] result = nextNumber(company, "payment", true);
		acct.put("acctt_tranid", result[0]);
		acct.put("acctt_tranno", result[1]);
	}
	
	
	/**
	 * Returns 0 when no transaction has this id.
	 */
	private long getEntityIdOfTran(long tranInd) {
		Cursor aCursor = getDatabase2().query("transactions", new String[]{ "tran_en_id"}, "_id="+tranInd, null, null, null, null);
		long entityId = 0;
		if (aCursor.moveToFirst()) {
			entityId = getLong(aCursor, "tran_en_id");
		}
		return entityId;
	}

	/**
	 * Defaults to an empty string when no entity row matches.
	 */
	public String getEntityTerms(long entityId) {
		String terms = "";
		Cursor aCursor = getDatabase2().query("entity", new String[]{ "en_terms"}, "_id="+entityId, null, null, null, null);
		if (aCursor.moveToFirst()) {
			terms = getString2(aCursor, "en_terms");
		}
		return terms;
	}	

	/**
	 * dc, the creation stamp, is set only when _id is blank, while lu is refreshed on every call;
	 * both use the same timestamp.
	 */
	private void stampDates(ContentValues tran) {
		String id = tran.getAsString("_id");
		String formatdiNow = AppUtils.formatDateTime( new Date() );
		if( AppUtils.isBlank(id) ) {
			tran.put("dc", formatdiNow);
		}
		tran.put("lu", formatdiNow);		
	}

	/**
	 * A new transaction with no date gets the current time as both date and due date; a due date
	 * is then recomputed from any terms days.
	 */
	private void computeDueDate(ContentValues tran) {
		String id = tran.getAsString("_id");
		String date = tran.getAsString("tran_date");
		if(  AppUtils.isBlank(id) && AppUtils.isBlank(date) ) {
			tran.put("tran_date", AppUtils.formatDateTime( new Date() ));
			tran.put("tran_duedate", AppUtils.formatDateTime( new Date() ));
		}
		String termsdays = tran.getAsString("tran_termsdays");
		// With termsdays "30", the due date becomes tran_date plus 30 days; a non-numeric value
		// makes Integer.parseInt throw NumberFormatException.
		if( AppUtils.isNotBlank(termsdays) ) { 
			String tranType = tran.getAsString("tran_type");
			Date intvDate = AppUtils.parseDateTime(tran.getAsString("tran_date"));
			if( intvDate != null ) {
				Calendar c = Calendar.getInstance();
				c.setTime(intvDate);
				c.add(Calendar.DAY_OF_WEEK, Integer.parseInt(termsdays));
				tran.put("tran_duedate", AppUtils.formatDateTime( c.getTime() ));
			}
		}
	}

	/**
	 * Copies the saved amount, date, company and entity of an invoice into its existing acct_trans
	 * rows; it never inserts, so an invoice without such a row stays without one.
	 */
	private void syncAccountTrans(Long tranInd) {		
		Cursor tmp = queryTransactionDetail(tranInd);
		if( tmp.moveToFirst() ) {
			String tranDate = getString2(tmp, "tran_date");
			String tranAmt = getString2(tmp, "tran_amt");
			String tranEntityInd = getString2(tmp, "tran_en_id");
			String tranCoInd = getString2(tmp, "tran_co_id");
			String type = getString2(tmp, "tran_type");
			if( isInvoice(type) ) {
				ContentValues cv = new ContentValues();
				cv.put("acctt_co", tranCoInd);
				cv.put("acctt_type", type);
				cv.put("acctt_tran", tranInd);
				cv.put("acctt_amt", tranAmt);
				cv.put("acctt_date", tranDate);					
				cv.put("acctt_entity", tranEntityInd);
				prepareAcctTran(cv);
				getDatabase2().update("acct_trans", cv, "acctt_tran="+tranInd+" and acctt_type in (?) ", new String[]{ type });
			}
		}
	}

	/**
	 * The new acct_trans row gets no amount here; the amount is filled in later when
	 * saveTransaction calls syncAccountTrans, for example after recalcTotals.
	 */
	private void insertAccountTrans(ContentValues tran, long coInd, Long entityInd, long tranInd) {
		Cursor tmp = queryTransactionDetail(tranInd);
		if( tmp.moveToFirst() ) {
			tran.clear();
			tran.put("acctt_co", coInd);
			tran.put("acctt_entity", entityInd);
			tran.put("acctt_type", getString2(tmp, "tran_type"));
			tran.put("acctt_tran", tranInd);
			tran.put("acctt_date", getString2(tmp, "tran_date"));
			prepareAcctTran(tran);
			getDatabase2().insert("acct_trans", null, tran);
		}
	}	
	
	/**
	 * If either the id or the number is blank, both are regenerated, so a typed number without an
	 * id is replaced.
	 */
	private void ensureTranNumber(Company company, ContentValues tran, boolean newTran) {
		String tranId = tran.getAsString("tran_id");
		String tranNo = tran.getAsString("tran_no");
		String type = tran.getAsString("tran_type");

		boolean genNumber = AppUtils.isBlank(tranNo) || AppUtils.isBlank(tranId); // force it to generate
		
		if( genNumber ) {
			String[] nums = nextNumber(company, type, newTran);
			tran.put("tran_id", nums[0]);
			tran.put("tran_no", nums[1]);
		}
	}	
	
	
	/**
	 * Sums the tax, cost, discount and gross of every line, rounds each total to the company's
	 * decimal places, and saves the totals without re-preparing the transaction.
	 */
	private void recalcTotals(Company company, long tranInd, boolean newTran, boolean taxable, int currentTaxType, boolean discountBeforeTax) {
		int scale = company.getDecimalPlaces();
		final int taxType = computeTaxType(taxable, currentTaxType);
		BigDecimal ntaxableAmt = BigDecimal.ZERO;
		BigDecimal taxableAmt = new BigDecimal(0);
		BigDecimal taxAmt1 = new BigDecimal(0);
		BigDecimal taxAmt2 = new BigDecimal(0);
		BigDecimal costOfGoods = new BigDecimal(0);
		BigDecimal discount = new BigDecimal(0);
 		String type = null;
		Cursor	items = queryLines(tranInd);
	 
		if( items.moveToFirst() ) {
			for(int i=0; i<items.getCount(); i++) {
				items.moveToPosition(i);
				final BigDecimal tmpAmt1 = new BigDecimal( getDouble(items, "tl_tax1") );
				final BigDecimal tmpAmt2 = new BigDecimal( getDouble(items, "tl_tax2") );
				final BigDecimal cost = new BigDecimal( getDouble(items, "tl_cost") );
				final BigDecimal disc = new BigDecimal( getDouble(items, "tl_disc") );
				final BigDecimal totalAmt = new BigDecimal( getDouble(items, "tl_amount") );
				final BigDecimal taxableRate = new BigDecimal( getDouble(items, "tl_tax1rate") );
				final BigDecimal taxableRate2nd = new BigDecimal( getDouble(items, "tl_tax2rate") );
				final BigDecimal amt = new BigDecimal( getDouble(items, "tl_grossamt") );
				taxableAmt = taxableAmt.add( amt );					
				taxAmt1 = taxAmt1.add( tmpAmt1 );
				taxAmt2 = taxAmt2.add( tmpAmt2 );
				costOfGoods = costOfGoods.add( cost );
				discount = discount.add(disc);
				// The type is read from each line row, so the last line's value is the one kept.
				type = getString2(items, "tran_type");							
			}
		}
		items.close();
		
		// With no lines the loop never sets a type, so it is read from the transaction row itself.
		if( type == null ) {
			Cursor	tran = getDatabase2().query("transactions", 
					new String[]{ "tran_type" }, 
					"_id="+tranInd, null, null, null, null);
			if( tran.moveToFirst() ) {
				type = getString2(tran, "tran_type");
			}
			tran.close();
		}
		String value = ntaxableAmt + "";
		// Rounding is half-even at the company scale: with 2 places, 0.125 becomes 0.12 and 0.135
		// becomes 0.14.
		ntaxableAmt = new BigDecimal(value).setScale(scale,BigDecimal.ROUND_HALF_EVEN);

		value = discount + "";
		discount = new BigDecimal(value).setScale(scale,BigDecimal.ROUND_HALF_EVEN);
		
		value = taxableAmt + "";
		taxableAmt = new BigDecimal(value).setScale(scale,BigDecimal.ROUND_HALF_EVEN);
		
		value = taxAmt1 + "";
		taxAmt1 = new BigDecimal(value);
		taxAmt1 = taxAmt1.setScale(scale,BigDecimal.ROUND_HALF_EVEN);
		
		value = taxAmt2 + "";
		taxAmt2 = new BigDecimal(value);
		taxAmt2 = taxAmt2.setScale(scale,BigDecimal.ROUND_HALF_EVEN);
		
		BigDecimal amount;
		{
			// When the discount cancels the gross exactly, for example gross 50 with discount 50,
			// the amount is 0 and both taxes are zeroed.
			if( taxableAmt.subtract( discount ).doubleValue() == 0 ) {
				amount = taxableAmt.subtract( discount ).add( ntaxableAmt );
				taxAmt1 = BigDecimal.ZERO;
				taxAmt2 = BigDecimal.ZERO;
			} else {						
				amount = taxableAmt.subtract( discount ).add( ntaxableAmt );
				// taxes are added on top unless the amounts already include them
				if( !discountBeforeTax ) {
					amount = amount.add( taxAmt1 ).add( taxAmt2 );
				}
			}
		}
		
		String a = amount + "";
		BigDecimal totalAmt = new BigDecimal( a ).setScale(scale,BigDecimal.ROUND_HALF_EVEN);
		taxableAmt = taxableAmt.setScale(scale,BigDecimal.ROUND_HALF_EVEN);
		discount = discount.setScale(scale,BigDecimal.ROUND_HALF_EVEN);
		taxAmt1 = taxAmt1.setScale(scale,BigDecimal.ROUND_HALF_EVEN);
		taxAmt2 = taxAmt2.setScale(scale,BigDecimal.ROUND_HALF_EVEN);
		costOfGoods = costOfGoods.setScale(scale,BigDecimal.ROUND_HALF_EVEN);
		ntaxableAmt = ntaxableAmt.setScale(scale,BigDecimal.ROUND_HALF_EVEN);
		
		//update tran totals
		ContentValues values = new ContentValues();
		values.put("_id", tranInd);
		values.put("tran_type", type);
		values.put("tran_amt", totalAmt.toString());
		values.put("tran_gross", taxableAmt.toString());
		values.put("tran_disc", discount.toString());
		values.put("tran_tax1", taxAmt1.toString());
		values.put("tran_tax2", taxAmt2.toString());
		values.put("tran_cost", costOfGoods.toString());
		values.put("tran_shipping", ntaxableAmt.toString());
		
		// Saving with prepare false skips numbering and defaults but still stamps lu and syncs the
		// invoice's acct_trans amount.
		saveTransaction(company,values, false, false);
	}		

	/**
	 * The names come back sorted by first name plus last name, not in the order of the given ids,
	 * and ids that match no entity are left out.
	 */
	public String[] getEntityNames(ArrayList<Long> entityIds) {
		String idList = "";
		for(Long entityId : entityIds) {
			idList = idList + (AppUtils.isNotBlank(idList) ? "," : "") + entityId;
		}
		Cursor ent = getDatabase2().query("entity", new String[]{ "en_fname", "en_lname", "_id" }, 
				"_id in (" + idList + ") ", null, null, null, "(en_fname||en_lname) asc ");
		String[] names = new String[ent.getCount()];
		for(int i=0; i<ent.getCount(); i++) {
			ent.moveToPosition(i);
			String fname = getString2(ent, "en_fname");
			String lname = getString2(ent, "en_lname");
			long ind = getLong(ent, "_id");
			names[i] = new Customer(ind, fname, lname).getName();
		}
		return names;
	}

	public void moveLine(long tranInd, long tlInd, boolean moveUp) {
		// read the lines
		ArrayList<Long> lines = new ArrayList<Long>();
		Cursor tl = queryLines(tranInd);
		int foundInd = -1;
		for(int i=0; i<tl.getCount(); i++) {
			tl.moveToPosition(i);
			long ind = getLong(tl, "_id");
			lines.add(ind);
			if( ind == tlInd ) {
				foundInd = i;
			}
		}
		// If tlInd is not among the lines, foundInd is still -1 and this get throws
		// IndexOutOfBoundsException.
		Long lineInd = lines.get(foundInd);
		if( moveUp ) {
			// Moving the first line up or the last line down changes no positions, but all lines
			// are still renumbered.
			if( foundInd - 1 >= 0 ) {
				Long tmp = lines.get(foundInd-1);
				lines.set(foundInd, tmp);
				lines.set(foundInd-1, lineInd);
			}
		} else {
			if( foundInd + 1 < lines.size() ) {
				Long tmp = lines.get(foundInd+1);
				lines.set(foundInd+1, lineInd);
				lines.set(foundInd, tmp);
			}
		}
		int lineNo = 0;
		for(Long line : lines) {
			ContentValues li = new ContentValues();
			li.put("_id", line);
			li.put("tl_no", lineNo++);
			getDatabase2().update("tranline", li, "_id="+line, null);
		}			
	}

	/**
	 * Does nothing when tran has no _id. The values are stamped before preparation, and the update
	 * runs before the acct_trans sync so the sync reads the saved row.
	 */
	public void saveTransaction(Company company, ContentValues tran, boolean prepare, boolean newTran) {
		Long tranInd = tran.getAsLong("_id");
		if( tranInd != null ) {
			stampDates(tran);
			if( prepare ) {
				prepareTransaction(company, tran, newTran);
			}
			getDatabase2().update("transactions", tran, "_id="+tranInd, null);
			syncAccountTrans(tranInd);
		}
	}
	
	/**
	 * Returns the column as a string by name; the column must be in the cursor's projection.
	 */
	public static String getString2(Cursor cursor, String key) {
		return cursor.getString(cursor.getColumnIndex(key));
	}	
	
	public SQLiteDatabase getDatabase() {
		// The database is opened and write-ahead logging enabled only on the first call; every
		// call raises the count, even when the handle is reused.
		if( refCount.incrementAndGet() == 1 ) {
			database = app.getWritableDatabase();
			database.enableWriteAheadLogging();
		}
		return database;
	}
	
}
