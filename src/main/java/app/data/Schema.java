/*
 * Holds the SQL that creates the app's SQLite tables as string constants, together with name maps
 * over the transactions and tranline columns. Each constant is one complete create table statement
 * built by concatenation, and no code in this class runs any of them. Every table opens with an
 * autoincrement _id, an isinactive flag defaulting to 0, and lu and dc dates defaulting to
 * CURRENT_DATE; all but item and dbversion also carry cby and uby text columns. The four maps are
 * public, static and mutable, and are filled once, in the static block, when the class is first
 * initialised.
 */
package app.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Column names appear twice, once inside the statement strings and again as map keys, and nothing
 * in the code ties the two together. Renaming a column in a statement leaves its map entry naming
 * a column the table no longer has, so both places must change together.
 */
public class Schema {
    /**
     * Each fragment carries its own spaces and the ' , ' separator, so the result reads 'create
     * table company( _id integer primary key autoincrement  , isinactive integer default 0  ,
     * ...', and the doubled spaces do no harm to SQLite. A fragment added without a space or
     * separator would fuse two tokens. The last column has no trailing comma, so a column appended
     * after it needs one. co_isdefault has no default, so a row inserted without it holds NULL,
     * which the co_isdefault=1 lookup in CompanyQueries does not match.
     */
    public final static String companySql = "create table " + "company" + "( "
            + "_id" + " integer primary key autoincrement " + " , "
            + "isinactive" + " integer default 0 " + " , "
            + "lu" + " date default CURRENT_DATE " + " , "
            + "dc" + " date default CURRENT_DATE " + " , "
            + "cby" + " text " + " , "
            + "uby" + " text " + " , "
            + "issys" + " text " + " , "

            + "co_name" + " text " + " , "
            + "co_name2" + " text " + " , "
            + "co_address" + " text " + " , "
            + "co_address2" + " text " + " , "
            + "co_phone" + " text " + " , "
            + "co_email" + " text " + " , "
            + "co_sched" + " text " + " , "
            + "co_isdefault" + " integer " + " , "


            + "co_logo" + " text " + " , "
            + "co_currency" + " text " + " , "
            + "co_locale" + " text " + " , "
            + "co_text1" + " text " + " , "
            + "co_text2" + " text " + " , "
            + "co_text3" + " text " + " , "
            + "co_text4" + " text " + " , "
            + "co_text5" + " text "
            + "); ";
    /**
     * tn_co_id holds a company _id as a plain integer with no REFERENCES clause, so SQLite neither
     * checks that the company exists nor removes notes when it is deleted. tn_seq_no and
     * tn_last_access have no defaults and stay NULL unless the insert sets them.
     */
    public final static String tplNotesSql = "create table " + "tpl_notes" + "( "
            + "_id" + " integer primary key autoincrement " + " , "
            + "isinactive" + " integer default 0 " + " , "
            + "lu" + " date default CURRENT_DATE " + " , "
            + "dc" + " date default CURRENT_DATE " + " , "
            + "cby" + " text " + " , "
            + "uby" + " text " + " , "
            + "tn_name" + " text " + " , "
            + "tn_text" + " text " + " , "
            + "tn_co_id" + " integer " + " , "
            + "tn_cat" + " text " + " , "
            + "tn_type" + " text " + " , "
            + "tn_seq_no" + " integer " + " , "
            + "tn_last_access" + " date "
            + "); ";

    /**
     * tp_co_id links to a company only by value, as tn_co_id does. tp_isdefault, like
     * co_isdefault, has no default and no uniqueness constraint, so the schema by itself allows
     * zero, one or several rows to carry the flag.
     */
    public static final String tplPrintSql = "create table " + "tpl_print" + "( "
            + "_id" + " integer primary key autoincrement " + " , "
            + "isinactive" + " integer default 0 " + " , "
            + "lu" + " date default CURRENT_DATE " + " , "
            + "dc" + " date default CURRENT_DATE " + " , "
            + "cby" + " text " + " , "
            + "uby" + " text " + " , "
            + "tp_name" + " text " + " , "
            + "tp_text" + " text " + " , "
            + "tp_data" + " text " + " , "
            + "tp_text_o" + " text " + " , "
            + "tp_data_o" + " text " + " , "
            + "tp_type" + " text " + " , "
            + "tp_isdefault" + " integer " + " , "
            + "tp_co_id" + " integer " + " , "
            + "tp_spath" + " text " + " , "
            + "tp_sref" + " text " + " , "
            + "tp_rectype" + " text "
            + "); ";
    /**
     * This is the only table with a pub column, which defaults to 0. att_co_id is declared text
     * rather than integer, so under SQLite's type affinity a numeric company id written there is
     * stored as text. att_desc, att_path, att_type, att_refid and att_reftype are declared
     * integer.
     */
    public static final String attachmentSql = "create table " + "attachment" + "( "
            + "_id" + " integer primary key autoincrement " + " , "
            + "isinactive" + " integer default 0 " + " , "
            + "lu" + " date default CURRENT_DATE " + " , "
            + "dc" + " date default CURRENT_DATE " + " , "
            + "cby" + " text " + " , "
            + "uby" + " text " + " , "
            + "pub" + " integer default 0 " + " , "
            + "att_co_id" + " text " + " , "
            + "att_title" + " text " + " , "
            + "att_desc" + " integer " + " , "
            + "att_path" + " integer " + " , "
            + "att_type" + " integer " + " , "
            + "att_refid" + " integer " + " , "
            + "att_reftype" + " integer " + " , "
            + "att_reftag" + " text "
            + "); ";

    // entity table

    public static final String entitySql = "create table " + "entity" + "( "
            + "_id" + " integer primary key autoincrement " + " , "
            + "issys" + " integer default 0 " + " , "

            + "isinactive" + " integer default 0 " + " , "
            + "lu" + " date default CURRENT_DATE " + " , "
            + "dc" + " date default CURRENT_DATE " + " , "
            + "cby" + " text " + " , "
            + "uby" + " text " + " , "
            + "en_co_id" + " integer " + " , "
            + "en_fname" + " text " + " , "
            + "en_lname" + " text " + " , "

            + "en_name" + " text " + " , "
            + "en_contactid" + " text " + " , "
            + "en_email" + " text " + " , "
            + "en_address" + " text " + " , "
            + "en_age" + " text " + " , "
            + "en_dob" + " date " + " , "
            + "en_gender" + " text " + " , "
            + "en_phone1" + " text " + " , "
            + "en_phone2" + " text " + " , "
            + "en_phone3" + " text " + " , "
            + "en_refer" + " text " + " , "
            + "en_text1" + " text " + " , "
            + "en_text2" + " text " + " , "
            + "en_text3" + " text " + " , "
            + "en_text4" + " text " + " , "
            + "en_text5" + " text " + " , "
            + "en_parent" + " integer " + " , "
            + "en_terms" + " integer "

            + "); ";

    // item table

    public final static String itemSql = "create table " + "item" + "( "
            + "_id" + " integer primary key autoincrement " + " , "
            + "isinactive" + " integer default 0 " + " , "
            + "lu" + " date default CURRENT_DATE " + " , "
            + "dc" + " date default CURRENT_DATE " + " , "
            + "i_code" + " text" + " , "
            + "i_name" + " text " + " , "
            + "i_description" + " text " + " , "
            + "i_retailprice" + " real default 0 " + " , "
            + "i_barcode" + " text " + " , "
            + "i_category" + " integer " + " , "
            + "i_parentitem" + " integer " + " , "
            + "i_forsale" + " integer default 1 " + " , "
            + "i_initialqty" + " integer " + " , "
            + "i_co_id" + " integer " + " , "
            + "i_picurl" + " text " + " , "
            + "i_pricingunit" + " text default '' " + " , "
            + "i_sku" + " text " + " , "
            + "i_onhand" + " integer " + " , "
            + "i_availableqty" + " integer " + " , "
            + "i_committedqty" + " integer " + " , "
            + "i_supplier" + " integer " + " , "
            + "i_istaxable" + " integer default 0 " + " , "
            + "i_taxrate" + " real " + " , "
            + "i_purchasedesc" + " text " + " , "
            + "i_poprice" + " real " + " , "
            + "i_type" + " integer " + " , "
            + "i_bulkprice" + " real default 0" + " , "
            + "i_purchaseprice" + " real " + " , "
            + "i_extid" + " text " + " , "
            + "i_extid2" + " text " + " , "
            + "i_exttype" + " text " + " , "
            + "i_flagged" + " integer default 0 "
            + "); ";

    // transactions table

    public final static String transactionsSql = "create table " + "transactions" + "( "
            + "_id" + " integer primary key autoincrement " + " , "
            + "isinactive" + " integer default 0 " + " , "
            + "lu" + " date default CURRENT_DATE " + " , "
            + "dc" + " date default CURRENT_DATE " + " , "
            + "cby" + " text " + " , "
            + "uby" + " text " + " , "
            + "tran_co_id" + " integer " + " , "
            + "tran_en_id" + " integer " + " , "
            + "tran_en_name" + " text " + " , "
            + "tran_proj_id" + " integer " + " , "
            + "tran_date" + " date " + " , "
            + "tran_type" + " integer " + " , "
            + "tran_terms" + " integer " + " , "
            + "tran_termsdays" + " integer " + " , "
            + "tran_duedate" + " date " + " , "
            + "tran_id" + " text " + " , "
            + "tran_no" + " integer " + " , "
            + "tran_refid" + " text " + " , "
            + "tran_linkid" + " text " + " , "
            + "tran_linktype" + " text " + " , "
            + "tran_loc" + " text " + " , "
            + "tran_locpt" + " text " + " , "
            + "tran_amt" + " real " + " , "
            + "tran_gross" + " real " + " , "
            + "tran_cost" + " real " + " , "
            + "tran_shipping" + " real " + " , "
            + "tran_taxcode" + " integer " + " , "
            + "tran_tax2code" + " integer " + " , "
            + "tran_tax1" + " real " + " , "
            + "tran_tax2" + " real " + " , "
            + "tran_tax1rate" + " real " + " , "
            + "tran_tax2rate" + " real " + " , "
            + "tran_taxtype" + " integer " + " , "
            + "tran_taxable" + " integer " + " , "
            + "tran_taxinc" + " integer " + " , "
            + "tran_disc" + " real " + " , "
            + "tran_disctype" + " integer " + " , "
            + "tran_status" + " text " + " , "
            + "tran_billadd" + " text " + " , "
            + "tran_shipadd" + " text " + " , "

            + "tran_signpath" + " text " + " , "
            + "tran_signdate" + " date " + " , "
            + "tran_signedby" + " text " + " , "
            + "tran_signtext" + " text " + " , "
            + "tran_memo" + " text " + " , "
            + "tran_applydisc" + " real " + " , "
            + "tran_applydisc_ispct" + " integer " + " , "
            + "tran_applydiscb4tax" + " integer " + " , "
            + "tran_applydiscpct" + " real " + " , "

            + "tran_sent" + " integer " + " , "
            + "tran_text1" + " text " + " , "
            + "tran_text2" + " text " + " , "
            + "tran_text3" + " text " + " , "
            + "tran_text4" + " text " + " , "
            + "tran_text5" + " text "
            + "); ";

    // project table
    public final static String projectSql = "create table " + "project" + "( "
            + "_id" + " integer primary key autoincrement " + " , "
            + "isinactive" + " integer default 0 " + " , "
            + "lu" + " date default CURRENT_DATE " + " , "
            + "dc" + " date default CURRENT_DATE " + " , "
            + "cby" + " text " + " , "
            + "uby" + " text " + " , "
            + "pr_co_id" + " integer " + " , "
            + "pr_entity_id" + " integer " + " , "
            + "pr_name" + " text " + " , "
            + "pr_loc" + " text " + " , "
            + "pr_locpt" + " text " + " , "
            + "pr_status" + " integer " + " , "

            + "pr_ref" + " text " + " , "
            + "pr_parent" + " integer " + " , "

            + "pr_date" + " date " + " , "
            + "pr_date2" + " date " + " , "
            + "pr_date3" + " date " + " , "
            + "pr_date4" + " date " + " , "
            + "pr_text1" + " text " + " , "
            + "pr_text2" + " text " + " , "
            + "pr_text3" + " text " + " , "
            + "pr_text4" + " text " + " , "
            + "pr_text5" + " text "
            + "); ";

    // accounting transactions table

    public final static String acctTransSql = "create table " + "acct_trans" + "( "
            + "_id" + " integer primary key autoincrement " + " , "
            + "isinactive" + " integer default 0 " + " , "
            + "lu" + " date default CURRENT_DATE " + " , "
            + "dc" + " date default CURRENT_DATE " + " , "
            + "cby" + " text " + " , "
            + "uby" + " text " + " , "
            + "acctt_co" + " integer " + " , "
            + "acctt_parent" + " integer " + " , "
            + "acctt_tran" + " integer " + " , "
            + "acctt_entity" + " integer " + " , "
            + "acctt_type" + " integer " + " , "
            + "acctt_amt" + " real " + " , "
            + "acctt_date" + " date " + " , "
            + "acctt_memo" + " text " + " , "
            + "acctt_tranid" + " text " + " , "
            + "acctt_tranno" + " integer " + " , "
            + "acctt_method" + " text "
            + "); ";

    /**
     * After acct_co_id the columns use the acctt_ prefix that acct_trans also uses. acctt_date is
     * declared in both tables, so a query joining acct with acct_trans has to qualify that column
     * with its table name, or SQLite rejects it as ambiguous.
     */
    public final static String acctSql = "create table " + "acct" + "( "
            + "_id" + " integer primary key autoincrement " + " , "
            + "isinactive" + " integer default 0 " + " , "
            + "lu" + " date default CURRENT_DATE " + " , "
            + "dc" + " date default CURRENT_DATE " + " , "
            + "cby" + " text " + " , "
            + "uby" + " text " + " , "
            + "acct_co_id" + " integer " + " , "
            + "acctt_ent_id" + " integer " + " , "
            + "acctt_name" + " text " + " , "
            + "acctt_date" + " date " + " , "
            + "acctt_desc" + " text "
            + "); ";

    // transaction line table

    public final static String tranlineSql = "create table " + "tranline" + "( "
            + "_id" + " integer primary key autoincrement " + " , "
            + "isinactive" + " integer default 0 " + " , "
            + "lu" + " date default CURRENT_DATE " + " , "
            + "dc" + " date default CURRENT_DATE " + " , "
            + "cby" + " text " + " , "
            + "uby" + " text " + " , "
            + "tl_co_id" + " integer " + " , "
            + "tl_tran_id" + " integer " + " , "
            + "tl_item" + " integer " + " , "
            + "tl_title" + " text " + " , "
            + "tl_description" + " text " + " , "
            + "tl_qty" + " real " + " , "
            + "tl_rate" + " real " + " , "
            + "tl_amount" + " real " + " , "
            + "tl_grossamt" + " real " + " , "
            + "tl_cost" + " real " + " , "
            + "tl_taxable" + " integer " + " , "
            + "tl_tax1" + " real " + " , "
            + "tl_tax2" + " real " + " , "
            + "tl_tax1rate" + " real " + " , "
            + "tl_tax2rate" + " real " + " , "
            + "tl_disc" + " real " + " , "
            + "tl_discispct" + " integer " + " , "
            + "tl_discrate" + " real " + " , "
            + "tl_no" + " integer " + " , "
            + "tl_parent" + " integer " + " , "
            + "tl_text1" + " text " + " , "
            + "tl_text2" + " text " + " , "
            + "tl_text3" + " text " + " , "
            + "tl_text4" + " text " + " , "
            + "tl_text5" + " text "
            + "); ";

    // preferences table
    public final static String prefsSql = "create table " + "prefs" + "( "
            + "_id" + " integer primary key autoincrement " + " , "
            + "isinactive" + " integer default 0 " + " , "
            + "lu" + " date default CURRENT_DATE " + " , "
            + "dc" + " date default CURRENT_DATE " + " , "
            + "cby" + " text " + " , "
            + "uby" + " text " + " , "
            + "p_co" + " integer " + " , "
            + "p_group" + " text " + " , "
            + "p_key" + " text " + " , "
            + "p_label" + " text " + " , "
            + "p_ref" + " text " + " , "
            + "p_reftype" + " text " + " , "
            + "p_value" + " text "
            + "); ";

    // status table

    public final static String statusSql = "create table " + "status" + "( "
            + "_id" + " integer primary key autoincrement " + " , "
            + "isinactive" + " integer default 0 " + " , "
            + "lu" + " date default CURRENT_DATE " + " , "
            + "dc" + " date default CURRENT_DATE " + " , "
            + "cby" + " text " + " , "
            + "uby" + " text " + " , "
            + "issys" + " integer default 0 " + " , "
            + "st_cat" + " text " + " , "
            + "st_co" + " integer " + " , "
            + "st_name" + " text " + " , "
            + "st_type" + " integer " + " , "
            + "st_color" + " text " + " , "
            + "st_extid" + " text "
            + "); ";

    // search filter table

    public final static String sfilterSql = "create table " + "sfilter" + "( "
            + "_id" + " integer primary key autoincrement " + " , "
            + "isinactive" + " integer default 0 " + " , "
            + "lu" + " date default CURRENT_DATE " + " , "
            + "dc" + " date default CURRENT_DATE " + " , "
            + "cby" + " text " + " , "
            + "uby" + " text " + " , "
            + "sf_co" + " integer " + " , "
            + "sf_isdef" + " integer default 0 " + " , "
            + "sf_lastused" + " integer " + " , "
            + "sf_filter" + " text " + " , "
            + "sf_name" + " text "
            + "); ";

    //version table
    public final static String dbversionSql = "create table " + "dbversion" + "( "
            + "_id" + " integer primary key autoincrement " + " , "
            + "no" + " integer " + " , "
            + "code" + " text " + " , "
            + "isinactive" + " integer default 0 " + " , "
            + "lu" + " date default CURRENT_DATE " + " , "
            + "dc" + " date default CURRENT_DATE "
            + "); ";

    // transaction maps
    public static Map<String, String> transactionColumns = new HashMap<>();
    /**
     * Holds, under the tran_ and tl_ prefixes, the names of the columns declared real in
     * transactions and tranline; the prefixes keep the two tables' keys apart in the one map. The
     * static block fills it in two passes: the transactions entries first, then the tranline
     * entries after tranlineColumns is built.
     */
    public static Map<String, String> transactionAmountColumns = new HashMap<>();
    /**
     * Lists 19 of the tranline columns; tl_tran_id, tl_text1 to tl_text5 and the shared header
     * columns are not among them.
     */
    public static Map<String, String> tranlineColumns = new HashMap<>();
    /**
     * Public and mutable like the other maps; the static block replaces it with a fresh map and
     * puts nothing in it.
     */
    public static Map<String, String> tranlineExtraColumns = new HashMap<>();

    static {
        // Each key maps to itself, so get returns the very name that containsKey tests, and the
        // map serves as a set of column names. As a HashMap it keeps no iteration order, so code
        // walking its keys cannot rely on the order of these puts. The 39 entries cover the
        // transactions table except the header columns and tran_loc, tran_locpt, tran_disctype,
        // tran_memo, tran_sent and tran_text1 to tran_text5.
        transactionColumns.put("tran_type", "tran_type");
        transactionColumns.put("tran_en_id", "tran_en_id");
        transactionColumns.put("tran_en_name", "tran_en_name");
        transactionColumns.put("tran_date", "tran_date");
        transactionColumns.put("tran_duedate", "tran_duedate");
        // tran_id is a text column and tran_no an integer one; neither is the table's _id key.
        transactionColumns.put("tran_id", "tran_id");
        transactionColumns.put("tran_no", "tran_no");
        transactionColumns.put("tran_refid", "tran_refid");
        transactionColumns.put("tran_co_id", "tran_co_id");
        transactionColumns.put("tran_linkid", "tran_linkid");
        transactionColumns.put("tran_linktype", "tran_linktype");
        transactionColumns.put("tran_status", "tran_status");
        transactionColumns.put("tran_proj_id", "tran_proj_id");
        // tran_gross through tran_applydiscpct are declared real, and the two flags after them are
        // integer. Only those five real columns reappear in transactionAmountColumns.
        transactionColumns.put("tran_gross", "tran_gross");
        transactionColumns.put("tran_amt", "tran_amt");
        transactionColumns.put("tran_disc", "tran_disc");
        transactionColumns.put("tran_applydisc", "tran_applydisc");
        transactionColumns.put("tran_applydiscpct", "tran_applydiscpct");
        transactionColumns.put("tran_applydisc_ispct", "tran_applydisc_ispct");
        transactionColumns.put("tran_applydiscb4tax", "tran_applydiscb4tax");

        // The rest of the header covers terms, taxes, cost, shipping, addresses and signature.
        // tran_terms, tran_termsdays, tran_taxcode, tran_tax2code, tran_taxtype, tran_taxinc and
        // tran_taxable are declared integer and stay out of transactionAmountColumns. tran_tax1,
        // tran_tax2, the two tax rates, tran_cost and tran_shipping are real and go in.
        transactionColumns.put("tran_terms", "tran_terms");
        transactionColumns.put("tran_termsdays", "tran_termsdays");
        transactionColumns.put("tran_tax1", "tran_tax1");
        transactionColumns.put("tran_tax2", "tran_tax2");
        transactionColumns.put("tran_taxcode", "tran_taxcode");
        transactionColumns.put("tran_tax2code", "tran_tax2code");
        transactionColumns.put("tran_taxtype", "tran_taxtype");
        transactionColumns.put("tran_taxinc", "tran_taxinc");
        transactionColumns.put("tran_cost", "tran_cost");
        transactionColumns.put("tran_shipping", "tran_shipping");
        transactionColumns.put("tran_billadd", "tran_billadd");
        transactionColumns.put("tran_shipadd", "tran_shipadd");
        // tran_signdate is declared date and the other three signature columns text; none of them
        // has a default.
        transactionColumns.put("tran_signpath", "tran_signpath");
        transactionColumns.put("tran_signdate", "tran_signdate");
        transactionColumns.put("tran_signedby", "tran_signedby");
        transactionColumns.put("tran_signtext", "tran_signtext");
        transactionColumns.put("tran_tax1rate", "tran_tax1rate");
        transactionColumns.put("tran_tax2rate", "tran_tax2rate");
        transactionColumns.put("tran_taxable", "tran_taxable");

        // These 11 keys are exactly the columns of transactions declared real, and each is also a
        // key of transactionColumns, so a tran_ name found here is always found there too. For
        // example, containsKey("tran_amt") is true, while containsKey("tran_taxinc") is false
        // because that column is integer.
        transactionAmountColumns.put("tran_gross", "tran_gross");
        transactionAmountColumns.put("tran_amt", "tran_amt");
        transactionAmountColumns.put("tran_disc", "tran_disc");
        transactionAmountColumns.put("tran_applydisc", "tran_applydisc");
        transactionAmountColumns.put("tran_applydiscpct", "tran_applydiscpct");
        transactionAmountColumns.put("tran_tax1", "tran_tax1");
        transactionAmountColumns.put("tran_tax2", "tran_tax2");
        transactionAmountColumns.put("tran_cost", "tran_cost");
        transactionAmountColumns.put("tran_shipping", "tran_shipping");
        // The tax rates are real columns like the amounts, so they are listed with them.
        transactionAmountColumns.put("tran_tax1rate", "tran_tax1rate");
        transactionAmountColumns.put("tran_tax2rate", "tran_tax2rate");

        // tranline
        tranlineColumns.put("tl_parent", "tl_parent");
        // tl_parent, tl_item, tl_title, tl_co_id, tl_description, tl_discispct, tl_no and
        // tl_taxable are the entries not declared real; the other 11 are also put into
        // transactionAmountColumns below.
        tranlineColumns.put("tl_item", "tl_item");
        // tranline declares no defaults on its own columns, so any of these entries left out of an
        // insert reads back as NULL.
        tranlineColumns.put("tl_title", "tl_title");
        tranlineColumns.put("tl_cost", "tl_cost");
        // tl_qty is declared real, so a line can hold a fractional quantity, whereas the quantity
        // columns of item (i_initialqty, i_onhand, i_availableqty, i_committedqty) are integer.
        tranlineColumns.put("tl_qty", "tl_qty");
        tranlineColumns.put("tl_co_id", "tl_co_id");
        tranlineColumns.put("tl_amount", "tl_amount");
        tranlineColumns.put("tl_grossamt", "tl_grossamt");
        tranlineColumns.put("tl_rate", "tl_rate");
        tranlineColumns.put("tl_tax1", "tl_tax1");
        tranlineColumns.put("tl_tax1rate", "tl_tax1rate");
        tranlineColumns.put("tl_tax2", "tl_tax2");
        tranlineColumns.put("tl_tax2rate", "tl_tax2rate");
        tranlineColumns.put("tl_description", "tl_description");
        tranlineColumns.put("tl_disc", "tl_disc");
        tranlineColumns.put("tl_discrate", "tl_discrate");
        tranlineColumns.put("tl_discispct", "tl_discispct");
        tranlineColumns.put("tl_no", "tl_no");
        tranlineColumns.put("tl_taxable", "tl_taxable");

        // This runs after the field initialiser, so by the end of class initialisation
        // tranlineExtraColumns refers to this new, empty map rather than the one created at its
        // declaration.
        tranlineExtraColumns = new HashMap<>();
        // After these puts, transactionAmountColumns holds 22 keys, 11 for each table. A lookup of
        // tl_qty or tran_amt succeeds, while tl_no or tran_taxinc, both integer, finds nothing.
        transactionAmountColumns.put("tl_cost", "tl_cost");
        transactionAmountColumns.put("tl_qty", "tl_qty");
        transactionAmountColumns.put("tl_amount", "tl_amount");
        transactionAmountColumns.put("tl_grossamt", "tl_grossamt");
        transactionAmountColumns.put("tl_rate", "tl_rate");
        transactionAmountColumns.put("tl_tax1", "tl_tax1");
        transactionAmountColumns.put("tl_tax1rate", "tl_tax1rate");
        transactionAmountColumns.put("tl_tax2", "tl_tax2");
        transactionAmountColumns.put("tl_tax2rate", "tl_tax2rate");
        transactionAmountColumns.put("tl_disc", "tl_disc");
        // This is the last amount entry. A new real column on tranline needs a put both in
        // tranlineColumns and here, because neither map is derived from the statement strings.
        transactionAmountColumns.put("tl_discrate", "tl_discrate");

    }

}
