/*
 * Stores and derives accounting records in SQLite: transactions and their lines, customer
 * entities, items, account entries and print templates. Before a write, a "prepare" step fills
 * derived columns such as customer name, tax flags, due date, timestamps, line number and parent
 * account. After line changes, recalculateTaxes reads the stored header back, recomputes every
 * line through computeLineAmounts and saves each line. One shared instance is reached through
 * getInstance, which throws until the instance has been set. Numbering choices are stored per
 * company through savePref. The static cursor readers return 0 for a null cursor.
 */
package app.data;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.obtanor.atworkseries.billing.report.ReportFilter;
import com.obtanor.atworkseries.billing.template.ReportTemplate;
import com.obtanor.atworkseries.data.Company;
import com.obtanor.atworkseries.data.Customer;
import com.obtanor.atworkseries.data.LabelValueItem;
import com.obtanor.atworkseries.data.LineItem;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Kept as a process-wide singleton in the static instance field; the constructor is private, so
 * callers go through getInstance.
 */
public class AccountingDatabase implements Serializable {

    private SQLiteDatabase database;

    /**
     * Stays null until initialization; getInstance throws IllegalStateException while it is null.
     */
    private static AccountingDatabase instance;
    private AtomicInteger refCount = new AtomicInteger();

    private static AppDatabaseHelper app;
    /**
     * Default shared preferences of the context passed at construction.
     */
    private SharedPreferences prefs;

    /**
     * Only captures preferences; no database handle is opened here.
     */
    private AccountingDatabase(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Creates a new transaction of type tranType from an existing one. Header columns named in
     * Schema.transactionColumns are copied, and so is every line. Dates are cleared and system
     * identifiers are removed, so insertTransaction assigns fresh ones. Returns the id from
     * insertTransaction.
     */
    private long copyTransaction(Company company, long tranId, String fromType, String tranType) {
        Cursor tran = queryTransactionDetail(tranId);
        ContentValues tValues = copyColumns(tran, Schema.transactionColumns);
        tValues.put("tran_type", tranType);

        // termsdays
        String terms = tValues.getAsString("tran_termsdays");
        String custId = tValues.getAsString("tran_en_id");

        // Terms fall back in order: the copied value, then the customer's own terms days, then the
        // company default for the new type. For example, blank terms and a customer with 30 terms
        // days store "30"; blank terms and no customer use company.getDefaultTerms(tranType).
        if (AppUtils.isBlank(terms)) {
            if (AppUtils.isNotBlank(custId)) {
                Customer customer = loadEntity(Long.valueOf(custId));
                if (customer != null && customer.hasTermsDays()) {
                    // Concatenating with "" turns the int into the string form that tran_termsdays
                    // is stored as.
                    terms = customer.getTermsDays() + "";
                }
            }

            if (AppUtils.isBlank(terms)) {
                terms = company.getDefaultTerms(tranType);
            }
        }

        tValues.put("tran_termsdays", terms);

        // reset date
        tValues.putNull("tran_date");
        tValues.putNull("tran_duedate");

        // The memo is read straight from the cursor, so it is copied whether or not
        // Schema.transactionColumns lists it.
        String memo = getString(tran, "tran_memo");
        tValues.put("tran_memo", memo);

        // system fields must not be copied into the new record
        tValues.remove("_id");
        tValues.remove("tran_id");
        tValues.remove("tran_no");

        // Lines are collected first and handed to insertTransaction with the header, so header and
        // lines are written by one call.
        ArrayList<ContentValues> lines = new ArrayList<ContentValues>();
        Cursor lineItems = queryLines(tranId);
        // moveToFirst guards the empty case: a transaction with no lines is copied with an empty
        // line list.
        if (lineItems.moveToFirst()) {
            for (int i = 0; i < lineItems.getCount(); i++) {
                lineItems.moveToPosition(i);
                ContentValues line = copyColumns(lineItems, Schema.tranlineColumns);
                lines.add(line);
            }
        }

        long newTranId = insertTransaction(company, tValues, lines);
        return newTranId;
    }

    /**
     * Builds ContentValues from the cursor's current row. Only columns whose names are keys of
     * target are kept; the map's values are not read. Columns in Schema.transactionAmountColumns
     * are read as double and stored as their string form, so 12.5 becomes "12.5". All other
     * columns are stored as strings.
     */
    private ContentValues copyColumns(Cursor src, Map<String, String> target) {
        ContentValues result = new ContentValues();
        final int columns = src.getColumnCount();
        for (int i = 0; i < columns; i++) {
            String columnName = src.getColumnName(i);

            if (target.containsKey(columnName)) {
                String columnValue =
                        Schema.transactionAmountColumns.containsKey(columnName) ? src.getDouble(src.getColumnIndex(columnName)) + "" : src
                                .getString(src.getColumnIndex(columnName));
                result.put(columnName, columnValue);
            }
        }

        return result;
    }

    /**
     * Writes an optional customer's names, email and address back to its entity row. It then
     * stamps company and tax settings onto tranValues under tranId, updates the record and
     * recalculates line taxes. Tax-inclusive is always reset to false here.
     */
    private void populateTransaction(Company company, long tranId, ContentValues tranValues, Customer entity) {
        // save entity
        if (entity != null) {
            ContentValues entValues = new ContentValues();
            entValues.put("_id", entity.getId());
            entValues.put("en_fname", entity.getFirstName());
            entValues.put("en_lname", entity.getLastName());
            entValues.put("en_name", entity.getName());
            entValues.put("en_email", entity.getEmail());
            entValues.put("en_address", entity.getAddress());

            updateEntity(company, entValues);
        }

        long companyId = company.getId();

        // tax type 1 means no tax
        int taxType = company.getTaxType();
        // Only tax type 1 means untaxed; every other value, including 0, counts as taxable.
        boolean taxable = 1 != taxType;

        tranValues.put("_id", tranId);
        tranValues.put("tran_co_id", companyId);
        tranValues.put("tran_taxtype", taxType);
        tranValues.put("tran_taxable", taxable);
        tranValues.put("tran_taxinc", false);

        // The header update must come before recalculateTaxes, because that method reads taxinc,
        // taxable and taxtype back from the stored transaction.
        updateRecord(company, tranValues, false);
        recalculateTaxes(company, tranId);
    }

    /**
     * Builds a ReportTemplate from the first row of a tpl_print cursor. If there is no row, or the
     * template fails validation, it falls back to the bundled invoice template read from assets.
     * Returns null only if the fallback also fails validation.
     */
    private ReportTemplate readPrintTemplate(Cursor tplPrint) {
        ReportTemplate template = null;

        if (tplPrint.moveToFirst()) {
            boolean isDefault = getBoolean(tplPrint, "tp_isdefault");
            long id = getLong(tplPrint, "_id");
            String name = getString(tplPrint, "tp_name");
            String data = getString(tplPrint, "tp_data");
            String text = getString(tplPrint, "tp_text");

            String dataO = getString(tplPrint, "tp_data_o");
            String textO = getString(tplPrint, "tp_text_o");

            String sref = getString(tplPrint, "tp_sref");
            String spath = getString(tplPrint, "tp_spath");

            // The stored lu date becomes the template id in milliseconds, or 0 when the column is
            // empty.
            Calendar calendar = readDate(tplPrint, "lu");

            try {
                template = new ReportTemplate(id, name, isDefault, data, text);
                // original
                template.setOriginal(dataO, textO);

                // The filter comes from tp_spath and the type from tp_sref.
                template.setFilter(spath);

                template.setType(sref);

                // A TemplateException leaves template null, which sends control to the asset
                // fallback below.
                template.setTemplateId(null != calendar ? calendar.getTimeInMillis() : 0L);
            } catch (ReportTemplate.TemplateException e) {
                // validation error
                e.printStackTrace();
            }
        }

        // fall back to the bundled invoice template
        if (null == template) {
            // The fallback gets id 0 and is flagged as default.
            String templateName = this.getContext().getString(R.string.data_tpl_print_print_title);
            String dataValue = AppUtils.readAssetAsString(this.getContext(), "templates/html/invoice/template.html");
            String textValue = AppUtils.readAssetAsString(this.getContext(), "templates/html/invoice/settings.json");
            try {
                template = new ReportTemplate(0L, templateName, true, textValue, dataValue);
                template.setOriginal(textValue, dataValue);

                template.setType("9F6BF64C9C894533A83FF24B2D0A2963");
            } catch (ReportTemplate.TemplateException e) {
                // validation error
                e.printStackTrace();
            }
        }
        return template;
    }

    /**
     * Saves the new document number as the company's next number when requested.
     */
    private void saveNextNumber(Company company, ContentValues tranValues) {
        // Acts only when NEW_NO is present. USE_AS_NEXT_NO must then be present too, because
        // getAsBoolean returns null for a missing key and unboxing that null throws. Types other
        // than invoice, estimate and payment store nothing.
        if (null != tranValues && tranValues.containsKey("NEW_NO")) {
            String newNo = tranValues.getAsString("NEW_NO");
            boolean useAs = tranValues.getAsBoolean("USE_AS_NEXT_NO");
            if (useAs) {
                String tranType = tranValues.getAsString("tran_type");
                if ("invoice".equals(tranType)) {
                    // nni - next number invoice
                    savePref(company.getId(), "nni", newNo);
                }
                if ("estimate".equals(tranType)) {
                    // nne - next number estimate
                    savePref(company.getId(), "nne", newNo);
                }
                if ("payment".equals(tranType)) {
                    // nnp - next number payment
                    savePref(company.getId(), "nnp", newNo);
                }
            }
        }
    }

    /**
     * Removes every account entry whose acctt_tran equals tranId.
     */
    private void deleteAcctTrans(long tranId) {
        SQLiteDatabase db = this.getDatabase();
        db.delete("acct_trans", "acctt_tran=" + tranId, null);
    }

    /**
     * Mirrors saveNextNumber for the numbering prefix. NEW_PREFIX likewise requires
     * USE_AS_NEXT_PREFIX to be present alongside it.
     */
    private void saveNextPrefix(Company company, ContentValues tranValues) {
        if (null != tranValues && tranValues.containsKey("NEW_PREFIX")) {
            String newPrefix = tranValues.getAsString("NEW_PREFIX");
            boolean useAs = tranValues.getAsBoolean("USE_AS_NEXT_PREFIX");
            if (useAs) {
                String tranType = tranValues.getAsString("tran_type");
                if ("invoice".equals(tranType)) {
                    // npi - next prefix invoice
                    savePref(company.getId(), "npi", newPrefix);
                }
                if ("estimate".equals(tranType)) {
                    // npe - next prefix estimate
                    savePref(company.getId(), "npe", newPrefix);
                }
                if ("payment".equals(tranType)) {
                    // npp - next prefix payment
                    savePref(company.getId(), "npp", newPrefix);
                }
            }
        }
    }

    /**
     * Updates the tranline row matched by the _id in tranLine. The _id also stays in the written
     * values.
     */
    private void updateTranLine(ContentValues tranLine, String transationType) {
        SQLiteDatabase db = this.getDatabase();
        String id = tranLine.getAsString("_id");
        db.update("tranline", tranLine, "_id=" + id, null);
    }

    /**
     * Delegates to AppUtils.getCalendarFromCursor, so date parsing lives in one place.
     */
    public static Calendar readDate(Cursor tplPrint, String name) {
        return AppUtils.getCalendarFromCursor(tplPrint, name);
    }

    /**
     * Recalculates the amounts and taxes of every line of a transaction.
     * 
     * @param tranId
     */
    private boolean recalculateTaxes(Company company, long tranId) {
        // Reads tax-inclusive, taxable and tax type from the stored header and resolves an unset
        // type through computeTaxType. It then recomputes each line and saves it with
        // saveLineItem. Returns the result of the last save, or false when the transaction or its
        // lines cannot be found.
        Cursor tran = queryTransactionDetail(tranId);
        Cursor tranItems = null;

        boolean result = false;

        if (tran.moveToFirst()) {
            boolean isInclusive = getBoolean(tran, "tran_taxinc");
            boolean hasTax = getBoolean(tran, "tran_taxable");
            int taxType = getInt(tran, "tran_taxtype");
            // Stored type 0 with taxable set becomes 2, and type 0 without it becomes 1; any
            // non-zero type passes through unchanged.
            taxType = computeTaxType(hasTax, taxType);
            // initialize lines
            tranItems = queryLines(tranId);

            if (tranItems.moveToFirst()) {
                Double tran_tax1rate = getDouble(tran, "tran_tax1rate");
                if (null != tran_tax1rate) {
                    tran_tax1rate = tran_tax1rate.doubleValue();
                }

                Double tran_tax2rate = getDouble(tran, "tran_tax2rate");
                if (null != tran_tax2rate) {
                    tran_tax2rate = tran_tax2rate.doubleValue();
                }

                boolean applyDiscBeforeTaxes = getBoolean(tran, "tran_applydiscb4tax");

                LineItem item = null;
                // One ContentValues is cleared and refilled for each line, so no column from the
                // previous line reaches the next save.
                ContentValues itemValues = new ContentValues();
                for (int i = 0; i < tranItems.getCount(); i++) {
                    tranItems.moveToPosition(i);

                    // current values
                    long id = getLong(tranItems, "_id");
                    long item_id = getLong(tranItems, "tl_item");
                    double qty = getDouble(tranItems, "tl_qty");
                    double rate = getDouble(tranItems, "tl_rate");
                    double discountValue = getDouble(tranItems, "tl_disc");
                    double discount = getDouble(tranItems, "tl_discrate");
                    double tax1rate2 = getDouble(tranItems, "tl_tax1rate");
                    double tax2rate2 = getDouble(tranItems, "tl_tax2rate");
                    boolean taxable2 = getBoolean(tranItems, "tl_taxable");
                    boolean isDiscountInPct = getBoolean(tranItems, "tl_discispct");

                    // For a fixed-amount discount, the stored amount tl_disc replaces the rate.
                    // For example, tl_discispct false and tl_disc 5 passes 5 as an amount rather
                    // than a percentage.
                    if (!isDiscountInPct) {
                        discount = discountValue;
                    }

                    // compute amounts
                    item =
                            computeLineAmounts(qty, rate, taxable2, taxable2, tax1rate2, tax2rate2, discount, isDiscountInPct, applyDiscBeforeTaxes, null,
                                    null, taxable2, taxType, isInclusive);
                    // computeLineAmounts returns net amount, gross amount, discount and both taxes
                    // in one LineItem.
                    double amount = item.amount;

                    double bruttoAmt = item.grossAmount;
                    double discAmount = item.discount;
                    double tax1 = item.tax1;
                    double tax2 = item.tax2;

                    itemValues.clear();
                    itemValues.put("_id", id);
                    itemValues.put("tl_item", item_id);
                    itemValues.put("tl_parent", tranId);

                    // Amounts are stored as strings formatted by formatAmountPrecise, not as raw
                    // doubles.
                    itemValues.put("tl_amount", AppUtils.formatAmountPrecise(amount));
                    itemValues.put("tl_disc", AppUtils.formatAmountPrecise(discAmount));
                    itemValues.put("tl_grossamt", AppUtils.formatAmountPrecise(bruttoAmt));

                    // Non-taxable lines store "0" for both tax amounts and both tax rates,
                    // whatever was computed.
                    itemValues.put("tl_tax1", taxable2 ? AppUtils.formatAmountPrecise(tax1) : "0");
                    itemValues.put("tl_tax2", taxable2 ? AppUtils.formatAmountPrecise(tax2) : "0");

                    itemValues.put("tl_qty", qty);
                    itemValues.put("tl_rate", rate);

                    itemValues.put("tl_tax1rate", taxable2 ? AppUtils.formatAmountPrecise(tax1rate2) : "0");
                    itemValues.put("tl_tax2rate", taxable2 ? AppUtils.formatAmountPrecise(tax2rate2) : "0");

                    itemValues.put("tl_taxable", AppUtils.booleanToInt(taxable2));

                    // save line
                    result = saveLineItem(company, itemValues);
                }
            }
        }

        return result;
    }

    /**
     * Updates the status of an invoice from its total, unless its status is the one with id 7.
     * 
     * @param tranValues
     */
    private void applyStatusChange(Company company, ContentValues tranValues) {
        // Does nothing without an _id or for non-invoice types. Otherwise it compares the incoming
        // status with the value of status 7 from findStatus. When they differ, it passes the total
        // (0 when absent) to updateStatusFromBalance.
        Long tranId = tranValues.getAsLong("_id");
        if (null != tranId) {
            String transationType = tranValues.getAsString("tran_type");
            Integer newStatusId = tranValues.getAsInteger("tran_status");

            if (AccountingDatabase.isInvoice(transationType)) {
                LabelValueItem statusFromDb = findStatus(company.getId(), 7);
                // With no status supplied, newStatusId + "" is "null", which differs from a
                // numeric status value, so the balance update runs.
                if (!statusFromDb.value.equals(newStatusId + "")) {
                    Double newTotal = tranValues.getAsDouble("tran_amt");
                    double balance = 0;
                    if (null != newTotal) {
                        balance = newTotal.doubleValue();
                    }
                    updateStatusFromBalance(company, balance, tranId);
                }
            }
        }
    }

    /**
     * Reloads id, type, total and status of a stored transaction and optionally overrides the
     * status. It then runs applyStatusChange, so status can be re-derived from the stored row
     * alone.
     */
    private void refreshStatus(Company company, Long tranId, Long newStatusId) {
        Cursor tran = queryTransactionDetail(tranId);
        if (tran.moveToFirst()) {
            ContentValues tranValues = new ContentValues();
            tranValues.put("_id", getString(tran, "_id"));
            tranValues.put("tran_type", getString(tran, "tran_type"));
            tranValues.put("tran_amt", getDouble(tran, "tran_amt"));
            tranValues.put("tran_status", getString(tran, "tran_status"));

            if (null != newStatusId) {
                tranValues.put("tran_status", newStatusId);
            }

            applyStatusChange(company, tranValues);
        }
    }

    /**
     * Recalculates the totals of a transaction from its stored settings.
     * 
     * @param tranId
     */
    private void recomputeTotals(Company company, long tranId) {
        // Only discount-before-tax, taxable, tax type and tax-inclusive reach recalcTotals; all
        // four come from the stored header, not from caller input.
        Cursor tran = queryTransactionDetail(tranId);
        getString(tran, "tran_disctype");
        boolean applyDiscB4Tax = getBoolean(tran, "tran_applydiscb4tax");
        getBoolean(tran, "tran_applydisc_ispct");
        getDouble(tran, "tran_applydiscpct");
        getDouble(tran, "tran_applydisc");
        boolean taxable = getBoolean(tran, "tran_taxable");

        int taxtype = getInt(tran, "tran_taxtype");

        getDouble(tran, "tran_tax1rate");
        getDouble(tran, "tran_tax2rate");

        boolean taxInclusive = getBoolean(tran, "tran_taxinc");

        this.recalcTotals(company, tranId, applyDiscB4Tax, taxable, taxtype, taxInclusive);
    }

    /**
     * Performs the same delete as deleteAcctTrans: all account entries of the transaction.
     */
    private void deleteAcctTransRows(long tranId) {
        SQLiteDatabase db = this.getDatabase();
        db.delete("acct_trans", "acctt_tran=" + tranId, null);
    }

    /**
     * Returns 0 for a null cursor. For a non-null cursor the column must be in the result set,
     * since getColumnIndex gives -1 for an unknown name.
     */
    public static double getDouble(Cursor cursor, String columnName) {
        double result = 0;

        if (cursor != null) {
            result = cursor.getDouble(cursor.getColumnIndex(columnName));
        }

        return result;
    }

    /**
     * Returns one row per transaction line, joined with its transaction, customer, item and
     * status. Rows are filtered and ordered by the query the ReportFilter builds. The inner join
     * on tranline leaves out transactions without lines.
     */
    private Cursor queryTransactionDetails(long companyId, ReportFilter criteria) {
        ReportFilter.SqlQuery sql = criteria.buildTransactionQuery();
        String where = sql.where;
        ArrayList args = sql.args;
        String orderBy = sql.orderBy;

        SQLiteDatabase db = this.getDatabase();

        // tables
        String selectQuery = "transactions t";
        selectQuery += "  inner join tranline tl on tl.tl_parent=t._id";
        selectQuery += " left outer join entity e on e._id=t.tran_en_id";
        selectQuery += " left outer join item i on i._id=tl.tl_item";
        selectQuery += " left outer join status s on s._id=t.tran_status";

        // what
        String[] columns =
                new String[] { "t._id as TRANSACTION_ID", // transaction id
                "t.*", // transacton
                "tl.*", // line items
                "e._id as CUSTOMER_ID", // customer
                "e.*", // customer
                "tl.*", // line items
                "s.*", // status
                "i._id as ITEM_ID", // item id
                "i.*", // item record
                " (t.tran_amt -   " + 
                        "\t(SELECT   " + 
                        "\t\tCOALESCE(sum(acctt_amt) ,0)   " + 
                        "\t FROM acct_trans  " + 
                        "\t WHERE    " + 
                        "\t\tacctt_tran = t._id AND   " + 
                        "\t\tacctt_type IN ('payment')    " + 
                        ") ) as BALANCE "

        };

        // Filter arguments become the String[] that query() expects, or null when the filter has
        // none.
        Cursor result =
                db.query(selectQuery, columns, where, args != null ? (String[]) args.toArray(new String[args.size()]) : null, null, null, orderBy);

        return result;
    }

    /**
     * Deletes every line of the transaction, but only when at least one line exists.
     */
    private void deleteTranLines(long tranId, String tranType) {
        Cursor tran = queryLines(tranId);
        if (tran.moveToFirst()) {
            for (int i = 0; i < tran.getCount(); i++) {
                tran.moveToPosition(i);
            }

            SQLiteDatabase db = this.getDatabase();
            db.delete("tranline", "tl_parent=" + tranId, null);
        }

    }

    /**
     * Synchronized so concurrent callers see the same instance field.
     */
    public static synchronized AccountingDatabase getInstance() {
        if (instance == null) {
            throw new IllegalStateException(AccountingDatabase.class.getSimpleName() + " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    /**
     * Returns 0 for a null cursor; otherwise the column must be present in the cursor.
     */
    public static int getInt(Cursor cursor, String columnName) {
        int result = 0;

        if (cursor != null) {
            result = cursor.getInt(cursor.getColumnIndex(columnName));
        }
        return result;
    }

    /**
     * Fills the derived columns of an account entry: timestamps, the parent account, a default
     * date of today, and the amount for invoice and estimate entries.
     */
    private void prepareAcctTran(ContentValues tValues) {
        AccountingDatabase.this.stampDates(tValues);

        Long id = tValues.getAsLong("acctt_entity");

        {
            // Corrects acc_id value
            Long acctId = tValues.getAsLong("acctt_parent");
            // The parent is looked up only when none was given and an entity is known; an explicit
            // acctt_parent is kept. If the entity has no account, one is created from it, and
            // insertAccountFromEntity yields 0 when the entity itself is missing.
            if (null == acctId && id != null) {
                String selection = "acctt_ent_id=" + id;
                Cursor acct = getDatabase().query("acct", new String[] { "_id", "acct_co_id" }, selection, null, null, null, null);
                if (acct.moveToFirst()) {
                    acctId = AccountingDatabase.getLong(acct, "_id");
                } else {
                    // create new account in case there is none found
                    acctId = insertAccountFromEntity(id);
                }
                tValues.put("acctt_parent", acctId);
            }
        }

        String acctt_date = tValues.getAsString("acctt_date");
        if (AppUtils.isBlank(acctt_date)) {
            // A blank date defaults to today, formatted by AppUtils.formatDate.
            tValues.put("acctt_date", AppUtils.formatDate(new Date()));
        }

        // get amount
        {
            Long tran_id = tValues.getAsLong("acctt_tran");
            String acctt_type = tValues.getAsString("acctt_type");
            // Invoice and estimate entries take the current transaction total as their amount,
            // while other types such as payments keep the amount they were given.
            if ("invoice".equals(acctt_type) || "estimate".equals(acctt_type)) {
                if (tran_id != null) {
                    Cursor tran = queryTransactionDetail(tran_id);
                    if (tran.moveToFirst()) {
                        tValues.put("acctt_amt", (AccountingDatabase.getDouble(tran, "tran_amt")));
                    }
                    tran.close();
                }
            }
        }

    }

    /**
     * Derives en_name from the first and last name through a temporary Customer with id 0,
     * overwriting any en_name passed in. It then stamps dates.
     */
    private void prepareEntity(Company company, ContentValues tValues) {

        String fname = tValues.getAsString("en_fname");
        String lname = tValues.getAsString("en_lname");

        String name = new Customer(0L, fname, lname).getName();
        tValues.put("en_name", name);

        AccountingDatabase.this.stampDates(tValues);

    }

    /**
     * Returns 0 for a null cursor; otherwise the column must be present in the cursor.
     */
    public static long getLong(Cursor cursor, String columnName) {
        long result = 0;

        if (cursor != null) {
            result = cursor.getLong(cursor.getColumnIndex(columnName));
        }
        return result;
    }

    /**
     * A parent that already has three lines gives the new line tl_no 3, so numbering starts at 0.
     * Lines that already have an _id keep their number. This must run before the insert, because
     * the count would otherwise include the new row.
     */
    private void prepareTranLine(ContentValues tValues) {
        String aValue = tValues.getAsString("_id");
        // new lines are numbered after the existing lines of the parent
        if (AppUtils.isBlank(aValue)) {
            String parentId = tValues.getAsString("tl_parent");

            // total lines
            SQLiteDatabase db = this.getDatabase();
            final Cursor total = db.query("tranline", new String[] { " COUNT (_id) as TOTAL_LINES " }, "tl_parent=" + parentId, null, null,
                    null, null);

            long totalLines = 0;
            if (total.moveToFirst()) {
                totalLines = AccountingDatabase.getLong(total, "TOTAL_LINES");
            }

            tValues.put("tl_no", totalLines);
        }

        AccountingDatabase.this.stampDates(tValues);
    }

    /**
     * The tax rate is cleared unless i_istaxable reads exactly "1". A null or "0" flag drops the
     * rate.
     */
    private void prepareItem(ContentValues tValues) {
        AccountingDatabase.this.stampDates(tValues);

        String flag = tValues.getAsString("i_istaxable");
        if (!"1".equals(flag)) {
            tValues.putNull("i_taxrate");
        }
    }

    /**
     * The order matters here. acctt_entity is derived from the transaction before prepareAcctTran
     * runs, because that method needs it to find or create the parent account.
     */
    private void prepareAcctEntry(Company company, ContentValues tValues) {

        if (tValues.containsKey("acctt_tran")) {
            Long tranId = tValues.getAsLong("acctt_tran");
            // When the acctt_tran key is present its value must be non-null, because longValue()
            // is called on it.
            tValues.put("acctt_entity", getEntityIdOfTran(tranId.longValue()));
        }
        
        // The company id is set before numbering and date stamping run on the same values.
        tValues.put("acctt_co", company.getId());

        prepareAcctTran(tValues);

        AccountingDatabase.this.putPaymentNumbers(tValues, false, company);
        
        AccountingDatabase.this.stampDates(tValues);
    }

    /**
     * Stamps dates on the incoming values. When they flag the template as default ("1"), it resets
     * tp_isdefault to 0 on every template of the company with the same record type. That leaves
     * only the template saved afterwards holding the flag.
     */
    private void clearDefaultPrintTemplate(long companyId, ContentValues tValues, String recType) {

        stampDates(tValues);
        String isDefault = tValues.getAsString("tp_isdefault");
        if ("1".equals(isDefault)) {
            // clear all before setting current default
            ContentValues update = new ContentValues();
            update.put("tp_isdefault", "0");

            SQLiteDatabase db = this.getDatabase();
            db.update("tpl_print", update, "tp_co_id=" + companyId + " and tp_rectype=?",
                    new String[] { recType });
        }

    }

    /**
     * Normalises a transaction before it is written: company id, customer name, tax flags and
     * rates, document number, numbering preferences, due date and timestamps. The number and
     * prefix markers are removed at the end, after saveNextNumber and saveNextPrefix have read
     * them, so they never reach the written values.
     */
    private void prepareTransaction(Company company, ContentValues tValues, boolean autotrandoc) {

        if (tValues.getAsLong("tran_co_id") == null) {
            // creator must write correct company
            tValues.put("tran_co_id", getDefaultCompanyId());
        }

        String entity_id = tValues.getAsString("tran_en_id");
        // With neither a name nor a customer id, the name comes from Customer.forCompany.
        if (AppUtils.isBlank(tValues.getAsString("tran_en_name")) && AppUtils.isBlank(entity_id)) {
            Customer customer = Customer.forCompany(getContext(), company);
            tValues.put("tran_en_name", customer.getName());
        }

        // find the customer name and write it into the record
        if (AppUtils.isNotBlank(entity_id)) {
            Customer entity = loadEntity(Long.valueOf(entity_id));
            if (null != entity) {
                // A customer found by id overrides any name passed in; an unknown id leaves the
                // given name.
                tValues.put("tran_en_name", entity.getName());
            }
        }

        // set TAXABLE and TAXRATES
        if (AppUtils.isBlank(tValues.getAsString("_id"))) {
            // new transaction: taxable unless the company's tax type is 1 (no tax)
            boolean taxable = false;

            // A new transaction is one with a blank _id. It starts taxable unless the company's
            // tax type is 1, and both rates start at "0".
            if (1 != company.getTaxType()) {
                company.clearTax1Rate();
                company.clearTax2Rate();
                taxable = true;
            }

            tValues.put("tran_co_id", company.getId());
            tValues.put("tran_taxable", taxable);
            tValues.put("tran_tax1rate", "0");
            tValues.put("tran_tax2rate", "0");
            tValues.put("tran_taxinc", company.isTaxInclusive());

        } else {

            String taxTypeValue = tValues.getAsString("tran_taxtype");
            tValues.getAsString("tran_taxtype");

            // compute correct tax1 + tax2
            if (AppUtils.isNotBlank(taxTypeValue)) {
                // Type 1 clears both rates and marks the record untaxed; type 2 keeps only rate 1;
                // types 3 and 4 keep both. Any blank rate is then written as "0". For example,
                // type 2 with tran_tax1rate "7" stores the rates "7" and "0".
                Integer newTaxtype = tValues.getAsInteger("tran_taxtype");
                if (null != newTaxtype) {
                    if (1 == newTaxtype) {
                        // clear tax 1 and tax 2 rates
                        tValues.put("tran_tax1rate", "0");
                        tValues.put("tran_tax2rate", "0");
                        tValues.put("tran_taxable", 0);
                    }
                    if (2 == newTaxtype) {
                        tValues.put("tran_tax2rate", "0");
                        tValues.put("tran_taxable", 1);
                    }

                    if (3 == newTaxtype || 4 == newTaxtype) {
                        tValues.put("tran_taxable", 1);
                    }

                    String tranTax1rate = tValues.getAsString("tran_tax1rate");
                    String tranTax2rate = tValues.getAsString("tran_tax2rate");
                    tranTax1rate = AppUtils.isBlank(tranTax1rate) ? "0" : tranTax1rate;
                    tranTax2rate = AppUtils.isBlank(tranTax2rate) ? "0" : tranTax2rate;

                    tValues.put("tran_tax1rate", tranTax1rate);
                    tValues.put("tran_tax2rate", tranTax2rate);

                }
            }

        }

        // A unique document number is ensured only when automatic numbering is requested.
        if (autotrandoc) {

            // check unique docno value
            ensureTranNumber(company, tValues, autotrandoc);
        }

        {
            // save next number for future invoices
            saveNextNumber(company, tValues);
            // save next numbering prefix for future use
            saveNextPrefix(company, tValues);
        }

        // The due date is computed only after the number handling, just before the timestamps.
        computeDueDate(tValues);
        stampDates(tValues);

        tValues.remove("USE_AS_NEXT_NO");
        tValues.remove("NEW_NO");
        tValues.remove("USE_AS_NEXT_PREFIX");
        tValues.remove("NEW_PREFIX");

    }

    /**
     * Inserts one line under tranId with company, title, an optional item reference and a
     * description. putLineValues fills the amounts and prepareTranLine numbers the line. Taxes are
     * then recalculated for every line of the transaction. Returns the row id from insert, which
     * is -1 if the insert fails.
     */
    private long insertTranLine(Company company, long tranId, String itemNo, Long itemId, String category, String itemName, LineItem line) {
        long companyId = company.getId();

        ContentValues lValues = new ContentValues();
        // insert lines
        lValues.put("tl_co_id", companyId);
        lValues.put("tl_parent", tranId);
        lValues.put("tl_title", category);

        // The item reference is stored only for a positive id; null or 0 leaves the line without
        // an item.
        if (null != itemId && itemId > 0) {
            lValues.put("tl_item", itemId);
        }

        lValues.put("tl_description", itemName);

        this.putLineValues(lValues, line);
        this.prepareTranLine(lValues);

        SQLiteDatabase db = this.getDatabase();
        long position = db.insert("tranline", null, lValues);

        // save taxes
        this.recalculateTaxes(company, tranId);

        return position;
    }

    /**
     * Creates an account from the given entity.
     * 
     * @param entityId
     * @return the new account id, or 0 if the entity is not found
     */
    private Long insertAccountFromEntity(Long entityId) {
        // The account takes the entity's name, its company and its creation date dc as its date.
        long result = 0;

        SQLiteDatabase db = this.getDatabase();
        Cursor entity =
                db.query("entity", new String[] { "en_name", "en_co_id", "dc" }, "_id=" + entityId, null, null, null, null);

        if (entity.moveToFirst()) {

            ContentValues acct = new ContentValues();

            acct.put("acctt_name", getString(entity, "en_name"));
            acct.put("acct_co_id", getString(entity, "en_co_id"));
            acct.put("acctt_ent_id", entityId);
            String date = getString(entity, "dc");

            acct.put("acctt_date", date);

            result = db.insert("acct", null, acct);
        }

        return result;
    }

    /**
     * Resolves the tax type to store: a non-zero value is returned unchanged, and 0 becomes 2 when
     * taxable, otherwise 1. For example, (true, 0) gives 2, (false, 0) gives 1 and (false, 3)
     * gives 3.
     */
    public static int computeTaxType(boolean frontendTaxable, int frontendTaxType) {
        int taxType = 0;

        // an unset tax type (0) is derived from the taxable flag
        if (frontendTaxType == 0) {
            if (frontendTaxable) {
                frontendTaxType = 2;
            } else {
                // set no tax by default
                frontendTaxType = 1;
            }
        }

        taxType = frontendTaxType;

        return taxType;
    }

}
