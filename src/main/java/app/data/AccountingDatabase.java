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

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract;
import android.util.Base64;
import com.obtanor.atworkseries.billing.report.ReportFilter;
import com.obtanor.atworkseries.billing.template.ReportTemplate;
import com.obtanor.atworkseries.data.AppContext;
import com.obtanor.atworkseries.data.Company;
import com.obtanor.atworkseries.data.Customer;
import com.obtanor.atworkseries.data.LabelValueItem;
import com.obtanor.atworkseries.data.LedgerEntry;
import com.obtanor.atworkseries.data.LineItem;
import com.obtanor.atworkseries.fragment.PaymentDialogFragment;
import com.obtanor.atworkseries.invoice.AppConstants;
import com.obtanor.atworkseries.invoice.BaseApplication;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.utils.DateRange;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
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
        // days store "30"; blank terms and no customer use company.getDefaultTermsDays(tranType).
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
                terms = company.getDefaultTermsDays(tranType);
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
     * Inserts a new tranline row (numbered after the existing lines of its tl_parent).
     */
    private void insertTransactionLine(ContentValues tranLine, String transationType) {
        prepareTranLine(tranLine);
        getSharedDatabase().insert("tranline", null, tranLine);
    }

    /**
     * Updates one line (by its _id) and then the totals and the status of its transaction
     * (tl_parent), so the header always matches its lines.
     */
    private boolean saveLineItem(Company company, ContentValues tranLine) {
        updateTranLine(tranLine, null);
        Long tranId = tranLine.getAsLong("tl_parent");
        if (tranId != null) {
            recomputeTotals(company, tranId);
            refreshStatus(company, tranId, null);
        }
        return true;
    }

    /**
     * Delegates to AppUtils.getCalendarFromCursor, so date parsing lives in one place.
     */
    public static Calendar readDate(Cursor cursor, String name) {
        return AppUtils.getCalendarFromCursor(cursor, name);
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
        tran.close();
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
        if (!tran.moveToFirst()) {
            tran.close();
            return;
        }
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

        tran.close();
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

        // a new entry (no _id) takes the next payment number; an edited one keeps its number
        if (tValues.getAsLong("_id") == null) AccountingDatabase.this.putPaymentNumbers(tValues, false, company);
        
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

        if (tValues.getAsLong("tran_co_id") == null && AppUtils.isBlank(tValues.getAsString("_id"))) {
            // creator must write correct company
            tValues.put("tran_co_id", getDefaultCompanyId());
        }

        String entity_id = tValues.getAsString("tran_en_id");
        // With neither a name nor a customer id, a new transaction or values that carry the
        // customer take the name from Customer.createDefault; other updates keep the stored name.
        if (AppUtils.isBlank(tValues.getAsString("tran_en_name")) && AppUtils.isBlank(entity_id)
                && (AppUtils.isBlank(tValues.getAsString("_id")) || tValues.containsKey("tran_en_name") || tValues.containsKey("tran_en_id"))) {
            Customer customer = Customer.createDefault(getContext(), company);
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
		company.setName( getString(company2, "co_name") );			
		company.setName2( getString(company2, "co_name2") );			
		company.setAddress( getString(company2, "co_address") );			
		company.setPhone( getString(company2, "co_phone") );			
		company.setCurrency( getString(company2, "co_currency") );			
		company.setLogo( getString(company2, "co_logo") );			
		company.setSchedule( getString(company2, "co_sched") );			
		company.setLocale( getString(company2, "co_locale") );			
		company.setEmail( getString(company2, "co_email") );
		company.setText1( getString(company2, "co_text1") );
		company.setText2( getString(company2, "co_text2") );
		company.setText3( getString(company2, "co_text3") );
		company.setText4( getString(company2, "co_text4") );
		company.setText5( getString(company2, "co_text5") );
	}

	/**
	 * Returns 0 when no entity of that company has this contact id, and the first row's id when
	 * several match.
	 */
	private long findEntityId(long aEpnCompanyInd, long contactInd) {
		long ret = 0L;
		Cursor ent = getSharedDatabase().query("entity", new String[]{ "_id", "en_name" }, 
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
		Cursor prefs = getSharedDatabase().query("prefs", 
    			new String[]{ "p_group", "p_key", "p_label", "p_value", "p_ref", "p_reftype" }, 
    			"p_co="+company.getId()+" and p_group="+AppConstants.defaultSelection+" and p_ref='"+company.getId()+"' and p_reftype='company' ", 
    			null, null, null, null);
	    if( prefs.moveToFirst() ) {
	        Map<String,String> prefMap = company.getPrefs();
		    	for(int i=0; i<prefs.getCount(); i++) {
		    		prefs.moveToPosition(i);
		    		String key = getString(prefs, "p_key");
		    		String val = getString(prefs, "p_value");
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
		getSharedDatabase().update("transactions", tran, "_id="+tranInd, null);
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
		
		int acctTaxDefault = company.getTaxType();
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
		long tranInd = getSharedDatabase().insert("transactions", null, tran);
		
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
		getSharedDatabase().update("transactions", tran, "_id="+tranInd, null);
		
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
		Cursor aCursor = getSharedDatabase().query("transactions", new String[]{ "tran_en_id"}, "_id="+tranInd, null, null, null, null);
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
		Cursor aCursor = getSharedDatabase().query("entity", new String[]{ "en_terms"}, "_id="+entityId, null, null, null, null);
		if (aCursor.moveToFirst()) {
			terms = getString(aCursor, "en_terms");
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
			String tranDate = getString(tmp, "tran_date");
			String tranAmt = getString(tmp, "tran_amt");
			String tranEntityInd = getString(tmp, "tran_en_id");
			String tranCoInd = getString(tmp, "tran_co_id");
			String type = getString(tmp, "tran_type");
			if( isInvoice(type) ) {
				ContentValues cv = new ContentValues();
				cv.put("acctt_co", tranCoInd);
				cv.put("acctt_type", type);
				cv.put("acctt_tran", tranInd);
				cv.put("acctt_amt", tranAmt);
				cv.put("acctt_date", tranDate);					
				cv.put("acctt_entity", tranEntityInd);
				prepareAcctTran(cv);
				getSharedDatabase().update("acct_trans", cv, "acctt_tran="+tranInd+" and acctt_type in (?) ", new String[]{ type });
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
			tran.put("acctt_type", getString(tmp, "tran_type"));
			tran.put("acctt_tran", tranInd);
			tran.put("acctt_date", getString(tmp, "tran_date"));
			prepareAcctTran(tran);
			getSharedDatabase().insert("acct_trans", null, tran);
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
				type = getString(items, "tran_type");							
			}
		}
		items.close();
		
		// With no lines the loop never sets a type, so it is read from the transaction row itself.
		if( type == null ) {
			Cursor	tran = getSharedDatabase().query("transactions", 
					new String[]{ "tran_type" }, 
					"_id="+tranInd, null, null, null, null);
			if( tran.moveToFirst() ) {
				type = getString(tran, "tran_type");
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
		Cursor ent = getSharedDatabase().query("entity", new String[]{ "en_fname", "en_lname", "_id" }, 
				"_id in (" + idList + ") ", null, null, null, "(en_fname||en_lname) asc ");
		String[] names = new String[ent.getCount()];
		for(int i=0; i<ent.getCount(); i++) {
			ent.moveToPosition(i);
			String fname = getString(ent, "en_fname");
			String lname = getString(ent, "en_lname");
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
			getSharedDatabase().update("tranline", li, "_id="+line, null);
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
			getSharedDatabase().update("transactions", tran, "_id="+tranInd, null);
			syncAccountTrans(tranInd);
		}
	}
	
	/**
	 * Returns the column as a string by name; the column must be in the cursor's projection.
	 */
	public static String getString(Cursor cursor, String key) {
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
	

/*
 * Provides the SQLite data access for a billing app: customers and their parent/child links in the
 * entity table, sales transactions and their lines, payments in acct_trans, items, projects, note
 * and print templates, report aggregates built from a ReportFilter, and file exports. Every query
 * goes through getSharedDatabase, which resolves the shared singleton database rather than the instance
 * field. Writes that touch several tables are wrapped in beginTransaction,
 * setTransactionSuccessful and endTransaction, so an exception before the success mark rolls all
 * of them back. Query methods hand open cursors back to the caller, and the deletes read whatever
 * ids they need before removing rows.
 */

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


        Cursor c = getSharedDatabase().query("entity e"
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
            getSharedDatabase().beginTransaction();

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

            getSharedDatabase().setTransactionSuccessful();
        }
        finally
        {
            getSharedDatabase().endTransaction();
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
     * before matching tn_cat. A blank templateType removes every type in that category; a non-blank
     * one limits the delete to that type. Returns true only when at least one row was removed.
     */
    public boolean deleteTemplateNotesByCategory(long companyId, String templateType, String category) {
        String where = "tn_co_id" + "=" +companyId;
        if(category.equals(getContext().getString(R.string.template_category_default))) {
            category = "";
        }
        ArrayList<String> whereArgs = new ArrayList<>();
        where += " and tn_cat=?";
        whereArgs.add(category);

        if(!AppUtils.isBlank(templateType)) {
            where += " and tn_type=?";
            whereArgs.add(templateType);
        }

        int result = getSharedDatabase().delete("tpl_notes", where, whereArgs.toArray(new String[whereArgs.size()]));
        return result > 0;
    }

    /**
     * values first passes through stampDates, so whatever that call adds is written in the same
     * update. Returns false when no row has this id.
     */
    public boolean updateTransaction(long id, ContentValues values) {
        stampDates(values);

        int count = getSharedDatabase().update("transactions", values, "_id" + "=" + id, null);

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
            getSharedDatabase().beginTransaction();

            // Accounting rows are removed first, by entity on acct_trans and by acctt_ent_id on
            // acct.
            String deleteAcctTrans = "delete from acct_trans where acctt_entity = " +id;
            getSharedDatabase().execSQL(deleteAcctTrans);

            String deleteAcctTransExtra = "delete from acct where acctt_ent_id = " +id;
            getSharedDatabase().execSQL(deleteAcctTransExtra);

            String deleteTransTranLines = "select _id from transactions where tran_en_id="+id;
            // Lines are deleted through a subquery on transactions, so this must run before the
            // transactions delete below. Run afterwards, the subquery would find no parents and
            // the lines would remain.
            String deleteTranLines = "delete from tranline where tl_parent in ("+deleteTransTranLines+") ";
            getSharedDatabase().execSQL(deleteTranLines);

            String deleteTransactions = "delete from transactions where tran_en_id="+id;
            getSharedDatabase().execSQL(deleteTransactions);

            if(!childIds.isEmpty()) {
                getSharedDatabase().delete("project", "pr_entity_id" + " in ("+childIds+")", null);
            }

            getSharedDatabase().delete("project", "pr_entity_id"+"="+id, null);

            // finally delete entity
            String where = "_id"+"="+id;
            getSharedDatabase().delete("entity", where, null);
            // Children are matched only by en_parent; their own transactions and accounting rows
            // are not removed here. Only their projects are removed, by the earlier childIds
            // delete.
            getSharedDatabase().delete("entity", "en_parent"+"="+id, null);

            getSharedDatabase().setTransactionSuccessful();
            // Any exception inside the try skips setTransactionSuccessful, so endTransaction rolls
            // everything back and the method returns false.
            rc = true;
        }
        catch(Exception e) 
        {

        }
        finally
        {
            getSharedDatabase().endTransaction();
        }

        return rc;
    }

    public SQLiteDatabase getSharedDatabase() {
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

        int result = getSharedDatabase().update("company", values, "_id"+"="+company.getId(), null);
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
            getSharedDatabase().beginTransaction();

            String where = "_id" + "=" + toDeleteId;
            deleted = getSharedDatabase().delete("item", where, null);

            // update transaction lines that have this item, so they no longer reference it
            ContentValues values = new ContentValues();
            values.put("tl_item", 0);
            getSharedDatabase().update("tranline", values,
                    "tl_item" + "=?", new String[]{"" + toDeleteId});

            getSharedDatabase().setTransactionSuccessful();
        }
        finally
        {
            getSharedDatabase().endTransaction();
        }

        return deleted > 0;
    }

    /**
     * Builds the file from this instance's own database path, so it returns null when that field
     * is unset, even though getSharedDatabase may still reach an open database.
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
            getSharedDatabase().beginTransaction();

            long tranId = -1L;

            Cursor cLines = queryLine(lineId);
            if(cLines.moveToFirst()) {
                tranId = getLong(cLines, "tl_parent");

                String where = "_id"+"="+lineId;
                int deleted = getSharedDatabase().delete("tranline", where, null);
                if(deleted > 0) {
                    isInvoice(tran_type);
                    rc = true;
                }
            }

            if(rc) {
                recomputeTotals(company, tranId);

                refreshStatus(company, tranId, null);

                getSharedDatabase().setTransactionSuccessful();
            }
        }
        finally
        {
            getSharedDatabase().endTransaction();
        }

        return rc;
    }

    public boolean deletePayment(Company company, long acctId) {
        boolean result = false;

        try
        {
            getSharedDatabase().beginTransaction();

            // The linked transaction id is captured before the payment row is deleted. If the
            // payment is not found, invoiceId stays 0 and refreshStatus receives 0.
            final Cursor cPayment = queryAccountTrans(acctId);
            long invoiceId = 0L;
            if(cPayment.moveToFirst()) {
                invoiceId = getLong(cPayment, "acctt_tran");
            }
            cPayment.close();

            getSharedDatabase().delete("acct_trans", "_id" + "=" + acctId, null);

            refreshStatus(company, invoiceId, null);
            result = true;

            getSharedDatabase().setTransactionSuccessful();
        }
        finally
        {
            getSharedDatabase().endTransaction();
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

        Cursor cEnt = getSharedDatabase().query("entity", projection2, selection, selectionArgs, null, null, null);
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
        // The default category is listed under its label but stored as "", as in the delete.
        if (tn_cat.equals(getContext().getString(R.string.template_category_default))) {
            tn_cat = "";
        }

        String where = "tn_co_id" + "=" + companyId+" and " + "tn_cat" + "=?";
        int count = getSharedDatabase().update("tpl_notes", values, where, new String[]{String.valueOf(tn_cat)});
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

        Cursor c = getSharedDatabase().query("tpl_print", projection2, selection, selectionArgs, null, null, null);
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

        Cursor c = getSharedDatabase().rawQuery(sqlstmt, sqlargs);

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
        int result = getSharedDatabase().delete("tpl_notes", "_id" + "=" + id, null);
        return result > 0;
    }

    /**
     * Produces one row per customer with the transaction count, total amount and total of both
     * taxes. Each value is rounded to 2 places before summing. The WHERE text and its arguments
     * come from the filter, and a filter with no arguments binds null.
     */
    public Cursor queryCustomerSalesReport(long companyId, ReportFilter filter) {
        ReportFilter.SqlQuery sql = filter.buildTransactionQuery();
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
        else if(sql.orderBy.contains("customer")) {
            sqlstmt += " order by "+sql.orderBy.replace("customer", "LOWER(customer)");
        }

        else if(sql.orderBy.contains("totalamt")
                || sql.orderBy.contains("totaltax")
                || sql.orderBy.contains("totalcount")
                ) {
            sqlstmt += " order by "+sql.orderBy;
        }

        Cursor c = getSharedDatabase().rawQuery(sqlstmt, whereArgs);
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
            getSharedDatabase().beginTransaction();

            String querySt = "_id"+"="+transactionId;
            Cursor c = queryTransactionDetail(transactionId);

            if(c.moveToFirst()) {
                String tran_type = getString(c, "tran_type");

                //Delete Payment data info if record is an invoice
                if(isInvoice(tran_type)) {
                    deleteAcctTransRows(transactionId);
                }

                long tran_no = getLong(c, "tran_no");
                deleteTranLines(transactionId, tran_type);

                deleteAcctTrans(transactionId);

                // reset company next number values
                long nn = company.getLastNumber(tran_type);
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

                getSharedDatabase().delete("transactions", querySt, null);

                rc = true;

                // applyStatusChange runs on the copied values inside the same transaction, so
                // linked records update or roll back together with the delete.
                applyStatusChange(company, oldValues);

                getSharedDatabase().setTransactionSuccessful();
            }
        }
        finally
        {
            getSharedDatabase().endTransaction();
        }

        return rc;
    }

    /**
     * The payment type is tested in the join condition, not the WHERE clause. That keeps
     * transactions with no payments in the grouping, where their payment sum is null.
     */
    public Cursor queryCustomerPaymentsReport(long companyId, ReportFilter filter) {
        ReportFilter.SqlQuery sql = filter.buildTransactionQuery();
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
        if (sql.orderBy != null && sql.orderBy.contains("totalpayment")) {
            sqlstmt += " order by totalpayment";
        }

        Cursor c = getSharedDatabase().rawQuery(sqlstmt, whereArgs);
        return c;
    }

    /**
     * Project figures are computed only when projectId is given and otherwise stay 0. totalSold
     * sums every transaction of the entity, and totalPaid sums that entity's payment rows in
     * acct_trans.
     */
    public AppContext getBalanceSummary(Company company, Long entityId, Long projectId) {
        AppContext model;

        int decimalsToRetain = company.getDecimalPlaces();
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

            Cursor pc = getSharedDatabase().query(tables, columns, where, whereArgs, null, null, null);

            if(pc.moveToFirst()) {
                projectPaid = AccountingDatabase.getDouble(pc, "PAIDAMT");
            }
            pc.close();

            // total amount on this project
            String[] columns1 = {" sum(tran_amt) as TOTALAMT "};
            String tables1 = "transactions";

            String where1 = "tran_proj_id" + "=" + projectId;

            Cursor c1 = getSharedDatabase().query(tables1, columns1, where1, null, null, null, null);

            if(c1.moveToFirst()) {
                projectTotal = AccountingDatabase.getDouble(c1, "TOTALAMT");
            }
            c1.close();
        }

        // get total sold amount up to this point
        String[] columns2 = {" sum(tran_amt) as TOTALSOLD "};

        String selection2 = "tran_en_id" + "=" + entityId;
        Cursor c2 = getSharedDatabase().query("transactions"
                + " t "
                + " inner join "
                + "entity e on e._id=t.tran_en_id"
                , columns2, selection2, null, null, null, null);

        if(c2.moveToFirst()) {
            totalSold = AccountingDatabase.getDouble(c2, "TOTALSOLD");
        }
        c2.close();

        // get amount paid up to this point
        String[] columns = {" sum(acctt_amt) as TOTALPAID "};
        String tables = "acct_trans" + " p "
                + " inner join "
                + "entity e on e._id=p.acctt_entity";
        String selection = "acctt_entity" + "=? and "
                + "acctt_type" + " in (?)";
        String[] selectionArgs = {entityId + "", "payment"};

        Cursor c = getSharedDatabase().query(tables, columns, selection, selectionArgs, null, null, null);

        if(c.moveToFirst()) {
            totalPaid = AccountingDatabase.getDouble(c, "TOTALPAID");
        }
        c.close();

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
        ReportFilter.SqlQuery sql = filter.buildTransactionQuery();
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

        Cursor c = getSharedDatabase().rawQuery(sqlstmt, whereArgs);
        return c;
    }

    /**
     * Copies the open database file into folder. The name is "V5" plus "-" and the trimmed,
     * upper-cased serial when one is given; for example " abc " gives "V5-ABC", and a blank serial
     * gives "V5". If any step fails, null is returned.
     */
    public File exportBackup(File folder, String companysn) {
        File sd = folder;
        File dst = null;
        FileInputStream is = null;

        try {
            checkpoint();
            String currentDBPath = getSharedDatabase().getPath();
            File currentDB = new File(currentDBPath);
            is = new FileInputStream(currentDB);
            String sn = AppUtils.trimOrEmpty(companysn);

            String backupDBOrig = "V5";
            String backupDB = backupDBOrig + (AppUtils.isNotBlank(sn) ? "-" + sn.toUpperCase() : sn);

            dst = new File(sd, backupDB);
            dst.createNewFile();

            // do copy
            if (!AppUtils.copyStreamToFile(is, dst)) {
                throw new IOException("copy failed");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (dst != null) {
                dst.delete();
                dst = null;
            }

        } catch (IOException e) {
            e.printStackTrace();
            if (dst != null) {
                dst.delete();
                dst = null;
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return dst;
    }

    /**
     * Moves the writes still in app.db-wal into app.db, so a copy of app.db holds them.
     */
    public void checkpoint() {
        Cursor checkpoint = getDatabase().rawQuery("PRAGMA wal_checkpoint(FULL)", null);
        checkpoint.moveToFirst();
        checkpoint.close();
        release();
    }

    /**
     * Produces one row with the payment sum across all transactions the filter matches. It uses
     * the same payment join as the per-customer payments report.
     */
    public Cursor queryPaymentTotalsReport(long companyId, ReportFilter filter) {
        ReportFilter.SqlQuery sql = filter.buildTransactionQuery();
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

        Cursor c = getSharedDatabase().rawQuery(sqlstmt, whereArgs);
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
            String en_id = AppUtils.trimOrEmpty(getString(c, "_id"));
            String first_name = AppUtils.trimOrEmpty(getString(c, "en_fname"));
            String last_name = AppUtils.trimOrEmpty(getString(c, "en_lname"));
            String email = AppUtils.trimOrEmpty(getString(c, "en_email"));
            String address = AppUtils.trimOrEmpty(getString(c, "en_address"));
            String phone = AppUtils.trimOrEmpty(getString(c, "en_phone1"));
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

    /**
     * Returns one row per year and month of the company's invoices, holding the summed payments
     * recorded against them; passing a quarter keeps only the months of that quarter. Args fill in
     * the order their placeholders appear: statuses first (WHERE), then year, then quarter (both
     * in HAVING).
     */
    public Cursor getPaymentsByPeriod(String strq, String stry, long co_id, String status) {
        //use left outer join to get payments - acct_trans
        List<String> args = new ArrayList<String>();
        String strWhere1 = "";

        strWhere1 += " t.tran_co_id = " + co_id;
        // bindInList appends the status values to args now, ahead of year and quarter, because
        // their placeholders come earlier in the SQL text.
        strWhere1 += " and t.tran_status in (" + bindInList(status, args) + ") ";
        strWhere1 += "  and t.tran_type in ('invoice') ";

        String strHaving = "";

        final String strHavingWord = " having ";

        if (stry != null) {
            // strHaving is still empty here, so this opens the clause with " having ". The year
            // column is text from strftime, so both sides are cast to integer before they are
            // compared.
            strHaving += strHaving + (AppUtils.isBlank(strHaving) ? strHavingWord : " and ") + " cast(year as integer)=cast(? as integer) ";
            args.add(stry);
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
        if (strq != null) {
            strHaving = strHaving + (AppUtils.isBlank(strHaving) ? strHavingWord : " and ") + " cast(quarter as integer)=cast(? as integer) ";
            args.add(strq);
        }

        // HAVING must follow GROUP BY, which is why it is appended last.
        strSql += strHaving;

        return getSharedDatabase().rawQuery(strSql, args.toArray(new String[0]));

    }

    /**
     * Computes the same payment sum, but rolled up per year, or per year and quarter when a
     * quarter is passed. Both HAVING conditions are built before the SELECT here; args still run
     * statuses, year, quarter.
     */
    public Cursor getPaymentsSummary(String strq, String stry, long co_id, String status) {
        //use left outer join to get payments - acct_trans
        List<String> args = new ArrayList<String>();
        String strWhere1 = "";

        strWhere1 += " t.tran_co_id = " + co_id;
        strWhere1 += " and t.tran_status in (" + bindInList(status, args) + ") ";
        strWhere1 += "  and t.tran_type in ('invoice') ";

        String strHaving = "";

        final String strHavingWord = " having ";

        if (stry != null) {
            strHaving += strHaving + (AppUtils.isBlank(strHaving) ? strHavingWord : " and ") + " cast(year as integer)=cast(? as integer) ";
            args.add(stry);
        }
        if (strq != null) {
            strHaving = strHaving + (AppUtils.isBlank(strHaving) ? strHavingWord : " and ") + " cast(quarter as integer)=cast(? as integer) ";
            args.add(strq);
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
        String strGroup = strq != null ? " group by year, quarter " : " group by year ";

        strSql += strGroup;
        strSql += strHaving;

        return getSharedDatabase().rawQuery(strSql, args.toArray(new String[0]));

    }

    /**
     * Writes one CSV row for each row returned by queryTransactionDetails for the company and
     * filter, under a fixed header, and returns the file that AppUtils.writeTextFile gives back.
     * Column order follows headerLine, because the inner loop picks each value by header name.
     */
    public File exportTransactions(Company c0, ReportFilter rep) {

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
        Cursor c = queryTransactionDetails(c0.getId(), rep);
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
    public boolean addTransactionLine(Company company, ContentValues values) {
        try {
            // endTransaction in the finally block rolls everything back unless
            // setTransactionSuccessful was reached.
            getSharedDatabase().beginTransaction();

            // getAsLong returns a Long, so a missing tl_parent unboxes null and throws
            // NullPointerException before anything is inserted.
            long parentId = values.getAsLong("tl_parent");
            insertTransactionLine(values, getTransactionType(parentId));
            // The line is inserted first so the recomputed totals include it, and the related
            // totals are updated only after the transaction's own totals.
            recomputeTotals(company, parentId);
            refreshStatus(company, parentId, null);

            getSharedDatabase().setTransactionSuccessful();
        } finally {
            getSharedDatabase().endTransaction();
        }
        return true;
    }

    /**
     * Changes a transaction's status while keeping its lu and uby values as they were before the
     * call.
     */
    public void replaceTransactionStatus(Company company, long tranId, int statusType) {
        try {
            getSharedDatabase().beginTransaction();

            String oldlu = null;
            String olduby = null;
            // lu and uby are read before changeStatus runs, so the old values can be
            // written back afterwards.
            Cursor c0 = queryTransactionDetail(tranId);
            if (c0.moveToFirst()) {
                oldlu = AccountingDatabase.getString(c0, "lu");
                olduby = AccountingDatabase.getString(c0, "uby");
            }

            // statusType is turned into the id of the company's matching status row before the
            // update.
            long iStatusId = findStatusId(company.getId(), statusType);
            changeStatus(company, tranId, iStatusId);

            //revert original lu, uby
            ContentValues values = new ContentValues();
            // If no row was found, both values are still null and the columns are set to NULL.
            values.put("lu", oldlu);
            values.put("uby", olduby);
            getSharedDatabase().update("transactions", values, "_id" + "=" + tranId, null);

            getSharedDatabase().setTransactionSuccessful();
        } finally {
            getSharedDatabase().endTransaction();
        }
    }

    /**
     * Returns invoice count, amount total and tax total per year and month, ordered by month; a
     * quarter filter keeps only that quarter's months.
     */
    public Cursor queryInvoiceTotals(String strq, String stry, long co_id, String status) {

        List<String> args = new ArrayList<String>();
        String strWhere1 = "";

        strWhere1 += " t.tran_co_id = " + co_id;
        strWhere1 += " and t.tran_status in (" + bindInList(status, args) + ") ";
        strWhere1 += "  and t.tran_type in ('invoice') ";

        String strHaving = "";

        final String strHavingWord = " having ";

        if (stry != null) {
            strHaving += strHaving + (AppUtils.isBlank(strHaving) ? strHavingWord : " and ") + " cast(year as integer)=cast(? as integer) ";
            args.add(stry);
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

        if (strq != null) {
            strHaving = strHaving + (AppUtils.isBlank(strHaving) ? strHavingWord : " and ") + " cast(quarter as integer)=cast(? as integer) ";
            args.add(strq);
        }

        strSql += strHaving;
        // Rows are ordered by month alone, so when no year is given, the same month from different
        // years sits side by side.
        strSql += " order by month asc ";

        return getSharedDatabase().rawQuery(strSql, args.toArray(new String[0]));

    }

    //returns a cursor with columns: _id, title(category)
    public Cursor queryCategories(long co_id, String search) {

        // Both columns hold the category text; the _id alias is the column that Android's
        // CursorAdapter needs.
        String[] cols = new String[]{"i_category as _id", "i_category as title"};
        // Leaves out null and whitespace-only categories.
        String strWhere = "i_co_id=" + co_id + " and trim(i_category)<>'' and i_category is not null";

        String[] selectionArgs = null;

        if (AppUtils.isNotBlank(search)) {
            strWhere += " AND i_category LIKE ? ";
            // The search is a substring match, e.g. "off" matches "Office".
            selectionArgs = new String[]{"%" + search + "%"};
        }

        // Grouping by i_category turns each distinct category into one row, sorted ascending.
        Cursor c = getSharedDatabase().query("item", cols, strWhere, selectionArgs, "i_category", null, ("i_category" + " asc"));
        return c;
    }

    /**
     * Runs a prefix-only item search.
     */
    public Cursor queryItems(long co_id, String search) {
        return queryItemList(co_id, search, false);
    }

    /**
     * Lists the company's items with the trimmed name as title, plus _id, price, taxrate and
     * description. The inner select is wrapped so the outer WHERE can filter on the title alias.
     */
    public Cursor queryItemList(long co_id, String search, boolean search_contains) {

        String strItemsTable = "item";
        String strItemsIdCol = "_id";
        String strItemsTitleCol = "i_name";

        final String FIELDS2 = "i";

        String strWhere = "";
        String[] selectionArgs = null;
        if (AppUtils.isNotBlank(search)) {
            strWhere += " WHERE title LIKE ? ";
            // With search_contains false, "abc" becomes "abc%" (prefix match); with true it
            // becomes "%abc%" (substring match). SQLite LIKE ignores ASCII case by default.
            selectionArgs = new String[]{(search_contains ? "%" : "") + search + "%"};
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
        strSql += "\twhere " + "i_co_id" + "=" + co_id;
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

        Cursor c = getSharedDatabase().rawQuery(strSql, selectionArgs);
        return c;
    }

    /**
     * Lists the company's contacts with trimmed name as title plus _id, first and last name,
     * address and email, filtered by a prefix or substring match on title like queryItemList.
     */
    public Cursor queryEntities(long co_id, String search, boolean search_contains) {

        String strEntityTable = "entity";
        String strEntityIdCol = "_id";
        String strEntityTitleCol = "en_name";
        String strEntityCoIdCol = "en_co_id";

        final String FIELDS2 = "e";

        String strWhere = "";
        String[] selectionArgs = null;
        if (AppUtils.isNotBlank(search)) {
            strWhere += " WHERE title LIKE ? ";
            selectionArgs = new String[]{(search_contains ? "%" : "") + search + "%"};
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
        strSql += "\twhere " + strEntityCoIdCol + "=" + co_id;
        // en_name is unqualified here and resolves to the e table alias.
        strSql += " and trim(" + strEntityTitleCol + ")<>'' ";

        // With no search, strWhere is empty and the outer select returns every inner row.
        strSql += " )  " + strWhere;

        strSql += " order by title asc, " + "_id" + " desc ";

        Cursor c = getSharedDatabase().rawQuery(strSql, selectionArgs);
        return c;
    }

    /**
     * Gives the same count, amount and tax totals as queryInvoiceTotals, but rolled up per year,
     * or per year and quarter when a quarter is passed.
     */
    public Cursor queryInvoiceSummary(String strq, String stry, long co_id, String status) {

        List<String> args = new ArrayList<String>();
        String strWhere1 = "";

        strWhere1 += " t.tran_co_id = " + co_id;
        strWhere1 += " and t.tran_status in (" + bindInList(status, args) + ") ";
        strWhere1 += "  and t.tran_type in ('invoice') ";

        String strHaving = "";

        final String strHavingWord = " having ";

        if (stry != null) {
            strHaving += strHaving + (AppUtils.isBlank(strHaving) ? strHavingWord : " and ") + " cast(year as integer)=cast(? as integer) ";
            args.add(stry);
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
        String strGroup = strq != null ? " group by year, quarter " : " group by year ";

        if (strq != null) {
            strHaving = strHaving + (AppUtils.isBlank(strHaving) ? strHavingWord : " and ") + " cast(quarter as integer)=cast(? as integer) ";
            args.add(strq);
        }

        strSql += strGroup;
        strSql += strHaving;

        return getSharedDatabase().rawQuery(strSql, args.toArray(new String[0]));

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
        Cursor c = searchItems(c0.getId(), null, false);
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

        return this.getSharedDatabase().rawQuery(zselect, args.toArray(new String[args.size()]));

    }

    /**
     * Returns the latest line rates used for an item, newest invoice date first. Grouping by
     * tl_rate gives at most one row per distinct rate, and LIMIT caps the result at 10 rows.
     */
    public Cursor getRecentItemLines(long itemId){

        return this.getSharedDatabase().query("tranline tl inner join transactions t on t._id = tl.tl_parent",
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
        return getSharedDatabase().rawQuery(zselect, args.toArray(new String[args.size()]));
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

        return this.getSharedDatabase().query("item", new String[]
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
        return this.getSharedDatabase().rawQuery(zselect, args.toArray(new String[args.size()]));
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
        return getSharedDatabase().rawQuery(zselect, args.toArray(new String[args.size()]));
    }

    /**
     * Works out the next document number for a type as last number + 1. For example, a last number
     * of 41 with prefix "INV-" returns {"INV-42", "42", "INV-"}. The synchronized block makes
     * concurrent calls on one instance run in turn, so two reserving callers cannot read the same
     * last number before either saves it.
     */
    public String[] nextNumber(Company c, final String transType, final boolean reserve) {
        synchronized (this) {
            loadPrefs(c);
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
     * Like getPaymentsByYear, payments are the acct_trans rows of the invoices. Totals are grouped
     * by invoice year.
     */
    public Cursor getPaymentTotals(long j, String statusCodes){
        ArrayList<String> args = new ArrayList<String>();
        String q = " t.tran_co_id = " + j;
        q += " and t.tran_status in (" + statusPlaceholders(statusCodes, args) + ") ";
        q += "  and t.tran_type in ('invoice') ";

        String zselect = ""
                + " select "
                + "\tsum( round (p.acctt_amt, " + 2 + ")" + " ) as totalpayment, "
                + "\tstrftime('%Y', t.tran_date) as year  "
                + "from transactions t "

                + "\tleft outer join acct_trans p on p.acctt_tran = t._id and p.acctt_type in ('payment') "

                + " where " + q + " group by year "
                ;

        return getSharedDatabase().rawQuery(zselect, args.toArray(new String[args.size()]));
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

        return getSharedDatabase().rawQuery(zselect, args.toArray(new String[args.size()]));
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
        return this.getSharedDatabase().rawQuery(selectOtherPaymentMethod, args);
    }

    public Cursor getEmptyCursor(long companyId2, String searchString) {
        return null;
    }

    /**
     * Loads up to 20 of a company's note templates, most recently accessed first. Templates never
     * accessed (null tn_last_access) are left out. display filters tn_type and type filters
     * tn_cat; blank values add no condition. Each row's columns are copied into a LedgerEntry
     * through the setters below, and an empty result gives an empty list, never null.
     */
    public ArrayList<LedgerEntry> getNotes(long companyId, String display, String type){

        ArrayList<LedgerEntry> rl = new ArrayList<LedgerEntry>();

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

        Cursor cursor = this.getSharedDatabase()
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

                LedgerEntry tpl = new LedgerEntry();
                tpl.setInvoiceId(getLong(cursor, "_id"));
                tpl.setCustomerName(getString(cursor, "tn_name"));
                tpl.setDescription(getString(cursor, "tn_cat"));
                tpl.setMemo(getString(cursor, "tn_text"));
                tpl.setReference(getString(cursor, "tn_type"));
                tpl.setDate(readDate(cursor, "tn_last_access"));
                tpl.setCreatedDate(readDate(cursor, "dc"));
                tpl.setUpdatedDate(readDate(cursor, "lu"));
                tpl.setAmount(getLong(cursor, "tn_seq_no"));

                rl.add(tpl);
            }
        }
        // The cursor is closed here because only the copied LedgerEntry objects leave this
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

        return getSharedDatabase().rawQuery(zselect, args.toArray(new String[args.size()]));
    }

    /**
     * Payment aging by customer: sums payments on invoices, bucketed by how many days ago the
     * invoice fell due. A due date 15 days back lands in days30, 45 days back in days60, 75 in
     * days90 and 100 in dayspast90. date('now') is evaluated in UTC by SQLite. WHERE and its
     * arguments come from the filter, and args stays null when there are none.
     */
    public Cursor getPaymentAging(long companyId, ReportFilter reportFilter){

        ReportFilter.SqlQuery q = reportFilter.buildTransactionQuery();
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
                + "\tSUM( round(COALESCE(p.acctt_amt,0), 2) )  as total_payment,  "

                + "\tSUM(CASE WHEN date(t.tran_duedate) = date('now') THEN round(coalesce(p.acctt_amt,0),2) ELSE 0 END) as days0_payment,   "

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

        return this.getSharedDatabase().rawQuery(sql,args);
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

        return getSharedDatabase().rawQuery(sql2, selectionArgs);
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

        ReportFilter.SqlQuery q = reportFilter.buildTransactionQuery();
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

                + "\tSUM(CASE WHEN date(t.tran_duedate) = date('now') THEN round(coalesce(t.tran_amt,0),2) ELSE 0 END) as days0_sales,   "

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
        if(q.orderBy != null && q.orderBy.contains("customer")){
            // With an orderBy of "customer desc" this becomes "LOWER(customer) desc". If the
            // filter's ordering does not mention customer, no ORDER BY is added.
            sql = sql + " order by " + q.orderBy.replace("customer", "LOWER(customer)");
        }

        return this.getSharedDatabase().rawQuery(sql,args);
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
            String name = getString(cur, ContactsContract.Contacts.DISPLAY_NAME);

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
                fname = getString(names, StructuredName.GIVEN_NAME);
                lname = getString(names, StructuredName.FAMILY_NAME);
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


/*
 * Stores and reads a billing app's companies, items, customers, transactions, payments and print
 * templates in SQLite, returning Cursors or model objects. Report queries take a ReportFilter
 * whose buildTransactionQuery supplies a WHERE clause, its positional arguments and an optional
 * ORDER BY, which are spliced into fixed SELECT text with aliases t, tl, i, e1 and s. Writes that
 * touch several tables run inside a SQLite transaction on getSharedDatabase(), marked successful only
 * after every step and always ended in finally, so an exception rolls all of it back.
 * restoreBackup swaps the database file and rebuilds the shared singleton through init.
 */
	
	
	
	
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
		
		return getSharedDatabase().rawQuery(query, whereArgs);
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
		
		return getSharedDatabase().rawQuery(query, whereArgs);	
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
				"\tSUM(CASE WHEN date(t.tran_duedate) = date('now') THEN round(coalesce(t.tran_amt,0),2) ELSE 0 END) as days0_sales,   " +
				"\tSUM(CASE WHEN date(t.tran_duedate) between date('now', '-30 day') and date('now', '-1 day') THEN round(coalesce(t.tran_amt,0),2) ELSE 0 END) as days30_sales,  " +
				"\tSUM(CASE WHEN date(t.tran_duedate) between date('now', '-60 day') and date('now', '-31 day') THEN round(coalesce(t.tran_amt,0),2) ELSE 0 END) as days60_sales,  " +
				"\tSUM(CASE WHEN date(t.tran_duedate) between date('now', '-90 day') and date('now', '-61 day') THEN round(coalesce(t.tran_amt,0),2) ELSE 0 END) as days90_sales,  " +
				"\tSUM(CASE WHEN date(t.tran_duedate) < date('now', '-90 day') THEN round(coalesce(t.tran_amt,0),2) ELSE 0 END) AS dayspast90_sales  " +
				"from transactions as t " +
				"\tinner join entity as e1 on e1._id = t.tran_en_id " +
				"\tleft join status as s on s._id = t.tran_status  " +
				"where  " + where;
		

		return getSharedDatabase().rawQuery(query, whereArgs);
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
				       "\tSUM(CASE WHEN date(t.tran_duedate) = date('now') THEN round(coalesce(p.acctt_amt,0),2) ELSE 0 END) as days0_payment,   " +
				       "\tSUM(CASE WHEN date(t.tran_duedate) between date('now', '-30 day') and date('now', '-1 day') THEN round(coalesce(p.acctt_amt,0),2) ELSE 0 END) as days30_payment,  " +
				       "\tSUM(CASE WHEN date(t.tran_duedate) between date('now', '-60 day') and date('now', '-31 day') THEN round(coalesce(p.acctt_amt,0),2) ELSE 0 END) as days60_payment,  " +
				       "\tSUM(CASE WHEN date(t.tran_duedate) between date('now', '-90 day') and date('now', '-61 day') THEN round(coalesce(p.acctt_amt,0),2) ELSE 0 END) as days90_payment,  " +
				       "\tSUM(CASE WHEN date(t.tran_duedate) < date('now', '-90 day') THEN round(coalesce(p.acctt_amt,0),2) ELSE 0 END) AS dayspast90_payment  " +
				       "from transactions t " +
				       "\tleft outer join acct_trans p on p.acctt_tran = t._id and p.acctt_type in ('payment') " +
				       "\tinner join entity as e1 on e1._id = t.tran_en_id " +
				       "\tleft join status as s on s._id = t.tran_status  " +
				       "where  " + where;
		
		return getSharedDatabase().rawQuery(query, whereArgs);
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
			while (getInstance().refCount.get() > 0) {
				getInstance().release();
			}
		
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
			Cursor cur = getSharedDatabase().query("dbversion", new String[]{"code"}, "code=?", new String[]{packagename}, null, null, null);
			
			if(!cur.moveToFirst())
				throw new Exception();
			return true;
			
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
		return getSharedDatabase().insert("company", null, values);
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
		
		return getSharedDatabase().query("company co ", cols.toArray(new String[cols.size()]), "co._id=" + coId, null,null,null,null);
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
					+ "else (ROUND(t.tran_amt,2) - coalesce(sum(ROUND(lp.acctt_amt,2)),0) )      "
					+ "end     "
					+ ")    as tnxbalance  "
					+ "from transactions t   "
					+ "left outer join acct_trans lp on lp.acctt_tran = t._id and lp.acctt_type in ('payment')   " 
					+ "left outer join project pr on pr._id = t.tran_proj_id   "
					+ "left outer join status s on s._id = t.tran_status   "
					+ "inner join entity en on en._id =  t.tran_en_id"
					+ (AppUtils.isNotBlank(where) ? ( " where "   + where ) : "")
					+ " group by t._id "
					+ sort;
					
			transactions = getSharedDatabase().rawQuery(sqlquery,whereArgs);
			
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
		
		return getSharedDatabase().rawQuery(sqlquery, null);	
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
				fields = getSharedDatabase().rawQuery(sql, null);
				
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
			getSharedDatabase().beginTransaction();
			prepareItem(cv);
			
			String itemName = cv.getAsString("i_name");
			id = getSharedDatabase().insert("item", null, cv);
			
			// link transaction lines that only carry the item's name to the new item
			cv.clear();
			cv.put("tl_item", id);
			
			getSharedDatabase().update("tranline", cv, "(tl_item is NULL or tl_item='' or tl_item=0) and tl_title=? and tl_co_id=? ", new String[]{itemName, co.getId() + ""});
					
			getSharedDatabase().setTransactionSuccessful();
			
		} finally{
			getSharedDatabase().endTransaction();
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
			
			getSharedDatabase().beginTransaction();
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
				long newId = getSharedDatabase().insert("tpl_print", null, values);
				if(newId <= 0) success = false;
			} else {
				 
				values.put("_id", id);
				int rows =  getSharedDatabase().update("tpl_print", values, "_id=" + id, null);
				if(rows <= 0) success = false;
			}
			
			if(success)
				getSharedDatabase().setTransactionSuccessful();
			
		} finally{
			getSharedDatabase().endTransaction();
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
		
		id = getSharedDatabase().insert("entity", null, cv);
					
		return id;
	}
	
	/**
	 * Returns 0 when no company is flagged default; with several flagged rows, whichever SQLite
	 * returns first wins.
	 */
	public long getDefaultCompanyId(){
		Cursor cursor = getSharedDatabase().query("company", new String[]{"_id"}, "co_isdefault=1", null, null, null, null);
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
		
		return getSharedDatabase().query("entity", new String[]{"_id", "en_name", "en_email", "en_phone1", "en_phone2", "en_address"},
				"en_co_id=? and  ( en_phone1=? OR en_phone2=? OR en_email=?  ) ",
				new String[]{"" + companyId, phone1Value, phone2Value, emailValue}, null, null, null);
	}
	
	/**
	 * The projection has no _id column, and the id is concatenated into the selection.
	 */
	public Cursor queryItem(long itemId){ 
		
		return getSharedDatabase().query("item", new String[]{	"i_availableqty",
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
		
		getSharedDatabase().update("company", cv, "_id=" + co.getId(), null);
		
	}
	
	/**
	 * Writes one payment row for the transaction and refreshes its status inside the same SQLite
	 * transaction, so a failure in refreshStatus also discards the payment. The amount is stored
	 * as text from formatAmountPrecise and the date from formatDateTime.
	 */
	public long insertPayment(Company co, long tranId, double amt, Date paymentDate, String method, String memo){
		
		long id = -1;
		
		try{
			getSharedDatabase().beginTransaction();
			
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
			
			id = getSharedDatabase().insert("acct_trans", null, cbval);
			
			refreshStatus(co,  tranId, null);
			
			getSharedDatabase().setTransactionSuccessful();
		} finally{
			getSharedDatabase().endTransaction();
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
		
		
		return getSharedDatabase().rawQuery(query, whereArgs);	
	}
	
	/**
	 * Like insertCompany, the values get date stamps before the insert.
	 */
	public long insertNotes(ContentValues vals){
		stampDates(vals);
		return getSharedDatabase().insert("tpl_notes", null, vals);
	}
	
	/**
	 * Returns null when no entity has this id; otherwise builds a Customer from the row, with
	 * isinactive inverted into the active flag.
	 */
	public Customer loadEntity(long id){
		 
		String where 		= "_id=" + id;
		Customer customer 	= null;
		
		Cursor csr =  getSharedDatabase().query("entity", 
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
			String 	EnFname				= getString(csr, "en_fname");
			String 	EnLname 			= getString(csr, "en_lname");
			String 	EnAge 				= getString(csr, "en_age");
			String 	EnPhone1 			= getString(csr, "en_phone1");
			String	EnPhone2 			= getString(csr, "en_phone2");
			String 	EnRefer 			= getString(csr, "en_refer");
			String 	EnEmail 			= getString(csr, "en_email");
			String 	EnText1 			= getString(csr, "en_text1");
			String 	EnGender 			= getString(csr, "en_gender");
			String 	EnAddress 			= getString(csr, "en_address");
			Calendar EnDob 				= readDate(csr, "en_dob");
			int 	EnTerms                = getInt(csr, "en_terms");
			// The terms column is read twice, once as a number for setTerms and once as text for
			// setTermsText.
			String  entityType 			= getString(csr, "en_terms");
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
		customer.setCreatedDate(DateCreated);
		customer.setUpdatedDate(LastUpdated);
		customer.setActive( !isInactive);
		customer.setSystem(isSystem);
		}
		
		csr.close();
		return customer;
	}
	
	/**
	 * Inside one SQLite transaction: status is set before the other columns are prepared, the
	 * header is inserted, an invoice's new id goes to insertAccountTrans, and only estimates and invoices
	 * get line rows. Any exception rolls back the header, the account entries and the lines
	 * together.
	 */
	public long insertTransaction(Company co, ContentValues cv, ArrayList<ContentValues> trxns){
		long tid =  1;
		
		try{
			
			getSharedDatabase().beginTransaction();
			Long customerId = cv.getAsLong("tran_en_id");
			String type 	= cv.getAsString("tran_type");
			
			setTranStatus(cv, co); 
			prepareTransaction(co,  cv, true);
			
			tid = getSharedDatabase().insert("transactions", null, cv);
			
			if(isInvoice(type)) {
				insertAccountTrans(new ContentValues(), co.getId(), customerId, tid);
			}
			
			
			if(isEstimate(type) || isInvoice(type)){
					
				for(ContentValues tline : trxns){
					// Each line is tied to the new header, and its own new row id is written back
					// into the caller's ContentValues.
					tline.put("tl_parent", tid);	
					long id = getSharedDatabase().insert("tranline", null, tline);
					tline.put("_id", id);
				}				
			}
			
			
			// The header values get their new id before applyStatusChange so that step can refer
			// to the saved row.
			cv.put("_id", tid);
			
			applyStatusChange(co, cv);
			getSharedDatabase().setTransactionSuccessful();
			
		} finally{
			getSharedDatabase().endTransaction();
		}
		
		return tid;
	}
	

/*
 * Reads and writes a company's invoices, line items, payments, statuses and note templates in an
 * SQLite database. Writes run inside a database transaction: begin, do the work, mark it
 * successful, and end it in a finally block, so anything that exits early rolls back. The
 * transaction row in "transactions" is the hub: its lines in "tranline" point to it through
 * tl_parent, and payment rows in "acct_trans" point to it through acctt_tran. Money totals come
 * from rounding the payment sum and the transaction amount to the company's decimal places and
 * taking the difference.
 */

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
			getSharedDatabase().beginTransaction(); 
			
			Date dateTransaction = new Date();
			long coId = company.getId();
	
			Customer customer = loadEntity(customerId); 
	
			String billadd = customer.getAddress(); 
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
	
			long id = insertTransaction(company, customer, values);
		
			
			getSharedDatabase().setTransactionSuccessful();
			return id;
		}
		finally {
			getSharedDatabase().endTransaction();
		} 
	}

	/**
	 * Returns a single acct_trans row by its id; the caller must close the cursor.
	 */
	public Cursor queryAccountTrans(long acctTranId) {
		Cursor cursor = getSharedDatabase().query("acct_trans",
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
			getSharedDatabase().beginTransaction(); 
	 
			long entityId = customer.getId(); 
			String billingAddress = customer.getAddress();
			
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
	
			id = insertTransaction(company, customer, values);
			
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
			
			getSharedDatabase().setTransactionSuccessful();
		}
		finally {
			getSharedDatabase().endTransaction();
		}
		return id;
	}

	/**
	 * Payment rows for one transaction, newest first. The cursor is already on the first row, and
	 * the caller must close it.
	 */
	public Cursor queryPayments(long transactionId) {
		
		Cursor cursor = getSharedDatabase().query("acct_trans",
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
		Cursor cursor = getSharedDatabase().query("status", 
				new String[] {"st_name", "_id"}, 
				"st_type=" + statusType + " AND st_co=" + coId,
				null,
				null,
				null,
				"_id asc ");
		if(cursor.moveToFirst()) {
			String id = getString(cursor, "_id");
			String name = getString(cursor, "st_name");
			item = new LabelValueItem(name, id);
		}
		cursor.close();
		return item;
	}

	/**
	 * Child entities of a parent, sorted by first name; the caller must close the cursor.
	 */
	public Cursor queryChildEntities(long id) {
		Cursor cursor = getSharedDatabase().query("entity",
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
		Cursor cursor = getSharedDatabase().query("status", 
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
			getSharedDatabase().beginTransaction(); 
	
			id = insertTranLine(company, transactionId, tranType, itemId, name, code, item);
			
			getSharedDatabase().setTransactionSuccessful();
		}
		finally {
			getSharedDatabase().endTransaction();
		}
		return id;
	}

	/**
	 * Reads a template row into a LedgerEntry. The columns map to setters that do not share their
	 * names: tn_cat goes to description, tn_type to reference, tn_name to customer name, tn_text
	 * to memo and tn_seq_no to amount. When the id is missing, an empty LedgerEntry is returned.
	 */
	public LedgerEntry getTemplate(long id) {
	
		Cursor cursor = getSharedDatabase().query("tpl_notes",
				new String[] {"_id", "tn_cat", "tn_name", "tn_text", "tn_type", "tn_last_access", "tn_seq_no", "dc", "lu"},
				"_id=" + id, 
				null,
				null,
				null,
				null);
		LedgerEntry template = new LedgerEntry();
		
		if(cursor.moveToFirst()) {
			template.setInvoiceId(getLong(cursor, "_id"));
			template.setDescription(getString(cursor, "tn_cat"));
			template.setReference(getString(cursor, "tn_type"));
			template.setCustomerName(getString(cursor, "tn_name"));
			template.setMemo(getString(cursor, "tn_text"));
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
	
		Cursor cursor = getSharedDatabase().query("status",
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
			getSharedDatabase().beginTransaction();
			ContentValues values = new ContentValues();
			values.put("_id", transactionId);
			values.put("tran_disctype", "3");
	
			updateRecord(company,  values, false);
			getSharedDatabase().setTransactionSuccessful();
		}
		finally {
			getSharedDatabase().endTransaction();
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
		Cursor cursor = getSharedDatabase().query(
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
		Cursor cursor = getSharedDatabase().query("status",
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
			getSharedDatabase().beginTransaction();
	
			ContentValues values = new ContentValues();
			values.put("_id", transactionId);
			values.put("tran_taxable", Boolean.TRUE);
			values.put("tran_taxtype", 2);
	
			updateRecord(company,  values, false);
	
			getSharedDatabase().setTransactionSuccessful();
	
		} finally {
			getSharedDatabase().endTransaction();
		}
	
	}

	public ArrayList<LabelValueItem> getStatuses(long coId, int[] statusTypes) {
		ArrayList<LabelValueItem> list = new ArrayList<LabelValueItem>();
		String ids = "";
		for(int i = 0; i < statusTypes.length; i++) {
			int statusType = statusTypes[i];
			ids += (i > 0) ? "," + statusType : "" + statusType; 
		}
	
		Cursor cursor = getSharedDatabase().query("status",
				new String[]{"_id", "st_name", "st_type"},
				"st_type in (" + ids + ") and st_co=" + coId, null, null, null, null);
	
		if(cursor.moveToFirst()) {
			int count = cursor.getCount();
			for(int i = 0; i < count; i++) {
				cursor.moveToPosition(i);
				// the value is the status type: report filters select statuses by st_type
				String id = getString(cursor, "st_type");
				String name = getString(cursor, "st_name");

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
			getSharedDatabase().beginTransaction();
	
			ContentValues values = new ContentValues();
			values.put("_id", transactionId);
			values.put("tran_applydiscb4tax", AppUtils.booleanToInt(bOn));
			stampDates(values);
	
			getSharedDatabase().update("transactions", values, "_id=" + transactionId, null);
	
			recalculateTaxes(company, transactionId);
	
			getSharedDatabase().setTransactionSuccessful();
		} finally {
			getSharedDatabase().endTransaction();
		} 
	}

	// single line with its transaction and item columns
	public Cursor queryLine(long lineId) {
		// The inner join drops lines whose parent transaction is gone. The left join keeps lines
		// that have no item, with the item columns null.
		Cursor cursor = getSharedDatabase().query(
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
		// name in the direction given last ("desc", else ascending). Any other value leaves the
		// order string empty.
		orderBy2 = "tn_seq_no desc, tn_name asc";
	}
	else {
			if(orderBy.equals("template")) {
				orderBy2 = "tn_name " + ("desc".equals(constraint) ? "desc" : "asc");
			}
	}
	  
	   
	Cursor cursor = getSharedDatabase().query("tpl_notes",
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
		getSharedDatabase().beginTransaction();
		company.getId();
		for(PaymentDialogFragment.PaymentLine line : lines) {
			if(!line.selected) {
				continue;
			}
			insertPayment(company, line.invoiceId, line.balance, line.date.getTime(), line.method, line.memo);
		}
		getSharedDatabase().setTransactionSuccessful();
		ok = true;
		}
		finally {
			getSharedDatabase().endTransaction();
		}
		return ok;
	}

	/**
	 * Lines of one transaction with their parent's discount settings, in tl_no order. The numbered
	 * comments give each column's position for reads by index, so inserting a column shifts every
	 * position after it.
	 */
	public Cursor queryLines(long id) {
		Cursor cursor = getSharedDatabase().query(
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
		
		Cursor cursor = getSharedDatabase().query("acct_trans", new String[] { "sum (acctt_amt) as TOTALPAID " },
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
		
		Cursor cursor = getSharedDatabase().query("transactions" + " t " + 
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
		Cursor cursor = getSharedDatabase().query("transactions", new String[] { "tran_type" },
				"_id=" + id,
				null,
			null,
			null,
			null);
	
		if(cursor.moveToFirst()) {
			type = getString(cursor, "tran_type");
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
			
		ok = (getSharedDatabase().update("company", contentValues, "_id=" + companyId, null) > 0);
	
		return ok;
	}

/*
 * Provides an SQLite-backed accounting data layer. It computes line-item tax, discount and net
 * amounts with BigDecimal, runs report queries over the transactions, acct_trans, entity and
 * status tables, and updates lines, payments, statuses, templates and preferences. A transaction's
 * balance is always derived in SQL as tran_amt minus the sum of its acct_trans rows of type
 * payment. Multi-row writes run inside one database transaction: beginTransaction, then
 * setTransactionSuccessful, with endTransaction in a finally block, so an exception rolls every
 * step back. Cursors returned by the query methods stay open for the caller to close.
 */
	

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
		
		// The result only fills item.taxType; the arithmetic below keeps branching on the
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
		item.tax1 = tax1.doubleValue();
		item.tax2 = tax2.doubleValue();
		item.discount = disc.doubleValue();
		item.amount = total.doubleValue();
		item.grossAmount = gross.doubleValue();
		item.subtotal = subtotal.setScale(8, RoundingMode.HALF_EVEN).doubleValue();
		item.totalAmount = listAmount.doubleValue();
		item.qty = qty;
		item.rate = price;
		item.taxType = newInternalTaxTypeCode;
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
		SQLiteDatabase db = this.getSharedDatabase();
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
		
		Cursor c = getSharedDatabase().query(table, projection, where, whereArgs, null, null, "tran_date desc");
		return c;
	}

	/**
	 * Works as an upsert. update returns the number of rows matched; when that is 0 a new row is
	 * inserted. insert returns -1 on failure, which makes the method return false.
	 */
	public boolean savePref(long companyId, String key, String value) {
		ContentValues cv = new ContentValues();
		cv.put("p_group", AppConstants.defaultSelection);
		cv.put("p_key", key);
		cv.put("p_value", value);
		cv.put("p_ref", companyId);
		cv.put("p_reftype", "company");
		cv.put("p_co", companyId);

		// The match is on key, group, company and reftype 'company'. Only key is bound;
		// the other values are spliced into the text.
		String where = "p_key=?" + 
			" and p_group='" + AppConstants.defaultSelection + "'" + 
			" and p_co=" + companyId +
			" and p_reftype='company'";
		long rowId = getSharedDatabase().update("prefs", cv, where, new String[] {String.valueOf(key)});
		if (rowId == 0) {
			rowId = getSharedDatabase().insert("prefs", null, cv);
		}
		
		return (rowId > 0);
	}

	/**
	 * Adds a payment-type clause to the filter's WHERE and appends its argument to the same
	 * sql.args list, so the filter's own placeholders keep their positions ahead of it.
	 */
	public Cursor getPaymentsByMonth(long paymentId, ReportFilter filter) {
		SQLiteDatabase db = this.getSharedDatabase();
		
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
		int recs = getSharedDatabase().update("entity", cv, "_id=" + rowId, null);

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
		SQLiteDatabase db = this.getSharedDatabase();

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
		Cursor c = getSharedDatabase().query("attachment", new String[] {"att_path"}, 
				null, null, null, null, "att_refid");
		String[] flist = new String[c.getCount()];
		for (int i=0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			flist[i] = getString(c, "att_path");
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
		try {getSharedDatabase().beginTransaction();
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
			getSharedDatabase().update("tranline", cv,
					"_id=" +
							tlineId, null);

			recalculateTaxes(company, tranId);
			getSharedDatabase().setTransactionSuccessful();
		} finally {
			getSharedDatabase().endTransaction();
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
		SQLiteDatabase db = this.getSharedDatabase();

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
		int recs = getSharedDatabase().update("item", cv, 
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
		try {getSharedDatabase().beginTransaction();
			Cursor c = queryAccountTrans(payId);
			if (c.moveToFirst()) {
				long tranId = getLong(c, "acctt_tran");
				
				getBalanceDue(company, tranId);
				
				ContentValues cv = new ContentValues();
				cv.put("_id", payId);
				cv.put("acctt_date", AppUtils.formatDateTime(payDate));
				cv.put("acctt_co", company.getId());
				cv.put("acctt_memo", payMemo);
				cv.put("acctt_method", payMethod);
				cv.put("acctt_amt", AppUtils.formatAmountPrecise(payAmt));
				cv.put("acctt_tran", tranId);

				prepareAcctEntry(company, cv);
				
				payId = getSharedDatabase().update("acct_trans", cv, 
						"_id=" + payId, null);
				
				refreshStatus(company, tranId, null);
			}
			c.close();
			getSharedDatabase().setTransactionSuccessful();
		} finally {
			getSharedDatabase().endTransaction();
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
		SQLiteDatabase db = this.getSharedDatabase();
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
				String cat = getString(c, "tn_cat");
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
		int recs = getSharedDatabase().update("status", cv, 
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
		try {getSharedDatabase().beginTransaction();
			if (fromTranType.equals(toTranType)) {
				long id2 = copyTransaction(company, tranId, fromTranType, toTranType);
				
				getSharedDatabase().setTransactionSuccessful();
				return id2;
			} else {
				if ("estimate".equals(fromTranType) && "invoice".equals(toTranType)) {
					long id2 = copyTransaction(company, tranId, fromTranType, toTranType);
					
					//mark old record as "converted"...
					if (markConverted) {
						long newStatusId = findStatusId(company.getId(), 12);
						writeStatus(company, tranId, newStatusId, false);
					}
					
					getSharedDatabase().setTransactionSuccessful();
					return id2;
				} else if ("invoice".equals(fromTranType) && "estimate".equals(toTranType)) {
					long id2 = copyTransaction(company, tranId, fromTranType, toTranType);
					getSharedDatabase().setTransactionSuccessful();
					return id2;
				} 
			}
		} finally {
			getSharedDatabase().endTransaction();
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
				String entAddress = getString(c, "en_address");
				String entEmail = getString(c, "en_email");
				String entFName = getString(c, "en_fname");
				String entLName = getString(c, "en_lname");
				String entGender = getString(c, "en_gender");
				String entAge = getString(c, "en_age");
				
				Calendar entDob = readDate(c, "en_dob");
				String entPhone1 = getString(c, "en_phone1");
				String entPhone2 = getString(c, "en_phone2");
				String entText1 = getString(c, "en_text1"); 
				String entRefer = getString(c, "en_refer");
				
				boolean entIsInactive = getBoolean(c, "isinactive");
				
				Customer ent = new Customer();
				ent.setId(rowId);
				ent.setAddress(entAddress);
				ent.setAge(entAge);
				ent.setGender(entGender);
				ent.setDateOfBirth(entDob);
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
      SQLiteDatabase db = getSharedDatabase();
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
		int recs = getSharedDatabase().update("tpl_notes", cv, 
				"_id=" + templateId, null);
		return (recs > 0);
	}

	/**
	 * Counts the transactions linked to one entity through tran_en_id; 0 when the cursor is empty.
	 */
	public long countTransactions(long entityId) {
		SQLiteDatabase db = this.getSharedDatabase();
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
		try {getSharedDatabase().beginTransaction();
			String lu = null;
			String uby = null;

			Cursor c = queryTransactionDetail(tranId);
			int statusType = 0;
			if (c.moveToFirst()) {
				lu = getString(c, "lu");
				uby = getString(c, "uby");
				statusType = getInt(c, "st_type");
			}

			if (isInvoice(tranType) && statusType == 7) {
				ContentValues cv = new ContentValues();
				cv.putNull("tran_status");
				getSharedDatabase().update("transactions", cv,
						"_id=" + tranId, null);

				refreshStatus(company, tranId, null);
			}

			ContentValues cv = new ContentValues();
			cv.put("tran_sent", isSent ? 1 : 0);
			cv.put("lu", lu);
			cv.put("uby", uby);

			getSharedDatabase().update("transactions", cv,
					"_id=" + tranId, null);
			getSharedDatabase().setTransactionSuccessful();
		} finally {
			getSharedDatabase().endTransaction();
		}
	}

	/**
	 * Delegates to saveTransaction with fixed flags true and false.
	 */
	public void updateRecord(Company company, ContentValues cv, boolean setStatusNul) {
		saveTransaction(company, cv, true, false);
	}
}
