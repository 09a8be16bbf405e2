/*
 * Provides the SQLite data access for a billing app: customers and their parent/child links in the
 * entity table, sales transactions and their lines, payments in acct_trans, items, projects, note
 * and print templates, report aggregates built from a ReportFilter, and file exports. Every query
 * goes through getDatabase2, which resolves the shared singleton database rather than the instance
 * field. Writes that touch several tables are wrapped in beginTransaction,
 * setTransactionSuccessful and endTransaction, so an exception before the success mark rolls all
 * of them back. Query methods hand open cursors back to the caller, and the deletes read whatever
 * ids they need before removing rows.
 */
package app.data;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obtanor.atworkseries.billing.report.ReportFilter;
import com.obtanor.atworkseries.billing.template.ReportTemplate;
import com.obtanor.atworkseries.data.AppContext;
import com.obtanor.atworkseries.data.Company;
import com.obtanor.atworkseries.data.Customer;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AccountingDatabase implements Serializable {
    /**
     * Within this class only getDatabaseFile reads this field. Every other method uses
     * getDatabase2, so this field can be null while queries still work.
     */
    private SQLiteDatabase database;

    /**
     * Filters are appended to one WHERE suffix in a fixed order: text search, then parentOnly
     * (top-level rows whose en_parent is null or empty), then childOnly (en_parent not null). Last
     * comes the flag check, which keeps only rows with isinactive = 0 when the flag is true.
     * parentOnly and childOnly act whenever they are non-null, whatever their boolean value. A
     * null or false last flag applies no activity filter at all.
     */
    public Cursor queryCustomers(Company company, String searchKey, Boolean parentOnly, Boolean childOnly, Boolean isinactive) {
        String andParent = "";
        String[] params = null;
        // The eight LIKE placeholders must stay matched with the eight copies in params, or the
        // bind count fails. When the key is blank, params stays null and the query runs with no
        // bind arguments.
        if(AppUtils.isNotBlank(searchKey)) {
            andParent += " AND " +
                    "(" +
                    " e.en_fname like ? "
                    + " OR e.en_lname like ? "
                    + " OR e.en_address like ? "
                    + " OR pe.en_fname like ? "
                    + " OR pe.en_lname like ? "
                    + " OR e.en_phone1 like ? "
                    + " OR e.en_phone2 like ? "
                    + " OR e.en_email like ? "
                    + ") ";

            // Wrapping the key in % makes it a substring match; for example "ann" becomes "%ann%",
            // which matches a first name "Joanne". Besides the entity's own names, the search also
            // covers its parent's first and last names.
            String likeSearchKeyStr = "%" + searchKey + "%";
            params = new String[]{likeSearchKeyStr, likeSearchKeyStr, likeSearchKeyStr, likeSearchKeyStr
                                        , likeSearchKeyStr, likeSearchKeyStr, likeSearchKeyStr, likeSearchKeyStr};
        }

        if(parentOnly != null) {
            andParent += " AND (e.en_parent is NULL OR e.en_parent='') ";
        }

        if(childOnly != null) {
            andParent += " AND (e.en_parent is NOT NULL) ";
        }

        if(isinactive != null && isinactive) {
            andParent += " AND (e.isinactive= 0) ";
        }

        // IMPORTANT
        // field statements in the code below have to have a table alias, otherwise the field name is not unique
        // in the given projection


        Cursor c = getDatabase2().query("entity e"
                                        + " LEFT OUTER JOIN entity pe on pe._id = e.en_parent"
                                        , new String[]{"e._id", "e.en_address", "e.en_age", "e.en_dob", "e.en_co_id", "e.en_email", "e.en_fname",
                                                "e.en_parent", "e.en_gender", "e.en_lname", "e.en_phone1", "e.en_phone2", "e.en_phone3", "e.en_refer",
                                                "e.en_terms", "e.en_text1", "e.en_text2", "e.en_text3", "e.en_text4", "e.en_text5", "e.isinactive"

                                                , "pe.en_address as PARENTen_address", "pe.en_age as PARENTen_age", "pe.en_dob as PARENTen_dob",
                                                "pe.en_co_id as PARENTen_co_id", "pe.en_email as PARENTen_email", "pe.en_fname as PARENTen_fname",
                                                "pe.en_parent as PARENTen_parent", "pe.en_gender as PARENTen_gender", "pe.en_lname as PARENTen_lname",
                                                "pe.en_phone1 as PARENTen_phone1", "pe.en_phone2 as PARENTen_phone2", "pe.en_phone3 as PARENTen_phone3",
                                                "pe.en_refer as PARENTen_refer", "pe.en_text1 as PARENTen_text1", "pe.en_text2 as PARENTen_text2",
                                                "pe.en_text3 as PARENTen_text3", "pe.en_text4 as PARENTen_text4", "pe.en_text5 as PARENTen_text5",
                                                "pe.isinactive as PARENTisinactive",
                                                "e.cby as ENTITY_CREATEDBY", "e.dc as ENTITY_DATECREATED", "e.lu as ENTITY_LASTUPDATED", "e.uby as ENTITY_LASTUPDATEDBY"
                                                , " (case when e.en_parent<>'' then (pe.en_fname || ' ' || pe.en_lname) "
                                                + "else (e.en_fname || ' ' || e.en_lname) end)  as parentsort, "
                                                + " (case when e.en_parent is null then ('1'||e.en_fname || ' ' || e.en_lname) "
                                                + "else (e.en_fname || ' ' || e.en_lname) end) as childsort "}
                                        , "e.en_co_id=" + company.getId() + andParent, params,
                                        null, null, "parentsort || childsort asc");
        return c;
    }

    /**
     * A missing or null _id is treated as 0, which routes to insertTransaction; any other id
     * updates that row through populateTransaction. The returned value is the new row id after an
     * insert, or the given id after an update. The surrounding transaction rolls back partial
     * writes if either call throws.
     */
    public long saveEntity(Company company, ContentValues values, Customer customer) {
        long entityId = 0;

        try
        {
            getDatabase2().beginTransaction();

            Long ent_id = values.getAsLong("_id");
            if(ent_id == null) {
                ent_id = 0L;
            }
            entityId = ent_id;

            if(entityId==0) {
                entityId = insertTransaction(company, customer, values);
            } else {
                populateTransaction(company, entityId, values, customer);
            }

            getDatabase2().setTransactionSuccessful();
        }
        finally
        {
            getDatabase2().endTransaction();
        }

        return entityId;
    }

    /**
     * Passes null for both parent filters, so parents and children are both returned. onlyActive
     * becomes the flag that limits rows to isinactive = 0.
     */
    public Cursor searchCustomers(Company company, String searchKey, boolean onlyActive) {
        return queryCustomers(company, searchKey, null, null, onlyActive);
    }

    /**
     * The localized default-category label is stored as an empty string, so it is mapped to ""
     * before matching tn_cat. A blank tn_type6 removes every type in that category; a non-blank
     * one limits the delete to that type. Returns true only when at least one row was removed.
     */
    public boolean deleteTemplateNotesByCategory(long companyId, String tn_type6, String tn_cat6) {
        String where = "tn_co_id" + "=" +companyId;
        if(tn_cat6.equals(getContext().getString(R.string.template_category_default))) {
            tn_cat6 = "";
        }
        ArrayList<String> whereArgs = new ArrayList<>();
        where += " and tn_cat=?";
        whereArgs.add(tn_cat6);

        if(!AppUtils.isBlank(tn_type6)) {
            where += " and tn_type=?";
            whereArgs.add(tn_type6);
        }

        int result = getDatabase2().delete("tpl_notes", where, whereArgs.toArray(new String[whereArgs.size()]));
        return result > 0;
    }

    /**
     * values first passes through stampDates, so whatever that call adds is written in the same
     * update. Returns false when no row has this id.
     */
    public boolean updateTransaction(long id, ContentValues values) {
        stampDates(values);

        int count = getDatabase2().update("transactions", values, "_id" + "=" + id, null);

        return count > 0;
    }

    /**
     * Child ids are collected into a comma list, for example "7,9", before the transaction starts.
     * That list is needed later to delete the children's projects.
     */
    public boolean deleteEntity(long id) {
        Cursor c = queryChildEntities(id);
        boolean rc = false;

        String childIds = "";
        if(c.moveToFirst()) {
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);

                long currentId = getLong(c, "_id");
                if(childIds.isEmpty()) {
                    childIds = String.valueOf(currentId);
                } else {
                    childIds += "," + String.valueOf(currentId);
                }
            }
        }

        try
        {
            getDatabase2().beginTransaction();

            // Accounting rows are removed first, by entity on acct_trans and by acctt_ent_id on
            // acct.
            String deleteAcctTrans = "delete from acct_trans where acctt_entity = " +id;
            getDatabase2().execSQL(deleteAcctTrans);

            String deleteAcctTransExtra = "delete from acct where acctt_ent_id = " +id;
            getDatabase2().execSQL(deleteAcctTransExtra);

            String deleteTransTranLines = "select _id from transactions where tran_en_id="+id;
            // Lines are deleted through a subquery on transactions, so this must run before the
            // transactions delete below. Run afterwards, the subquery would find no parents and
            // the lines would remain.
            String deleteTranLines = "delete from tranline where tl_parent in ("+deleteTransTranLines+") ";
            getDatabase2().execSQL(deleteTranLines);

            String deleteTransactions = "delete from transactions where tran_en_id="+id;
            getDatabase2().execSQL(deleteTransactions);

            if(!childIds.isEmpty()) {
                getDatabase2().delete("project", "pr_entity_id" + " in ("+childIds+")", null);
            }

            getDatabase2().delete("project", "pr_entity_id"+"="+id, null);

            // finally delete entity
            String where = "_id"+"="+id;
            getDatabase2().delete("entity", where, null);
            // Children are matched only by en_parent; their own transactions and accounting rows
            // are not removed here. Only their projects are removed, by the earlier childIds
            // delete.
            getDatabase2().delete("entity", "en_parent"+"="+id, null);

            getDatabase2().setTransactionSuccessful();
            // Any exception inside the try skips setTransactionSuccessful, so endTransaction rolls
            // everything back and the method returns false.
            rc = true;
        }
        catch(Exception e) 
        {

        }
        finally
        {
            getDatabase2().endTransaction();
        }

        return rc;
    }

    public SQLiteDatabase getDatabase2() {
        return AccountingDatabase.getInstance().getDatabase();
    }

    /**
     * Only _id, a null co_logo and the stampDates values are written, so the update clears the
     * logo and does not touch any other Company field.
     */
    public boolean updateCompany(Company company) {
        ContentValues values = new ContentValues();
        values.put("_id", company.getId());
        values.putNull("co_logo");

        stampDates(values);

        int result = getDatabase2().update("company", values, "_id"+"="+company.getId(), null);
        return result > 0;
    }

    /**
     * The item delete and the line update share one transaction, so lines never keep pointing at
     * an item id that was removed. Lines are reset to tl_item 0 even when no item row matched. The
     * return value reflects only the item delete.
     */
    public boolean deleteItem(Company company, long toDeleteId) {
        int deleted = 0;
        try
        {
            getDatabase2().beginTransaction();

            String where = "_id" + "=" + toDeleteId;
            deleted = getDatabase2().delete("item", where, null);

            // update transaction lines that have this item, so they no longer reference it
            ContentValues values = new ContentValues();
            values.put("tl_item", 0);
            getDatabase2().update("tranline", values,
                    "tl_item" + "=?", new String[]{"" + toDeleteId});

            getDatabase2().setTransactionSuccessful();
        }
        finally
        {
            getDatabase2().endTransaction();
        }

        return deleted > 0;
    }

    /**
     * Builds the file from this instance's own database path, so it returns null when that field
     * is unset, even though getDatabase2 may still reach an open database.
     */
    public File getDatabaseFile() {
        File f = null;
        if(database != null) {
            f = new File(database.getPath());
        }
        return f;
    }

    /**
     * The parent transaction id is read from the line before the line is deleted, because it
     * cannot be read once the row is gone. Totals and status are recomputed only after a
     * successful delete. If no line matched, the transaction ends without success and nothing is
     * committed.
     */
    public boolean deleteTransactionLine(long lineId, final String tran_type, Company company) {
        boolean rc = false;

        try
        {
            getDatabase2().beginTransaction();

            long tranId = -1L;

            Cursor cLines = queryLineItems(lineId);
            if(cLines.moveToFirst()) {
                tranId = getLong(cLines, "tl_parent");

                String where = "_id"+"="+lineId;
                int deleted = getDatabase2().delete("tranline", where, null);
                if(deleted > 0) {
                    isInvoice(tran_type);
                    rc = true;
                }
            }

            if(rc) {
                recomputeTotals(company, tranId);

                refreshStatus(company, tranId, null);

                getDatabase2().setTransactionSuccessful();
            }
        }
        finally
        {
            getDatabase2().endTransaction();
        }

        return rc;
    }

    public boolean deletePayment(Company company, long acctId) {
        boolean result = false;

        try
        {
            getDatabase2().beginTransaction();

            // The linked transaction id is captured before the payment row is deleted. If the
            // payment is not found, invoiceId stays 0 and refreshStatus receives 0.
            final Cursor cPayment = queryAccountTrans(acctId);
            long invoiceId = 0L;
            if(cPayment.moveToFirst()) {
                invoiceId = getLong(cPayment, "acctt_tran");
            }
            cPayment.close();

            getDatabase2().delete("acct_trans", "_id" + "=" + acctId, null);

            refreshStatus(company, invoiceId, null);

            getDatabase2().setTransactionSuccessful();
        }
        finally
        {
            getDatabase2().endTransaction();
        }

        return result;
    }

    /**
     * Starts from the built default. If a stored entity for this company has issys = 1, the first
     * such row is loaded instead.
     */
    public Customer getSystemEntity(Company company) {
        Customer sysEntity = Customer.createDefault(getContext(), company);

        // use the persisted system entity, if any, instead of the default system entity
        String[] projection2 = new String[] {"_id"};

        String selection = "en_co_id" + "=? and " +"issys"+"=?";
        String[] selectionArgs = { "" + company.getId(), "1"};

        Cursor cEnt = getDatabase2().query("entity", projection2, selection, selectionArgs, null, null, null);
        if(cEnt.moveToFirst()) {
            sysEntity = loadEntity(getLong(cEnt, "_id"));
        }
        cEnt.close();

        return sysEntity;
    }

    /**
     * Renames a category across every note of the company that currently has the old value.
     * Returns false when nothing matched.
     */
    public boolean updateTemplateNoteCategory(long companyId, String tn_cat, String newValue) {
        ContentValues values = new ContentValues();
        values.put("tn_cat", newValue);

        stampDates(values);

        String where = "tn_co_id" + "=" + companyId+" and " + "tn_cat" + "=?";
        int count = getDatabase2().update("tpl_notes", values, where, new String[]{String.valueOf(tn_cat)});
        return count > 0;
    }

    /**
     * Selects the row flagged tp_isdefault = 1 for the company and rectype. Choosing between
     * several matches, or handling none, is left to readPrintTemplate.
     */
    public ReportTemplate getDefaultPrintTemplate(long companyId, String rectype) {
        ReportTemplate printTemplate = null;
        String[] projection2 = new String[]{"_id", "tp_name", "tp_isdefault", "tp_type", "tp_co_id", "tp_data",
                "tp_text", "tp_data_o", "tp_text_o", "tp_sref", "tp_spath", "lu"};

        String selection = "tp_co_id" + "=? and " + "tp_isdefault" + "=1 and " + "tp_rectype" + "=?";
        String[] selectionArgs = { "" +companyId, rectype };

        Cursor c = getDatabase2().query("tpl_print", projection2, selection, selectionArgs, null, null, null);
        printTemplate = readPrintTemplate(c);
        return printTemplate;
    }

    /**
     * Computes the earliest and latest dates of invoices and cash sales, leaving out transactions
     * whose status is in the excluded list. Index 0 holds the minimum and index 1 the maximum. A
     * slot stays null when readDate returns null for it.
     */
    public Date[] getTransactionDateRange(long companyId) {
        String statusIdsIncluded = AppUtils
                .joinList(getStatusIds(companyId, new
                        int[]{6, 5}), ",");

        Date[] dateRange = new Date[2];

        // The excluded status ids are joined straight into the SQL text, while the company id is
        // bound as an argument.
        String sqlstmt = " select "
                + "  max(t.tran_date) as max, "
                + " min(t.tran_date) as min "
                + " from transactions t "
                + " where "
                + "  \tt.tran_co_id = ? and "
                + " \tt.tran_type in ('invoice', 'cashsale') and "
                + "   t.tran_status not in ("+statusIdsIncluded+") ";

        String[] sqlargs = new String[] {companyId + ""};

        Cursor c = getDatabase2().rawQuery(sqlstmt, sqlargs);

        if(c.moveToFirst()) {
            Calendar min = readDate(c, "min");
            Calendar max = readDate(c, "max");
            if(min != null) {
                dateRange[0] = min.getTime();
            }
            if(max != null) {
                dateRange[1] = max.getTime();
            }
        }

        c.close();

        return dateRange;
    }

    public boolean deleteTemplateNote(long id) {
        int result = getDatabase2().delete("tpl_notes", "_id" + "=" + id, null);
        return result > 0;
    }

    /**
     * Produces one row per customer with the transaction count, total amount and total of both
     * taxes. Each value is rounded to 2 places before summing. The WHERE text and its arguments
     * come from the filter, and a filter with no arguments binds null.
     */
    public Cursor queryCustomerSalesReport(long companyId, ReportFilter filter) {
        ReportFilter.SqlQuery sql = filter.buildQuery();
        String whereClause = sql.where;
        ArrayList<String> argsList = sql.args;
        String[] whereArgs = null;
        if (!argsList.isEmpty()){
            whereArgs = argsList.toArray(new String[argsList.size()]);
        }

        String sqlstmt = " select "
                + "\tt.tran_en_id as customerId, "
                + "\te1.en_name as customer, "
                + "\tcount(t._id) as totalcount, "
                + "\tsum( round(t.tran_amt, 2) ) as totalamt, "
                + "\tsum( round(t.tran_tax1, 2) ) + sum(round(t.tran_tax2, 2) ) as totaltax "
                + " from transactions t "
                + "\tinner join entity as e1 on e1._id = t.tran_en_id "
                + "\tleft join status as s on s._id = t.tran_status "
                + " where "
                + whereClause
                + " group by t.tran_en_id ";

        String orderBy = sql.orderBy;
        // An empty or blank orderBy falls back to the highest total amount first.
        if(orderBy == null || orderBy.trim().equals("")) {
            sqlstmt += " order by totalamt desc";
        }

        // Sorting by customer name goes through LOWER, so names compare without regard to case;
        // for example "adams" sorts before "Baker".
        if(sql.orderBy.contains("customer")) {
            sqlstmt += " order by "+sql.orderBy.replace("customer", "LOWER(customer)");
        }

        if(sql.orderBy.contains("totalamt")
                || sql.orderBy.contains("totaltax")
                || sql.orderBy.contains("totalcount")
                ) {
            sqlstmt += " order by "+sql.orderBy;
        }

        Cursor c = getDatabase2().rawQuery(sqlstmt, whereArgs);
        return c;
    }

    /**
     * Reads the type and number from the row before deleting anything. Invoices also have their
     * payment rows removed, then lines and accounting rows follow. The transaction row itself is
     * deleted last.
     */
    public boolean deleteTransaction(Company company, long transactionId) {
        boolean rc = false;
        try
        {
            getDatabase2().beginTransaction();

            String querySt = "_id"+"="+transactionId;
            Cursor c = queryTransactionDetail(transactionId);

            if(c.moveToFirst()) {
                String tran_type = getString2(c, "tran_type");

                //Delete Payment data info if record is an invoice
                if(isInvoice(tran_type)) {
                    deleteAcctTransRows(transactionId);
                }

                long tran_no = getLong(c, "tran_no");
                deleteTranLines(transactionId, tran_type);

                deleteAcctTrans(transactionId);

                // reset company next number values
                long nn = company.getNextNumber(tran_type);
                // Only the most recently issued number is handed back. For example, if the next
                // number is 42 and the deleted transaction is 42, the preference is saved as "41",
                // under "nni" for an invoice or "nne" for an estimate.
                if(tran_no == nn) {
                    String entry = isInvoice(tran_type) ? "nni" : "";
                    entry = isEstimate(tran_type) ? "nne" : entry;

                    long newNumber = (nn - 1);

                    savePref(company.getId(), entry, "" + newNumber);
                }

                // make copy of old transaction values before deleting,
                // used to update the status of linked records afterwards
                ContentValues oldValues = new ContentValues();
                oldValues.put("_id",
                        c.getLong(c.getColumnIndex("_id")));

                oldValues.put("tran_type",
                        c.getString(c.getColumnIndex("tran_type")));

                oldValues.put("tran_linkid",
                        c.getLong(c.getColumnIndex("tran_linkid")));

                oldValues.put("tran_linktype",
                        c.getString(c.getColumnIndex("tran_linktype")));

                oldValues.put("tran_amt",
                        c.getDouble(c.getColumnIndex("tran_amt")));

                getDatabase2().delete("transactions", querySt, null);

                rc = true;

                // applyStatusChange runs on the copied values inside the same transaction, so
                // linked records update or roll back together with the delete.
                applyStatusChange(company, oldValues);

                getDatabase2().setTransactionSuccessful();
            }
        }
        finally
        {
            getDatabase2().endTransaction();
        }

        return rc;
    }

    /**
     * The payment type is tested in the join condition, not the WHERE clause. That keeps
     * transactions with no payments in the grouping, where their payment sum is null.
     */
    public Cursor queryCustomerPaymentsReport(long companyId, ReportFilter filter) {
        ReportFilter.SqlQuery sql = filter.buildQuery();
        String whereClause = sql.where;
        ArrayList<String> argsList = sql.args;
        String[] whereArgs = null;
        if (!argsList.isEmpty()){
            whereArgs = argsList.toArray(new String[argsList.size()]);
        }

        String sqlstmt = " select "
                + "\tt.tran_en_id as customerId, "
                + "\te1.en_name as customer, "
                + "\tsum(round(p.acctt_amt, 2)) as totalpayment  "
                + "from transactions t "
                + "\tleft outer join acct_trans p on p.acctt_tran = t._id"
                + " and p.acctt_type in ('payment') "
                + "\tinner join entity as e1 on e1._id = t.tran_en_id "
                + "\tleft join status as s on s._id = t.tran_status "
                + " where "
                + whereClause
                + " group by t.tran_en_id ";

        // Sorting is applied only when the filter's orderBy mentions totalpayment, and it is
        // always ascending by totalpayment.
        if (sql.orderBy.contains("totalpayment")) {
            sqlstmt += " order by totalpayment";
        }

        Cursor c = getDatabase2().rawQuery(sqlstmt, whereArgs);
        return c;
    }

    /**
     * Project figures are computed only when projectId is given and otherwise stay 0. totalSold
     * sums every transaction of the entity, and totalPaid sums that entity's payment rows in
     * acct_trans.
     */
    public AppContext getBalanceSummary(Company company, Long entityId, Long projectId) {
        AppContext model;

        int decimalsToRetain = company.getDecimals();
        double totalSold = 0;
        double totalPaid = 0;
        double projectPaid = 0;
        double projectTotal = 0;

        if(projectId != null) {
            // amount paid on this project
            String[] columns = {" sum(acctt_amt) as PAIDAMT "};
            String tables = "acct_trans" + " p "
                    + " inner join "
                    + "transactions t on t._id=p.acctt_tran"
                    + " inner join "
                    + "project pr on pr._id=t.tran_proj_id";

            String where = "tran_proj_id" + "=? and "
                    + "acctt_type" + " in (?)";

            String[] whereArgs = {projectId + "", "payment"};

            Cursor pc = getDatabase2().query(tables, columns, where, whereArgs, null, null, null);

            if(pc.moveToFirst()) {
                projectPaid = AccountingDatabase.getDouble(pc, "PAIDAMT");
            }

            // total amount on this project
            String[] columns1 = {" sum(tran_amt) as TOTALAMT "};
            String tables1 = "transactions";

            String where1 = "tran_proj_id" + "=" + projectId;

            Cursor c1 = getDatabase2().query(tables1, columns1, where1, null, null, null, null);

            if(c1.moveToFirst()) {
                projectTotal = AccountingDatabase.getDouble(c1, "TOTALAMT");
            }
        }

        // get total sold amount up to this point
        String[] columns2 = {" sum(tran_amt) as TOTALSOLD "};

        String selection2 = "tran_en_id" + "=" + entityId;
        Cursor c2 = getDatabase2().query("transactions"
                + " t "
                + " inner join "
                + "entity e on e._id=t.tran_en_id"
                , columns2, selection2, null, null, null, null);

        if(c2.moveToFirst()) {
            totalSold = AccountingDatabase.getDouble(c2, "TOTALSOLD");
        }

        // get amount paid up to this point
        String[] columns = {" sum(acctt_amt) as TOTALPAID "};
        String tables = "acct_trans" + " p "
                + " inner join "
                + "entity e on e._id=p.acctt_entity";
        String selection = "acctt_entity" + "=? and "
                + "acctt_type" + " in (?)";
        String[] selectionArgs = {entityId + "", "payment"};

        Cursor c = getDatabase2().query(tables, columns, selection, selectionArgs, null, null, null);

        if(c.moveToFirst()) {
            totalPaid = AccountingDatabase.getDouble(c, "TOTALPAID");
        }

        BigDecimal paymentsBD = new BigDecimal(projectTotal);
        BigDecimal modifierApplied2BD = new BigDecimal(projectPaid);
        BigDecimal pre = paymentsBD.subtract(modifierApplied2BD);
        pre.setScale(decimalsToRetain, BigDecimal.ROUND_HALF_EVEN);
        pre.doubleValue();

        // amountPaid is built from 0.0, so pay_amt passed to the model is always 0.
        BigDecimal amountPaid = new BigDecimal(0.0);
        pre.setScale(decimalsToRetain, BigDecimal.ROUND_HALF_EVEN);
        double pay_amt = amountPaid.doubleValue();

        // create and return model
        model = new AppContext(decimalsToRetain, projectTotal, projectPaid
                , totalSold, totalPaid, pay_amt);

        return model;
    }

    /**
     * Returns a single aggregate row for everything the filter matches. Rounding happens per row
     * before summing; for example, two amounts of 10.004 sum to 20.00 here, whereas rounding their
     * total would give 20.01.
     */
    public Cursor queryTotalsReport(long companyId, ReportFilter filter) {
        ReportFilter.SqlQuery sql = filter.buildQuery();
        String whereClause = sql.where;
        ArrayList<String> argsList = sql.args;
        String[] whereArgs = null;
        if (!argsList.isEmpty()){
            whereArgs = argsList.toArray(new String[argsList.size()]);
        }

        String sqlstmt = " select "
                + "\tcount(t._id) as totalcount, "
                + "\tsum( round(t.tran_amt, 2) ) as totalamt, "
                + "\tsum( round(t.tran_tax1, 2) ) + sum( round(t.tran_tax2, 2) ) as totaltax "
                + " from transactions t "
                + "\tinner join entity as e1 on e1._id = t.tran_en_id "
                + "\tleft join status as s on s._id = t.tran_status "
                + " where "
                + whereClause;

        Cursor c = getDatabase2().rawQuery(sqlstmt, whereArgs);
        return c;
    }

    /**
     * Copies the open database file into folder. The name is "V5" plus "-" and the trimmed,
     * upper-cased serial when one is given; for example " abc " gives "V5-ABC", and a blank serial
     * gives "V5". If opening the source fails, dst stays null. If a later step fails, the File is
     * still returned.
     */
    public File exportBackup(File folder, String companysn) {
        File sd = folder;
        File dst = null;

        try {
            String currentDBPath = getDatabase2().getPath();
            File currentDB = new File(currentDBPath);
            FileInputStream is = new FileInputStream(currentDB);
            String sn = AppUtils.trimOrEmpty(companysn);

            String backupDBOrig = "V5";
            String backupDB = backupDBOrig + (AppUtils.isNotBlank(sn) ? "-" + sn.toUpperCase() : sn);

            dst = new File(sd, backupDB);
            dst.createNewFile();

            // do copy
            AppUtils.copyStreamToFile(is, dst);
        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return dst;
    }

    /**
     * Produces one row with the payment sum across all transactions the filter matches. It uses
     * the same payment join as the per-customer payments report.
     */
    public Cursor queryPaymentTotalsReport(long companyId, ReportFilter filter) {
        ReportFilter.SqlQuery sql = filter.buildQuery();
        String whereClause = sql.where;
        ArrayList<String> argsList = sql.args;
        String[] whereArgs = null;
        if (!argsList.isEmpty()){
            whereArgs = argsList.toArray(new String[argsList.size()]);
        }

        String sqlstmt = " select "
                + "\tsum(round(p.acctt_amt, 2)) as totalpayment  "
                + "from transactions t "
                + "\tleft outer join acct_trans p on p.acctt_tran = t._id"
                + " and p.acctt_type in ('payment') "
                + "\tinner join entity as e1 on e1._id = t.tran_en_id "
                + "\tleft join status as s on s._id = t.tran_status "
                + " where "
                + whereClause;

        Cursor c = getDatabase2().rawQuery(sqlstmt, whereArgs);
        return c;
    }

    /**
     * Every header and value is wrapped in quotes and followed by a comma, including the last
     * column, so each line ends with a trailing comma.
     */
    public File exportCustomersCsv(Company company) {
        ArrayList<String> headings = new ArrayList<>();

        headings.add("ID");
        headings.add("FIRSTNAME");
        headings.add("LASTNAME");
        headings.add("EMAIL");
        headings.add("ADDRESS");
        headings.add("PHONE");
        headings.add("TERMS");

        StringBuffer sb = new StringBuffer();

        for (String hd : headings) {
            sb.append("\"").append(hd).append("\"").append(",");
        }

        // add a new line
        sb.append("\n");

        // A blank search key with true lists only customers whose isinactive is 0, parents and
        // children alike, in the queryCustomers sort order.
        Cursor c = searchCustomers(company, "", true);

        for(int i=0; i<c.getCount(); i++) {
            c.moveToPosition(i);
            String en_id = AppUtils.trimOrEmpty(getString2(c, "_id"));
            String first_name = AppUtils.trimOrEmpty(getString2(c, "en_fname"));
            String last_name = AppUtils.trimOrEmpty(getString2(c, "en_lname"));
            String email = AppUtils.trimOrEmpty(getString2(c, "en_email"));
            String address = AppUtils.trimOrEmpty(getString2(c, "en_address"));
            String phone = AppUtils.trimOrEmpty(getString2(c, "en_phone1"));
            double terms = getDouble(c, "en_terms");

            // Walking the headings list keeps each row's columns in the same order as the header,
            // so reordering headings reorders both. A heading with no matching branch is skipped
            // entirely.
            for (String cl : headings) {
                if (cl.equals("ID")) {
                    sb.append("\"");
                    sb.append(en_id);
                } else if (cl.equals("FIRSTNAME")) {
                    sb.append("\"");
                    sb.append(first_name);
                } else if (cl.equals("LASTNAME")) {
                    sb.append("\"");
                    sb.append(last_name);
                } else if (cl.equals("EMAIL")) {
                    sb.append("\"");
                    sb.append(email);
                } else if (cl.equals("ADDRESS")) {
                    sb.append("\"");
                    sb.append(address);
                } else if (cl.equals("PHONE")) {
                    sb.append("\"");
                    sb.append(phone);
                } else if (cl.equals("TERMS")) {
                    sb.append("\"");
                    // terms is appended as a double, so 30 days is written as "30.0".
                    sb.append(terms);
                } else {
                    continue;
                }

                sb.append("\"").append(",");
            }

            sb.append("\n");
        }

        // create locally

        SimpleDateFormat sdfFilename = new SimpleDateFormat("yyyyMMdd-HHmm");

        StringBuffer sbFileName = new StringBuffer();
        sbFileName.append("EXPORT_CUSTOMERS");
        sbFileName.append("_").append(sdfFilename.format(new Date()));
        sbFileName.append(".csv");

        File parentFolder = AppUtils.getExportDir(getContext());

        File csvFile = AppUtils.writeTextFile(parentFolder, sbFileName.toString(), sb.toString());

        return csvFile;
    }

}
