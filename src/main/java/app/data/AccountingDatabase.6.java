/*
 * Stores and reads a billing app's companies, items, customers, transactions, payments and print
 * templates in SQLite, returning Cursors or model objects. Report queries take a ReportFilter
 * whose buildTransactionQuery supplies a WHERE clause, its positional arguments and an optional
 * ORDER BY, which are spliced into fixed SELECT text with aliases t, tl, i, e1 and s. Writes that
 * touch several tables run inside a SQLite transaction on getDatabase2(), marked successful only
 * after every step and always ended in finally, so an exception rolls all of it back.
 * restoreBackup swaps the database file and rebuilds the shared singleton through init.
 */
package app.data;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.obtanor.atworkseries.billing.report.ReportFilter;
import com.obtanor.atworkseries.billing.template.ReportTemplate;
import com.obtanor.atworkseries.data.Company;
import com.obtanor.atworkseries.data.Customer;
import com.obtanor.atworkseries.utils.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AccountingDatabase implements Serializable {
	
	/**
	 * Shared singleton; restoreBackup sets it to null before init so the rebuilt instance opens
	 * the copied file.
	 */
	private static AccountingDatabase instance;
	
	private SQLiteDatabase database;
	
	private SharedPreferences prefs;
	
	/**
	 * Always applies preferences; an id with no row still yields a non-null Company with default
	 * fields.
	 */
	public Company getCompany(long id) {
		return loadCompany(id, true);
	}
	
	
	/**
	 * The cursor is closed before loadPrefs runs, and a missing row leaves the new Company
	 * untouched rather than returning null.
	 */
	public Company loadCompany(long id, boolean prefs) {
		Company co = new Company();
		Cursor cur = queryCompany(id);
		if (cur.moveToFirst()) {
			readCompany(co, cur);
		}
		cur.close();
		if(prefs){
			loadPrefs(co);	
		}
		return co;
	}
	
	
	/**
	 * One row per item: tax adds both tax columns (a null tax2 counts as 0) after rounding each
	 * line, while profit rounds only once after subtracting the raw sums, so it can differ by a
	 * cent from soldamt minus soldcost.
	 */
	public Cursor querySoldItems(long companyId, ReportFilter rf){

		ReportFilter.SqlQuery sq 		= rf.buildTransactionQuery();
		String where 		= sq.where;
		ArrayList<String> args 		= sq.args;
		// An empty argument list becomes null so rawQuery gets no bind array; the filter's where
		// must then contain no ? placeholders.
		String[] whereArgs 	= args.isEmpty() ? null : args.toArray(new String[args.size()]);
		String orderby 		= sq.orderBy; 
		
		
		// Inner joins keep only lines tied to an existing item and transaction; the left joins
		// keep rows whose customer or status is missing while still letting the filter refer to e1
		// and s. The ORDER BY clause is added only when the filter gives one.
		String query = " select  " +
				       "\ti.i_name as solditem,   " +
				       "\tsum(tl.tl_qty) as soldqty,  " +
				       "\tsum( round(tl.tl_tax1,2) + round(coalesce(tl.tl_tax2,0), 2)) as soldtax,  " +
				       "\tsum( round(tl.tl_amount,2)) as soldamt,     " +
				       "\tsum( round(tl.tl_cost,2)) as soldcost,     " +
				       "\tround(sum(tl.tl_amount) - sum(tl.tl_cost), 2 ) as soldprofit  "  +
				       "from item i    " +
				       "\tinner join tranline tl on i._id = tl.tl_item  " +
				       "\tinner join transactions t on tl.tl_parent = t._id   " +
				       "\tleft join entity as e1 on e1._id = t.tran_en_id " +
				       "\tleft join status as s on s._id = t.tran_status  " +
				       "where " + where + " " +
				       "\tgroup by i._id " +
				       (AppUtils.isNotBlank(orderby) ? (" order by " + orderby) : "");
		
		return getDatabase2().rawQuery(query, whereArgs);
	}

	/**
	 * Groups by the line's item id, so two items sharing a name stay separate. soldrate is an
	 * unweighted average of line rates: lines at rate 10 qty 1 and rate 20 qty 3 give 15, not
	 * 17.5.
	 */
	public Cursor queryItemSales(long companyId, ReportFilter rf){

		ReportFilter.SqlQuery sq 		= rf.buildTransactionQuery();
		String where 		= sq.where;
		ArrayList<String> args 		= sq.args;
		String[] whereArgs 	= args.isEmpty() ? null : args.toArray(new String[args.size()]);
		String orderby 		= sq.orderBy;
		// Unlike querySoldItems, a blank filter order falls back to the highest soldamt first.
		String query 		= " select  " +
				              "\ti.i_name as solditem,  " +
				              "\ti._id as solditemid,  " +
				              "\ti.i_retailprice as itemprice,  " +
				              "\tsum(round(tl.tl_grossamt, 2)) as soldamt,  " +
				              "\tsum(tl.tl_qty) as soldqty,  " +
				              "\tavg(tl.tl_rate) as soldrate,  " +
				              "\tsum(round(tl.tl_tax1, 2 )) as soldtax,  " +
				              "\tcount(tl.tl_item) as soldcount  " +
				              "from item i " +
				              "\tinner join tranline tl on i._id = tl.tl_item  " +
				              "\tinner join transactions t on tl.tl_parent = t._id  " +
				              "\tleft join entity as e1 on e1._id = t.tran_en_id " +
				              "\tleft join status as s on s._id = t.tran_status  " +
				              "where " + where + " group by tl.tl_item " + 
				              " order by " + (AppUtils.isNotBlank(orderby) ? orderby : " soldamt desc ") ;
		
		return getDatabase2().rawQuery(query, whereArgs);	
	}
	
	/**
	 * Buckets use the due date against today's date: due today, 1–30 days ago, 31–60, 61–90, and
	 * more than 90. A due date 45 days ago lands in days60_sales; future due dates count only
	 * toward total_sales.
	 */
	public Cursor querySalesAging(long companyId, ReportFilter rf){
		
		ReportFilter.SqlQuery sq 		= rf.buildTransactionQuery();
		String where 		= sq.where;
		ArrayList<String> args 		= sq.args;
		String[] whereArgs 	= args.isEmpty() ? null : args.toArray(new String[args.size()]);
			
		String query = " select  " +
				"\tSUM( round(t.tran_amt, 2) ) as total_sales,  " +
				"\tSUM(CASE WHEN date(t.tran_duedate) = date('now') THEN round(coalesce(t.tranamount,0),2) ELSE 0 END) as days0_sales,   " +
				"\tSUM(CASE WHEN date(t.tran_duedate) between date('now', '-30 day') and date('now', '-1 day') THEN round(coalesce(t.tran_amt,0),2) ELSE 0 END) as days30_sales,  " +
				"\tSUM(CASE WHEN date(t.tran_duedate) between date('now', '-60 day') and date('now', '-31 day') THEN round(coalesce(t.tran_amt,0),2) ELSE 0 END) as days60_sales,  " +
				"\tSUM(CASE WHEN date(t.tran_duedate) between date('now', '-90 day') and date('now', '-61 day') THEN round(coalesce(t.tran_amt,0),2) ELSE 0 END) as days90_sales,  " +
				"\tSUM(CASE WHEN date(t.tran_duedate) < date('now', '-90 day') THEN round(coalesce(t.tranamount,0),2) ELSE 0 END) AS dayspast90_sales  " +
				"from transactions as t " +
				"\tinner join entity as e1 on e1._id = t.tran_en_id " +
				"\tleft join status as s on s._id = t.tran_status  " +
				"where  " + where;
		

		return getDatabase2().rawQuery(query, whereArgs);
	}
	
	/**
	 * The outer join keeps transactions with no payment, whose amount is coalesced to 0. Buckets
	 * go by the transaction's due date, not the payment date, and a transaction with two payments
	 * contributes two joined rows.
	 */
	public Cursor queryPaymentAging(long entityId, ReportFilter rf){
		
		ReportFilter.SqlQuery sq 		= rf.buildTransactionQuery();
		String where 		= sq.where;
		ArrayList<String> args 		= sq.args;
		String[] whereArgs 	= args.isEmpty() ? null : args.toArray(new String[args.size()]);
		
			
		String query = " select  " +
				       "\tSUM( round(COALESCE(p.acctt_amt,0), 2) ) as total_payment,  " +
				       "\tSUM(CASE WHEN date(t.tran_duedate) = date('now') THEN round(coalesce(p.tranamount,0),2) ELSE 0 END) as days0_payment,   " +
				       "\tSUM(CASE WHEN date(t.tran_duedate) between date('now', '-30 day') and date('now', '-1 day') THEN round(coalesce(p.acctt_amt,0),2) ELSE 0 END) as days30_payment,  " +
				       "\tSUM(CASE WHEN date(t.tran_duedate) between date('now', '-60 day') and date('now', '-31 day') THEN round(coalesce(p.acctt_amt,0),2) ELSE 0 END) as days60_payment,  " +
				       "\tSUM(CASE WHEN date(t.tran_duedate) between date('now', '-90 day') and date('now', '-61 day') THEN round(coalesce(p.acctt_amt,0),2) ELSE 0 END) as days90_payment,  " +
				       "\tSUM(CASE WHEN date(t.tran_duedate) < date('now', '-90 day') THEN round(coalesce(p.tranamount,0),2) ELSE 0 END) AS dayspast90_payment  " +
				       "from transactions t " +
				       "\tleft outer join acct_trans p on p.acctt_tran = t._id and p.acctt_type in ('payment') " +
				       "\tinner join entity as e1 on e1._id = t.tran_en_id " +
				       "\tleft join status as s on s._id = t.tran_status  " +
				       "where  " + where;
		
		return getDatabase2().rawQuery(query, whereArgs);
	}
	
	/**
	 * Copies the current file aside, overwrites it with the backup, reopens, and checks that the
	 * restored file holds a dbversion row matching the app's package name; any exception copies
	 * the saved file back and reopens it.
	 */
	public boolean restoreBackup(File newfile){
		if(newfile == null) return false;
		
		File oldfile =  getDatabaseFile();
		// The safety copy sits next to the live file with an underscore suffix and is removed in
		// finally whatever the outcome.
		File safe = new File(oldfile.getPath() + "_");
		
		// keep a copy of the current database, import the backup and check it; the copy is restored on error
		
		try{
			// The open handle is released first so the live file is not in use while it is
			// overwritten.
			getInstance().release();
		
			safe.createNewFile();
			
			AppUtils.copyFile(oldfile, safe);
			
			boolean success =  AppUtils.copyFile(newfile, oldfile);
			
			if(!success) return false;
			
			
			
			// Clearing the singleton forces init to build a fresh instance on the new file instead
			// of reusing the old handle.
			instance = null;
			init(new AppDatabaseHelper(getContext()));
			
			// do tests
			
			String packagename = getContext().getApplicationContext().getApplicationInfo().packageName;
			// A backup without a dbversion row for this package leaves the cursor empty, which is
			// turned into an exception to trigger the restore of the safety copy.
			Cursor cur = getDatabase2().query("dbversion", new String[]{"code"}, "code=?", new String[]{packagename}, null, null, null);
			
			if(!cur.moveToFirst())
				throw new Exception();
			
		} catch(Exception e){
			e.printStackTrace();
			
			// copy back safe on error
			AppUtils.copyFile(safe, getDatabaseFile());
			// After copying the safety file back, the database is reopened so later calls work on
			// the previous data.
			init(new AppDatabaseHelper(getContext()));
			getInstance().getDatabase();
			
		} finally{
			safe.delete();
		}
		
		return false;
		
	}

	/**
	 * The values pass through stampDates before the insert; the result is the new row id, or -1 if
	 * SQLite rejects the row.
	 */
	public long insertCompany(ContentValues values) {
		stampDates(values);
		return getDatabase2().insert("company", null, values);
	}
	
	/**
	 * The id is concatenated into the selection, and the table alias co lets the first column be
	 * qualified as co._id.
	 */
	public Cursor queryCompany(long coId) {
		ArrayList<String> cols  = new ArrayList<String>();
		cols.add("co._id");
		cols.add("issys");
		cols.add("co_isdefault");
		cols.add("co_address");
		cols.add("co_email");
		cols.add("co_currency");
		cols.add("co_sched");
		cols.add("co_locale");
		cols.add("co_logo");
		cols.add("co_name");
		cols.add("co_name2");
		cols.add("co_phone");
		cols.add("co_text1");
		cols.add("co_text2");
		cols.add("co_text3");
		cols.add("co_text4");
		cols.add("co_text5");
		
		return getDatabase2().query("company co ", cols.toArray(new String[cols.size()]), "co._id=" + coId, null,null,null,null);
	}
	
	/**
	 * Exceptions are printed and swallowed, so callers get null instead of a cursor and must check
	 * for it. The where clause is optional here, unlike the other report queries.
	 */
	public Cursor queryTransactions(ReportFilter rf, long coid){
	
		Cursor transactions = null;
		
		try{
			String sqlquery 		= "";
			
			Map<String, String> aliases = new HashMap<String, String>();
		
			
			aliases.put("tran_status",  "tnxstatusid");
			aliases.put("tran_type", "tnxtype");
			aliases.put("tran_en_id", "customerid");
			aliases.put("tran_sent", "tnxprocessed");
			aliases.put("tran_date", "tnxdate");
			aliases.put("tran_duedate", "tnxduedate");
			
			
			ReportFilter.SqlQuery sq 		= rf.buildTransactionQuery();
			String where 		= sq.where;
			ArrayList<String> args 		= sq.args;
			String[] whereArgs 	= args.isEmpty() ? null : args.toArray(new String[args.size()]);
			
			String orderby 		= sq.orderBy;
			
			String sort = AppUtils.isNotBlank(orderby) ? " order by " + orderby : "";

			// The customer id is exposed both as customer_id and customerid, and month holds
			// year-month text from strftime so rows can be grouped by month. Estimates always
			// report a balance of 0.
			sqlquery = " select    "
					+ "en.en_name as customer,    "
					+ "en._id as customer_id,    "
					+ "en._id as customerid,    "
					+ "'project' as projtype,    "
					+ "'customer' as entitytype,    "
					+ "strftime('%Y-%m',t.tran_date) as month,    " 
					+ "t.tran_id as tnxtranid,    "
					+ "t.tran_tax1 as tnxtaxamt,    "
					+ "t.tran_date as tnxdate,    "
					+ "t.tran_duedate as tnxduedate,    "
					+ "t.tran_amt as tnxamount,    "
					+ "t.tran_disc as tnxdiscount,    "
					+ "t._id as tnxid,    "
					+ "s.st_name as tnxstatus,    "
					+ "s._id as tnxstatusid,    "
					+ "t.tran_type as tnxtype,    "
					+ "t.tran_memo  as tnxmemo,    "
					+ "t.tran_termsdays as tnxtermdays,    "
					+ "t.tran_billadd as tnxbilladdress,    "
					+ "t.tran_sent as tnxprocessed,    "
					+ "pr._id as projectid,    "
					+ "pr.pr_name as project,    "
					+ "sum(t.tran_amt) as tnxpaid,    "
					+ "(case when t.tran_type in ('estimate')      "
					+ "then 0      "
					+ "else (ROUND(t.tran_amt,2) - sum(ROUND(p.acctt_amt,2) )      "
					+ "end     "
					+ ")    as tnxbalance  "
					+ "from transactions t   "
					+ "left outer join acct_trans lp on lp.acctt_tran = t._id and lp.acctt_type in ('payment')   " 
					+ "left outer join project pr on pr._id = t.tran_proj_id   "
					+ "left outer join status s on s._id = t.tran_status   "
					+ "inner join entity en on en._id =  t.tran_en_id"
					+ (AppUtils.isNotBlank(where) ? ( " where "   + where ) : "")
					+ " group by number "
					+ sort;
					
			transactions = getDatabase2().rawQuery(sqlquery,whereArgs);
			
		} 
		catch(Exception e ){
			e.printStackTrace();
		}
		return transactions;
	}
	
	/**
	 * Lists, as text, each year holding at least one invoice of this company whose status is among
	 * the ids getStatusIds returns for codes 10, 9 and 8, joined with commas into the IN list.
	 */
	public Cursor queryInvoiceYears(long coid){
		
		ArrayList<Long> hasOpenInvoice = getStatusIds(coid, new int[]{10,9,8});
		String openIds 			= AppUtils.joinList(hasOpenInvoice, ",");
		String where 			= " t.tran_co_id = " + coid;
		
			 where 				+= " and t.tran_status in (" + openIds + ") ";
			 where 				+= "  and t.tran_type in ('invoice') ";
		
		String sqlquery 		= " select " 
					              + "\tstrftime('%Y', t.tran_date) as year " 
					              + " from transactions t "  
						 		  + " where " 
						 		  + where
					 			  + " group by year ";
		
		return getDatabase2().rawQuery(sqlquery, null);	
	}
	
	/**
	 * Re-expresses the totals from getTotals as a one-row cursor whose column names match
	 * queryTransactions, so callers can read both the same way; a paid total of 30.5 becomes
	 * "select 30.5 as tnxpaid, ...".
	 */
	public Cursor queryInvoiceTotals(ReportFilter rf, long coId){
		
		Cursor fields = null;
		
		try {
			
			fields 						= getTotals(coId, rf);
			double tnxpaid				= 0;
			double tnxbalance			= 0;			
			double tnxtotal				= 0;				
			double tnxdisc				= 0;				
			
				// If getTotals returns no row, all four totals stay 0 and the one-row cursor still
				// carries zeros.
				if(fields.moveToFirst()) {
					
					// computed column title will be invalid if changes are made in sql
					tnxpaid 		= getDouble(fields, "TOTAL_PAID");
					tnxdisc 		= getDouble(fields, "TOTAL_DISCOUNT");
					tnxtotal		= getDouble(fields, "TOTAL_DUE");				
					tnxbalance		= getDouble(fields, "TOTAL_BALANCE");
				}
				
				String sql = "select " + tnxpaid + " as tnxpaid, " +
						                 tnxtotal + " as tnxamount, " +
						                 tnxdisc + " as tnxdiscount, " +
						                 tnxbalance + " as tnxbalance" ;
				fields = getDatabase2().rawQuery(sql, null);
				
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fields;
	}
	
	/**
	 * In one transaction, inserts the item and then links this company's transaction lines that
	 * have no item id (null, empty or 0) but a title equal to the new item's name; an exception
	 * propagates and both steps roll back.
	 */
	public long insertItem(Company co, ContentValues cv){
		long id; 
		
		try{
			getDatabase2().beginTransaction();
			prepareItem(cv);
			
			String itemName = cv.getAsString("i_name");
			id = getDatabase2().insert("item", null, cv);
			
			// link transaction lines that only carry the item's name to the new item
			cv.clear();
			cv.put("tl_item", id);
			
			getDatabase2().update("tranline", cv, "(tl_item is NULL or tl_item='' or tl_item=0) and tl_title=? and tl_co_id=? ", new String[]{itemName, co.getId() + ""});
					
			getDatabase2().setTransactionSuccessful();
			
		} finally{
			getDatabase2().endTransaction();
		}
		
		return id;
	}
	
	/**
	 * A template whose createdAt is 0 is inserted as new; any other value is used as the row id to
	 * update. Failure leaves the transaction unmarked, so endTransaction also rolls back the
	 * default-clearing step.
	 */
	public boolean savePrintTemplate(long coid, ReportTemplate temp, String rectype){
		 
		boolean success = true;
		
		try{
			
			getDatabase2().beginTransaction();
			long id = temp.getCreatedAt(); 
			
			ContentValues values = new ContentValues();
			values.put("tp_co_id", coid);
			values.put("tp_name", temp.getName());
			values.put("tp_type", "1");
			values.put("tp_text", temp.getHtmlTemplate());
			values.put("tp_data", temp.getJsonText());
			values.put("tp_rectype", rectype);
			values.put("tp_isdefault", temp.isActive() ? 1: 0);
			
			// Runs before the write so any change clearDefaultPrintTemplate makes is part of the
			// same transaction as the save.
			clearDefaultPrintTemplate(coid, values, rectype);
			
			if(id == 0){ // insert
				long newId = getDatabase2().insert("tpl_print", null, values);
				if(newId <= 0) success = false;
			} else {
				 
				values.put("_id", id);
				int rows =  getDatabase2().update("tpl_print", values, "_id=" + id, null);
				if(rows <= 0) success = false;
			}
			
			if(success)
				getDatabase2().setTransactionSuccessful();
			
		} finally{
			getDatabase2().endTransaction();
		}
		
		return success;	 
	}
	
	/**
	 * Runs without a transaction; prepareEntity adjusts the values before the insert, which
	 * returns -1 if SQLite rejects the row.
	 */
	public long insertEntity(Company co, ContentValues cv){
		long id = -1;
		
		prepareEntity(co, cv);
		
		id = getDatabase2().insert("entity", null, cv);
					
		return id;
	}
	
	/**
	 * Returns 0 when no company is flagged default; with several flagged rows, whichever SQLite
	 * returns first wins.
	 */
	public long getDefaultCompanyId(){
		Cursor cursor = getDatabase2().query("company", new String[]{"_id"}, "co_isdefault=1", null, null, null, null);
		long coid = 0;
		if(cursor.moveToFirst())
			coid =  getLong(cursor, "_id");
		cursor.close();
		return coid;
	}
	
	/**
	 * Blank inputs are swapped for a marker so an empty email or phone does not match every entity
	 * whose field is also empty.
	 */
	public Cursor findEntities(long companyId, String email, String phone2, String phone1){
		// blank values are replaced so that they match no row
		String phone2Value 	= AppUtils.isBlank(phone2) ? "--- ---" : phone2;
		String phone1Value 	= AppUtils.isBlank(phone1) ? "--- ---" : phone1;
		String emailValue 	= AppUtils.isBlank(email) ? "--- ---" : email;
		
		return getDatabase2().query("entity", new String[]{"_id", "en_name", "en_email", "en_phone1", "en_phone2", "en_address"},
				"en_co_id=? and  ( en_phone1=? OR en_phone2=? OR en_email=? OR en_name=?  ) ",
				new String[]{"" + companyId, phone1Value, phone2Value, emailValue}, null, null, null);
	}
	
	/**
	 * The projection has no _id column, and the id is concatenated into the selection.
	 */
	public Cursor queryItem(long itemId){ 
		
		return getDatabase2().query("item", new String[]{	"i_availableqty",
																						"i_barcode",
																						"i_retailprice",
																						"i_category",
																						"i_code",
																						"i_name",
																						"i_committedqty",
																						"i_co_id",
																						"i_purchaseprice",
																						"i_description",
																						"i_extid",
																						"i_extid2",
																						"i_exttype",
																						"i_flagged",
																						"i_forsale",
																						"i_initialqty",
																						"i_istaxable",
																						"i_onhand",
																						"i_parentitem",
																						"i_picurl",
																						"i_pricingunit",
																						"i_purchasedesc",
																						"i_poprice",
																						"i_sku",
																						"i_supplier",
																						"i_taxrate",
																						"i_type"
																						
																						}, "_id=" + itemId, null,null,null,null);
		
	}
	
	/**
	 * The image is decoded and re-encoded as JPEG at quality 100, then stored as Base64 text,
	 * whose DEFAULT flag wraps lines. A file that cannot be decoded makes decodeFile return null,
	 * so compress throws before any update.
	 */
	public void saveCompanyLogo(Company co, File file){
		
		String column = "co_logo";
		
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);     
		byte[] b = baos.toByteArray(); 
		String logo = Base64.encodeToString(b, Base64.DEFAULT);
		
		ContentValues cv =  new ContentValues();
		cv.put(column, logo);
		
		getDatabase2().update("company", cv, "_id=" + co.getId(), null);
		
	}
	
	/**
	 * Writes one payment row for the transaction and refreshes its status inside the same SQLite
	 * transaction, so a failure in refreshStatus also discards the payment. The amount is stored
	 * as text from formatAmountPrecise and the date from formatDateTime.
	 */
	public long insertPayment(Company co, long tranId, double amt, Date paymentDate, String method, String memo){
		
		long id = -1;
		
		try{
			getDatabase2().beginTransaction();
			
			getBalanceDue(co,tranId);
			long coid 		= co.getId();
			String type 	= "payment";
			
			ContentValues cbval = new ContentValues();
			cbval.put("acctt_type", type);
			cbval.put("acctt_date", AppUtils.formatDateTime(paymentDate));
			cbval.put("acctt_co", coid);
			cbval.put("acctt_memo", memo);
			cbval.put("acctt_method", method);
			cbval.put("acctt_amt", AppUtils.formatAmountPrecise(amt));
			cbval.put("acctt_tran", tranId);
			
			// prepareAcctEntry runs after the fixed columns are set, so it sees the full entry
			// before the insert.
			prepareAcctEntry(co, cbval);
			
			id = getDatabase2().insert("acct_trans", null, cbval);
			
			refreshStatus(co,  tranId, null);
			
			getDatabase2().setTransactionSuccessful();
		} finally{
			getDatabase2().endTransaction();
		}
		
		return id;
	}
	
	/**
	 * Same joins and sums as queryItemSales but without grouping, so the filtered lines collapse
	 * into one totals row.
	 */
	public Cursor querySalesSummary(long companyId, ReportFilter rf){
		
		ReportFilter.SqlQuery sq 		 = rf.buildTransactionQuery();
		String where 		= sq.where;
		ArrayList<String> args 	= sq.args;
		String[] whereArgs 	= args.isEmpty() ? null : args.toArray(new String[args.size()]);
			
		String query = " select  " +
				       "\tsum(round(tl.tl_grossamt, 2)) as soldamt,  " +
				       "\tsum(tl.tl_qty) as soldqty,  " +
				       "\tavg(tl.tl_rate) as soldrate,  " +
				       "\tsum(round(tl.tl_tax1, 2)) as soldtax,  " +
				       "\tcount(tl.tl_item) as soldcount  " +
				       "from item i " +
				       "\tinner join tranline tl on i._id = tl.tl_item  " +
				       "\tinner join transactions t on tl.tl_parent = t._id  " +
				       "\tleft join entity as e1 on e1._id = t.tran_en_id " +
				       "\tleft join status as s on s._id = t.tran_status  " +
				       "where " + where;
		
		
		return getDatabase2().rawQuery(query, whereArgs);	
	}
	
	/**
	 * Like insertCompany, the values get date stamps before the insert.
	 */
	public long insertNotes(ContentValues vals){
		stampDates(vals);
		return getDatabase2().insert("tpl_notes", null, vals);
	}
	
	/**
	 * Returns null when no entity has this id; otherwise builds a Customer from the row, with
	 * isinactive inverted into the active flag.
	 */
	public Customer loadEntity(long id){
		 
		String where 		= "_id=" + id;
		Customer customer 	= null;
		
		Cursor csr =  getDatabase2().query("entity", 
						new String[]{				
									"en_fname",
									"en_lname", 
									"en_email",
									"en_age",
									"en_refer",
									"en_gender",
									"en_dob",
									"en_phone1",
									"en_phone2",
									"en_phone3",
									"en_text1",
									"en_address",
									"en_parent",
									"en_terms",
									"dc",
									"lu",
									"isinactive",
									"issys"

							}, 
							where, null, null, null, null);
		
						
		
		if(csr.moveToFirst()){
			long 	EnParent			= getLong(csr, "en_parent"); 
			String 	EnFname				= getString2(csr, "en_fname");
			String 	EnLname 			= getString2(csr, "en_lname");
			String 	EnAge 				= getString2(csr, "en_age");
			String 	EnPhone1 			= getString2(csr, "en_phone1");
			String	EnPhone2 			= getString2(csr, "en_phone2");
			String 	EnRefer 			= getString2(csr, "en_refer");
			String 	EnEmail 			= getString2(csr, "en_email");
			String 	EnText1 			= getString2(csr, "en_text1");
			String 	EnGender 			= getString2(csr, "en_gender");
			String 	EnAddress 			= getString2(csr, "en_address");
			Calendar EnDob 				= readDate(csr, "en_dob");
			int 	EnTerms                = getInt(csr, "en_terms");
			// The terms column is read twice, once as a number for setTerms and once as text for
			// setTermsText.
			String  entityType 			= getString2(csr, "en_terms");
			Calendar DateCreated 			= readDate(csr, "dc");
			Calendar LastUpdated 			= readDate(csr, "lu");
			boolean isInactive = getBoolean(csr, "isinactive");
			boolean isSystem = getBoolean(csr, "issys");

		
		
		customer = new Customer(id, EnFname, EnLname);
		customer.setAge( EnAge);
		customer.setEmail( EnEmail);
		customer.setPhone1( EnPhone1);
		customer.setPhone2(  EnPhone2);
		customer.setReferral( EnRefer);
		customer.setDateOfBirth(EnDob);
		customer.setGender(EnGender);
		customer.setText1( EnText1);
		customer.setTerms( EnTerms);
		customer.setTermsText( entityType);
		customer.setParentId( EnParent);
		customer.setAddress( EnAddress);
		customer.setTerms(EnTerms);
		customer.setDateCreated(DateCreated);
		customer.setLastUpdated(LastUpdated);
		customer.setActive( !isInactive);
		customer.setSystem(isSystem);
		}
		
		csr.close();
		return customer;
	}
	
	/**
	 * Inside one SQLite transaction: status is set before the other columns are prepared, the
	 * header is inserted, its new id goes to insertAccountTrans, and only estimates and invoices
	 * get line rows. Any exception rolls back the header, the account entries and the lines
	 * together.
	 */
	public long insertTransaction(Company co, ContentValues cv, ArrayList<ContentValues> trxns){
		long tid =  1;
		
		try{
			
			getDatabase2().beginTransaction();
			Long customerId = cv.getAsLong("tran_en_id");
			String type 	= cv.getAsString("tran_type");
			
			setTranStatus(cv, co); 
			prepareTransaction(co,  cv, true);
			
			tid = getDatabase2().insert("transactions", null, cv);
			
			insertAccountTrans(cv, co.getId(), customerId, tid); 
			
			
			if(isEstimate(type) || isInvoice(type)){
					
				for(ContentValues tline : trxns){
					// Each line is tied to the new header, and its own new row id is written back
					// into the caller's ContentValues.
					tline.put("tl_parent", tid);	
					long id = getDatabase2().insert("tranline", null, tline);
					tline.put("_id", id);
				}				
			}
			
			
			// The header values get their new id before applyStatusChange so that step can refer
			// to the saved row.
			cv.put("_id", tid);
			
			applyStatusChange(co, cv);
			getDatabase2().setTransactionSuccessful();
			
		} finally{
			getDatabase2().endTransaction();
		}
		
		return tid;
	}
	
}
