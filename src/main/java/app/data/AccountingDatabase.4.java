/*
 * Builds SQLite reports and lookups for one company's invoices, payments, items, contacts and
 * categories, and writes transaction and item lists to CSV files. The report queries put SQL text
 * together in pieces: a WHERE on company, status and invoice type, then a year, quarter and month
 * worked out from the transaction date, then GROUP BY and an optional HAVING. Every ? is bound
 * from one args list, and its order must match the order of the placeholders in the text.
 * bindInList turns the comma-separated status string into those placeholders. The write methods
 * run inside a database transaction, so a line insert and its totals updates, or a status change
 * and its stamp restore, commit or roll back together.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.obtanor.atworkseries.billing.report.ReportFilter;
import com.obtanor.atworkseries.data.Company;
import com.obtanor.atworkseries.utils.AppUtils;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A database wrapper for performing accounting transactions
 */
public class AccountingDatabase implements Serializable {

    /**
     * Returns one row per year and month of the company's invoices, holding the summed payments
     * recorded against them; passing a quarter keeps only the months of that quarter. Args fill in
     * the order their placeholders appear: statuses first (WHERE), then year, then quarter (both
     * in HAVING).
     */
    public Cursor getPaymentsByPeriod(String $strq, String $stry, long $co_id, String $status) {
        //use left outer join to get payments - acct_trans
        List<String> args = new ArrayList<String>();
        String strWhere1 = "";

        strWhere1 += " t.tran_co_id = " + $co_id;
        // bindInList appends the status values to args now, ahead of year and quarter, because
        // their placeholders come earlier in the SQL text.
        strWhere1 += " and t.tran_status in (" + bindInList($status, args) + ") ";
        strWhere1 += "  and t.tran_type in ('invoice') ";

        String strHaving = "";

        final String strHavingWord = " having ";

        if ($stry != null) {
            // strHaving is still empty here, so this opens the clause with " having ". The year
            // column is text from strftime, so both sides are cast to integer before they are
            // compared.
            strHaving += strHaving + (AppUtils.isBlank(strHaving) ? strHavingWord : " and ") + " cast(year as integer)=cast(? as integer) ";
            args.add($stry);
        }

        String strSql = "";

        strSql += " select ";
        // Because of the left join, an invoice with no payment rows adds null; SQLite's sum skips
        // nulls and returns null for a group that has only nulls.
        strSql += "\tsum( round(p.acctt_amt, 2) ) as totalpayment,";
        strSql += " \tstrftime('%Y', t.tran_date) as year, ";
        strSql += " \t(case ";
        // Quarter comes from the month number: month 5 falls in 4..6 and gives 2, and month 11
        // gives 4.
        strSql += "\t\tWHEN cast(strftime('%m', t.tran_date) as integer) BETWEEN 1 and 3 then 1 ";
        strSql += "\t\tWHEN cast(strftime('%m', t.tran_date) as integer) BETWEEN 4 and 6 THEN 2 ";
        strSql += "\t\tWHEN cast(strftime('%m', t.tran_date) as integer) BETWEEN 7 and 9 THEN 3 ";
        strSql += "\t\tWHEN cast(strftime('%m', t.tran_date) as integer) BETWEEN 10 and 12 THEN 4 END) as quarter,";
        strSql += " \t\tcast(strftime('%m', t.tran_date) as integer) as month ";

        strSql += " from transactions t ";

        // The payment-type filter sits in ON rather than WHERE, so invoices without payments stay
        // in the result instead of being dropped.
        strSql += "\tleft outer join acct_trans p on p.acctt_tran = t._id and p.acctt_type in ('payment') ";

        strSql += " where " + strWhere1;

        // Every row in a year-and-month group shares one quarter, so the HAVING test on quarter is
        // the same for the whole group.
        strSql += " group by year, month ";

        // The quarter test is added after the year test. With both given, the SQL ends in " having
        // ...year... and ...quarter... " and args end with year, then quarter.
        if ($strq != null) {
            strHaving = strHaving + (AppUtils.isBlank(strHaving) ? strHavingWord : " and ") + " cast(quarter as integer)=cast(? as integer) ";
            args.add($strq);
        }

        // HAVING must follow GROUP BY, which is why it is appended last.
        strSql += strHaving;

        return getDatabase2().rawQuery(strSql, args.toArray(new String[0]));

    }

    /**
     * Computes the same payment sum, but rolled up per year, or per year and quarter when a
     * quarter is passed. Both HAVING conditions are built before the SELECT here; args still run
     * statuses, year, quarter.
     */
    public Cursor getPaymentsSummary(String $strq, String $stry, long $co_id, String $status) {
        //use left outer join to get payments - acct_trans
        List<String> args = new ArrayList<String>();
        String strWhere1 = "";

        strWhere1 += " t.tran_co_id = " + $co_id;
        strWhere1 += " and t.tran_status in (" + bindInList($status, args) + ") ";
        strWhere1 += "  and t.tran_type in ('invoice') ";

        String strHaving = "";

        final String strHavingWord = " having ";

        if ($stry != null) {
            strHaving += strHaving + (AppUtils.isBlank(strHaving) ? strHavingWord : " and ") + " cast(year as integer)=cast(? as integer) ";
            args.add($stry);
        }
        if ($strq != null) {
            strHaving = strHaving + (AppUtils.isBlank(strHaving) ? strHavingWord : " and ") + " cast(quarter as integer)=cast(? as integer) ";
            args.add($strq);
        }

        String strSql = "";

        strSql += " select ";
        strSql += "\tsum(round(p.acctt_amt, 2) ) as totalpayment,";
        strSql += " \tstrftime('%Y', t.tran_date) as year, ";
        strSql += " \t(case ";
        strSql += "\t\tWHEN cast(strftime('%m', t.tran_date) as integer) BETWEEN 1 and 3 then 1 ";
        strSql += "\t\tWHEN cast(strftime('%m', t.tran_date) as integer) BETWEEN 4 and 6 THEN 2 ";
        strSql += "\t\tWHEN cast(strftime('%m', t.tran_date) as integer) BETWEEN 7 and 9 THEN 3 ";
        strSql += "\t\tWHEN cast(strftime('%m', t.tran_date) as integer) BETWEEN 10 and 12 THEN 4 END) as quarter,";
        strSql += " \t\tcast(strftime('%m', t.tran_date) as integer) as month ";

        strSql += " from transactions t ";

        strSql += "\tleft outer join acct_trans p on p.acctt_tran = t._id and p.acctt_type in ('payment') ";

        strSql += " where " + strWhere1;

        // Groups by quarter only when a quarter is asked for. In a per-year row, SQLite fills the
        // quarter and month columns from one row of the group.
        String strGroup = $strq != null ? " group by year, quarter " : " group by year ";

        strSql += strGroup;
        strSql += strHaving;

        return getDatabase2().rawQuery(strSql, args.toArray(new String[0]));

    }

    /**
     * Writes one CSV row for each row returned by queryTransactionDetails for the company and
     * filter, under a fixed header, and returns the file that AppUtils.writeTextFile gives back.
     * Column order follows headerLine, because the inner loop picks each value by header name.
     */
    public File exportTransactions(Company c0, ReportFilter $rep) {

        final String[] headerLine = {"DATE", "ID", "NUMBER", "STATUS", "CUSTOMER", "CUSTOMER_ID", "TERM_DAYS", "DUEDATE", "LINE_ITEM", "LINE_ITEM_ID",
                "LINE_DESCRIPTION", "LINE_QUANTITY", "LINE_RATE", "LINE_DISCOUNT", "LINE_DISCOUNT_PCT", "LINE_TAX", "LINE_TAX_PCT", "LINE_SUBTOTAL", "LINE_TOTAL", "SUBTOTAL", "TOTAL"};
        final int headerCount = headerLine.length;

        final char col_separator = ',';

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < headerCount; i++) {
            String s = headerLine[i];
            // Every field, header or data, goes between double quotes and is followed by a comma,
            // so each line ends with a trailing separator.
            sb.append('"').append(s).append('"').append(col_separator);
        }
        //header line
        sb.append("\n");
        Cursor c = queryTransactionDetails(c0.getId(), $rep);
        // The cursor is read row by row using absolute positions from 0 to getCount()-1.
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            // Either date may be null; a null date is written as an empty quoted cell.
            Calendar cal1 = AccountingDatabase.readDate(c, "tran_date");
            String trid = AppUtils.trimOrEmpty(AccountingDatabase.getString(c, "TRANSACTION_ID"));//transaction
            String trn = AccountingDatabase.getString(c, "tran_id");//transaction number
            String stn = AccountingDatabase.getString(c, "st_name");//status name
            String etn = AppUtils.trimOrEmpty(AccountingDatabase.getString(c, "tran_en_name"));
            String ecb = AppUtils.trimOrEmpty(AccountingDatabase.getString(c, "CUSTOMER_ID"));
            Calendar duedate = AccountingDatabase.readDate(c, "tran_duedate");
            String tli = AppUtils.trimOrEmpty(AccountingDatabase.getString(c, "ITEM_ID"));//transaction line item
            String tln = AccountingDatabase.getString(c, "tl_title");
            String tdesc = AccountingDatabase.getString(c, "tl_description");
            double ttd = AccountingDatabase.getDouble(c, "tran_termsdays");
            double tlq = AccountingDatabase.getDouble(c, "tl_qty");
            double tlr = AccountingDatabase.getDouble(c, "tl_rate");
            double tld = AccountingDatabase.getDouble(c, "tl_disc");
            double tldr = AccountingDatabase.getDouble(c, "tl_discrate");

            // The discount percentage is filled only when tl_discispct is set; otherwise the cell
            // is empty, while LINE_DISCOUNT always gets the amount.
            String tldp = AccountingDatabase.getBoolean(c, "tl_discispct") ? AppUtils.formatNumber(tldr) : "";

            double tlp = AccountingDatabase.getDouble(c, "tl_tax1rate");
            double tlp2 = AccountingDatabase.getDouble(c, "tl_tax2rate");
            double tlt = AccountingDatabase.getDouble(c, "tl_tax1");
            double tlt2 = AccountingDatabase.getDouble(c, "tl_tax2");
            double tl_gross = AccountingDatabase.getDouble(c, "tl_grossamt");
            double tlam = AccountingDatabase.getDouble(c, "tl_amount");
            double gross = AccountingDatabase.getDouble(c, "tran_gross");
            double amt = AccountingDatabase.getDouble(c, "tran_amt");
            String memo = AccountingDatabase.getString(c, "tran_memo");
            String addr1 = AccountingDatabase.getString(c, "tran_text1");
            String addr2 = AccountingDatabase.getString(c, "tran_text2");
            String addr3 = AccountingDatabase.getString(c, "tran_text3");
            String addr4 = AccountingDatabase.getString(c, "tran_text4");
            String email = AccountingDatabase.getString(c, "tran_text5");

            for (int j = 0; j < headerCount; j++) {
                String f = headerLine[j];

                // Each header needs a branch here. A name with no branch reaches continue and
                // writes nothing, not even a separator, so adding a header means adding a branch.
                if (f.equals("DATE")) {
                    sb.append('"');
                    sb.append(cal1 != null ? AppUtils.formatMediumDate(c0, cal1.getTime()) : "");
                } else if (f.equals("ID")) {
                    sb.append('"');
                    sb.append(trid);
                } else if (f.equals("NUMBER")) {
                    sb.append('"');
                    sb.append(trn);
                } else if (f.equals("STATUS")) {
                    sb.append('"');
                    sb.append(stn);
                } else if (f.equals("CUSTOMER")) {
                    sb.append('"');
                    sb.append(etn);
                } else if (f.equals("CUSTOMER_ID")) {
                    sb.append('"');
                    sb.append(ecb);
                } else if (f.equals("TERM_DAYS")) {
                    sb.append('"');
                    // A raw double goes through Double.toString, so 30 term days prints as 30.0;
                    // the same holds for LINE_QUANTITY and LINE_TAX_PCT.
                    sb.append(ttd);
                } else if (f.equals("DUEDATE")) {
                    sb.append('"');
                    sb.append(duedate != null ? AppUtils.formatMediumDate(c0, duedate.getTime()) : "");
                } else if (f.equals("LINE_ITEM")) {
                    sb.append('"');
                    sb.append(tln);
                } else if (f.equals("LINE_ITEM_ID")) {
                    sb.append('"');
                    sb.append(tli);
                } else if (f.equals("LINE_DESCRIPTION")) {
                    sb.append('"');
                    sb.append(tdesc);
                } else if (f.equals("LINE_QUANTITY")) {
                    sb.append('"');
                    sb.append(tlq);
                } else if (f.equals("LINE_RATE")) {
                    sb.append('"');
                    sb.append(AppUtils.formatAmount(tlr));
                } else if (f.equals("LINE_DISCOUNT")) {
                    sb.append('"');
                    sb.append(AppUtils.formatAmount(tld));
                } else if (f.equals("LINE_DISCOUNT_PCT")) {
                    sb.append('"');
                    sb.append(tldp);
                } else if (f.equals("LINE_TAX")) {
                    sb.append('"');
                    // LINE_TAX and LINE_TAX_PCT come from the tl_tax1 and tl_tax1rate columns
                    // only.
                    sb.append(AppUtils.formatAmount(tlt));
                } else if (f.equals("LINE_TAX_PCT")) {
                    sb.append('"');
                    sb.append(tlp);
                } else if (f.equals("LINE_SUBTOTAL")) {
                    sb.append('"');
                    sb.append(AppUtils.formatAmount(tl_gross));
                } else if (f.equals("LINE_TOTAL")) {
                    sb.append('"');
                    sb.append(AppUtils.formatAmount(tlam));
                } else if (f.equals("SUBTOTAL")) {
                    sb.append('"');
                    sb.append(AppUtils.formatAmount(gross));
                } else if (f.equals("TOTAL")) {
                    sb.append('"');
                    sb.append(AppUtils.formatAmount(amt));
                } else {
                    continue;
                }

                // Closes the quote that the matched branch opened, then adds the separator.
                sb.append('"').append(col_separator);
            }
            sb.append("\n");
        }

        // The timestamp goes down to the minute, so two exports in the same minute get the same
        // file name.
        String fileName = "EXPORT_TRANSACTIONS" + "_" + new SimpleDateFormat("yyyyMMdd-HHmm").format(new Date()) + ".csv";
        File dirFile = AppUtils.getExportDir(getContext());
        File fileOut = AppUtils.writeTextFile(dirFile, fileName, sb.toString());

        return fileOut;
    }

    /**
     * Inserts a transaction line and recomputes the parent's totals as one database transaction.
     * It returns true whenever no exception escapes; an exception propagates after the rollback.
     */
    public boolean addTransactionLine(Company $co, ContentValues values) {
        try {
            // endTransaction in the finally block rolls everything back unless
            // setTransactionSuccessful was reached.
            getDatabase2().beginTransaction();

            // getAsLong returns a Long, so a missing tl_parent unboxes null and throws
            // NullPointerException before anything is inserted.
            long parentId = values.getAsLong("tl_parent");
            insertTransactionLine(values, getTransactionType(parentId));
            // The line is inserted first so the recomputed totals include it, and the related
            // totals are updated only after the transaction's own totals.
            updateTransactionTotals($co, parentId);
            updateRelatedTotals($co, parentId, null);

            getDatabase2().setTransactionSuccessful();
        } finally {
            getDatabase2().endTransaction();
        }
        return true;
    }

    /**
     * Changes a transaction's status while keeping its lu and uby values as they were before the
     * call.
     */
    public void replaceTransactionStatus(Company $co, long $tranId, int $iStatus) {
        try {
            getDatabase2().beginTransaction();

            String oldlu = null;
            String olduby = null;
            // lu and uby are read before updateStatusAndStamp runs, so the old values can be
            // written back afterwards.
            Cursor c0 = queryTransactionDetail($tranId);
            if (c0.moveToFirst()) {
                oldlu = AccountingDatabase.getString(c0, "lu");
                olduby = AccountingDatabase.getString(c0, "uby");
            }

            // $iStatus is turned into the id of the company's matching status row before the
            // update.
            long iStatusId = findStatusId($co.getId(), $iStatus);
            updateStatusAndStamp($co, $tranId, iStatusId);

            //revert original $lu, $uby
            ContentValues values = new ContentValues();
            // If no row was found, both values are still null and the columns are set to NULL.
            values.put("lu", oldlu);
            values.put("uby", olduby);
            getDatabase2().update("transactions", values, "_id" + "=" + $tranId, null);

            getDatabase2().setTransactionSuccessful();
        } finally {
            getDatabase2().endTransaction();
        }
    }

    /**
     * Returns invoice count, amount total and tax total per year and month, ordered by month; a
     * quarter filter keeps only that quarter's months.
     */
    public Cursor queryInvoiceTotals(String $strq, String $stry, long $co_id, String $status) {

        List<String> args = new ArrayList<String>();
        String strWhere1 = "";

        strWhere1 += " t.tran_co_id = " + $co_id;
        strWhere1 += " and t.tran_status in (" + bindInList($status, args) + ") ";
        strWhere1 += "  and t.tran_type in ('invoice') ";

        String strHaving = "";

        final String strHavingWord = " having ";

        if ($stry != null) {
            strHaving += strHaving + (AppUtils.isBlank(strHaving) ? strHavingWord : " and ") + " cast(year as integer)=cast(? as integer) ";
            args.add($stry);
        }

        String strSql = "";

        strSql += " select ";
        strSql += "\tcount(t._id) as totalcount, ";
        strSql += "\tsum( round(t.tran_amt, 2) ) as totalamt, ";
        // tax1 and tax2 are summed separately and then added; in SQL, if either sum is null the
        // added result is null.
        strSql += "\tsum( round(t.tran_tax1,2) ) + sum(round(t.tran_tax2, 2)) as totaltax,";
        strSql += " \tstrftime('%Y', t.tran_date) as year, ";
        strSql += " \t(case ";
        strSql += "\t\tWHEN cast(strftime('%m', t.tran_date) as integer) BETWEEN 1 and 3 then 1 ";
        strSql += "\t\tWHEN cast(strftime('%m', t.tran_date) as integer) BETWEEN 4 and 6 THEN 2 ";
        strSql += "\t\tWHEN cast(strftime('%m', t.tran_date) as integer) BETWEEN 7 and 9 THEN 3 ";
        strSql += "\t\tWHEN cast(strftime('%m', t.tran_date) as integer) BETWEEN 10 and 12 THEN 4 END) as quarter,";
        strSql += " \t\tcast(strftime('%m', t.tran_date) as integer) as month ";

        strSql += " from transactions t ";

        strSql += " where " + strWhere1;

        strSql += " group by year, month ";

        if ($strq != null) {
            strHaving = strHaving + (AppUtils.isBlank(strHaving) ? strHavingWord : " and ") + " cast(quarter as integer)=cast(? as integer) ";
            args.add($strq);
        }

        strSql += strHaving;
        // Rows are ordered by month alone, so when no year is given, the same month from different
        // years sits side by side.
        strSql += " order by month asc ";

        return getDatabase2().rawQuery(strSql, args.toArray(new String[0]));

    }

    //returns a cursor with columns: _id, title(category)
    public Cursor queryCategories(long $co_id, String $search) {

        // Both columns hold the category text; the _id alias is the column that Android's
        // CursorAdapter needs.
        String[] cols = new String[]{"i_category as _id", "i_category as title"};
        // Leaves out null and whitespace-only categories.
        String strWhere = "i_co_id=" + $co_id + " and trim(i_category)<>'' and i_category is not null";

        String[] selectionArgs = null;

        if (AppUtils.isNotBlank($search)) {
            strWhere += " AND i_category LIKE ? ";
            // The search is a substring match, e.g. "off" matches "Office".
            selectionArgs = new String[]{"%" + $search + "%"};
        }

        // Grouping by i_category turns each distinct category into one row, sorted ascending.
        Cursor c = getDatabase2().query("item", cols, strWhere, selectionArgs, "i_category", null, ("i_category" + " asc"));
        return c;
    }

    /**
     * Runs a prefix-only item search.
     */
    public Cursor queryItems(long $co_id, String $search) {
        return queryItemList($co_id, $search, false);
    }

    /**
     * Lists the company's items with the trimmed name as title, plus _id, price, taxrate and
     * description. The inner select is wrapped so the outer WHERE can filter on the title alias.
     */
    public Cursor queryItemList(long $co_id, String $search, boolean $search_contains) {

        String strItemsTable = "item";
        String strItemsIdCol = "_id";
        String strItemsTitleCol = "i_name";

        final String FIELDS2 = "i";

        String strWhere = "";
        String[] selectionArgs = null;
        if (AppUtils.isNotBlank($search)) {
            strWhere += " WHERE title LIKE ? ";
            // With $search_contains false, "abc" becomes "abc%" (prefix match); with true it
            // becomes "%abc%" (substring match). SQLite LIKE ignores ASCII case by default.
            selectionArgs = new String[]{($search_contains ? "%" : "") + $search + "%"};
        }

        String strSql = "";
        strSql += " select * from (";

        strSql += "    select ";
        strSql += "\t  ";

        strSql += "\ttrim(" + FIELDS2 + "." + strItemsTitleCol + ") as title, ";
        strSql += "\t\t" + "(" + FIELDS2 + "." + strItemsIdCol + ") as _id, ";
        strSql += "\t\t" + "(" + FIELDS2 + "." + "i_retailprice" + ") as price, ";
        strSql += "\t  ";
        // taxrate is empty text for items that are not taxable, so readers get either a rate or
        // ''.
        strSql += "\t" + "(case when i_istaxable=1 then i_taxrate else '' end) as taxrate,";
        strSql += "\t ";
        strSql += "\t\t" + "(" + FIELDS2 + "." + "i_description" + ") as description ";

        strSql += "   from " + strItemsTable + " " + FIELDS2 + " ";
        strSql += "\twhere " + "i_co_id" + "=" + $co_id;
        strSql += " and trim(" + FIELDS2 + "." + strItemsTitleCol + ")<>'' ";

        strSql += " )  " + strWhere;

        // When a search was given, the outer clause already starts with WHERE, so the blank-title
        // check is joined with AND.
        if (AppUtils.isNotBlank(strWhere)) {
            strSql += " and ";
        } else
            strSql += " where ";
        strSql += " trim(title)<>'' ";

        // Equal titles are ordered by higher _id first.
        strSql += " order by title asc, " + "_id" + " desc ";

        Cursor c = getDatabase2().rawQuery(strSql, selectionArgs);
        return c;
    }

    /**
     * Lists the company's contacts with trimmed name as title plus _id, first and last name,
     * address and email, filtered by a prefix or substring match on title like queryItemList.
     */
    public Cursor queryEntities(long $co_id, String $search, boolean $search_contains) {

        String strEntityTable = "entity";
        String strEntityIdCol = "_id";
        String strEntityTitleCol = "en_name";
        String strEntityCoIdCol = "en_co_id";

        final String FIELDS2 = "e";

        String strWhere = "";
        String[] selectionArgs = null;
        if (AppUtils.isNotBlank($search)) {
            strWhere += " WHERE title LIKE ? ";
            selectionArgs = new String[]{($search_contains ? "%" : "") + $search + "%"};
        }

        String strSql = "";
        strSql += " select * from (";

        strSql += "    select ";
        strSql += "\t  ";

        strSql += "\ttrim(" + FIELDS2 + "." + strEntityTitleCol + ") as title, ";
        strSql += "\t\t" + "(" + FIELDS2 + "." + strEntityIdCol + ") as _id, ";

        strSql += "\t\t" + "(" + FIELDS2 + "." + "en_fname" + ") as firstname, ";
        strSql += "\t\t" + "(" + FIELDS2 + "." + "en_lname" + ") as lastname, ";
        strSql += "\t\t" + "(" + FIELDS2 + "." + "en_address" + ") as address, ";
        strSql += "\t\t" + "(" + FIELDS2 + "." + "en_email" + ") as email ";

        strSql += "  from " + strEntityTable + " " + FIELDS2 + " ";
        strSql += "\twhere " + strEntityCoIdCol + "=" + $co_id;
        // en_name is unqualified here and resolves to the e table alias.
        strSql += " and trim(" + strEntityTitleCol + ")<>'' ";

        // With no search, strWhere is empty and the outer select returns every inner row.
        strSql += " )  " + strWhere;

        strSql += " order by title asc, " + "_id" + " desc ";

        Cursor c = getDatabase2().rawQuery(strSql, selectionArgs);
        return c;
    }

    /**
     * Gives the same count, amount and tax totals as queryInvoiceTotals, but rolled up per year,
     * or per year and quarter when a quarter is passed.
     */
    public Cursor queryInvoiceSummary(String $strq, String $stry, long $co_id, String $status) {

        List<String> args = new ArrayList<String>();
        String strWhere1 = "";

        strWhere1 += " t.tran_co_id = " + $co_id;
        strWhere1 += " and t.tran_status in (" + bindInList($status, args) + ") ";
        strWhere1 += "  and t.tran_type in ('invoice') ";

        String strHaving = "";

        final String strHavingWord = " having ";

        if ($stry != null) {
            strHaving += strHaving + (AppUtils.isBlank(strHaving) ? strHavingWord : " and ") + " cast(year as integer)=cast(? as integer) ";
            args.add($stry);
        }

        String strSql = "";

        strSql += " select ";
        strSql += "\tcount(t._id) as totalcount, ";
        strSql += "\tsum( round(t.tran_amt, 2) ) as totalamt, ";
        strSql += "\tsum( round(t.tran_tax1, 2) ) + sum(round(t.tran_tax2, 2)) as totaltax,";
        strSql += " \tstrftime('%Y', t.tran_date) as year, ";
        strSql += " \t(case ";
        strSql += "\t\tWHEN cast(strftime('%m', t.tran_date) as integer) BETWEEN 1 and 3 then 1 ";
        strSql += "\t\tWHEN cast(strftime('%m', t.tran_date) as integer) BETWEEN 4 and 6 THEN 2 ";
        strSql += "\t\tWHEN cast(strftime('%m', t.tran_date) as integer) BETWEEN 7 and 9 THEN 3 ";
        strSql += "\t\tWHEN cast(strftime('%m', t.tran_date) as integer) BETWEEN 10 and 12 THEN 4 END) as quarter,";
        strSql += " \t\tcast(strftime('%m', t.tran_date) as integer) as month ";

        strSql += " from transactions t ";

        strSql += " where " + strWhere1;

        // Per-year rows take their quarter and month columns from one row of the group unless
        // grouping includes quarter.
        String strGroup = $strq != null ? " group by year, quarter " : " group by year ";

        if ($strq != null) {
            strHaving = strHaving + (AppUtils.isBlank(strHaving) ? strHavingWord : " and ") + " cast(quarter as integer)=cast(? as integer) ";
            args.add($strq);
        }

        strSql += strGroup;
        strSql += strHaving;

        return getDatabase2().rawQuery(strSql, args.toArray(new String[0]));

    }

    /**
     * Writes the company's items as CSV under a fixed header, using the same quoting as
     * exportTransactions, and returns the written file.
     */
    public File exportItems(Company c0) {

        final String[] headerLine = {"ID", "NAME", "DESCRIPTION", "PRICE", "TAX", "CATEGORY"};
        final int headerCount = headerLine.length;

        final char col_separator = ',';

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < headerCount; i++) {
            String s = headerLine[i];
            sb.append('"').append(s).append('"').append(col_separator);
        }
        //header line
        sb.append("\n");
        // Called with no search and false for the last argument, as the full item listing for the
        // company.
        Cursor c = fetchItems(c0.getId(), null, false);
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);

            String trid = AppUtils.trimOrEmpty(AccountingDatabase.getString(c, "_id"));
            String trn = AccountingDatabase.getString(c, "i_name");
            String tdesc = AccountingDatabase.getString(c, "i_description");
            double dbL = AccountingDatabase.getDouble(c, "i_retailprice");
            double dbLT = AccountingDatabase.getDouble(c, "i_taxrate");
            String strCat = AccountingDatabase.getString(c, "i_category");

            for (int j = 0; j < headerCount; j++) {
                String f = headerLine[j];

                if (f.equals("ID")) {
                    sb.append('"');
                    sb.append(trid);
                } else if (f.equals("NAME")) {
                    sb.append('"');
                    sb.append(trn);
                } else if (f.equals("DESCRIPTION")) {
                    sb.append('"');
                    sb.append(tdesc);
                } else if (f.equals("PRICE")) {
                    sb.append('"');
                    sb.append(AppUtils.formatAmount(dbL));
                } else if (f.equals("TAX")) {
                    sb.append('"');
                    // The tax rate is written as a raw double, e.g. 5 prints as 5.0, while price
                    // goes through formatAmount.
                    sb.append(dbLT);
                } else if (f.equals("CATEGORY")) {
                    sb.append('"');
                    sb.append(strCat);
                } else {
                    continue;
                }

                sb.append('"').append(col_separator);
            }
            sb.append("\n");
        }

        // Named like the transaction export, so two item exports in the same minute share a name.
        String fileName = "EXPORT_ITEMS" + "_" + new SimpleDateFormat("yyyyMMdd-HHmm").format(new Date()) + ".csv";
        File dirFile = AppUtils.getExportDir(getContext());
        File fileOut = AppUtils.writeTextFile(dirFile, fileName, sb.toString());

        return fileOut;
    }

    /**
     * Turns a comma-separated list into "?,?,..." and appends each value to args in the same
     * order. For example "'open', 'paid'" returns "?,?" and adds open and paid.
     */
    private static String bindInList(String list, List<String> args) {
        if (list == null) {
            // A null list gives the literal null, so "in (null)" matches no row and no argument is
            // added.
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (String part : list.split(",")) {
            String v = part.trim();
            // Strips surrounding single quotes only when both ends have one; the length check
            // keeps a lone "'" from counting as both ends.
            if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
                v = v.substring(1, v.length() - 1);
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append('?');
            args.add(v);
        }
        return sb.toString();
    }

}
