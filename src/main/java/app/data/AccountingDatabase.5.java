/*
 * Builds the SQLite queries behind the invoicing app's reports, search lists, note templates,
 * document numbering and contact import, and returns their results as cursors or objects. Most
 * report methods share one pattern: a WHERE clause for one company and its invoices, status codes
 * expanded by statusPlaceholders into bound arguments, and sums rounded to two decimals and
 * grouped by year, quarter, month or day. Aging reports take their WHERE clause, arguments and
 * ordering from a ReportFilter. nextNumber and importContact write through helpers on the same
 * class, and the payment-method list reads string resources through the static app helper, which
 * must be set before it is called.
 */
package app.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import com.obtanor.atworkseries.billing.report.ReportFilter;
import com.obtanor.atworkseries.data.Company;
import com.obtanor.atworkseries.data.TemplateNote;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.utils.DateRange;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Wraps the app's SQLite database for the report, lookup and import queries. Every query goes
 * through getDatabase2(), and the caller owns and must close each returned Cursor.
 */
public class AccountingDatabase implements Serializable {

    /**
     * Database handle kept on the instance; the queries shown reach the database through
     * getDatabase2() instead.
     */
    private SQLiteDatabase database;
    /**
     * Shared helper whose context supplies string resources; it is static, so every instance uses
     * the same one.
     */
    private static AppDatabaseHelper app;

    /**
     * Sums each invoice's payment rows per year and quarter. The left outer join keeps invoices
     * with no payments, whose null amounts SUM skips. A month of 5 falls in 4..6 and gives quarter
     * 2.
     */
    public Cursor getPaymentsByQuarter(String year, long j, String statusCodes){
        ArrayList<String> args = new ArrayList<String>();
        String q = " t.tran_co_id = " + j;
        // The status placeholders bind their arguments first, so args already holds the status
        // codes before the optional year argument is appended below, matching the order of the '?'
        // marks in the SQL.
        q += " and t.tran_status in (" + statusPlaceholders(statusCodes, args) + ") ";
        q += "  and t.tran_type in ('invoice') ";


        String zselect = ""
                + " select "
                + "\tsum( round(p.acctt_amt, " + 2 + ")" + " ) as totalpayment, "
                + "\tstrftime('%Y', t.tran_date) as year,  "
                + "\t(case "
                + "\t\tWHEN cast(strftime('%m', t.tran_date) as integer) BETWEEN 1 and 3 then 1 "
                + "\t\tWHEN cast(strftime('%m', t.tran_date) as integer) BETWEEN 4 and 6 THEN 2 "
                + "\t\tWHEN cast(strftime('%m', t.tran_date) as integer) BETWEEN 7 and 9 THEN 3 "
                + "\t\tWHEN cast(strftime('%m', t.tran_date) as integer) BETWEEN 10 and 12 THEN 4 END) as quarter  "
                + "from transactions t "
                + "\tleft outer join acct_trans p on p.acctt_tran = t._id "
                + " and p.acctt_type in ('payment') "
                + " where " + q + " group by year, quarter "

                + ((year != null) ? (""
                + ((AppUtils.isBlank(""))? " having " : " and ")
                + " cast(year as integer)=? ")
                : "")
                ;
        // The year is compared as an integer in the HAVING clause, so "2023" and "02023" both
        // match year 2023.
        if (year != null) {
            args.add(year);
        }

        return this.getDatabase2().rawQuery(zselect, args.toArray(new String[args.size()]));

    }

    /**
     * Returns the latest line rates used for an item, newest invoice date first. Grouping by
     * tl_rate gives at most one row per distinct rate, and LIMIT caps the result at 10 rows.
     */
    public Cursor getRecentItemLines(long itemId){

        return this.getDatabase2().query("tranline tl inner join transactions t on t._id = tl.tl_parent",
                new String[]{"tl._id", "tl_rate","tran_date"},"tl_item=" + itemId, null, "tl_rate", null,
                "tran_date desc LIMIT 10 ");
    }

    /**
     * Per-quarter invoice count, amount, tax (tax1 plus tax2), cost and gross profit (amount minus
     * cost), each rounded to 2 decimals before summing. The result is sorted by quarter ascending,
     * and an optional year narrows it to a single year.
     */
    public Cursor getQuarterlySummary(String year, long j, String statusCodes){

        ArrayList<String> args = new ArrayList<String>();
        String q = " t.tran_co_id = " + j;
        q += " and t.tran_status in (" + statusPlaceholders(statusCodes, args) + ") ";
        q += "  and t.tran_type in ('invoice') ";

        String zselect = ""
                + " select "
                + "\tcount(t._id) as totalcount, "
                + "\tsum( round(t.tran_amt, " + 2 + ")" + " ) as totalamt, "
                + "\tsum( round(t.tran_tax1, " + 2 + ")" + " ) + sum(round(t.tran_tax2, " + 2 + ")) as totaltax, "
                + "\tsum( round(t.tran_amt, " + 2 + ")" + " ) - sum(round(t.tran_cost, " + 2 + ")) as grossprofit, "
                + "\tsum( round(t.tran_cost," + 2 + ")" + ") as totalcost, "
                + "\tstrftime('%Y', t.tran_date) as year,  "
                + "\t(case "
                + "\t\tWHEN cast(strftime('%m', t.tran_date) as integer) BETWEEN 1 and 3 then 1 "
                + "\t\tWHEN cast(strftime('%m', t.tran_date) as integer) BETWEEN 4 and 6 THEN 2 "
                + "\t\tWHEN cast(strftime('%m', t.tran_date) as integer) BETWEEN 7 and 9 THEN 3 "
                + "\t\tWHEN cast(strftime('%m', t.tran_date) as integer) BETWEEN 10 and 12 THEN 4 END) as quarter, "
                + "\t\tstrftime('%m', t.tran_date) as month, "
                + "\t\tstrftime('%W', t.tran_date) as week, "
                + "\t\tstrftime('%d', t.tran_date) as day  "
                + "from transactions t "

                + " where " + q + " group by year, quarter "

                + ((year != null) ? (""
                + ((AppUtils.isBlank(""))? " having " : " and ")
                + " cast(year as integer)=? ")
                : "")
                ;
        if (year != null) {
            args.add(year);
        }
        // ORDER BY is appended after the optional HAVING clause, because SQL requires it to come
        // last.
        zselect += " order by quarter asc ";
        return getDatabase2().rawQuery(zselect, args.toArray(new String[args.size()]));
    }

    /**
     * Lists a company's items, sorted by category and then name. A non-blank search matches name,
     * category or description. The items of all companies are never mixed, since the company
     * filter is always present.
     */
    public Cursor searchItems(long companyId, String search, boolean searchStartsWithLetter){
        String where = "";

        where += "i_co_id="+companyId + " ";
        String[] selectionArgs = null;
        if(AppUtils.isNotBlank(search)){
            selectionArgs = new String[3];
            where += " AND ( ";
            where += "i_name LIKE ? ";
            where += " OR i_category LIKE ? ";
            where += " OR i_description LIKE ? ";
            where += " )";

            // With searchStartsWithLetter true, "ab" becomes "%ab%" and matches anywhere; with it
            // false it becomes "ab%" and matches only a prefix. The same pattern is bound to all
            // three LIKE placeholders.
            selectionArgs[0] = (searchStartsWithLetter?"%":"")+search+"%";
            selectionArgs[1] = (searchStartsWithLetter?"%":"")+search+"%";
            selectionArgs[2] = (searchStartsWithLetter?"%":"")+search+"%";
        }

        return this.getDatabase2().query("item", new String[]
                      {"_id", "i_name", "i_category"
                              , "i_retailprice", "i_taxrate"
                              , "i_barcode", "i_code", "i_description"}
                    , where, selectionArgs, null, null,
                      "i_category,i_name");
    }

    /**
     * Same as getPaymentsByQuarter but grouped by year alone. The quarter column then comes from
     * one row of each year's group and is not a total.
     */
    public Cursor getPaymentsByYear(String year, long j, String statusCodes){
        ArrayList<String> args = new ArrayList<String>();
        String q = " t.tran_co_id = " + j;
        q += " and t.tran_status in (" + statusPlaceholders(statusCodes, args) + ") ";
        q += "  and t.tran_type in ('invoice') ";


        String zselect = ""
                + " select "
                + "\tsum( round(p.acctt_amt, " + 2 + ")" + " ) as totalpayment, "
                + "\tstrftime('%Y', t.tran_date) as year,  "
                + "\t(case "
                + "\t\tWHEN cast(strftime('%m', t.tran_date) as integer) BETWEEN 1 and 3 then 1 "
                + "\t\tWHEN cast(strftime('%m', t.tran_date) as integer) BETWEEN 4 and 6 THEN 2 "
                + "\t\tWHEN cast(strftime('%m', t.tran_date) as integer) BETWEEN 7 and 9 THEN 3 "
                + "\t\tWHEN cast(strftime('%m', t.tran_date) as integer) BETWEEN 10 and 12 THEN 4 END) as quarter  "
                + "from transactions t "
                + "\tleft outer join acct_trans p on p.acctt_tran = t._id "
                + "and p.acctt_type in ('payment') "
                + " where " + q + " group by year "

                + ((year != null) ? (""
                + ((AppUtils.isBlank(""))? " having " : " and ")
                + " cast(year as integer)=? ")
                : "")
                ;
        if (year != null) {
            args.add(year);
        }
        return this.getDatabase2().rawQuery(zselect, args.toArray(new String[args.size()]));
    }

    /**
     * Yearly version of getQuarterlySummary with the same rounded sums. It has no ORDER BY, so the
     * row order is left to SQLite.
     */
    public Cursor getSummaryByYear(String year, long j, String statusCodes){

        ArrayList<String> args = new ArrayList<String>();
        String q = " t.tran_co_id = " + j;
        q += " and t.tran_status in (" + statusPlaceholders(statusCodes, args) + ") ";
        q += "  and t.tran_type in ('invoice') ";

        String zselect = ""
                + " select "
                + "\tcount(t._id) as totalcount, "
                + "\tsum( round(t.tran_amt, " + 2 + ")" + " ) as totalamt, "
                + "\tsum(round(t.tran_tax1," + 2 + ")" + " ) + sum(round(t.tran_tax2, " + 2 + ")) as totaltax, "
                + "\tsum(round(t.tran_amt, " + 2 + ")) - sum(round(t.tran_cost, " + 2 + ")" +" ) as grossprofit, "
                + "\tsum(round(t.tran_cost,"+2+ ")" + " )  as totalcost, "
                + "\tstrftime('%Y', t.tran_date) as year,  "
                + "\t(case "
                + "\t\tWHEN cast(strftime('%m', t.tran_date) as integer) BETWEEN 1 and 3 then 1 "
                + "\t\tWHEN cast(strftime('%m', t.tran_date) as integer) BETWEEN 4 and 6 THEN 2 "
                + "\t\tWHEN cast(strftime('%m', t.tran_date) as integer) BETWEEN 7 and 9 THEN 3 "
                + "\t\tWHEN cast(strftime('%m', t.tran_date) as integer) BETWEEN 10 and 12 THEN 4 END) as quarter, "
                + "\t\tstrftime('%m', t.tran_date) as month, "
                + "\t\tstrftime('%W', t.tran_date) as week, "
                + "\t\tstrftime('%d', t.tran_date) as day  "
                + "from transactions t "

                + " where " + q + " group by year "

                + ((year != null) ? (""
                + ((AppUtils.isBlank(""))? " having " : " and ")
                + " cast(year as integer)=? ")
                : "")
                ;
        if (year != null) {
            args.add(year);
        }
        return getDatabase2().rawQuery(zselect, args.toArray(new String[args.size()]));
    }

    /**
     * Works out the next document number for a type as last number + 1. For example, a last number
     * of 41 with prefix "INV-" returns {"INV-42", "42", "INV-"}. The synchronized block makes
     * concurrent calls on one instance run in turn, so two reserving callers cannot read the same
     * last number before either saves it.
     */
    public String[] nextNumber(Company c, final String transType, final boolean reserve) {
        synchronized (this) {
            long number = c.getLastNumber(transType) + 1 ;
            String prefix = c.getPrefix(transType);
            String displayNum = prefix+number;
            // reserving stores the number as the company's last used one
            if(reserve){
                if("invoice".equals(transType)){
                    savePref(c.getId(), "nni", number+"");
                    c = getCompany(c.getId());//fetch updated data
                }

                if("estimate".equals(transType)){
                    savePref(c.getId(), "nne", number+"");
                    c = getCompany(c.getId());//fetch updated data
                }

                if("payment".equals(transType)){
                    savePref(c.getId(), "nnp", number+"");
                    c = getCompany(c.getId());//fetch updated data
                }
            }
            return new String[]{displayNum, number+"", prefix};
        }
    }

    /**
     * Unlike getPaymentsByYear, payments here are other transactions whose linkid points at the
     * invoice, not acct_trans rows. Totals are grouped by invoice year.
     */
    public Cursor getPaymentTotals(long j, String statusCodes){
        ArrayList<String> args = new ArrayList<String>();
        String q = " t.tran_co_id = " + j;
        q += " and t.tran_status in (" + statusPlaceholders(statusCodes, args) + ") ";
        q += "  and t.tran_type in ('invoice') ";

        String zselect = ""
                + " select "
                + "\tsum( round (p.tran_amt, " + 2 + ")" + " ) as totalpayment, "
                + "\tstrftime('%Y', t.tran_date) as year  "
                + "from transactions t "

                + "\tleft outer join transactions p on p.linkid = t._id "

                + " where " + q + " group by year "
                ;

        return getDatabase2().rawQuery(zselect, args.toArray(new String[args.size()]));
    }

    /**
     * Variant of queryPaymentMethods that always uses a prefix match.
     */
    public Cursor getPaymentMethods(long companyId, String searchString) {
        return queryPaymentMethods(companyId, searchString, false);
    }

    /**
     * Per-year invoice count, amount and combined tax, newest year first.
     */
    public Cursor getYearlyTotals(long j, String statusCodes){

        ArrayList<String> args = new ArrayList<String>();
        String q = " t.tran_co_id = " + j;
        q +=" and t.tran_status in (" + statusPlaceholders(statusCodes, args) + ") ";
        q += "  and t.tran_type in ('invoice') ";

        String zselect = ""
                + " select "
                + "\tcount(t._id) as totalcount, "
                + "\tsum( round(t.tran_amt, " + 2 + ")" + " ) as totalamt, "
                + "\tsum( round(t.tran_tax1, " + 2 + ")" + " ) + sum (round (t.tran_tax2, " + 2 + ") )" +" as totaltax, "
                + "\tstrftime('%Y', t.tran_date) as year  "
                + "from transactions t "

                + " where " + q + " group by year";

        zselect += " order by year desc";

        return getDatabase2().rawQuery(zselect, args.toArray(new String[args.size()]));
    }

    /**
     * Returns the distinct payment methods for a company, with _id and acctt_method columns. These
     * are the non-blank methods on its active payment records together with every entry of the
     * payment_types resource array. The outer GROUP BY merges a name that appears in both sets
     * into one row. The optional LIKE filter runs on the combined set, so resource entries are
     * filtered too.
     */
    public Cursor queryPaymentMethods(long companyId, String searchString, boolean searchStartsWithLetter) {
        String[] args = null;
        String where = "";
        if(AppUtils.isNotBlank(searchString)) {
            args = new String[1];

            where += " WHERE acctt_method LIKE ? ";
            args[0] = (searchStartsWithLetter?"%":"")+searchString+"%";
        }
        // the built-in payment types are listed together with the methods already used
        String[] paymentMethod = app.context.getResources().getStringArray(R.array.payment_types);
        String paymentMethodUnion = " ";
        for (int i = 0; i < paymentMethod.length; i++) {

            // Each resource entry becomes a literal row with an empty _id, lining up with the two
            // columns of the first select.
            paymentMethodUnion += " UNION SELECT '', '"+paymentMethod[i]+"' ";
        }

        String selectOtherPaymentMethod = " select * from  (" +
                "select * from (  select " +
                "\tacctt_method as _id, acctt_method " +
                " from acct_trans"
                + " where acctt_co=" + companyId
                + " and acctt_type in ('payment')"
                        + " and isinactive<>1 "
                + " and "
                + "  " + "trim(acctt_method)" + " != ''" +" ) " +paymentMethodUnion + " ) ";
        selectOtherPaymentMethod+= where;
        selectOtherPaymentMethod+= " group by acctt_method";
        selectOtherPaymentMethod+= " order by acctt_method asc";
        return this.getDatabase2().rawQuery(selectOtherPaymentMethod, args);
    }

    public Cursor getEmptyCursor(long companyId2, String searchString) {
        return null;
    }

    /**
     * Loads up to 20 of a company's note templates, most recently accessed first. Templates never
     * accessed (null tn_last_access) are left out. display filters tn_type and type filters
     * tn_cat; blank values add no condition. Each row's columns are copied into a TemplateNote
     * through the setters below, and an empty result gives an empty list, never null.
     */
    public ArrayList<TemplateNote> getNotes(long companyId, String display, String type){

        ArrayList<TemplateNote> rl = new ArrayList<TemplateNote>();

        String where = "tn_co_id="+companyId +" and tn_last_access IS NOT NULL ";
        ArrayList<String> whereArgs = new ArrayList<String>();

        if(!AppUtils.isBlank(display)) {
            where += " and tn_type=?";
            whereArgs.add(display);
        }

        if(type != null && !type.isEmpty()){
            where += " and tn_cat=?";
            whereArgs.add(type);
        }

        Cursor cursor = this.getDatabase2()
                .query("tpl_notes",
                new String[]{"_id","tn_name","tn_cat","tn_text",
                        "tn_type","tn_last_access","tn_seq_no", "dc"
                , "lu"},
                where
                ,whereArgs.isEmpty() ? null : whereArgs.toArray(new String[whereArgs.size()])
                ,null,null,"tn_last_access desc " ,"20");
        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);

                TemplateNote tpl = new TemplateNote();
                tpl.setInvoiceId(getLong(cursor, "_id"));
                tpl.setCustomerName(getString2(cursor, "tn_name"));
                tpl.setDescription(getString2(cursor, "tn_cat"));
                tpl.setMemo(getString2(cursor, "tn_text"));
                tpl.setReference(getString2(cursor, "tn_type"));
                tpl.setDate(readDate(cursor, "tn_last_access"));
                tpl.setCreateDate(readDate(cursor, "dc"));
                tpl.setUpdateDate(readDate(cursor, "lu"));
                tpl.setAmount(getLong(cursor, "tn_seq_no"));

                rl.add(tpl);
            }
        }
        // The cursor is closed here because only the copied TemplateNote objects leave this
        // method.
        cursor.close();
        return rl;
    }

    /**
     * Returns a single row totalling count, amount and tax over all of the company's invoices with
     * the given statuses, with no grouping by date.
     */
    public Cursor getInvoiceTotals(long j, String statusCodes){

        ArrayList<String> args = new ArrayList<String>();
        String q = " t.tran_co_id = " + j;

        q += " and t.tran_status in (" + statusPlaceholders(statusCodes, args) + ") ";
        q += "  and t.tran_type in ('invoice') ";

        String zselect = ""
                + " select "
                + "\tcount(t._id) as totalcount, "
                + "\tsum( round(t.tran_amt, " + 2 + ")" + " ) as totalamt, "
                + "\tsum( round(t.tran_tax1, " + 2 + ")" + " ) + sum( round(t.tran_tax2, " + 2 + ")" + " ) as totaltax  "
                + "from transactions t "

                + " where " + q;

        return getDatabase2().rawQuery(zselect, args.toArray(new String[args.size()]));
    }

    /**
     * Payment aging by customer: sums payments on invoices, bucketed by how many days ago the
     * invoice fell due. A due date 15 days back lands in days30, 45 days back in days60, 75 in
     * days90 and 100 in dayspast90. date('now') is evaluated in UTC by SQLite. WHERE and its
     * arguments come from the filter, and args stays null when there are none.
     */
    public Cursor getPaymentAging(long companyId, ReportFilter reportFilter){

        ReportFilter.SqlQuery q = reportFilter.buildQuery();
        String where = q.where;
        ArrayList<String> params = q.args;

        String[] args = null;
        if(!params.isEmpty()){
            args = new String[params.size()];
            String[] listArray = params.toArray(args);
            args = listArray;
        }

        String sql = " select  "
                + "\te1.entityid as customer,  "
                + "\te1._id as customerid,  "
                + "\tSUM( round(COALESCE(p.acctt_amt,0), 2) )  as total_payment,  "

                + "\tSUM(CASE WHEN date(t.tran_duedate) = date('now') THEN round(coalesce(p.tranamount,0),2) ELSE 0 END) as days0_payment,   "

                + "\tSUM(CASE WHEN date(t.tran_duedate) between date('now', '-30 day') and date('now', '-1 day') THEN round(coalesce(p.acctt_amt,0),2) ELSE 0 END) as days30_payment,  "

                + "\tSUM(CASE WHEN date(t.tran_duedate) between date('now', '-60 day') and date('now', '-31 day') THEN round(coalesce(p.acctt_amt,0),2) ELSE 0 END) as days60_payment,  "
                + "\tSUM(CASE WHEN date(t.tran_duedate) between date('now', '-90 day') and date('now', '-61 day') THEN round(coalesce(p.acctt_amt,0),2) ELSE 0 END) as days90_payment,  "

                + "\tSUM(CASE WHEN date(t.tran_duedate) < date('now', '-90 day') THEN round(coalesce(p.acctt_amt,0),2) ELSE 0 END) AS dayspast90_payment  "

                + "from transactions t "

                + "\tleft outer join acct_trans p on p.acctt_tran = t._id "
                + "and p.acctt_type in ('payment') "

                + "\tinner join entity as e1 on e1._id = t.tran_en_id "

                + "\tleft join status as s on s._id = t.tran_status "
                + " where  " + where
                + " group by t.tran_en_id ";

        return this.getDatabase2().rawQuery(sql,args);
    }

    /**
     * Sums invoice sales between two dates for one company, one row per month or per day in date
     * order. Only invoices whose status has an st_type in the listed set are counted. The three
     * bound values follow the '?' order: company, from date, to date.
     */
    public Cursor getSalesByDate(final long companyId, Date fDate, Date tDate, String groupByP){
        DateRange.clearDate(tDate);
        DateRange.clearDate(fDate);
        String date = AppUtils.formatDate(tDate);
        String formDate = AppUtils.formatDate(fDate);

        String[] selectionArgs = new String[]{ companyId + "", formDate, date };
        // Any value other than "month", including null, groups by day.
        String groupBy = ("month".equals(groupByP)? " year, month " : " year, month, day ");

        String sql2 = " select "
                + "  \tcount(t._id) as salescount, "
                + "   sum( round(t.tran_amt, " + 2 + ")" + " ) as totalsales, "
                + "  \tcast( strftime('%m', t.tran_date) as integer) as month, "
                + "  \tcast( strftime('%d', t.tran_date) as integer) as day, "
                + "  \tcast( strftime('%Y', t.tran_date) as integer) as year "
                + " from transactions t "

                + "  \tleft outer join status s on s._id"
                + " = t.tran_status "
                + " where "

                + "  \tt.tran_type in ('invoice') "
                + " \tand t.tran_co_id = ? "
                + " \tand t.tran_date between date(?) and date(?) "
                + " \tand s.st_type in (" + "10,9,8" + ") ";

        sql2 += " group by " + groupBy + " ";

        sql2 += " order by year, month, day ";

        return getDatabase2().rawQuery(sql2, selectionArgs);
    }
    /**
     * Loads the company whose id is stored as the default.
     */
    public Company getCurrentCompany(){
        long cid = getDefaultCompanyId();
        return getCompany(cid);
    }

    /**
     * Sales aging by customer, built on the same due-date buckets as getPaymentAging but summing
     * invoice amounts. With no joined payments, every invoice row counts once.
     */
    public Cursor getSalesAging(long companyId, ReportFilter reportFilter){

        ReportFilter.SqlQuery q = reportFilter.buildQuery();
        String where = q.where;
        ArrayList<String> params = q.args;

        String[] args = null;
        if(!params.isEmpty()){
            args = new String[params.size()];
            String[] listArray = params.toArray(args);
            args = listArray;
        }

        String sql = " select  "
                + "\te1.en_name as customer,  "
                + "\te1._id as customerid,  "
                + "\tSUM( round(t.tran_amt, " + 2 + ") ) as total_sales,  "

                + "\tSUM(CASE WHEN date(t.tran_duedate) = date('now') THEN round(coalesce(t.tranamount,0),2) ELSE 0 END) as days0_sales,   "

                + "\tSUM(CASE WHEN date(t.tran_duedate) between date('now', '-30 day') and date('now', '-1 day') THEN round(coalesce(t.tran_amt,0),2) ELSE 0 END) as days30_sales,  "

                + "\tSUM(CASE WHEN date(t.tran_duedate) between date('now', '-60 day') and date('now', '-31 day') THEN round(coalesce(t.tran_amt,0),2) ELSE 0 END) as days60_sales,  "
                + "\tSUM(CASE WHEN date(t.tran_duedate) between date('now', '-90 day') and date('now', '-61 day') THEN round(coalesce(t.tran_amt,0),2) ELSE 0 END) as days90_sales,  "

                + "\tSUM(CASE WHEN date(t.tran_duedate) < date('now', '-90 day') THEN round(coalesce(t.tran_amt,0),2) ELSE 0 END) AS dayspast90_sales  "

                + "from transactions as t "

                + "\tinner join entity as e1 on e1._id = t.tran_en_id "

                + "\tleft join status as s on s._id = t.tran_status "
                + " where  " + where
                + " group by t.tran_en_id ";

        // customer names are sorted case-insensitively
        if(q.orderBy.contains("customer")){
            // With an orderBy of "customer desc" this becomes "LOWER(customer) desc". If the
            // filter's ordering does not mention customer, no ORDER BY is added.
            sql = sql + " order by " + q.orderBy.replace("customer", "LOWER(customer)");
        }

        return this.getDatabase2().rawQuery(sql,args);
    }

    /**
     * Creates a customer entity from a contact picked through the Intent. It reads the contact's
     * name parts, first postal address, first email and first two phone numbers from the contacts
     * provider. It returns the new entity id, or null when the contact is already linked to this
     * company or the picked URI yields no row.
     */
    public Long importContact(Company c, Intent data) {
        Uri dat = data.getData();
        ContentResolver cr = getContext().getContentResolver();
        Cursor cur = cr.query(dat, null, null, null, null);
        Long entId = null;
        if (cur.moveToFirst()) {
            // The contact _id is the key for every later provider query and is stored as
            // en_contactid for the duplicate check.
            long id = getLong(cur, ContactsContract.Contacts._ID);
            String name = getString2(cur, ContactsContract.Contacts.DISPLAY_NAME);

            //get contact's first name and last name
            String fname = "";
            String lname = "";
            // The Data table holds many kinds of row per contact, so the MIMETYPE condition limits
            // this to the structured-name row.
            Cursor names = cr.query(Data.CONTENT_URI,
                    new String[]{
                            StructuredName.GIVEN_NAME,
                            StructuredName.FAMILY_NAME
                    },
                    ContactsContract.Data.CONTACT_ID + "=?" + " AND "
                            + ContactsContract.Data.MIMETYPE + "=?",
                            new String[]{String.valueOf(id),
                        StructuredName.CONTENT_ITEM_TYPE}, null);
            if (names.moveToFirst()) {
                fname = getString2(names, StructuredName.GIVEN_NAME);
                lname = getString2(names, StructuredName.FAMILY_NAME);
            }
            names.close();

            String streetAddress = "";

            Cursor addr = cr.query(ContactsContract.Data.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS },
					ContactsContract.Data.CONTACT_ID + "=?" + " AND "
							+ ContactsContract.Data.MIMETYPE + "=?",
					new String[] { String.valueOf(id), ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE },
							null);
            if (addr.moveToFirst())
            {
            	// Only the first address row is used when a contact has several.
            	streetAddress = AppUtils.trimOrEmpty(addr.getString(addr.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS)));
            }
            addr.close();

            String email = "";
            Cursor emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[] { ContactsContract.CommonDataKinds.Email.DATA },
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
                    new String[] { String.valueOf(id) }, null);
            if (emails.moveToFirst()) {
                email = emails.getString(
                        emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            }
            emails.close();

            // the first two phone numbers become phone 1 and phone 2
            String phone = "";
            String phone2 = "";
            Cursor phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[] { ContactsContract.CommonDataKinds.Phone.DATA },
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                    new String[] { String.valueOf(id) }, null);
            if (phoneCursor.moveToFirst()) {
                // Any numbers beyond the second are read past but not stored.
                for(int i=0;i<phoneCursor.getCount();i++){
                    phoneCursor.moveToPosition(i);
                    if(i==0){
                        phone = phoneCursor.getString(
                                phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
                    }
                    if(i==1){
                        phone2 = phoneCursor.getString(
                                phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));

                    }
                }
            }
            phoneCursor.close();

            // A result of 0 means no entity of this company is linked to the contact yet; only
            // then is a new one inserted, so importing the same contact twice adds one entity.
            long exists = findEntityId(c.getId(), id);
            if(exists==0){
                ContentValues values = new ContentValues();
                values.put("en_co_id", c.getId());
                values.put("en_email", email);
                values.put("en_phone1", phone);
                values.put("en_phone2", phone2);
                values.put("en_fname", fname);
                values.put("en_lname", lname);
                values.put("en_name", name);
                values.put("en_contactid", id);
                values.put("en_address", streetAddress);

                entId = this.insertEntity(c, values);
            }
        }
        cur.close();
        return entId;
    }

    /**
     * Turns a comma-separated list of status codes into bound placeholders and appends each
     * trimmed code to args in order. For example, "10, 9" returns "?,?" and adds "10" and "9". A
     * null list returns the literal null, and "in (null)" matches no rows.
     */
    private static String statusPlaceholders(String codes, ArrayList<String> args) {
        if (codes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (String code : codes.split(",")) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append('?');
            args.add(code.trim());
        }
        return sb.toString();
    }

}
