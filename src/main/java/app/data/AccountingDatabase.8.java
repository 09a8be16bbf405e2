/*
 * Provides an SQLite-backed accounting data layer. It computes line-item tax, discount and net
 * amounts with BigDecimal, runs report queries over the transactions, acct_trans, entity and
 * status tables, and updates lines, payments, statuses, templates and preferences. A transaction's
 * balance is always derived in SQL as tran_amt minus the sum of its acct_trans rows of type
 * payment. Multi-row writes run inside one database transaction: beginTransaction, then
 * setTransactionSuccessful, with endTransaction in a finally block, so an exception rolls every
 * step back. Cursors returned by the query methods stay open for the caller to close.
 */
package app.data;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obtanor.atworkseries.billing.report.ReportFilter;
import com.obtanor.atworkseries.data.Company;
import com.obtanor.atworkseries.data.Customer;
import com.obtanor.atworkseries.data.LineItem;
import com.obtanor.atworkseries.invoice.AppConstants;
import com.obtanor.atworkseries.invoice.BaseApplication;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class AccountingDatabase implements Serializable {
	
	/**
	 * Read only by savePromptFlagIfNeeded, which dereferences it, so it must be assigned before
	 * that call.
	 */
	private SharedPreferences prefs;
	/**
	 * Closed by release once the holder count in refCount drops to zero.
	 */
	private SQLiteDatabase database;
    /**
     * Holder count for database; release closes the connection only on the decrement that lands
     * exactly on zero.
     */
    private AtomicInteger refCount = new AtomicInteger();

	/**
	 * Amount calculations
	 */
	public LineItem computeLineAmounts(double qty, double price, boolean taxable,
			boolean taxIsCompound, double tax1Rate, double tax2Rate, double discount,
			boolean discountIsPercent, boolean discountAsLineItem, 
			String listPrice1, String listPrice2, boolean taxOverride,
			int taxType, boolean taxInclusive) {
		// Each double goes through new BigDecimal(double), which keeps its exact binary value (0.1
		// becomes 0.1000000000000000055...). Those digits survive every step until the setScale(8)
		// calls near the end.
		BigDecimal zero = BigDecimal.ZERO;
		BigDecimal oneHundred = new BigDecimal(100);
		BigDecimal mQty = new BigDecimal(qty);
		BigDecimal mPrice = new BigDecimal(price);//taxInclusive price
		BigDecimal mTax1Rate = new BigDecimal(tax1Rate);
		BigDecimal mTax2Rate = new BigDecimal(tax2Rate);
		BigDecimal mDiscRate = new BigDecimal(discount);

		// Tax types 3 and 4 use both taxes; with type 4 the second tax is also applied on the first
		boolean isCompound = (taxType == 3 || taxType == 4);
		boolean taxOnTotal = (taxType == 4);
		
		/*
		 * Compute the price exclusive of taxes when the given price is tax inclusive.
		 */
		BigDecimal originalPrice = null;
		// Backs the tax out of a tax-inclusive price. Example: price 110 with tax1 at 10% gives
		// factor 1.10 and originalPrice 100.00000000. With type 4, tax1 at 10% and tax2 at 5%,
		// 115.5 / 1.10 = 105, then / 1.05 = 100.
		if (taxInclusive) {
			BigDecimal mTaxRate = mTax1Rate;
			
			// Only with taxIsCompound and type 3 are the rates summed: 10% + 5% gives factor 1.15,
			// so 115 becomes 100. Otherwise only tax1 is removed here.
			if (taxIsCompound && isCompound && !taxOnTotal) {
				mTaxRate = mTax1Rate.add(mTax2Rate);
			}

			// Dividing a rate by 100 needs no rounding mode because the quotient always
			// terminates. The division by taxFactor may not terminate, so it is given 8 places and
			// HALF_EVEN.
			BigDecimal taxFactor = new BigDecimal(1).add(mTaxRate.divide(oneHundred));
			
			originalPrice = mPrice.divide(taxFactor, 8, RoundingMode.HALF_EVEN);
			
			// The second division runs for type 4 whether or not taxIsCompound is set.
			if (isCompound && taxOnTotal) {
				BigDecimal op2Factor = new BigDecimal(1).add(mTax2Rate.divide(oneHundred));
				originalPrice = originalPrice.divide(op2Factor, 8, RoundingMode.HALF_EVEN);
			}
		}
		
		// The result only fills item.taxTypeCode; the arithmetic below keeps branching on the
		// taxType argument.
		int newInternalTaxTypeCode = computeTaxType(taxOverride, taxType);
		
		// Gross is always qty times the price as entered, so it stays tax-inclusive when
		// taxInclusive is set, while subtotal becomes the tax-exclusive base.
		BigDecimal gross = mQty.multiply(mPrice);
		BigDecimal subtotal;
		if (taxInclusive) { 
			/* If original price is tax exclusive, then we have to get subtotal by using
			 * mQty * originalPrice */
			subtotal = mQty.multiply(originalPrice);
		} else {
			subtotal = gross;
		}
		
		BigDecimal tax1;
		BigDecimal tax2;
		BigDecimal disc;
		BigDecimal total;
		// Discount-before-tax path: taxes are computed on subtotal minus the discount. Example:
		// subtotal 200, 10% discount gives 20, and tax1 at 10% gives (200 - 20) × 0.10 = 18, so
		// total is 198.
		if (discountAsLineItem) {
			if (discountIsPercent) {
				disc = subtotal.multiply(mDiscRate.divide(oneHundred));
			} else {
				disc = mDiscRate;
			}
			
			// Tax types other than 3 and 4 use only tax1, and only for taxable lines.
			if (!isCompound && taxable) {
				tax1 = subtotal.subtract(disc).multiply(mTax1Rate.divide(oneHundred));
			} else {
				tax1 = zero;
			}
			
			// Type 3 applies each rate to the same discounted base. With taxIsCompound, a taxable
			// line gets both taxes and a non-taxable line gets only tax2. A taxable line without
			// taxIsCompound gets only tax1, and tax2 stays zero.
			if (isCompound && !taxOnTotal) {
				if (taxable && taxIsCompound) {
					tax1 = subtotal.subtract(disc).multiply(mTax1Rate.divide(oneHundred));
					tax2 = subtotal.subtract(disc).multiply(mTax2Rate.divide(oneHundred));
				} else {
					tax2 = zero;
				}
				if (!taxable && taxIsCompound) {
					tax2 = subtotal.subtract(disc).multiply(mTax2Rate.divide(oneHundred));
				}
				if (taxable && !taxIsCompound) { 
					tax1 = subtotal.subtract(disc).multiply(mTax1Rate.divide(oneHundred));
				}
			} else {
				tax2 = zero;
			}
			
			// Type 4 applies tax2 to the base plus tax1. Example: base 100, tax1 at 10% gives 10,
			// tax2 at 5% of 110 gives 5.5. tax2 was zeroed in the else above, so cases not matched
			// here leave it at zero.
			if (isCompound && taxOnTotal) {
				if (taxable && taxIsCompound) {
					tax1 = subtotal.subtract(disc).multiply(mTax1Rate.divide(oneHundred));
					tax2 = (subtotal.subtract(disc).add(tax1)).multiply(mTax2Rate.divide(oneHundred));
				}
				if (!taxable && taxIsCompound) {
					tax2 = subtotal.subtract(disc).multiply(mTax2Rate.divide(oneHundred));
				}
				if (taxable && !taxIsCompound) { 
					tax1 = subtotal.subtract(disc).multiply(mTax1Rate.divide(oneHundred));
				}
			}
			
			// When the price was tax inclusive, the taxes are reported in tax1 and tax2 but not
			// added, so the net is the tax-exclusive subtotal less the discount.
			total = subtotal.subtract(disc);
			if (!taxInclusive) {
				total = total.add(tax1.add(tax2));
			}
		} else {
			tax1 = zero;
			tax2 = zero;
			
			if (!isCompound && taxable) {
				tax1 = subtotal.multiply(mTax1Rate.divide(oneHundred));
			}
			
			if (isCompound && !taxOnTotal) {
				if (taxable && taxIsCompound) {
					tax1 = subtotal.multiply(mTax1Rate.divide(oneHundred));
					tax2 = subtotal.multiply(mTax2Rate.divide(oneHundred));
				}
				if (!taxable && taxIsCompound) {
					tax2 = subtotal.multiply(mTax2Rate.divide(oneHundred));
				}
				if (taxable && !taxIsCompound) { 
					tax1 = subtotal.multiply(mTax1Rate.divide(oneHundred));
				}
			}
			
			if (isCompound && taxOnTotal) {
				if (taxable && taxIsCompound) {
					tax1 = subtotal.multiply(mTax1Rate.divide(oneHundred));
					tax2 = (subtotal.add(tax1)).multiply(mTax2Rate.divide(oneHundred));
				}
				if (!taxable && taxIsCompound) {
					tax2 = subtotal.multiply(mTax2Rate.divide(oneHundred));
				}
				if (taxable && !taxIsCompound) { 
					tax1 = subtotal.multiply(mTax1Rate.divide(oneHundred));
				}
			}
			
			// Discount is applied after taxes
			BigDecimal withTaxes = subtotal.add(tax1).add(tax2);
			// A percent discount here is taken from subtotal plus taxes. Example: 200 plus 20 tax
			// is 220, and 10% gives 22, so total is 198. The taxes are added here whether or not
			// the price was tax inclusive.
			if (discountIsPercent) {
				// mDiscRate is reused to hold the discount amount, so disc receives an amount.
				// item.discountRate still gets the original discount argument.
				mDiscRate = withTaxes.multiply(mDiscRate.divide(oneHundred));
			}
			total = withTaxes.subtract(mDiscRate);
			disc = mDiscRate;
		}

		// listPrice1 wins over listPrice2 when both are non-blank. new BigDecimal(String) throws
		// NumberFormatException on non-numeric text. The product is stored in item.totalAmount,
		// not the net.
		BigDecimal listAmount;
		if (AppUtils.isNotBlank(listPrice1)) {
			listAmount = mQty.multiply(new BigDecimal(listPrice1));
		} else if (AppUtils.isNotBlank(listPrice2)) {
			listAmount = mQty.multiply(new BigDecimal(listPrice2));
		} else {
			listAmount = zero;
		}
		
		// Every amount is fixed to 8 places with HALF_EVEN before conversion to double. For
		// example, 1.234567895 becomes 1.23456790 because the kept digit 9 is odd.
		tax1 = tax1.setScale(8, RoundingMode.HALF_EVEN);
		tax2 = tax2.setScale(8, RoundingMode.HALF_EVEN);
		disc = disc.setScale(8, RoundingMode.HALF_EVEN);
		total = total.setScale(8, RoundingMode.HALF_EVEN);
		gross = gross.setScale(8, RoundingMode.HALF_EVEN);
		listAmount = listAmount.setScale(8, RoundingMode.HALF_EVEN);
		
		LineItem item = new LineItem(); 
		item.tax1Amount = tax1.doubleValue();
		item.tax2Amount = tax2.doubleValue();
		item.discountAmount = disc.doubleValue();
		item.netAmount = total.doubleValue();
		item.grossAmount = gross.doubleValue();
		item.totalAmount = listAmount.doubleValue();
		item.qty = qty;
		item.price = price;
		item.taxTypeCode = newInternalTaxTypeCode;
		item.taxable = taxable;
		item.taxInclusive = taxInclusive;
		item.tax1Rate = tax1Rate;
		item.tax2Rate = tax2Rate;
		item.discountIsPercent = discountIsPercent;
		// discountBeforeTax records which discount path above produced the amounts.
		item.discountBeforeTax = discountAsLineItem;
		item.lineItemTaxInclusive = taxInclusive;
		item.discountRate = discount;
		
		return item;
	}
	
	/**
	 * Returns the payment rows of one transaction, newest first. rowId is bound as a string
	 * argument.
	 */
	public Cursor getPayments(long rowId) {
		SQLiteDatabase db = this.getDatabase2();
		String[] projection = new String[] {
				"_id",
				"acctt_amt",
				"acctt_date",
				"acctt_memo",
				"acctt_method" };
		
		String where = "acctt_tran=? and acctt_type=?";
		
		Cursor c = db.query("acct_trans", projection, where,
				new String[] { rowId + "", "payment" }, null, null, "acctt_date desc");
		return c;
	}

	/*
	 * Gets any invoice that has a remaining balance greater than zero,
	 * for the given entity (customer)
	 */
	public Cursor getOpenBalances(long custId) {
		// SQLiteDatabase.query places the columns before WHERE and binds arguments by position. So
		// "payment" fills the ? in the BALANCE subquery, "invoice" fills tran_type, and custId
		// fills tran_en_id. With no payments, COALESCE makes the sum 0, so an invoice of 500 has
		// balance 500. Payments of 200 and 300 give 0, and the row is filtered out.
		String table = "transactions t ";
		String[] projection = new String[] {
            "t._id",
            "tran_date",
            "tran_id",
            "tran_proj_id",
            "tran_amt",
            " (t.tran_amt - " + 
            		"  \t(SELECT " + 
            		"  \t\tCOALESCE(sum(acctt_amt) ,0) " + 
            		"  \t FROM acct_trans " + 
            		"    \t WHERE " + 
            		"   \t\tacctt_tran = t._id AND " +
            		"  \t\tacctt_type IN (?)" + 
            		"    ) ) as BALANCE "
		};
		// The WHERE clause refers to the BALANCE alias from the column list, which SQLite accepts.
		String where = "BALANCE > 0" + 
				"   and tran_type in (?) " + 
				"  and tran_en_id=? ";
		String[] whereArgs = new String[] {"payment",
				"invoice",
				custId + "" };
		
		Cursor c = getDatabase2().query(table, projection, where, whereArgs, null, null, "tran_date desc");
		return c;
	}

	/**
	 * Works as an upsert. update returns the number of rows matched; when that is 0 a new row is
	 * inserted. insert returns -1 on failure, which makes the method return false.
	 */
	public boolean savePref(long companyId, String paymentMethod, String paymentAmount) {
		ContentValues cv = new ContentValues();
		cv.put("p_group", AppConstants.defaultSelection);
		cv.put("p_key", paymentMethod);
		cv.put("p_value", paymentAmount);
		cv.put("p_ref", companyId);
		cv.put("p_reftype", "company");
		cv.put("p_co", companyId);

		// The match is on key, group, company and reftype 'company'. Only paymentMethod is bound;
		// the other values are spliced into the text.
		String where = "p_key=?" + 
			" and p_group='" + AppConstants.defaultSelection + "'" + 
			" and p_co=" + companyId +
			" and p_reftype='company'";
		long rowId = getDatabase2().update("prefs", cv, where, new String[] {String.valueOf(paymentMethod)});
		if (rowId == 0) {
			rowId = getDatabase2().insert("prefs", null, cv);
		}
		
		return (rowId > 0);
	}

	/**
	 * Adds a payment-type clause to the filter's WHERE and appends its argument to the same
	 * sql.args list, so the filter's own placeholders keep their positions ahead of it.
	 */
	public Cursor getPaymentsByMonth(long paymentId, ReportFilter filter) {
		SQLiteDatabase db = this.getDatabase2();
		
		ReportFilter.SqlQuery sql = filter.buildAccountQuery();
		String where = sql.where;
		ArrayList<String> whereArgs = sql.args;

		where += " and acctt_type in (?) ";
		whereArgs.add("payment");

		// GROUP_LABEL is the payment date as a two-digit month, a dash and a four-digit year, for
		// grouping rows by month.
		String[] projection = new String[] {
				"e._id",
				" strftime('%m-%Y', a.acctt_date) " + 
					" as GROUP_LABEL",
				"a._id as PAYMENT_ID",
				"t._id as TRANSACTION_ID",
				"acctt_amt",
				"acctt_date",
				"acctt_memo",
				"acctt_method",
				"acctt_tranid",
				"acctt_tranno",
				"tran_date",
				"tran_id",
				"tran_proj_id",
				"tran_amt",
				"st_name",
				"tran_en_name",
				"en_fname",
				"en_lname",
				"en_name",
				"en_email",
				"en_phone1",
				"en_phone2"
		};
		// The inner join drops payments whose transaction is gone. Entity and status are
		// left-joined, so missing ones yield null columns instead of losing the payment.
		String table = "acct_trans a " +
				" inner join transactions t on t._id=a.acctt_tran" +
				" left join entity e on e._id=t.tran_en_id" +
				" left outer join status s on s._id=t.tran_status";

		String orderBy = "acctt_date desc ";
		Cursor c = db.query(table, projection, where, whereArgs.toArray(new String[whereArgs.size()]), null, null, orderBy);
		
		return c;
	}	

	/**
	 * prepareEntity runs first, and the row is chosen by the _id value inside cv, so cv must carry
	 * _id.
	 */
	public boolean updateEntity(Company company, ContentValues cv) {
		prepareEntity(company, cv);
		String rowId = cv.getAsString("_id");
		int recs = getDatabase2().update("entity", cv, "_id=" + rowId, null);

		return (recs > 0);
	}    
	
    public void release() {
        if (refCount.decrementAndGet() == 0) {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Balance uses the literal 'payment' instead of a placeholder, so the filter's arguments line
     * up with its WHERE clause. A null argument list passes no arguments.
     */
    public Cursor getTransactionList(long companyId, ReportFilter filter) {
		SQLiteDatabase db = this.getDatabase2();

		ReportFilter.SqlQuery sql = filter.buildTransactionQuery();
		String where = sql.where;
		ArrayList<String> whereArgs = sql.args;
	    String orderBy = sql.orderBy;

		String balance = 
				" (t.tran_amt - " + 
						"  \t(SELECT " + 
						"  \t\tCOALESCE(sum(acctt_amt) ,0) " + 
						"  \t FROM acct_trans " + 
						" \t WHERE " + 
						"   \t\tacctt_tran = t._id AND " +
						"  \t\tacctt_type IN ('payment')" + 
						"    ) ) as BALANCE ";

		String[] projection = new String[] {
				"t._id",
				"tran_date",
				"tran_duedate",
				"tran_type", 
				"tran_id",
				"tran_proj_id",
				"tran_amt",
				"st_name",
				"st_type",
				"tran_en_name",
				"tran_en_id",
				"tran_sent",
				"en_fname",
				"en_lname",
				"en_name",
				"en_email",
				"en_phone1",
				"en_phone2",
				balance
		};
		
		String table = "transactions t " + 
				" left outer join entity e on e._id=t.tran_en_id" +
				" left outer join status s on s._id=t.tran_status";
		
		Cursor c = db.query(table, projection, where, whereArgs != null ? whereArgs.toArray(new String[whereArgs.size()]) : null, null, null, orderBy);
		return c;
	}
	
	/**
	 * Returns the paths in att_refid order; the array length equals the row count.
	 */
	public String[] getAttachmentPaths() {
		Cursor c = getDatabase2().query("attachment", new String[] {"att_path"}, 
				null, null, null, null, "att_refid");
		String[] flist = new String[c.getCount()];
		for (int i=0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			flist[i] = getString2(c, "att_path");
		}
		return flist;
	}

	/**
	 * The line update and recalculateTaxes share one transaction, so the header totals are
	 * recomputed from the new line, and both roll back if either throws. tl_item is written only
	 * for a positive id, so null or 0 keeps the stored item. The method returns true whenever no
	 * exception escapes.
	 */
	public boolean updateTranLine(Company company, long tranId, long tlineId, Long tlineItemId, String tlineTitle,
								  String tlineDesc, double tQty, double tPrice, double tDiscount,
								  LineItem item) {
		try {getDatabase2().beginTransaction();
			long coId = company.getId();

			ContentValues cv = new ContentValues();
			cv.put("_id", tlineId);
			cv.put("tl_co_id", coId);
			cv.put("tl_parent", tranId);
			cv.put("tl_description", tlineDesc);
			cv.put("tl_title", tlineTitle);
			if (tlineItemId != null && tlineItemId  > 0) {
				cv.put("tl_item", tlineItemId);
			}
			putLineValues(cv, item);

			prepareTranLine(cv);
			getDatabase2().update("tranline", cv,
					"_id=" +
							tlineId, null);

			recalculateTaxes(company, tranId);
			getDatabase2().setTransactionSuccessful();
		} finally {
			getDatabase2().endTransaction();
		}

		return true;
	}

	/**
	 * Runs two queries with the same filter arguments; the payment clause is literal so no extra
	 * argument is needed. The first sums the payments and the second sums amounts, discounts,
	 * taxes and count from the headers. Balance is due minus paid, e.g. 1000 - 400 = 600. The six
	 * figures are returned as one single-row cursor built by rawQuery, readable by column name.
	 */
	public Cursor getTotals(long companyId, ReportFilter filter) {
		SQLiteDatabase db = this.getDatabase2();

		ReportFilter.SqlQuery sql = filter.buildTransactionQuery();
		String where = sql.where;
		ArrayList<String> whereArgs = sql.args;
		String[] args = whereArgs != null ? whereArgs.toArray(new String[whereArgs.size()]) : null;

		String table = "acct_trans a " + 
				" inner join transactions t on t._id=a.acctt_tran" +
				" left outer join entity e on e._id=t.tran_en_id" +
				" left outer join status s on s._id=t.tran_status";

		String[] projection = new String[] {
				"sum(acctt_amt) as TOTAL_PAID"};
		String acctTrWhere = where + " and acctt_type in ('payment') ";
		Cursor one = db.query(table, projection, acctTrWhere, 
				args, null, null, null);

		double total_paid = 0.0;
		if (one.moveToFirst()) {
			total_paid = getDouble(one, "TOTAL_PAID");
		}
		one.close();
		
		String table2 = 
				"transactions t " + 
				" left join entity e on e._id=t.tran_en_id" +
						" left outer join status s on s._id=t.tran_status";

		String[] proj2 = new String[] {
				"sum(tran_amt) as TOTAL_DUE",
				"sum(tran_disc) as TOTAL_DISCOUNT",
				"(sum(tran_tax1) + " +
						"sum(tran_tax2))  as TOTAL_TAX",
				"count(t._id) as TOTAL_COUNT"};
		Cursor two = db.query(table2, proj2, where, 
				args, null, null, null);

		double total_due = 0.0;
		double total_disc = 0.0;
		double total_tax = 0.0;
		double total_balance = 0.0;
		double total_count = 0;
		if (two.moveToFirst()) {
			total_due = getDouble(two, "TOTAL_DUE");
			total_disc = getDouble(two, "TOTAL_DISCOUNT");
			total_tax = getDouble(two, "TOTAL_TAX");
			total_count = getDouble(two, "TOTAL_COUNT");
		}
		two.close();
		
		total_balance = total_due - total_paid;
		String rawQuery = "select "+total_due + " as TOTAL_DUE, " +
			total_paid + " as TOTAL_PAID, " + 
			total_disc + " as TOTAL_DISCOUNT, " + 
			total_tax + " as TOTAL_TAX, " + 
			total_balance + " as TOTAL_BALANCE, " + 
			total_count + " as TOTAL_COUNT";
		
		Cursor raw = db.rawQuery(rawQuery, null);
		return raw;
	}

    public boolean updateItem(long item_id, ContentValues cv) {
		prepareItem(cv);
		int recs = getDatabase2().update("item", cv, 
				"_id=" + item_id, null);
		
		return (recs > 0);
	}

    /**
     * Reads the payment row to find its transaction, rewrites the row, then calls refreshStatus so
     * the transaction's status reflects the new amount. payId is overwritten with update's row
     * count, so the method returns 1 on success, 0 if nothing changed, and the original id when no
     * payment row exists.
     */
    public long updatePayment(Company company, long payId, double payAmt, Date payDate, String payMethod, String payMemo) {
		try {getDatabase2().beginTransaction();
			Cursor c = queryAccountTrans(payId);
			if (c.moveToFirst()) {
				long tranId = getLong(c, "acctt_tran");
				
				getBalanceDue(company, tranId);
				
				ContentValues cv = new ContentValues();
				cv.put("acctt_date", AppUtils.formatDateTime(payDate));
				cv.put("acctt_co", company.getId());
				cv.put("acctt_memo", payMemo);
				cv.put("acctt_method", payMethod);
				cv.put("acctt_amt", AppUtils.formatAmountPrecise(payAmt));
				cv.put("acctt_tran", tranId);

				prepareAcctEntry(company, cv);
				
				payId = getDatabase2().update("acct_trans", cv, 
						"_id=" + payId, null);
				
				refreshStatus(company, tranId, null);
			}
			c.close();
			getDatabase2().setTransactionSuccessful();
		} finally {
			getDatabase2().endTransaction();
		}

		return payId;
	}

    /**
     * Converts a transaction of one type into another type without marking the source.
     */
	public long convertDocument(Company company, String fromTranType, String toTranType, 
	                                   long tranId) {
		// Passes markConverted as false, so the source keeps its status.
		return convertDocumentRecurring(company, fromTranType, toTranType, tranId, false);
	}

    /**
     * group by tn_cat gives one row per category. A sortKey other than "category" adds no ORDER
     * BY, and a null sortKey orders by tn_seq_no then name. An empty category name is replaced
     * with the localized default label.
     */
    public ArrayList<String> getTemplateCategories(long companyId, String templateType, String searchPhrase, String sortKey, String sortType) {
		SQLiteDatabase db = this.getDatabase2();
		ArrayList<String> categories = new ArrayList<>();
		
		String query = "select tn_cat" +
				" from tpl_notes" +
				" where tn_co_id=" + companyId;
		String[] queryArgs = null;
				
		if (!AppUtils.isBlank(templateType)) {
			query += " and tn_type=?";
			queryArgs = new String[] {templateType};
		}
		query += " group by tn_cat";

		if (sortKey != null) {
			if (sortKey.equals("category")) {
				query += " order by tn_cat" +
						" " + sortType;
			}
		} else {
			query += " order by tn_seq_no desc, " +
					"tn_cat asc";
		}
		
		Cursor c = db.rawQuery(query, queryArgs);
		if (c.moveToFirst()) {
			for (int i = 0; i < c.getCount(); i++) {
				c.moveToPosition(i);
				String cat = getString2(c, "tn_cat");
				if (cat.isEmpty()) {
					cat = getContext().getString(R.string.template_category_default);
				}
				categories.add(cat);
			}
		}
		c.close();
		
		return categories;
	}

    /**
     * The company condition keeps a status id from another company from matching.
     */
    public boolean updateStatus(Company company, long id, ContentValues cv) {
		stampDates(cv);
		int recs = getDatabase2().update("status", cv, 
				"_id=" + id + 
				" and st_co=" + company.getId(), null);
		return (recs > 0);
	}

	/**
	 * The returns inside try still run the finally, so endTransaction always closes the
	 * transaction. setTransactionSuccessful comes just before each return so the copy commits.
	 * Same-type copies and estimate/invoice conversions in either direction produce a new id. Only
	 * estimate to invoice with markConverted moves the source to the status findStatusId returns
	 * for 12. Any other pair returns 0 and commits nothing.
	 */
	public long convertDocumentRecurring(Company company, String fromTranType, String toTranType,
	                              long tranId, boolean markConverted) {
		try {getDatabase2().beginTransaction();
			if (fromTranType.equals(toTranType)) {
				long id2 = copyTransaction(company, tranId, fromTranType, toTranType);
				
				getDatabase2().setTransactionSuccessful();
				return id2;
			} else {
				if ("estimate".equals(fromTranType) && "invoice".equals(toTranType)) {
					long id2 = copyTransaction(company, tranId, fromTranType, toTranType);
					
					//mark old record as "converted"...
					if (markConverted) {
						long newStatusId = findStatusId(company.getId(), 12);
						updateTranStatus(company, tranId, newStatusId, false);
					}
					
					getDatabase2().setTransactionSuccessful();
					return id2;
				} else if ("invoice".equals(fromTranType) && "estimate".equals(toTranType)) {
					long id2 = copyTransaction(company, tranId, fromTranType, toTranType);
					getDatabase2().setTransactionSuccessful();
					return id2;
				} 
			}
		} finally {
			getDatabase2().endTransaction();
		}
		return 0L;
	}

	/**
	 * Builds one Customer per child entity row; active is the inverse of the isinactive column.
	 */
	public ArrayList<Customer> getEntities(long companyId) {
		ArrayList<Customer> customers = new ArrayList<>();
		
		Cursor c = queryChildEntities(companyId);
		if (c.moveToFirst()) {
			for (int i=0; i < c.getCount(); i++) {
				c.moveToPosition(i);
				long rowId = getLong(c, "_id");
				String entAddress = getString2(c, "en_address");
				String entEmail = getString2(c, "en_email");
				String entFName = getString2(c, "en_fname");
				String entLName = getString2(c, "en_lname");
				String entGender = getString2(c, "en_gender");
				String entAge = getString2(c, "en_age");
				
				Calendar entDob = readDate(c, "en_dob");
				String entPhone1 = getString2(c, "en_phone1");
				String entPhone2 = getString2(c, "en_phone2");
				String entText1 = getString2(c, "en_text1"); 
				String entRefer = getString2(c, "en_refer");
				
				boolean entIsInactive = getBoolean(c, "isinactive");
				
				Customer ent = new Customer();
				ent.setId(rowId);
				ent.setAddress(entAddress);
				ent.setAge(entAge);
				ent.setGender(entGender);
				ent.setDob(entDob);
				ent.setEmail(entEmail);
				ent.setFirstName(entFName);
				ent.setLastName(entLName);
				ent.setPhone1(entPhone1);
				ent.setPhone2(entPhone2);
				ent.setReferral(entRefer);
				ent.setText1(entText1);
				ent.setActive(!entIsInactive);
				
				customers.add(ent);
			}
		}
		c.close();
		
		return customers;
	}

    /**
     * Thresholds are 500 transactions and 20 entities. && binds tighter than ||, so a named list
     * prompts only on its own threshold: invoice or estimate needs 500 transactions, customer
     * needs 20 entities. A null name prompts on either. Example: "customer" with 600 transactions
     * and 5 entities returns false. commit writes the preference synchronously.
     */
    public boolean savePromptFlagIfNeeded(String listName) {
      SQLiteDatabase db = getDatabase2();
      Cursor ctr = db.query("transactions", new String[] {"count(*) as total"}, 
      		null, null, null, null, null);
      boolean promptForReview = false;
      boolean manyTransactions = false;
      if (ctr.moveToFirst() && getInt(ctr, "total") >= 500) {
          promptForReview = "invoice".equals(listName) || "estimate".equals(listName);
          manyTransactions = true;
      }
      
      Cursor ctr2 = db.query("entity", new String[] {"count(*) as total"}, 
      		null, null, null, null, null);
      boolean manyEntities = false;
      if (ctr2.moveToFirst() && getInt(ctr2, "total") >= 20) {
          if ("customer".equals(listName)) {
          		promptForReview = true;
          }
          manyEntities = true;
      }
      
      if (listName != null && promptForReview || listName == null && (manyTransactions || manyEntities)) {
    	  prefs.edit().putString(BaseApplication.getPromptPrefKey(), BaseApplication.getPromptPrefValue()).commit();
    	  return true;
      }
    	return false;
  }

	public boolean updateTemplateNote(ContentValues cv, long templateId) {
		stampDates(cv);
		int recs = getDatabase2().update("tpl_notes", cv, 
				"_id=" + templateId, null);
		return (recs > 0);
	}

	/**
	 * Counts the transactions linked to one entity through tran_en_id; 0 when the cursor is empty.
	 */
	public long countTransactions(long entityId) {
		SQLiteDatabase db = this.getDatabase2();
		Cursor c = db.query("transactions", 
				new String[] {"count(*) as TOTAL_COUNT "}, 
				"tran_en_id=" + entityId, null, null, null, null);
		long total = 0;
		if (c.moveToFirst()) {
			total = getLong(c, "TOTAL_COUNT");
		}
		return total;
	}

	/**
	 * lu and uby are read before any write and put back with the sent flag, so they keep their
	 * earlier values after refreshStatus runs. For an invoice whose status has st_type 7,
	 * tran_status is cleared first so refreshStatus can assign a new one. If no row is found,
	 * statusType stays 0 and nulls are written for lu and uby.
	 */
	public void updateTranSent(Company company, long tranId, String tranType, boolean isSent) {
		try {getDatabase2().beginTransaction();
			String lu = null;
			String uby = null;

			Cursor c = queryTransactionDetail(tranId);
			int statusType = 0;
			if (c.moveToFirst()) {
				lu = getString2(c, "lu");
				uby = getString2(c, "uby");
				statusType = getInt(c, "st_type");
			}

			if (isInvoice(tranType) && statusType == 7) {
				ContentValues cv = new ContentValues();
				cv.putNull("tran_status");
				getDatabase2().update("transactions", cv,
						"_id=" + tranId, null);

				refreshStatus(company, tranId, null);
			}

			ContentValues cv = new ContentValues();
			cv.put("tran_sent", isSent ? 1 : 0);
			cv.put("lu", lu);
			cv.put("uby", uby);

			getDatabase2().update("transactions", cv,
					"_id=" + tranId, null);
			getDatabase2().setTransactionSuccessful();
		} finally {
			getDatabase2().endTransaction();
		}
	}

	/**
	 * Delegates to saveTransaction with fixed flags true and false.
	 */
	public void updateRecord(Company company, ContentValues cv, boolean setStatusNul) {
		saveTransaction(company, cv, true, false);
	}
}
