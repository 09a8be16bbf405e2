/*
 * Builds and migrates the app's SQLite database, file app.db at schema version 5, through
 * SQLiteOpenHelper. On a fresh install, onCreate creates the tables, records version 5 in
 * dbversion and inserts a default company. It then seeds that company's statuses, invoice and
 * estimate print templates, preferences and template notes. On an upgrade, onUpgrade stores the
 * old version and migrate chains the step methods from that version onward, then adds the tax type
 * column. Seed helpers take a company id and write rows keyed to it, and savePref updates a
 * matching preference before inserting one.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obtanor.atworkseries.invoice.AppConstants;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.utils.TemplateNotesImporter;

import java.io.IOException;
import java.io.InputStream;

/**
 * Creates tables and adds data to tables.
 * Subclass of {@link android.database.sqlite.SQLiteOpenHelper}.
 */
public class AppDatabaseHelper extends SQLiteOpenHelper {

    boolean upgrading;
    /**
     * Set by onUpgrade before migrating; upgradeFromV3 reads it to skip estimate statuses that
     * upgradeFromV1 already inserted.
     */
    int oldVersion;
    Context context;

    public AppDatabaseHelper(Context context) {
        // Version 5 makes SQLiteOpenHelper call onCreate for a new file and onUpgrade when the
        // stored version is lower; no cursor factory is used.
        super(context, "app.db", null, 5);
        this.context = context;
    }

    /**
     * Inserts one default print template for a company and record type, reading the HTML and
     * settings JSON from assets. The same text goes into tp_text and tp_text_o, and the same
     * settings into tp_data and tp_data_o. tp_type is 1, which the delete in upgradeFromV3 keeps.
     */
    private void insertPrintTemplate(SQLiteDatabase db, long coddefault,
                                     String rectype) {
        //add print template
        String tptext = AppUtils.readAssetAsString(context, "templates/html/invoice/template.html");
        String settings = AppUtils.readAssetAsString(context, "templates/html/invoice/settings.json");
        ContentValues values = new ContentValues();

        values.put("tp_co_id", coddefault);
        values.put("tp_name", context.getString(R.string.data_tpl_print_print_title));
        values.put("tp_type", "1");
        values.put("tp_text", tptext);
        values.put("tp_data", settings);
        values.put("tp_isdefault", 1);
        values.put("tp_text_o", tptext);
        values.put("tp_data_o", settings);
        values.put("tp_rectype", rectype);
        // Same reference value that upgradeFromV3 writes onto templates that already exist.
        values.put("tp_sref", "9F6BF64C9C894533A83FF24B2D0A2963");

        db.insert("tpl_print", null, values);
    }

    /**
     * Adds three category-3 statuses with types 11 to 13, all owned by the given company.
     */
    private void insertEstimateStatuses(SQLiteDatabase db, long coddefault) {
        ContentValues values = new ContentValues();
        String[][] estimateStatuses = {
                {context.getString(R.string.title_status_open), "11"},
                {context.getString(R.string.title_status_closed_won), "12"},
                {context.getString(R.string.title_status_closed_lost), "13"},
        };
        for (int i = 0; i < estimateStatuses.length; i ++) {
            String[] status = estimateStatuses[i];
            // One ContentValues is reused, so it is cleared before each row to drop the previous
            // row's keys.
            values.clear();
            values.put("st_cat", 3);
            values.put("st_name", status[0]);
            values.put("st_type", status[1]);
            values.put("st_co", coddefault);
            db.insert("status", null, values);
        }
    }

    /**
     * Adds six category-2 statuses with types 5 to 10, in the order void 6, closed 5, draft 7,
     * pending 8, partially paid 9, fully paid 10. It then adds the estimate statuses, so one call
     * seeds nine rows.
     */
    private void insertInvoiceStatuses(SQLiteDatabase db, long coddefault) {
        ContentValues values = new ContentValues();

        //add statuses
        String[][] invoiceStatuses = {
                {context.getString(R.string.title_status_void), "6"},
                {context.getString(R.string.title_status_closed), "5"},
                {context.getString(R.string.title_status_draft), "7"},
                {context.getString(R.string.title_status_pending_payment), "8"},
                {context.getString(R.string.title_status_partially_paid), "9"},
                {context.getString(R.string.title_status_fully_paid), "10"}
        };

        for (int i = 0; i < invoiceStatuses.length; i ++) {
            String[] status = invoiceStatuses[i];
            values.clear();
            values.put("st_cat", 2);
            values.put("st_name", status[0]);
            values.put("st_type", status[1]);

            values.put("st_co", coddefault);
            db.insert("status", null, values);
        }

        insertEstimateStatuses(db, coddefault);
    }

    /**
     * Migration step from version 1. It creates dbversion and the item, account and transaction
     * tables and adds co_locale to company. It seeds statuses and preferences for the default
     * company, then copies each entity into an acct row.
     */
    private void upgradeFromV1(SQLiteDatabase db) {
        //changes from version 1 to version 2

        db.execSQL(Schema.dbversionSql);
        // The table was just created and is empty, so the update inside updateDbVersion matches
        // nothing and one row is inserted.
        updateDbVersion(db);

        db.execSQL("ALTER TABLE company ADD COLUMN co_locale text;");

        db.execSQL(Schema.itemSql);
        db.execSQL(Schema.acctSql);
        db.execSQL(Schema.acctTransSql);

        //Entity -> transactions, tranlines
        db.execSQL(Schema.transactionsSql);
        db.execSQL(Schema.tranlineSql);

        long codefaultco = CompanyQueries.getDefaultCompanyId(db);

        // This also adds the estimate statuses, which is why upgradeFromV3 skips them when
        // oldVersion is 1.
        insertInvoiceStatuses(db, codefaultco);
        insertDefaultPrefs(db, codefaultco);

        //add to new account table
        Cursor eCursor = db.query("entity", new String[]{
                "_id", "en_co_id", "en_name", "dc"
        }, null, null, null, null, null);

        // Walks the cursor by position, so an empty entity table inserts nothing; each entity's
        // id, company, name and dc value become one acct row.
        for (int i = 0; i < eCursor.getCount(); i++) {
            eCursor.moveToPosition(i);
            long coddefault;
            long codentity;
            String title;
            String tdate;

            codentity = AccountingDatabase.getLong(eCursor, "_id");
            coddefault = AccountingDatabase.getLong(eCursor, "en_co_id");
            title = AccountingDatabase.getString(eCursor, "en_name");
            tdate = AccountingDatabase.getString(eCursor, "dc");

            ContentValues values = new ContentValues();
            values.put("acctt_name", title);
            values.put("acct_co_id", coddefault);
            values.put("acctt_ent_id", codentity);
            values.put("acctt_date", tdate);

            db.insert("acct", null, values);
        }
        eCursor.close();
    }

    /**
     * Migration step from version 2: records version 5, adds entity and transaction columns,
     * rebuilds entity names, and adds the tpl_print columns that upgradeFromV3 and
     * insertPrintTemplate later fill.
     */
    private void upgradeFromV2(SQLiteDatabase db) {
        // UPGRADE FROM VERSION 2 to 3
        updateDbVersion(db);

        //ALTER TABLE: entity, add system flag
        db.execSQL("ALTER TABLE entity ADD COLUMN issys integer default 0;");
        db.execSQL("ALTER TABLE entity ADD COLUMN en_terms integer;");
        //ALTER TABLE: transactions, add entity name column
        db.execSQL("ALTER TABLE transactions ADD COLUMN tran_en_name text;");
        // Rebuilds en_name for every entity. trim drops the space when one part is empty, but if
        // either part is NULL, SQLite's || yields NULL and the existing en_name is kept.
        db.execSQL("UPDATE entity set en_name=coalesce(trim(en_fname||' '||en_lname), en_name)");

        // These columns must exist before upgradeFromV3 writes tp_text_o, tp_data_o and tp_sref on
        // every template.
        db.execSQL("ALTER TABLE tpl_print ADD COLUMN tp_data text;");
        db.execSQL("ALTER TABLE tpl_print ADD COLUMN tp_data_o text;");
        db.execSQL("ALTER TABLE tpl_print ADD COLUMN tp_text_o text;");
        db.execSQL("ALTER TABLE tpl_print ADD COLUMN tp_isdefault integer;");
        db.execSQL("ALTER TABLE tpl_print ADD COLUMN tp_spath text;");
        db.execSQL("ALTER TABLE tpl_print ADD COLUMN tp_sref text;");
    }

    /**
     * Migration step from version 3 to 4: adds tran_sent and tp_rectype, relabels existing
     * templates, adds an estimate template, drops templates of types 2 and 3, saves if_ate and
     * creates the saved search table.
     */
    private void upgradeFromV3(SQLiteDatabase db) {

        long coddefault = CompanyQueries.getDefaultCompanyId(db);
        // A database that started at version 1 already got estimate statuses from upgradeFromV1,
        // and skipping here avoids a second set. Starting at 2 or 3, they are inserted now.
        if (this.oldVersion != 1) {
            insertEstimateStatuses(db, coddefault);
        }
        // UPGRADE FROM VERSION 3 to 4
        db.execSQL("ALTER TABLE transactions ADD COLUMN tran_sent integer;");

        db.execSQL("ALTER TABLE tpl_print ADD COLUMN tp_rectype text;");
        ContentValues values = new ContentValues();
        values.put("tp_rectype", "invoice");
        values.put("tp_sref", "9F6BF64C9C894533A83FF24B2D0A2963");

        //Add HTML to print templates
        String tptext = AppUtils.readAssetAsString(this.context, "templates/html/invoice/template.html");
        String settings = AppUtils.readAssetAsString(this.context, "templates/html/invoice/settings.json");
        values.put("tp_text_o", tptext);
        values.put("tp_data_o", settings);
        // A null where clause updates every tpl_print row, so each template that existed before
        // this step becomes an invoice template holding the shipped originals. This must run
        // before the estimate insert below, or that row would be relabelled invoice.
        db.update("tpl_print", values, null, null);

        insertPrintTemplate(db, coddefault, "estimate");

        // The estimate template just inserted has tp_type 1, so it survives this delete.
        db.delete("tpl_print", "tp_type in (?, ?)",
                new String[]{"2", "3"});

        savePref(db, coddefault, "if_ate",
                context.getString(R.string.msg_default_agreement));

        // Saved search
        db.execSQL(Schema.sfilterSql);
    }

    /**
     * Runs after every upgrade from versions 1 to 4, records version 5, then fills the new column
     * from tran_taxable on all rows (2 = taxed, 1 = no tax).
     */
    private void addTaxTypeColumn(SQLiteDatabase db) {
        updateDbVersion(db);
        db.execSQL("ALTER TABLE transactions ADD COLUMN tran_taxtype integer;");
        // Example: tran_taxable 1 gives 2; 0 gives 1, and NULL also gives 1 because NULL = 1 is
        // not true in the CASE.
        db.execSQL("update transactions set tran_taxtype = (case when tran_taxable = 1 then 2 else 1 end) ;");
    }

    /**
     * Hands the raw resource stream and the company id to TemplateNotesImporter. An IOException is
     * printed and swallowed, so database creation still finishes.
     */
    private void importTemplateNotes(SQLiteDatabase db, long coddefault) {

        try {
            InputStream is = context.getResources()
                    .openRawResource(R.raw.tpl_notes_template_list);
            TemplateNotesImporter.importTemplateNotes(is, db, coddefault);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Upserts one company-level preference in the default group, updating first and inserting only
     * when no row matched. It returns true when the update changed rows or the insert returned a
     * row id. For example, an existing key gives an update count of 1 and true, while a failed
     * insert gives -1 and false.
     */
    private boolean savePref(SQLiteDatabase mydb, long coddefault, String code, String value) {
        long inserted = 0;
        ContentValues values = new ContentValues();
        values.put("p_group", AppConstants.defaultSelection);
        values.put("p_key", code);
        values.put("p_value", value);
        values.put("p_ref", coddefault);
        values.put("p_reftype", "company");
        values.put("p_co", coddefault);

        //try to update first if exists, else insert
        String cond = "p_key='" + code + "' and " +
                "p_group='" + AppConstants.defaultSelection + "' and " +
                "p_co=" + coddefault + " and " +
                "p_reftype='company'";
        inserted = mydb.update("prefs", values, cond, null);
        if (inserted == 0) {
            inserted = mydb.insert("prefs", null, values);
        }

        return (inserted > 0) ? true : false;
    }

    /**
     * Writes code = package name and no = 5, whichever step calls it. The query on dbversion
     * probes whether the table exists; if it throws, the table is created and the row inserted.
     * Otherwise a null-where update rewrites every row, and an insert follows only when the table
     * is empty.
     */
    private void updateDbVersion(SQLiteDatabase db) {
        String appid = context.getApplicationContext().getApplicationInfo().packageName;

        ContentValues values = new ContentValues();
        values.put("code", appid);
        values.put("no", 5);

        try {
            //test if table exists
            Cursor c = db.query("dbversion",
                    new String[]{"_id"},
                    null,
                    null,
                    null,
                    null,
                    null);
            c.close();
            if (db.update("dbversion", values, null, null) == 0) {
                db.insert("dbversion", null, values);
            }
        } catch (Exception e) {
            //Create the table
            try {
                db.execSQL(Schema.dbversionSql);
                db.insert("dbversion", null, values);
            } catch (Exception ignore) {
                e.printStackTrace();
            }
        }
    }

    /**
     * oldVersion must be stored before migrate, because upgradeFromV3 reads the field rather than
     * this argument.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        upgrading = true;
        this.oldVersion = oldVersion;
        migrate(db, oldVersion);
    }

    /**
     * Each case lists its later steps explicitly; for example, old version 2 runs upgradeFromV2,
     * then upgradeFromV3, then addTaxTypeColumn after the switch. Version 4 needs only the tax
     * column. Any other value returns before it and changes nothing.
     */
    private void migrate(SQLiteDatabase mydb, int oldVersion) {
        switch (oldVersion) {
            case 1:
                upgradeFromV1(mydb);
                upgradeFromV2(mydb);
                upgradeFromV3(mydb);
                break;

            case 2:
                upgradeFromV2(mydb);
                upgradeFromV3(mydb);
                break;

            case 3:
                upgradeFromV3(mydb);
                break;

            case 4:
                break;

            default:
                return;
        }
        addTaxTypeColumn(mydb);
    }

    /**
     * Seeds eight preferences. nni, nne and nnp are set to 0, and npi, npe and npp take the
     * record-type prefixes for invoice, estimate and payment. if_at and if_ate both get the
     * default agreement text.
     */
    private void insertDefaultPrefs(SQLiteDatabase mydb, long coddefault) {
        // default preferences
        savePref(mydb, coddefault, "nni", "0");
        savePref(mydb, coddefault, "npi", AppUtils.getRecordTypePrefix(context, "invoice"));

        savePref(mydb, coddefault, "nne", "0");
        savePref(mydb, coddefault, "npe", AppUtils.getRecordTypePrefix(context, "estimate"));

        savePref(mydb, coddefault, "nnp", "0");
        savePref(mydb, coddefault, "npp", AppUtils.getRecordTypePrefix(context, "payment"));

        savePref(mydb, coddefault, "if_at", context.getString(R.string.msg_default_agreement));
        savePref(mydb, coddefault, "if_ate", context.getString(R.string.msg_default_agreement));
    }

    /**
     * Plain insert, called only by createTables right after dbversion is created, so exactly one
     * row results.
     */
    private void insertDbVersion(SQLiteDatabase db) {
        String appid = context.getApplicationContext().getApplicationInfo().packageName;

        ContentValues values = new ContentValues();
        values.put("code", appid);
        values.put("no", 5);
        db.insert("dbversion", null, values);
    }

    /**
     * Creates the schema first, because the default company insert and every seed call below write
     * into these tables.
     */
    private void createTables(SQLiteDatabase db) {
        db.execSQL(Schema.companySql);
        db.execSQL(Schema.prefsSql);
        db.execSQL(Schema.statusSql);

        db.execSQL(Schema.tplNotesSql);
        db.execSQL(Schema.tplPrintSql);
        db.execSQL(Schema.attachmentSql);

        db.execSQL(Schema.entitySql);
        db.execSQL(Schema.projectSql);
        db.execSQL(Schema.itemSql);
        db.execSQL(Schema.acctSql);
        db.execSQL(Schema.acctTransSql);

        //Entity -> transactions, tranlines
        db.execSQL(Schema.transactionsSql);
        db.execSQL(Schema.tranlineSql);

        db.execSQL(Schema.dbversionSql);

        // Saved search
        db.execSQL(Schema.sfilterSql);

        insertDbVersion(db);

        //create default company
        ContentValues values = new ContentValues();
        values.put("co_name", context.getString(R.string.data_default_company_name));
        values.put("co_address", context.getString(R.string.data_default_company_addressinfo));
        values.put("co_isdefault", 1);

        // The new company's row id keys every seed row below; SQLiteDatabase.insert returns -1 if
        // the insert fails.
        long coddefault = db.insert("company", null, values);

        insertInvoiceStatuses(db, coddefault);
        // Two default templates, one per record type, built from the same HTML.
        insertPrintTemplate(db, coddefault, "invoice");
        insertPrintTemplate(db, coddefault, "estimate");
        insertDefaultPrefs(db, coddefault);
        importTemplateNotes(db, coddefault);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }
}
