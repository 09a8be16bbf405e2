/*
 * Shows one of several sales reports in a WebView and exports the same figures as tab-delimited
 * text or a spreadsheet. onCreate copies the launch extras into fields such as salesType, year,
 * quarter, month and customDate, and then loadReportData runs ReportDataTask. That task queries
 * cursors for the chosen salesType in the background and, back on the UI thread, fills a JMTE
 * template asset and loads the HTML. Clicks in the page come back through ReportLinkClient to
 * onReportLink, or straight through JsBridge, and either open another report or record, or store a
 * new sortInfo and reload. Menu actions create a target file and run ExportTask, whose writers
 * query the database again from the same fields and then email or open the file.
 */
package com.obtanor.atworkseries.billing.report;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.floreysoft.jmte.Engine;
import app.data.AccountingDatabase;
import com.obtanor.atworkseries.billing.navigation.BillingNavigator;
import com.obtanor.atworkseries.invoice.BaseActivity;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.utils.DateRange;
import com.obtanor.atworkseries.utils.IntentNavigator;
import com.obtanor.atworkseries.utils.SpreadsheetWriter;

import jxl.format.Alignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements ReportLinkClient.ReportLinkListener so the WebView client created in onCreate hands
 * link clicks to onReportLink. Members such as store, database, numberFormat, currentTag and
 * dialogHelper are used here but not declared in this class, so they come from the superclass
 * chain.
 */
public class ReportSalesActivity extends BaseActivity implements
        ReportLinkClient.ReportLinkListener {

    /**
     * Exposed to page JavaScript under the name Android in onCreate, and also created by
     * onReportLink, so links and script calls share one set of navigation calls. WebView invokes
     * methods annotated with JavascriptInterface on its own background thread, not on the UI
     * thread. The stored context is not read by any method; each one uses the enclosing activity
     * instead.
     */
    public class JsBridge {
        private Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        /**
         * The id arrives from the page as text and is parsed with Long.valueOf, so a non-numeric
         * value throws NumberFormatException before any navigation happens.
         */
        @JavascriptInterface
        public void showCustomer(String customerId) {
            BillingNavigator.openCustomerView(ReportSalesActivity.this, Long.valueOf(customerId));
        }

        @JavascriptInterface
        public void showMonthSales(String month, String year) {
            Bundle bundle = new Bundle();
            bundle.putString("month", month);
            bundle.putString("year", year);
        }

        /**
         * Opens the month report for one quarter of a year. The month renderer and data task read
         * the quarter extra to narrow both the queries and the month range, so passing quarter "2"
         * leads to rows for months 4 to 6 only.
         */
        @JavascriptInterface
        public void showMonths(String quarter, String year) {
            Bundle bundle = new Bundle();
            bundle.putString("quarter", quarter);
            bundle.putString("year", year);

            AppUtils.openReport(ReportSalesActivity.this, ReportScreen.SALES_BY_MONTH, bundle);

        }

        /**
         * Drills from a year into its quarter breakdown by launching the quarter report with only
         * a year extra. That screen's buildQuarterRows then pads the result to all four quarters,
         * so quarters without sales still appear as zero rows.
         */
        @JavascriptInterface
        public void showQuarterSales(String year) {
            Bundle bundle = new Bundle();
            bundle.putString("year", year);

            AppUtils.openReport(ReportSalesActivity.this, ReportScreen.SALES_BY_QTR, bundle);

        }

        /**
         * Opens one transaction; as with showCustomer, the id must parse as a long or Long.valueOf
         * throws.
         */
        @JavascriptInterface
        public void showSale(String saleId) {
            BillingNavigator.openTransaction(ReportSalesActivity.this, Long.valueOf(saleId));
        }

        /**
         * Stores the sort as column and direction joined by a single space, the format every
         * reader splits on: token 0 is the column and token 1 the direction. A column name
         * containing a space would shift part of the name into the direction token. setSortInfo
         * then reloads the whole report with the new order.
         */
        @JavascriptInterface
        public void sort(String column, String dir) {
            String sortInfo = column + " " + dir;
            setSortInfo(sortInfo);
        }
    }

    /**
     * Writes an export file off the UI thread and then reports on it. onPreExecute shows a
     * progress dialog, doInBackground picks a writer from the format string, and onPostExecute
     * dismisses the dialog, shows a toast and, on success, may send the file by email or offer
     * apps that can open it. The file must already exist; the callers create it with createTsvFile
     * or createReportFile before constructing the task.
     */
    public class ExportTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private File file;
        private String format;
        private String successMessage;
        private String failureMessage;
        private boolean sendEmail;
        private boolean openFile;
        private boolean showChooser;
        private ProgressDialog progressDialog;

        /**
         * The two flags work independently: sendEmail starts an email with the file attached, and
         * openFile, copied into showChooser, opens it through a chooser. Of the four export
         * actions in the activity, email sets only sendEmail, preview sets only openFile, and
         * saving sets neither.
         */
        public ExportTask(Context context, File file, String format,
                          String successMessage, String failureMessage, boolean sendEmail,
                          boolean openFile) {
            this.file = file;
            this.context = context;
            this.successMessage = successMessage;
            this.failureMessage = failureMessage;
            this.sendEmail = sendEmail;
            this.openFile = openFile;
            this.showChooser = openFile;
            this.format = format;
        }

        /**
         * success changes only in the csv branch, where writeCsvFile writes the full text
         * including its title lines. The other recognised format goes through writeXlsReport and
         * leaves success at its initial true, as does a format that matches neither test.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = true;

            if ("csv".equals(format)) {
                success = writeCsvFile(file.getPath(), false);
            } else if ("".equals(format)) {
                writeXlsReport(file.getPath());
            }

            return success;
        }

        /**
         * Runs on the UI thread after the write. The toast text is chosen from the two messages
         * given to the constructor, and the email and chooser steps below run only when result is
         * true.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // The dialog is dismissed inside a try whose catch ignores the exception, so a failing
            // dismiss does not stop the toast and the follow-up intents below.
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ex) {
                }
            }

            String message = result ? successMessage : failureMessage;
            AppUtils.showLongToast(ReportSalesActivity.this, message);

            if (result) {
                // The email subject is assembled from a header string resource and the resolved
                // date range; a salesType that matches none of the tests below keeps the empty
                // title.
                String reportTitle = "";
                // Uses the same getDateRange resolution as the on-screen header, so the subject's
                // range matches the range row that fillReportSheet writes into the spreadsheet.
                Date[] range = ReportSalesActivity.this.getDateRange();
                if ("".equals(salesType)) {
                    reportTitle = getString(R.string.rpt_sales_by_year_hdr)
                            + " ("
                            + AppUtils.formatMediumDate(store, range[0])
                            + " - " + AppUtils.formatMediumDate(store, range[1])
                            + ")";
                }

                if ("sales_by_quarter".equals(ReportSalesActivity.this.salesType)) {
                    reportTitle = getString(R.string.rpt_sales_by_quarter_hdr)
                            + " ("
                            + AppUtils.formatMediumDate(store, range[0])
                            + " - " + AppUtils.formatMediumDate(store, range[1])
                            + ")";
                }

                if ("sales_by_month".equals(salesType)) {
                    reportTitle = getString(R.string.rpt_sales_by_month_hdr)
                            + " ("
                            + AppUtils.formatMediumDate(store, range[0])
                            + " - " + AppUtils.formatMediumDate(store, range[1])
                            + ")";
                }

                if ("sales_by_customer".equals(salesType)) {
                    reportTitle = getString(R.string.rpt_sales_by_customer_hdr)
                            + " ("
                            + AppUtils.formatMediumDate(store, range[0])
                            + " - " + AppUtils.formatMediumDate(store, range[1])
                            + ")";

                }

                if ("sales_by_item".equals(salesType)) {
                    reportTitle = getString(R.string.rpt_sales_by_item_hdr)
                            + " ("
                            + AppUtils.formatMediumDate(store, range[0])
                            + " - " + AppUtils.formatMediumDate(store, range[1])
                            + ")";
                }

                // Unlike the other titles, the aging title appends today's date instead of the
                // resolved range, matching the as-of wording that the aging header and text export
                // use.
                if ("customer_aging".equals(salesType)) {
                    reportTitle = getString(R.string.rpt_customer_aging_hdr)
                            + ""
                            + AppUtils.formatMediumDate(store, new Date());
                }

                // The recipient is the store's own email address. The attachment goes in
                // EXTRA_STREAM as a URI from AppUtils.getFileUri, and
                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving mail app read that URI.
                // FLAG_ACTIVITY_NEW_TASK allows startActivity to work even when the context passed
                // to the constructor is not an activity.
                if (sendEmail) {
                    String to = store.getEmail();

                    final Intent intent = new Intent(
                            android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL,
                            new String[]{to});
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                            "Report: " + reportTitle);
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                    Uri fileUri = AppUtils.getFileUri(context, file);
                    intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_FROM_BACKGROUND);

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    context.startActivity(intent);
                }

                // Views the file with the spreadsheet MIME type whatever format was written,
                // wrapped in createChooser with a null title so the user picks the viewer. The
                // read grant again covers the receiving app.
                if (showChooser) {
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(AppUtils.getFileUri(context, file),
                            "application/vnd.ms-excel");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    Intent shareIt = Intent.createChooser(intent, null);
                    ReportSalesActivity.this.startActivity(shareIt);
                }
            }
        }

        /**
         * Shows an indeterminate, cancelable dialog on the constructor's context. Cancelling it
         * only closes the dialog; no cancel listener is set, so the background write keeps
         * running.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(context, null, getString(R.string.msg_please_wait_), true, true);

        }
    }

    /**
     * Loads the report's cursors in the background and renders them on the UI thread.
     * doInBackground returns four slots by position: 0 the detail rows, 1 the overall totals, 2
     * the per-row payments and 3 the payment totals. The renderers pair slot 0 with slot 2 for
     * rows and slot 1 with slot 3 for totals, and reports that need fewer queries leave the unused
     * slots null.
     */
    public class ReportDataTask extends AsyncTask<Void, Void, Cursor[]> {

        private ProgressDialog progressDialog;

        @Override
        protected Cursor[] doInBackground(Void... params) {

            // The period reports receive a comma-separated list of the status ids the database
            // returns for codes 10, 9 and 8. The filter-based reports below select the same codes
            // through ReportFilter instead.
            String filter = AppUtils.joinList(database.getStatusIds(store.getId(), new int[]{10, 9, 8}), ",");

            Cursor c, c1, c2, c3;
            c = c1 = c2 = c3 = null;

            // salesType must be non-null here, because the second test calls equals on it
            // directly. number_of_sales shares the yearly queries.
            if ("sales_by_year".equals(salesType) || salesType.equals("number_of_sales")) {
                c = database.getYearlyTotals(store.getId(), filter);
                c2 = database.getPaymentTotals(store.getId(), filter);
                c1 = database.getInvoiceTotals(store.getId(), filter);
                c3 = database.getPaymentTotals(store.getId(), filter);
            }

            // Quarterly figures are limited to the year field, which onCreate fills with a default
            // when the extras omit it.
            if ("sales_by_quarter".equals(salesType)) {
                c = database.getQuarterlySummary(year, store.getId(), filter);
                c2 = database.getPaymentsByQuarter(year, store.getId(), filter);
                c1 = database.getSummaryByYear(year, store.getId(), filter);
                c3 = database.getPaymentsByYear(year, store.getId(), filter);
            }

            if ("sales_by_month".equals(salesType)) {
                // The quarter is taken straight from the launching intent, the same extra onCreate
                // stored in the quarter field. It is passed to every monthly query, including when
                // it is null.
                String quarter = ReportSalesActivity.this.getIntent().getExtras()
                        .getString("quarter");

                c = database.queryInvoiceTotals(quarter, year,
                        store.getId(), filter);
                c2 = database.getPaymentsByPeriod(quarter, year, store.getId(), filter);
                c1 = database.queryInvoiceSummary(quarter, year, store.getId(), filter);
                c3 = database.getPaymentsSummary(quarter, year, store.getId(), filter);
            }

            // Aging covers all dates, unselects status 10, selects 9 and 8, and restricts to
            // invoices; sortInfo is forwarded as the query's sort order.
            if ("customer_aging".equals(salesType)) {
                ReportFilter reportFilter = ReportFilter.createUnpaidInvoiceFilter(store.getId());
                reportFilter.setDateFilterText(DateRange.all);
                reportFilter.setSortOrders(sortInfo);
                reportFilter.setStatusSelected(10, false);
                reportFilter.setStatusSelected(9, true);
                reportFilter.setStatusSelected(8, true);
                reportFilter.setTypeSelected("invoice", true);

                c = database.getSalesAging(store.getId(), reportFilter);
                c2 = database.getPaymentAging(store.getId(), reportFilter);
                c1 = database.querySalesAging(store.getId(), reportFilter);
                c3 = database.queryPaymentAging(store.getId(), reportFilter);
            }

            if ("sales_by_customer".equals(salesType)) {

                ReportFilter reportFilter = ReportFilter
                        .createUnpaidInvoiceFilter(store.getId());
                // Passing true makes buildDateFilter return an empty filter when a quarter or
                // month is set or nothing is selected. As a result, only a year or a custom date,
                // with no quarter or month, narrows these queries.
                reportFilter.setDateFilterText(buildDateFilter(true));
                reportFilter.setSortOrders(sortInfo);
                reportFilter.setStatusSelected(10, true);
                reportFilter.setStatusSelected(9, true);
                reportFilter.setStatusSelected(8, true);
                reportFilter.setTypeSelected("invoice", true);

                c = database.queryCustomerSalesReport(store.getId(), reportFilter);
                c2 = database.queryCustomerPaymentsReport(store.getId(), reportFilter);
                c1 = database.queryTotalsReport(store.getId(), reportFilter);
                c3 = database.queryPaymentTotalsReport(store.getId(), reportFilter);
            }

            if ("sales_by_item".equals(salesType)) {
                ReportFilter reportFilter = ReportFilter
                        .createUnpaidInvoiceFilter(store.getId());
                reportFilter.setDateFilterText(buildDateFilter(true));
                reportFilter.setSortOrders(sortInfo);
                reportFilter.setStatusSelected(10, true);
                reportFilter.setStatusSelected(9, true);
                reportFilter.setStatusSelected(8, true);
                reportFilter.setTypeSelected("invoice", true);

                // Item sales need no payment cursors, so slots 2 and 3 stay null and
                // renderSalesByItemHtml reads only slots 0 and 1.
                c = database.queryItemSales(store.getId(), reportFilter);
                c1 = database.querySalesSummary(store.getId(), reportFilter);
            }

            // The journal includes estimates as well as invoices. Its date filter starts as the
            // blanked variant and is replaced with getDateFilter unless the date column is
            // duedate, in which case the blanked one stays.
            if (salesType.equals("sales_journal")) {
                ReportFilter reportFilter = ReportFilter.createUnpaidInvoiceFilter(store.getId());
                reportFilter.setDateFilterText(buildDateFilter(true));
                reportFilter.setSortOrders(sortInfo);
                reportFilter.setStatusSelected(10, true);
                reportFilter.setStatusSelected(9, true);
                reportFilter.setStatusSelected(8, true);
                reportFilter.setTypeSelected("invoice", true);
                reportFilter.setTypeSelected("estimate", true);

                String dateFilterText = getDateFilter();
                if (!"duedate".equalsIgnoreCase(dateColumn)) {
                    reportFilter.setDateFilterText(dateFilterText);
                }

                // A customer extra narrows the journal to that one customer; the value must parse
                // as a long.
                if (AppUtils.isNotBlank(customer)) {

                    Long custId = Long.valueOf(customer);
                    reportFilter.setCustomerSelected(custId, true);
                }

                if (sortInfo != null) {
                    reportFilter.setSortOrders(sortInfo);
                }

                c = database.queryTransactions(reportFilter, store.getId());
                c1 = database.queryInvoiceTotals(reportFilter, store.getId());

            }

            // This slot order is the contract the render methods index into; changing it means
            // changing every renderer.
            return new Cursor[]{c, c1, c2, c3};
        }

        /**
         * Chooses a renderer by salesType. A type without one leaves an empty page, and a renderer
         * whose template fails to load returns null. The asset base URL makes relative references
         * inside the templates resolve against the reports template folder.
         */
        @Override
        protected void onPostExecute(Cursor[] result) {

            String htmlReport = "";

            if (salesType.equals("sales_by_year")) {
                htmlReport = renderSalesByYearHtml(result);
            }

            if (salesType.equals("sales_by_quarter")) {
                htmlReport = renderSalesByQuarterHtml(result);
            }

            if (salesType.equals("sales_by_month")) {
                htmlReport = renderSalesByMonthHtml(result);
            }

            if (salesType.equals("sales_journal")) {
                htmlReport = renderSalesJournalHtml(result);
            }

            if (salesType.equals("customer_aging")) {
                htmlReport = renderCustomerAgingHtml(result);
            }

            if (salesType.equals("sales_by_customer")) {
                htmlReport = renderSalesByCustomerHtml(result);
            }

            if (salesType.equals("sales_by_item")) {
                htmlReport = renderSalesByItemHtml(result);
            }

            try {
                // A dismiss failure is ignored so the page below still loads.
                progressDialog.dismiss();
            } catch (Exception ex) {
            }

            webView.loadDataWithBaseURL(
                    "file:///android_asset/templates/html/reports/", htmlReport,
                    "text/html", "UTF-8", null);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(ReportSalesActivity.this, null, getString(R.string.msg_please_wait_), true, true);
        }
    }

    /**
     * Tab is the field separator for every export text. The spreadsheet path splits each line on
     * it again, and createTsvFile names its files with a .tsv suffix.
     */
    private static final String DELIMITER = "\t";
    /**
     * Passed to createDialogHelper at the end of onCreate.
     */
    private static final int DIALOG_REPORT_FILTER = 71;
    /**
     * Menu item ids share one id space with the local constants in onOptionsItemSelected, so they
     * must stay distinct from 0, 1, 2, 5, 8, 11 and 12. Year items reuse year numbers as ids but
     * are told apart by their group, 9.
     */
    private static final int MENU_TOP = 4;
    private static final int MENU_BOTTOM = 3;
    private static final int MENU_PREVIEW = 13;
    private static final int MENU_EMAIL = 14;
    private WebView webView;
    /**
     * Selects the queries, renderer, export layout and action bar title. It is read from the
     * sales_type extra and must be non-null, because several places call equals on it directly.
     */
    private String salesType;
    private String dateColumn;
    /**
     * A year as text. onCreate substitutes a default when the extra is missing or empty, and
     * buildDateFilter turns it into a signed offset from the current year.
     */
    private String year;
    private String month;
    /**
     * When set, holds "1" to "4". It narrows month ranges to that quarter's three months and
     * switches the date filter to quarter offsets.
     */
    private String quarter;
    /**
     * When present, overrides whatever year, quarter or month filter buildDateFilter computed.
     */
    private String customDate;
    private String item;
    private String customer;
    /**
     * The current sort as column and direction, or null for each report's default. It is saved in
     * onSaveInstanceState and restored in onCreate.
     */
    String sortInfo;

    /**
     * Builds the spreadsheet in three steps. A temporary tab-delimited text is written through
     * writeCsvFile without title lines and parsed back line by line into FilterExpression terms;
     * the terms are laid into cells through SpreadsheetWriter; and fillReportSheet then adds the
     * title block above the table. Returns null when external storage is unavailable and otherwise
     * the target file. IOException, RowsExceededException and WriteException are printed rather
     * than passed on.
     */
    private File writeXlsReport(String path) {
        File file = new File(path);

        path = path.replace("", ".txt");
        // omitHeader is true, so the text starts at the column header row; the title, company and
        // date lines come from fillReportSheet instead.
        boolean csvCreated = writeCsvFile(path, true);
        if (csvCreated) {
            try {
                if (AppUtils.isExternalStorageAvailable() == false) {
                    return null;
                }

                File csvFile = new File(path);
                BufferedReader br = new BufferedReader(new FileReader(csvFile));
                String line = "";
                File destinationFile = file;
                int row = 0;
                int col = 1;

                List<FilterExpression> lines = new ArrayList<FilterExpression>();
                // Counted from the header line and later used as the last column of the merged
                // title cells, so the title spans the table's width.
                int columns = 0;

                // build the lines of the spreadsheet
                while ((line = br.readLine()) != null) {

                    System.out.println(" line = " + line);
                    // Blank lines are skipped without advancing row, so the first non-blank line
                    // is the one parsed as the header, with the extra true flag.
                    if (AppUtils.isBlank(line)) {
                        continue;
                    }

                    if (row == 0) {
                        lines.add(new FilterExpression(line, true, DELIMITER));
                        columns = line.split("\\" + DELIMITER).length;
                    } else {
                        System.out.println(" DELIMITER = [" + DELIMITER + "]");
                        lines.add(new FilterExpression(line, DELIMITER));
                    }

                    row++;

                }
                br.close();
                csvFile.delete();

                String title = getReportTitle();
                SpreadsheetWriter writer = new SpreadsheetWriter(destinationFile, title);

                // write the rows, the first one being the header
                row = 4; // line to start
                // row is incremented before each write, so the header lands at row 5 and data
                // follows at 6, 7 and onward, leaving rows 1 to 3 for the title block. Columns
                // start at 1, leaving column 0 empty; three parsed lines fill rows 5, 6 and 7.
                for (int i = 0; i < lines.size(); i++) {
                    row++;
                    col = 1;

                    ArrayList<FilterTerm> terms = lines.get(i).getTerms();

                    for (int j = 0; j < terms.size(); j++) {

                        FilterTerm term = terms.get(j);
                        // set appropriate style per row
                        if (i == 0) {
                            writer.addLabel(writer.getSheet(), col + j, row, term.text, Alignment.CENTRE, true);
                        } else {
                            // In data rows the first term, the label column, is left-aligned and
                            // every later term right-aligned. The header row is centred and passes
                            // true as the last flag.
                            if (j == 0) {
                                writer.addLabel(writer.getSheet(), col + j, row, term.text, Alignment.LEFT, false);
                            } else {
                                writer.addLabel(writer.getSheet(), col + j, row, term.text, Alignment.RIGHT, false);
                            }
                        }
                    }
                }

                // Column sizing runs after all table cells are written and before fillReportSheet
                // adds the merged title cells.
                writer.autoFitColumns();

                // Passing column 1 and the header's field count makes the merges cover exactly the
                // table's columns. For example, six header fields give merges over columns 1 to 6,
                // the same cells the table uses.
                fillReportSheet(writer, 1, columns);

                writer.save();

            } catch (IOException e) {

                e.printStackTrace();
            } catch (RowsExceededException e) {

                e.printStackTrace();
            } catch (WriteException e) {

                e.printStackTrace();
            }
        }

        return file;

    }

    /**
     * Re-runs the report's queries on the calling thread and writes the result as tab-delimited
     * UTF-8 text to the path given in text. Each salesType branch fills data through its row and
     * total builders, using the same sort parsing as the renderers. omitHeader drops the title
     * lines but keeps the column header row. The method returns false only when opening or writing
     * the file throws.
     */
    private boolean writeCsvFile(String text, boolean omitHeader) {

        String sortCol = "";
        String sortOrder = "";

        if (sortInfo != null) {
            sortCol = sortInfo.split(" ")[0];
            // The limit of -1 keeps a trailing empty token, so a sortInfo such as a column
            // followed by a space still yields two elements and index 1 is valid. The one-argument
            // split drops trailing empty tokens, so the same index would throw
            // ArrayIndexOutOfBoundsException.
            sortOrder = sortInfo.split(" ", -1)[1];
        }

        // These are the same status codes ReportDataTask uses, so the exported period figures
        // match the screen.
        int[] notViewTypes = new int[]{10, 9, 8};
        String filter = AppUtils.joinList(database.getStatusIds(store.getId(), notViewTypes), ",");

        Cursor c, b, p, b2;
        c = b = p = b2 = null;

        // output
        String data = "" + DELIMITER + "Sales" + DELIMITER + "Payment" + DELIMITER + ""
                + "Balance" + DELIMITER + "Tax" + DELIMITER + "#" + "" + "\n";

        // Each period branch supplies its own default sort column when no sort is stored; an
        // explicit sortInfo keeps its stored column and direction.
        if ("sales_by_year".equals(salesType)) {

            if (sortInfo == null) {

                sortCol = "year";
                sortOrder = "";
            }

            // Two cursors feed the rows (c and b) and two feed the totals line (b2 and p),
            // mirroring slots 0, 2, 1 and 3 of ReportDataTask.
            c = database.getYearlyTotals(store.getId(), filter);
            b = database.getPaymentTotals(store.getId(), filter);

            b2 = database.getInvoiceTotals(store.getId(), filter);
            p = database.getPaymentTotals(store.getId(), filter);

            ArrayList<Map<String, Object>> rows = buildYearRows(c, b, sortCol, sortOrder);
            Map<String, String> totals = buildTotals(b2, p);

            data = buildSalesByYearText(rows, totals, omitHeader);
        }

        if ("sales_by_quarter".equals(salesType)) {

            if (sortInfo == null) {

                sortCol = "quarter";
                sortOrder = "";
            }

            c = database.getQuarterlySummary(year, store.getId(), filter);
            b = database.getPaymentsByQuarter(year, store.getId(), filter);

            b2 = database.getSummaryByYear(year, store.getId(), filter);
            p = database.getPaymentsByYear(year, store.getId(), filter);

            ArrayList<Map<String, Object>> rows = buildQuarterRows(c, b, sortCol, sortOrder);
            Map<String, String> totals = buildTotals(b2, p);

            data = buildSalesByQuarterText(rows, totals, omitHeader);

        }

        if ("sales_by_month".equals(salesType)) {

            if (sortInfo == null) {

                sortCol = "month";
                sortOrder = "";
            }

            // Starts as the whole year and narrows to the quarter's months. Quarter "3" gives 7 to
            // 9, so buildMonthRows lists and pads only months 7, 8 and 9. A null or unrecognised
            // quarter keeps 1 to 12.
            int[] monthRange = new int[]{1, 12};

            // The local shadows the field. Unlike ReportDataTask, the export reads the quarter
            // from the field rather than from the intent extras.
            String quarter = this.quarter;

            if (quarter != null) {
                if (quarter.equals("1")) {
                    monthRange[0] = 1;
                    monthRange[1] = 3;
                }
                if (quarter.equals("2")) {
                    monthRange[0] = 4;
                    monthRange[1] = 6;
                }
                if (quarter.equals("3")) {
                    monthRange[0] = 7;
                    monthRange[1] = 9;
                }
                if (quarter.equals("4")) {
                    monthRange[0] = 10;
                    monthRange[1] = 12;
                }
            }

            c = database.queryInvoiceTotals(quarter, year, store.getId(), filter);
            b = database.getPaymentsByPeriod(quarter, year, store.getId(), filter);

            b2 = database.queryInvoiceSummary(quarter, year, store.getId(), filter);
            p = database.getPaymentsSummary(quarter, year, store.getId(), filter);

            ArrayList<Map<String, Object>> rows = buildMonthRows(monthRange, c, b, sortCol, sortOrder);
            Map<String, String> totals = buildTotals(b2, p);

            data = buildSalesByMonthText(rows, totals, omitHeader);

        }

        if ("sales_by_customer".equals(salesType)) {

            // The export passes getDateFilter here rather than buildDateFilter(true) as the screen
            // does, so a quarter or month selection still narrows the exported customer figures.
            ReportFilter reportFilter = ReportFilter.createUnpaidInvoiceFilter(store.getId());
            reportFilter.setDateFilterText(getDateFilter());
            reportFilter.setSortOrders(sortInfo);

            c = database.queryCustomerSalesReport(store.getId(), reportFilter);
            b2 = database.queryTotalsReport(store.getId(), reportFilter);
            b = database.queryCustomerPaymentsReport(store.getId(), reportFilter);
            p = database.queryPaymentTotalsReport(store.getId(), reportFilter);

            ArrayList<Map<String, Object>> rows = buildSalesByCustomerRows(c, b, sortCol, sortOrder);
            Map<String, Object> totals = buildSalesByCustomerTotals(b2, p);

            data = buildSalesByCustomerText(rows, totals, omitHeader);

        }

        if ("sales_by_item".equals(salesType)) {

            ReportFilter reportFilter = ReportFilter.createUnpaidInvoiceFilter(store.getId());
            reportFilter.setDateFilterText(getDateFilter());
            reportFilter.setSortOrders(sortInfo);
            reportFilter.setStatusSelected(10, true);
            reportFilter.setStatusSelected(9, true);
            reportFilter.setStatusSelected(8, true);
            reportFilter.setTypeSelected("invoice", true);

            c = database.queryItemSales(store.getId(), reportFilter);
            b2 = database.querySalesSummary(store.getId(), reportFilter);

            // The item export has its own header and is built inline rather than through a text
            // builder. Its row order comes only from the query, through setSortOrders above.
            data = "Item"
                    + DELIMITER
                    + "Current Price"
                    + DELIMITER
                    + "Quantity"
                    + DELIMITER
                    + "Amount"
                    + DELIMITER
                    + "Average Price"
                    + "\n";

            ArrayList<Map<String, String>> rows = buildSalesByItemRows(c);

            if (rows.size() > 0) {
                for (int i = 0; i < rows.size(); i++) {

                    data += rows.get(i).get("solditem") + DELIMITER
                            + rows.get(i).get("itemprice") + DELIMITER + rows.get(i).get("") + DELIMITER
                            + rows.get(i).get("soldamt") + DELIMITER
                            + rows.get(i).get("soldrate") + "\n";
                }

                Map<String, Object> totals = buildSalesByItemTotals(b2);
                // The totals line opens with two delimiters, so its values sit under Quantity,
                // Amount and Average Price, leaving Item and Current Price blank.
                data = data + DELIMITER + DELIMITER
                        + totals.get("") + DELIMITER
                        + totals.get("soldamt") + DELIMITER
                        + totals.get("soldrate");

            } else {
                // With no rows, the header is rebuilt followed by a No records found line, and no
                // totals line is written.
                data = "Item"
                        + DELIMITER
                        + "Current Price"
                        + DELIMITER
                        + "Quantity"
                        + DELIMITER
                        + "Amount"
                        + DELIMITER
                        + "Average Price" + "\n"
                        + "No records found";
            }
        }
        // Aging export passes getDateFilter rather than the all-dates filter the screen applies,
        // so a date selection carried in the extras also narrows the exported aging.
        if ("customer_aging".equals(salesType)) {

            ReportFilter reportFilter = ReportFilter.createUnpaidInvoiceFilter(store.getId());
            reportFilter.setDateFilterText(getDateFilter());
            reportFilter.setSortOrders(sortInfo);
            reportFilter.setStatusSelected(10, false);
            reportFilter.setStatusSelected(9, true);
            reportFilter.setStatusSelected(8, true);
            reportFilter.setTypeSelected("invoice", true);

            c = database.getSalesAging(store.getId(), reportFilter);
            b = database.getPaymentAging(store.getId(), reportFilter);
            b2 = database.querySalesAging(store.getId(), reportFilter);
            p = database.queryPaymentAging(store.getId(), reportFilter);

            final ArrayList<Map<String, Object>> rows = buildCustomerAgingRows(c, b, sortCol, sortOrder);
            final Map<String, Object> totals = buildCustomerAgingTotals(b2, p);

            data = buildCustomerAgingText(rows, totals, omitHeader);
        }
        // Any exception from opening or writing the file is logged with salesType as the tag and
        // turns into false. The finally block closes the four cursors on both paths.
        try {
            File file = new File(text);
            BufferedWriter bufferedWriter = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));

            bufferedWriter.append(data);
            bufferedWriter.flush();
            bufferedWriter.close();
        } catch (Exception e) {

            e.printStackTrace();
            Log.e(salesType, "Failed to create the csv file. Reason: "
                    + e.getMessage());
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
            if (b2 != null) {
                b2.close();
            }
            if (p != null) {
                p.close();
            }
            if (b != null) {
                b.close();
            }
        }

        return true;
    }

    /**
     * Writes one line per customer with the total due and five age buckets, followed by an
     * unlabelled totals line. That line starts with a delimiter so its values sit under the amount
     * columns. If the totals cursor had no row, the totals map is empty and each totals cell
     * prints as null.
     */
    private String buildCustomerAgingText(final ArrayList<Map<String, Object>> rows, final Map<String, Object> totals, boolean omitHeader) {
        String data = "";

        if (!omitHeader) {
            // The optional heading is the report name, then the store name joined with today's
            // date. omitHeader suppresses it for the spreadsheet path, which writes its own title
            // rows.
            data = "Customer Aging "
                    + "\n"
                    + store.getName()
                    + ""
                    + AppUtils.formatMediumDate(store, new Date())
                    + ") \n\n";
        }

        data += "Customer" + DELIMITER + "Total Due" + DELIMITER
                + "Due Today" + DELIMITER + "1-30" + DELIMITER + "31-60"
                + DELIMITER + "61-90" + DELIMITER + "Over 90" + "\n";
        if (rows.size() > 0) {

            for (int i = 0; i < rows.size(); i++) {
                data += rows.get(i).get("customer") + DELIMITER
                        + rows.get(i).get("totaldue") + DELIMITER
                        + rows.get(i).get("days0") + DELIMITER
                        + rows.get(i).get("days30") + DELIMITER
                        + rows.get(i).get("days60") + DELIMITER
                        + rows.get(i).get("days90") + DELIMITER
                        + rows.get(i).get("dayspast90") + "\n";
            }
            data += DELIMITER + totals.get("totaldue") + DELIMITER
                    + totals.get("days0") + DELIMITER + totals.get("days30")
                    + DELIMITER + totals.get("days60") + DELIMITER
                    + totals.get("days90") + DELIMITER
                    + totals.get("dayspast90");
        } else {
            data += "No records found";
        }
        return data;
    }

    /**
     * Same layout for sales by customer: a heading with the resolved date range, a header row, one
     * line per customer with sales, payments, balance, tax and count, then a totals line offset by
     * one delimiter. An empty row list prints No records found and no totals.
     */
    private String buildSalesByCustomerText(ArrayList<Map<String, Object>> rows, Map<String, Object> totals, boolean omitHeader) {
        String data = "";
        Date[] range = getDateRange();
        String dateRange = AppUtils.formatMediumDate(store, range[0]) + " - "
                + AppUtils.formatMediumDate(store, range[1]);

        if (!omitHeader) {
            data = "Sales By Customer (" + dateRange + ")\n" + store.getName()
                    + ""
                    + AppUtils.formatMediumDate(store, new Date()) + ") \n\n";
        }

        data += "Customer" + DELIMITER + "Sales" + DELIMITER + "Payment"
                + DELIMITER + "Balance" + DELIMITER + "Tax" + DELIMITER
                + "#" + "\n";
        if (rows.size() > 0) {
            for (int i = 0; i < rows.size(); i++) {
                data += rows.get(i).get("customer") + DELIMITER
                        + rows.get(i).get("totalamt") + DELIMITER
                        + rows.get(i).get("totalpayment") + DELIMITER
                        + rows.get(i).get("balance") + DELIMITER
                        + rows.get(i).get("totaltax") + DELIMITER
                        + rows.get(i).get("totalcount") + "\n";
            }

            data += DELIMITER + totals.get("totalamt") + DELIMITER
                    + totals.get("totalpayment") + DELIMITER
                    + totals.get("balance") + DELIMITER
                    + totals.get("totaltax") + DELIMITER
                    + totals.get("totalcount");
        } else {
            data += "No records found";
        }
        return data;
    }

    /**
     * Column labels here come from string resources, unlike the fixed labels the year and quarter
     * builders use. Each cell is the preformatted string stored in the row by buildMonthRows,
     * including balance.
     */
    private String buildSalesByMonthText(ArrayList<Map<String, Object>> rows, Map<String, String> totals, boolean omitHeader) {
        String data = "";
        Date[] range = getDateRange();
        String dateRange = AppUtils.formatMediumDate(store, range[0]) + " - "
                + AppUtils.formatMediumDate(store, range[1]);

        if (!omitHeader) {
            data = "Sales By Month (" + dateRange + ")\n"
                    + store.getName() + ""
                    + AppUtils.formatMediumDate(store, new Date()) + ") \n\n";
        }

        data += getString(R.string.rpt_month_col) + DELIMITER
                + getString(R.string.rpt_sales_col) + DELIMITER
                + getString(R.string.rpt_paid_col) + DELIMITER
                + getString(R.string.rpt_balance_col) + DELIMITER
                + getString(R.string.rpt_tax_col) + DELIMITER + "#" + "\n";

        if (rows.size() > 0) {
            for (int i = 0; i < rows.size(); i++) {

                final String monthName = (String) rows.get(i).get("month");
                final String sales = (String) rows.get(i).get("sales");
                final String paids = (String) rows.get(i).get("payment");
                final String taxes = (String) rows.get(i).get("taxes");
                final String counts = (String) rows.get(i).get("count");

                data += monthName + DELIMITER + sales + DELIMITER + paids
                        + DELIMITER + (String) rows.get(i).get("balance") + DELIMITER + taxes
                        + DELIMITER + counts + "\n";
            }

            data += DELIMITER + totals.get("sales") + DELIMITER
                    + totals.get("payment") + DELIMITER
                    + totals.get("balance") + DELIMITER
                    + totals.get("taxes") + DELIMITER + totals.get("count");
        } else {
            data += "No records found";
        }
        return data;
    }

    /**
     * Same layout keyed by quarter. The rows come from buildQuarterRows, padded to four quarters,
     * so a year with sales in one quarter still prints four lines.
     */
    private String buildSalesByQuarterText(ArrayList<Map<String, Object>> rows, Map<String, String> totals, boolean omitHeader) {
        String data = "";
        Date[] range = getDateRange();
        String dateRange = AppUtils.formatMediumDate(store, range[0]) + " - "
                + AppUtils.formatMediumDate(store, range[1]);

        if (!omitHeader) {
            data = "Sales By Quarter (" + dateRange + ")\n"
                    + store.getName() + ""
                    + AppUtils.formatMediumDate(store, new Date()) + ") \n\n";
        }

        data += "Quarter" + DELIMITER + "Sales" + DELIMITER + "Paid"
                + DELIMITER + "Balance" + DELIMITER + "Tax" + DELIMITER
                + "#" + "\n";

        if (rows.size() > 0) {
            for (int i = 0; i < rows.size(); i++) {

                Map<String, Object> row = rows.get(i);

                final String quarter = (String) row.get("quarter");
                final String sales = (String) row.get("sales");
                final String paids = (String) row.get("payment");
                final String taxes = (String) row.get("taxes");
                final String count = (String) row.get("count");

                data += quarter + DELIMITER + sales + DELIMITER + paids
                        + DELIMITER + (String) row.get("balance") + DELIMITER + taxes
                        + DELIMITER + count + "\n";
            }

            data += DELIMITER + totals.get("sales") + DELIMITER
                    + totals.get("payment") + DELIMITER
                    + totals.get("balance") + DELIMITER
                    + totals.get("taxes") + DELIMITER + totals.get("count");
        } else {
            data += "No records found";
        }
        return data;
    }

    /**
     * The heading's period comes from the store's first and last transaction dates, not from the
     * date filter. Both ends default to the current calendar year and are replaced by the years of
     * range[0] and range[1] when both dates exist.
     */
    private String buildSalesByYearText(ArrayList<Map<String, Object>> rows, Map<String, String> totals, boolean omitHeader) {
        String data = "";
        Date[] range = this.database.getTransactionDateRange(store.getId());
        Calendar calendar = Calendar.getInstance();

        String start = String.valueOf(calendar.get(Calendar.YEAR));
        String end = String.valueOf(calendar.get(Calendar.YEAR));

        if (range[0] != null && range[1] != null) {
            calendar.setTime(range[0]);
            int sYear = calendar.get(Calendar.YEAR);
            calendar.setTime(range[1]);
            int eYear = calendar.get(Calendar.YEAR);
            start = String.valueOf(sYear);
            end = String.valueOf(eYear);
        }

        // With more than one row the label becomes start - end; for example, a start year S and an
        // end year E give S - E. With a single row, including the placeholder row for an empty
        // cursor, only the end year is shown.
        if (rows.size() > 1) {
            end = start + " - " + end;
        }

        if (!omitHeader) {
            data = "Sales By Year (" + end + ")\n" + store.getName() + ""
                    + AppUtils.formatMediumDate(store, new Date()) + ") \n\n";
        }

        data += "Year" + DELIMITER + "Sales" + DELIMITER + "Paid"
                + DELIMITER + "Balance" + DELIMITER + "Tax" + DELIMITER
                + "#" + "\n";

        if (rows.size() > 0) {
            for (int i = 0; i < rows.size(); i++) {

                final String year = (String) rows.get(i).get("year");
                final String sales = (String) rows.get(i).get("sales");
                final String paids = (String) rows.get(i).get("payment");
                final String taxes = (String) rows.get(i).get("taxes");
                final String counts = (String) rows.get(i).get("count");

                data += year + DELIMITER + sales + DELIMITER + paids
                        + DELIMITER + (String) rows.get(i).get("balance") + DELIMITER + taxes
                        + DELIMITER + counts + "\n";
            }
            data += DELIMITER + totals.get("sales") + DELIMITER
                    + totals.get("payment") + DELIMITER
                    + totals.get("balance") + DELIMITER
                    + totals.get("taxes") + DELIMITER + totals.get("count");
        } else {
            data += "No records found";
        }
        return data;
    }

    /**
     * Reopens the current report type for another year, carrying the quarter field along. The year
     * submenu that calls this is not built for sales_by_year or customer_aging, and a null
     * salesType does nothing.
     */
    private void openSalesReport(String year) {

        ReportScreen screen = null;

        if (salesType != null) {

            if ("sales_by_quarter".equals(salesType)) {
                screen = ReportScreen.SALES_BY_QTR;
            }
            if ("sales_by_month".equals(salesType)) {
                screen = ReportScreen.SALES_BY_MONTH;
            }
            if ("sales_by_customer".equals(salesType)) {
                screen = ReportScreen.SALES_BY_CUSTOMER;
            }
            if ("sales_by_item".equals(salesType)) {
                screen = ReportScreen.SALES_BY_ITEM;
            }

            if ("customer_aging".equals(salesType)) {
                screen = ReportScreen.CUSTOMER_AGING;
            }
            if ("sales_journal".equals(salesType)) {
                screen = ReportScreen.SALES_JOURNAL;
            }

            Bundle args = new Bundle();
            args.putString("quarter", quarter);
            args.putString("year", year);

            AppUtils.openReport(this, screen, args);
        }

    }

    /**
     * Creates the spreadsheet target file and exports it with email enabled. If the file cannot be
     * created, createReportFile has already shown a toast, and no task runs.
     */
    private void emailReport(Context context) {
        File file = createReportFile(context);
        if (file == null) {
            return;
        }

        ExportTask exportTask = new ExportTask(this, file, "", getString(R.string.msg_rpt_sdcard_saved_success), getString(R.string.msg_rpt_sdcard_saved_failed), true, false);
        exportTask.execute();
    }

    /**
     * Same as emailReport, but writes the tab-delimited text, title lines included, through the
     * csv branch of ExportTask.
     */
    private void emailCsv(Context context) {
        File file = createTsvFile(context);
        if (file == null) {
            return;
        }
        ExportTask exportTask = new ExportTask(this, file, "csv", getString(R.string.msg_rpt_sdcard_saved_success), getString(R.string.msg_rpt_sdcard_saved_failed), true, false);
        exportTask.execute();
    }

    /**
     * Writes the text export to the reports directory with both follow-up flags off, so the toast
     * is the only feedback.
     */
    private void saveCsv(Context context) {
        File file = createTsvFile(context);
        if (file == null) {
            return;
        }
        ExportTask exportTask = new ExportTask(this, file, "csv", getString(R.string.msg_rpt_sdcard_saved_success), getString(R.string.msg_rpt_sdcard_saved_failed), false, false);
        exportTask.execute();
    }

    /**
     * Exports to the spreadsheet target and then opens it through a chooser instead of sending
     * email.
     */
    private void previewReport(Context context) {
        File file = createReportFile(context);
        if (file == null) {
            return;
        }
        ExportTask exportTask = new ExportTask(this, file, "", getString(R.string.msg_rpt_sdcard_saved_success), getString(R.string.msg_rpt_sdcard_saved_failed), false, true);
        exportTask.execute();
    }

    private void printReport(ReportSalesActivity reportSalesActivity) {
    }

    /**
     * Every sort change reloads the whole report, re-running the queries with the new order.
     * Passing null returns each renderer to its default column.
     */
    private void setSortInfo(String sortInfo) {
        this.sortInfo = sortInfo;
        loadReportData();
    }

    private void clearSort() {
    }

    /**
     * Scans the payment cursor from the top for the first row whose customerid matches, and copies
     * its six payment columns. A customer with no payment row keeps all six at 0.0, so its due
     * amounts equal its sales. The scan moves the shared cursor's position, and n customers
     * against m payment rows cost up to n times m reads.
     */
    private Map<String, Object> getCustomerPayments(Cursor cursor, Integer custId) {
        Map<String, Object> reportRow = new HashMap<String, Object>();

        reportRow.put("total_payment", 0.0d);
        reportRow.put("days0_payment", 0.0d);
        reportRow.put("days30_payment", 0.0d);
        reportRow.put("days60_payment", 0.0d);
        reportRow.put("days90_payment", 0.0d);
        reportRow.put("dayspast90_payment", 0.0d);

        for (int row = 0; row < cursor.getCount(); row++) {
            cursor.moveToPosition(row);
            Integer readCustId = Integer.valueOf(AccountingDatabase.getInt(cursor, "customerid"));
            // Comparing with custId.intValue() unboxes readCustId, so values are compared rather
            // than Integer references.
            if (readCustId == custId.intValue()) {

                reportRow.put("total_payment", AccountingDatabase.getDouble(cursor, "total_payment"));
                reportRow.put("days0_payment", AccountingDatabase.getDouble(cursor, "days0_payment"));
                reportRow.put("days30_payment", AccountingDatabase.getDouble(cursor, "days30_payment"));
                reportRow.put("days60_payment", AccountingDatabase.getDouble(cursor, "days60_payment"));
                reportRow.put("days90_payment", AccountingDatabase.getDouble(cursor, "days90_payment"));
                reportRow.put("dayspast90_payment", AccountingDatabase.getDouble(cursor, "dayspast90_payment"));
                break;
            }
        }

        return reportRow;

    }

    /**
     * The file name joins salesType, the store id, a formatted current time and a .tsv suffix,
     * inside the store's reports directory, which is created when absent. An existing file with
     * the same name is reused; writeCsvFile later opens it with FileOutputStream, which truncates
     * it. On IOException a toast shows the reason and null is returned, which both callers check.
     */
    private File createTsvFile(Context context) {
        String logName = "";

        logName += salesType + "";
        logName += store.getId()
                + "-"
                + (new SimpleDateFormat("").format(new Date()))
                + ".tsv";

        File appFolder = AppUtils.getReportsDirectory(context, store.getId());


        if (!appFolder.exists()) {
            appFolder.mkdirs();
        }

        File file = new File(appFolder, logName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                AppUtils.showLongToast(this, getString(R.string.msg_cannot_access_sdcard, e.getMessage()));
                return null;
            }
        }

        return file;
    }

    /**
     * For each customer row in c, subtracts that customer's payments from its sales, bucket by
     * bucket. Each due amount is also stored as a Double in a map keyed by the row index, so
     * sortRows can order those numbers and look the rows back up by index. Sort columns without a
     * map, such as customer, keep the cursor's order.
     */
    private ArrayList<Map<String, Object>> buildCustomerAgingRows(Cursor c, Cursor p, String sortCol, String sortOrder) {

        Map<String, Object> totalDueMap = new HashMap<String, Object>();
        Map<String, Object> dueTodayMap = new HashMap<String, Object>();
        Map<String, Object> days30Map = new HashMap<String, Object>();
        Map<String, Object> days60Map = new HashMap<String, Object>();
        Map<String, Object> days90Map = new HashMap<String, Object>();
        Map<String, Object> pastDue90Map = new HashMap<String, Object>();

        ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

        for (int i = 0; i < c.getCount(); i++) {

            c.moveToPosition(i);

            String customerName = AccountingDatabase.getString(c, "customer");
            Integer customerId = AccountingDatabase.getInt(c, "customerid");

            Double totalSales = AccountingDatabase.getDouble(c, "total_sales");
            Double days0Sales = AccountingDatabase.getDouble(c, "days0_sales");
            Double days30Sales = AccountingDatabase.getDouble(c, "days30_sales");
            Double days60Sales = AccountingDatabase.getDouble(c, "days60_sales");
            Double days90Sales = AccountingDatabase.getDouble(c, "days90_sales");
            Double daysPast90Sales = AccountingDatabase.getDouble(c, "dayspast90_sales");

            Map<String, Object> paymentMap = getCustomerPayments(p, customerId);

            Double totalPayment, days0Payment, days30Payment, days60Payment, days90Payment, daysPast90Payment;

            totalPayment = (Double) paymentMap.get("total_payment");
            days0Payment = (Double) paymentMap.get("days0_payment");
            days30Payment = (Double) paymentMap.get("days30_payment");
            days60Payment = (Double) paymentMap.get("days60_payment");
            days90Payment = (Double) paymentMap.get("days90_payment");
            daysPast90Payment = (Double) paymentMap.get("dayspast90_payment");

            // Example: total_sales of 500 and total_payment of 200 give a totaldue of 300. A
            // negative result means payments exceed sales in that bucket.
            Double totalDue = totalSales - totalPayment;
            Double dueToday = days0Sales - days0Payment;
            Double dueDays30 = days30Sales - days30Payment;
            Double dueDays60 = days60Sales - days60Payment;
            Double dueDays90 = days90Sales - days90Payment;
            Double dueDaysPast90 = daysPast90Sales - daysPast90Payment;

            totalDueMap.put(String.valueOf(i), totalDue);
            dueTodayMap.put(String.valueOf(i), dueToday);
            days30Map.put(String.valueOf(i), dueDays30);
            days60Map.put(String.valueOf(i), dueDays60);
            days90Map.put(String.valueOf(i), dueDays90);
            pastDue90Map.put(String.valueOf(i), dueDaysPast90);

            Map<String, Object> row = new HashMap<String, Object>();
            row.put("customer", customerName);
            row.put("customerid", String.valueOf(customerId));
            row.put("totaldue", numberFormat.format(totalDue));
            row.put("days0", numberFormat.format(dueToday));
            row.put("days30", numberFormat.format(dueDays30));
            row.put("days60", numberFormat.format(dueDays60));
            row.put("days90", numberFormat.format(dueDays90));
            row.put("dayspast90", numberFormat.format(dueDaysPast90));
            rows.add(row);

        }

        ArrayList<Map<String, Object>> sorted = rows;

        if ("totaldue".equals(sortCol)) {
            sorted = sortRows(sortOrder, totalDueMap, rows);

        }

        if ("days0".equals(sortCol)) {
            sorted = sortRows(sortOrder, dueTodayMap, rows);
        }
        if ("days30".equals(sortCol)) {
            sorted = sortRows(sortOrder, days30Map, rows);
        }
        if ("days60".equals(sortCol)) {
            sorted = sortRows(sortOrder, days60Map, rows);
        }
        if ("days90".equals(sortCol)) {
            sorted = sortRows(sortOrder, days90Map, rows);
        }
        if ("dayspast90".equals(sortCol)) {
            sorted = sortRows(sortOrder, pastDue90Map, rows);
        }

        return sorted;
    }

    /**
     * Reads only the first row of each cursor. Payments default to zero when p is empty, and an
     * empty c yields an empty map, which the text builder and template then see as missing values.
     */
    private Map<String, Object> buildCustomerAgingTotals(Cursor c, Cursor p) {

        Map<String, Object> totals = new HashMap<String, Object>();

        if (c.moveToFirst()) {

            Double totalSales = AccountingDatabase.getDouble(c, "total_sales");
            Double days0Sales = AccountingDatabase.getDouble(c, "days0_sales");
            Double days30Sales = AccountingDatabase.getDouble(c, "days30_sales");
            Double days60Sales = AccountingDatabase.getDouble(c, "days60_sales");
            Double days90Sales = AccountingDatabase.getDouble(c, "days90_sales");
            Double daysPast90Sales = AccountingDatabase.getDouble(c, "dayspast90_sales");

            Double totalPayment = 0.0d;
            Double days0Payment = 0.0d;
            Double days30Payment = 0.0d;
            Double days60Payment = 0.0d;
            Double days90Payment = 0.0d;
            Double daysPast90Payment = 0.0d;

            if (p.moveToFirst()) {
                totalPayment = AccountingDatabase.getDouble(p, "total_payment");
                days0Payment = AccountingDatabase.getDouble(p, "days0_payment");
                days30Payment = AccountingDatabase.getDouble(p, "days30_payment");
                days60Payment = AccountingDatabase.getDouble(p, "days60_payment");
                days90Payment = AccountingDatabase.getDouble(p, "days90_payment");
                daysPast90Payment = AccountingDatabase.getDouble(p, "dayspast90_payment");
            }

            Double totalDue = totalSales - totalPayment;
            Double dueToday = days0Sales - days0Payment;
            Double dueDays30 = days30Sales - days30Payment;
            Double dueDays60 = days60Sales - days60Payment;
            Double dueDays90 = days90Sales - days90Payment;
            Double dueDaysPast90 = daysPast90Sales - daysPast90Payment;

            totals.put("totaldue", numberFormat.format(totalDue));
            totals.put("days0", numberFormat.format(dueToday));
            totals.put("days30", numberFormat.format(dueDays30));
            totals.put("days60", numberFormat.format(dueDays60));
            totals.put("days90", numberFormat.format(dueDays90));
            totals.put("dayspast90", numberFormat.format(dueDaysPast90));

        }

        return totals;
    }

    /**
     * Returns totalpayment from the first row whose customerId matches, or 0.0 when none does.
     * Like the other find methods, it walks the cursor for each lookup and leaves it repositioned.
     */
    private Double findCustomerPayment(Cursor p, Integer customerId) {
        Double pa = 0.0;

        for (int i = 0; i < p.getCount(); i++) {
            p.moveToPosition(i);

            if (Integer.valueOf(
                    AccountingDatabase.getInt(p, "customerId")).intValue() == customerId.intValue()) {
                pa = AccountingDatabase.getDouble(p, "totalpayment");
                break;
            }
        }

        return pa;
    }

    /**
     * Totals come from the first row of c, with the paid total from the first row of p or zero.
     * Balance is the difference: 1200 sold and 450 paid give 750. An empty c returns an empty map.
     */
    private Map<String, Object> buildSalesByCustomerTotals(Cursor c, Cursor p) {

        Map<String, Object> totalMap = new HashMap<String, Object>();

        String totalCount;
        Double totalBalance, totalAmount, totalTax, totalPaid;

        if (c.moveToFirst()) {
            totalAmount = AccountingDatabase.getDouble(c, "totalamt");
            totalTax = AccountingDatabase.getDouble(c, "totaltax");
            totalCount = AccountingDatabase.getString(c, "totalcount");

            totalPaid = 0.0;

            if (p.moveToFirst()) {
                totalPaid = AccountingDatabase.getDouble(p, "totalpayment");
            }

            totalBalance = totalAmount - totalPaid;

            totalMap.put("totalamt", numberFormat.format(totalAmount));
            totalMap.put("totalpayment", numberFormat.format(totalPaid));

            totalMap.put("balance", numberFormat.format(totalBalance));
            totalMap.put("totaltax", numberFormat.format(totalTax));
            totalMap.put("totalcount", totalCount);

        }
        return totalMap;
    }

    /**
     * Builds one preformatted row per customer, with its paid amount looked up in p and its
     * balance computed as sales minus paid. Only balance and totalpayment, the two values computed
     * here from two cursors, are sorted in Java. Any other column keeps c's order, which the
     * caller requested through setSortOrders.
     */
    private ArrayList<Map<String, Object>> buildSalesByCustomerRows(Cursor c, Cursor p, String sortCol, String sortOrder) {
        Map<String, Object> totalPaidMap = new HashMap<String, Object>();
        Map<String, Object> balanceMap = new HashMap<String, Object>();
        ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

        String customerName;
        String totalCount;
        Integer customerId;
        Double totalBalance, totalAmount, totalTax, totalPaid;

        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            customerName = AccountingDatabase.getString(c, "customer");
            totalAmount = AccountingDatabase.getDouble(c, "totalamt");
            totalTax = AccountingDatabase.getDouble(c, "totaltax");
            totalCount = AccountingDatabase.getString(c, "totalcount");
            customerId = AccountingDatabase.getInt(c, "customerId");

            totalPaid = findCustomerPayment(p, customerId);
            totalBalance = totalAmount - totalPaid;

            totalPaidMap.put(String.valueOf(i), totalPaid);
            balanceMap.put(String.valueOf(i), totalBalance);

            Map<String, Object> row = new HashMap<String, Object>();
            row.put("customerId", String.valueOf(customerId));
            row.put("customer", customerName);
            row.put("totalamt", numberFormat.format(totalAmount));
            row.put("totalpayment", numberFormat.format(totalPaid));
            row.put("balance", numberFormat.format(totalBalance));
            row.put("totaltax", numberFormat.format(totalTax));
            row.put("totalcount", totalCount);
            rows.add(row);
        }

        ArrayList<Map<String, Object>> sorted = rows;

        if ("balance".equals(sortCol)) {
            sorted = sortRows(sortOrder, balanceMap, rows);
        }
        if ("totalpayment".equals(sortCol)) {
            sorted = sortRows(sortOrder, totalPaidMap, rows);
        }
        return sorted;
    }

    /**
     * Each cursor row overwrites the same keys, so the map holds the formatted values of the last
     * row. A null or empty cursor gives an empty map.
     */
    private Map<String, Object> buildSalesByItemTotals(Cursor c) {
        Map<String, Object> totalMap = new HashMap<String, Object>();

        String count, totalprice, totalbalance, totalamt, totaltax;

        for (int i = 0; c != null && i < c.getCount(); i++) {
            c.moveToPosition(i);
            totalamt = numberFormat.format(AccountingDatabase.getDouble(c, "soldamt"));
            totalprice = numberFormat.format(AccountingDatabase.getDouble(c, ""));
            totalbalance = numberFormat.format(AccountingDatabase.getDouble(c, "soldrate"));
            totaltax = numberFormat.format(AccountingDatabase.getDouble(c, "soldtax"));
            count = numberFormat.format(AccountingDatabase.getDouble(c, "soldcount"));

            totalMap.put("soldamt", totalamt);
            totalMap.put("", totalprice);
            totalMap.put("soldrate", totalbalance);
            totalMap.put("soldtax", totaltax);
            totalMap.put("soldcount", count);

        }

        return totalMap;
    }

    /**
     * Builds one map per cursor row, with the numeric values preformatted through numberFormat;
     * solditemid and soldcount are copied as text.
     */
    private ArrayList<Map<String, String>> buildSalesByItemRows(Cursor c) {
        ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();

        String itemName, count, itemId;
        Double itemPrice, soldAmount, quantity, soldRate, soldTax;

        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            itemName = AccountingDatabase.getString(c, "solditem");
            itemId = AccountingDatabase.getString(c, "solditemid");
            itemPrice = AccountingDatabase.getDouble(c, "itemprice");
            soldAmount = AccountingDatabase.getDouble(c, "soldamt");
            quantity = AccountingDatabase.getDouble(c, "");
            soldRate = AccountingDatabase.getDouble(c, "soldrate");
            soldTax = AccountingDatabase.getDouble(c, "soldtax");
            count = AccountingDatabase.getString(c, "soldcount");

            Map<String, String> row = new HashMap<String, String>();
            row.put("solditem", itemName);
            row.put("solditemid", itemId);
            row.put("itemprice", numberFormat.format(itemPrice));
            row.put("soldamt", numberFormat.format(soldAmount));
            row.put("", numberFormat.format(quantity));
            row.put("soldrate", numberFormat.format(soldRate));
            row.put("soldtax", numberFormat.format(soldTax));
            row.put("soldcount", count);
            rows.add(row);

        }

        return rows;
    }

    /**
     * Returns totalpayment from the first payment row whose month equals monthId, or 0.0 when
     * there is none.
     */
    private Double findMonthPayment(Cursor p,
                                    Integer monthId) {
        Double pa = 0.0;

        for (int i = 0; i < p.getCount(); i++) {
            p.moveToPosition(i);

            if (Integer.valueOf(
                    AccountingDatabase.getInt(p, "month")).intValue() == (monthId.intValue())) {
                pa = AccountingDatabase.getDouble(p, "totalpayment");
                break;
            }
        }

        return pa;
    }

    /**
     * Collects one row per month, keyed by month number. Each row holds display strings for the
     * template and text export, plus _raw numbers for sorting. After the cursor rows are added,
     * every month in monthRange without a row gets a zero row; for quarter 2 with sales only in
     * month 5, months 4 and 6 are added. Cursor months outside the range stay in rowMap, but
     * sortMonthRows reads only the range, so they are not returned.
     */
    private ArrayList<Map<String, Object>> buildMonthRows(int[] monthRange,
                                                          Cursor c, Cursor p, String sortCol, String sortOrder) {
        Map<Integer, Map<String, Object>> rowMap = new HashMap<Integer, Map<String, Object>>();

        String[] monthsOfYear = AppUtils.getMonthNames(1, store.getLocale());

        Double totalBalance, totalAmount, totalTax, totalPaid;
        Integer monthId;
        Integer count;

        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);

            totalAmount = AccountingDatabase.getDouble(c, "totalamt");
            totalTax = AccountingDatabase.getDouble(c, "totaltax");
            count = AccountingDatabase.getInt(c, "totalcount");
            monthId = AccountingDatabase.getInt(c, "month");

            totalPaid = findMonthPayment(p, monthId);
            totalBalance = totalAmount - totalPaid;

            Map<String, Object> row = new HashMap<String, Object>();
            row.put("sales", numberFormat.format(totalAmount));
            row.put("payment", numberFormat.format(totalPaid));
            row.put("taxes", numberFormat.format(totalTax));
            row.put("count", count.toString());
            // Month names are indexed by month minus one, so a month value outside 1 to 12 would
            // index past the array and throw.
            row.put("month", monthsOfYear[monthId.intValue() - 1].toUpperCase(store.getLocale()));
            row.put("month_num", String.valueOf(monthId.intValue()));
            row.put("balance", numberFormat.format(totalBalance));
            row.put("sales_raw", totalAmount);
            row.put("payment_raw", totalPaid);
            row.put("taxes_raw", totalTax);
            row.put("count_raw", count);
            row.put("month_raw", monthId.intValue());
            row.put("balance_raw", totalBalance);
            rowMap.put(monthId, row);
        }

        // fill in the months without sales
        for (int i = monthRange[0]; i <= monthRange[1]; i++) {
            // The zero rows carry the same display and raw keys as real rows, so sortMonthRows can
            // read every raw value without a null check.
            if (!rowMap.containsKey(i)) {
                Map<String, Object> row = new HashMap<String, Object>();
                row.put("month", monthsOfYear[i - 1].toUpperCase(store.getLocale()));
                row.put("month_num", String.valueOf(i));
                row.put("sales", numberFormat.format(0L));
                row.put("payment", numberFormat.format(0L));
                row.put("taxes", numberFormat.format(0L));
                row.put("count", "0");
                row.put("balance", numberFormat.format(0L));
                row.put("sales_raw", 0.0);
                row.put("payment_raw", 0.0);
                row.put("taxes_raw", 0.0);
                row.put("count_raw", 0);
                row.put("balance_raw", 0.0);
                row.put("month_raw", i);
                rowMap.put(i, row);
            }
        }

        ArrayList<Map<String, Object>> sorted = new ArrayList<Map<String, Object>>();

        sorted = sortMonthRows(rowMap, sortCol, sortOrder, monthRange);
        return sorted;
    }

    /**
     * Returns totalpayment from the first payment row whose quarter equals quarterId, or 0.0 when
     * there is none.
     */
    private Double findQuarterPayment(Cursor p, Integer quarterId) {
        Double pa = 0.0;

        for (int i = 0; i < p.getCount(); i++) {
            p.moveToPosition(i);

            if (Integer.valueOf(
                    AccountingDatabase.getInt(p, "quarter")).intValue() == (quarterId.intValue())) {
                pa = AccountingDatabase.getDouble(p, "totalpayment");
                break;
            }
        }

        return pa;
    }

    /**
     * Same pattern for quarters, padded to all four so that sortQuarterRows can read keys 1 to 4
     * without a null lookup. A year with sales only in quarter 1 still lists quarters 2 to 4 as
     * zeros.
     */
    private ArrayList<Map<String, Object>> buildQuarterRows(Cursor c,
                                                            Cursor p, String sortCol, String sortOrder) {
        Map<Integer, Map<String, Object>> rowMap = new HashMap<Integer, Map<String, Object>>();

        Double totalBalance, totalAmount, totalTax, totalPaid;
        Integer quarterId;
        Integer count;

        for (int i = 0; i < c.getCount(); i++) {

            c.moveToPosition(i);

            totalAmount = AccountingDatabase.getDouble(c, "totalamt");
            totalTax = AccountingDatabase.getDouble(c, "totaltax");
            count = AccountingDatabase.getInt(c, "totalcount");
            quarterId = AccountingDatabase.getInt(c, "quarter");

            totalPaid = findQuarterPayment(p, quarterId);
            totalBalance = totalAmount - totalPaid;

            Map<String, Object> row = new HashMap<String, Object>();

            row.put("quarter", quarterId.toString());
            row.put("sales", numberFormat.format(totalAmount));
            row.put("payment", numberFormat.format(totalPaid));
            row.put("taxes", numberFormat.format(totalTax));
            row.put("count", count.toString());
            row.put("balance", numberFormat.format(totalBalance));
            row.put("quarter_raw", quarterId);
            row.put("sales_raw", totalAmount);
            row.put("payment_raw", totalPaid);
            row.put("taxes_raw", totalTax);
            row.put("count_raw", count);
            row.put("balance_raw", totalBalance);
            rowMap.put(quarterId, row);

        }

        // fill in the quarters without sales
        for (int i = 1; i <= 4; i++) {
            if (!rowMap.containsKey(i)) {
                Map<String, Object> row = new HashMap<String, Object>();
                row.put("quarter", String.valueOf(i));
                row.put("sales", numberFormat.format(0L));
                row.put("payment", numberFormat.format(0L));
                row.put("taxes", numberFormat.format(0L));

                row.put("count", String.valueOf(0));
                row.put("balance", numberFormat.format(0L));
                row.put("quarter_raw", i);
                row.put("sales_raw", 0.0);
                row.put("payment_raw", 0.0);
                row.put("taxes_raw", 0.0);
                row.put("count_raw", 0);
                row.put("balance_raw", 0.0);
                rowMap.put(i, row);
            }
        }

        ArrayList<Map<String, Object>> sorted = new ArrayList<Map<String, Object>>();

        sorted = sortQuarterRows(rowMap, sortCol, sortOrder);

        return sorted;
    }

    /**
     * Maps salesType to its header string resource. Types without a header, such as sales_journal,
     * give an empty title, which then appears in the spreadsheet's title row.
     */
    private String getReportTitle() {
        int title = 0;

        if ("sales_by_customer".equals(salesType)) {
            title = R.string.rpt_sales_by_customer_hdr;
        }

        if ("sales_by_item".equals(salesType)) {
            title = R.string.rpt_sales_by_item_hdr;
        }

        if ("sales_by_month".equals(salesType)) {
            title = R.string.rpt_sales_by_month_hdr;
        }

        if ("sales_by_quarter".equals(salesType)) {
            title = R.string.rpt_sales_by_quarter_hdr;
        }

        if ("sales_by_year".equals(salesType)) {
            title = R.string.rpt_sales_by_year_hdr;
        }

        if ("customer_aging".equals(salesType)) {
            title = R.string.rpt_customer_aging_hdr;
        }

        return title == 0 ? "" : getString(title);
    }

    /**
     * c supplies sales, tax and count from its first row, and balance is sales minus the summed
     * payments. Example: totalamt 1000 with payment rows of 300 and 200 gives payment 500 and
     * balance 500. When c has no row, every amount is a formatted zero and count is "0", so all
     * five keys are present either way.
     */
    private Map<String, String> buildTotals(Cursor c, Cursor p) {

        Map<String, String> totalMap = new HashMap<String, String>();

        String count;

        String amt;

        String tax;

        if (c.moveToFirst()) {
            Double totalAmount = AccountingDatabase.getDouble(c, "totalamt");

            Double totalTax = AccountingDatabase.getDouble(c, "totaltax");
            count = String.valueOf(AccountingDatabase.getInt(c, "totalcount"));

            Double totalPaid = 0.0d;

            // Sums every payment row, so per-year payment rows give the all-years total.
            for (int i = 0; i < p.getCount(); i++) {
                p.moveToPosition(i);
                totalPaid += AccountingDatabase.getDouble(p, "totalpayment");
            }

            Double totalBalance = totalAmount - totalPaid;

            amt = numberFormat.format(totalAmount);
            totalMap.put("sales", amt);

            amt = numberFormat.format(totalPaid);
            totalMap.put("payment", amt);

            tax = numberFormat.format(totalTax);
            totalMap.put("taxes", tax);
            totalMap.put("count", count);

            amt = numberFormat.format(totalBalance);
            totalMap.put("balance", amt);

        } else {

            amt = numberFormat.format(0L);
            totalMap.put("sales", amt);

            amt = numberFormat.format(0L);
            totalMap.put("payment", amt);

            tax = numberFormat.format(0L);
            totalMap.put("taxes", tax);
            totalMap.put("count", "0");

            amt = numberFormat.format(0L);
            totalMap.put("balance", amt);
        }
        return totalMap;
    }

    /**
     * Unlike createTsvFile, the name carries no store id, although the file still goes to the
     * store's reports directory. It is created empty here and filled later by ExportTask. On
     * IOException a toast shows the reason and null is returned.
     */
    private File createReportFile(Context context) {
        String logName = "";

        logName += salesType + "";
        logName += "-" + (new SimpleDateFormat("").format(new Date()))
                + "";

        File appFolder = AppUtils.getReportsDirectory(context, store.getId());

        if (!appFolder.exists()) {
            appFolder.mkdirs();
        }

        File file = new File(appFolder, logName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                AppUtils.showLongToast(this, getString(R.string.msg_cannot_access_sdcard, e.getMessage()));
                return null;
            }
        }

        return file;
    }

    /**
     * Returns totalpayment from the first payment row whose year equals the given year, or 0.0
     * when there is none.
     */
    private Double findYearPayment(Cursor p, Integer year) {
        Double pa = 0.0d;

        for (int i = 0; i < p.getCount(); i++) {
            p.moveToPosition(i);

            if (Integer.valueOf(
                    AccountingDatabase.getInt(p, "year")).intValue() == year.intValue()) {
                pa = AccountingDatabase.getDouble(p, "totalpayment");
                break;
            }
        }

        return pa;
    }

    /**
     * Builds one display row per year from c, with the paid amount matched by year from p.
     * Parallel maps keyed by row index hold the raw numbers, so sortRows can order by any of the
     * six recognised columns.
     */
    private ArrayList<Map<String, Object>> buildYearRows(Cursor c, Cursor p, String sortCol, String sortOrder) {
        ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

        if (c.getCount() > 0) {
            Map<String, Object> balanceMap = new HashMap<String, Object>();
            Map<String, Object> paidMap = new HashMap<String, Object>();
            Map<String, Object> salesMap = new HashMap<String, Object>();
            Map<String, Object> taxesMap = new HashMap<String, Object>();
            Map<String, Object> yearMap = new HashMap<String, Object>();
            Map<String, Object> countMap = new HashMap<String, Object>();

            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);

                Double totalAmount = AccountingDatabase.getDouble(c, "totalamt");

                Double totalTax = AccountingDatabase.getDouble(c, "totaltax");
                Integer count = AccountingDatabase.getInt(c, "totalcount");
                Integer yearId = AccountingDatabase.getInt(c, "year");

                Double totalPaid = findYearPayment(p, yearId);

                Double totalBalance = totalAmount - totalPaid;

                paidMap.put(String.valueOf(i), totalPaid);
                balanceMap.put(String.valueOf(i), totalBalance);
                salesMap.put(String.valueOf(i), totalAmount);
                taxesMap.put(String.valueOf(i), totalTax);
                yearMap.put(String.valueOf(i), yearId);
                countMap.put(String.valueOf(i), count);

                Map<String, Object> row = new HashMap<String, Object>();

                row.put("year", yearId.toString());
                row.put("sales", numberFormat.format(totalAmount));
                row.put("payment", numberFormat.format(totalPaid));

                row.put("taxes", numberFormat.format(totalTax));
                row.put("count", count.toString());

                row.put("balance", numberFormat.format(totalBalance));
                rows.add(row);

            }

            ArrayList<Map<String, Object>> sorted = new ArrayList<Map<String, Object>>();

            if (sortCol.equals("totalbalance")) {
                sorted = sortRows(sortOrder, balanceMap, rows);
            }

            if (sortCol.equals("totalpayment")) {
                sorted = sortRows(sortOrder, paidMap, rows);
            }

            if (sortCol.equals("totalamt")) {
                sorted = sortRows(sortOrder, salesMap, rows);
            }

            if (sortCol.equals("totaltax")) {
                sorted = sortRows(sortOrder, taxesMap, rows);
            }
            if (sortCol.equals("totalcount")) {
                sorted = sortRows(sortOrder, countMap, rows);
            }

            if (sortCol.equals("year")) {
                sorted = sortRows(sortOrder, yearMap, rows);
            }

            rows = sorted;

        } else {

            // An empty c returns a single zero row labelled with the current calendar year, so the
            // report and the export still have one line to show.
            Calendar calendar = Calendar.getInstance();
            Map<String, Object> row = new HashMap<String, Object>();

            row.put("year", String.valueOf(calendar.get(Calendar.YEAR)));
            row.put("sales", numberFormat.format(0L));
            row.put("payment", numberFormat.format(0L));
            row.put("taxes", numberFormat.format(0L));
            row.put("count", "0");
            row.put("balance", numberFormat.format(0L));
            rows.add(row);

            return rows;
        }
        return rows;
    }

    /**
     * Writes the three title rows above the table, each merged from col to visibleColumns. Row 1
     * holds the report title in the styled format with wrapping turned on. The other two rows
     * depend on salesType, as the branches below show.
     */
    private void fillReportSheet(SpreadsheetWriter spreadsheetWriter, int col, int visibleColumns) throws WriteException {
        WritableSheet sheet = spreadsheetWriter.getSheet();

        String company = store.getName();
        String title = getReportTitle();
        String reportDate = AppUtils.formatMediumDate(store, new Date());
        Date[] range = getDateRange();
        String dateRange = AppUtils.formatMediumDate(store, range[0]) + " - "
                + AppUtils.formatMediumDate(store, range[1]);

        WritableCellFormat fmt = spreadsheetWriter.getStyledSheet();
        WritableCellFormat normal = spreadsheetWriter.getPlainSheet();
        fmt.setWrap(true);

        // jxl's mergeCells takes the column and row of the first cell, then of the last, so each
        // call spans a single row.
        sheet.mergeCells(col, 1, visibleColumns, 1);
        sheet.addCell(new Label(col, 1, title, fmt));

        // sales_by_year and customer_aging put the company on row 2 and an as-of date on row 3.
        // The other types combine company and date on row 2 and put the resolved date range on row
        // 3. The single | evaluates both equals calls but gives the same result as ||.
        if ("sales_by_year".equals(salesType)
                | "customer_aging".equals(salesType)) {

            sheet.mergeCells(col, 2, visibleColumns, 2);
            sheet.addCell(new Label(col, 2, company, normal));

            sheet.mergeCells(col, 3, visibleColumns, 3);
            sheet.addCell(new Label(col, 3,
                    getString(R.string.rpt_msg_as_of_reportdate, reportDate),
                    normal));

        } else {
            sheet.mergeCells(col, 2, visibleColumns, 2);
            sheet.addCell(new Label(col, 2,
                    getString(R.string.rpt_msg_as_of_company_reportdate, company,
                            reportDate), normal));

            sheet.mergeCells(col, 3, visibleColumns, 3);
            sheet.addCell(new Label(col, 3, dateRange, normal));
        }
    }

    /**
     * Loads the aging template from assets and fills a JMTE model with header values, rows, row
     * counts for the template's empty check, and totals. The default order is totaldue descending.
     * An IOException from reading the asset returns null, which onPostExecute passes on to the
     * WebView.
     */
    private String renderCustomerAgingHtml(Cursor[] result) {
        String data;
        try {
            String are = "templates/html/reports/report_customer_aging.html";
            InputStream is = getAssets().open(are);
            data = AppUtils.readStreamToString(is);

            Engine templateRenderer = new Engine();
            Calendar calendar = Calendar.getInstance();
            String period = AppUtils.formatMediumDate(store, calendar.getTime());

            Map<String, Object> mapItems = new HashMap<String, Object>();
            mapItems.put("currentdate",
                    AppUtils.formatMediumDate(store, new Date()));
            mapItems.put("year", year);
            mapItems.put("period", period);
            mapItems.put("companyname", store.getName());
            mapItems.put("reporttype", getString(R.string.rpt_customer_aging_hdr));

            mapItems.put("app_scheme", getString(R.string.app_scheme));
            String sortCol = "totaldue";
            String sortOrder = "desc";
            if (sortInfo != null) {
                sortCol = sortInfo.split(" ")[0];
                sortOrder = sortInfo.split(" ", -1)[1];
            }

            mapItems.put("sortcol", sortCol);
            // Aging rows pair slot 0's sales buckets with slot 2's per-customer payments, while
            // slots 1 and 3 hold the single-row totals.
            final ArrayList<Map<String, Object>> rows = buildCustomerAgingRows(result[0], result[2], sortCol, sortOrder);

            mapItems.put("rows", rows);
            mapItems.put("totalrows", rows.size());
            mapItems.put("rowexist", rows.size() > 0);

            mapItems.put("totals", buildCustomerAgingTotals(result[1], result[3]));

            final String[] colums = new String[]{"customer",
                    "totaldue",
                    "days0",
                    "days30",
                    "days60",
                    "days90",
                    "dayspast90"};

            // Only the active column receives a key made of its name plus _sort, holding the
            // direction, so the template can mark that one header.
            for (final String column : colums) {
                if (column.equals(sortCol)) {
                    mapItems.put(column + "_sort", sortOrder);
                }
            }

            data = templateRenderer.transform(data, mapItems);
        } catch (IOException e1) {
            e1.printStackTrace();
            return null;
        }

        return data;
    }

    /**
     * Same model layout as the aging page, with the resolved date range as the period and totalamt
     * descending as the default order. Rows are sorted in Java only for balance and totalpayment;
     * other columns arrive already ordered by the query.
     */
    private String renderSalesByCustomerHtml(Cursor[] result) {
        String data;
        try {
            String are = "templates/html/reports/report_sales_by_customer.html";
            InputStream is = getAssets().open(are);
            data = AppUtils.readStreamToString(is);

            Engine templateRenderer = new Engine();
            Date[] range = getDateRange();
            String dateRange = AppUtils.formatMediumDate(store, range[0])
                    + " - "
                    + AppUtils.formatMediumDate(store, range[1]);

            Map<String, Object> mapItems = new HashMap<String, Object>();
            mapItems.put("currentdate",
                    AppUtils.formatMediumDate(store, new Date()));
            mapItems.put("year", year);
            mapItems.put("period", dateRange);
            mapItems.put("companyname", store.getName());
            mapItems.put("reporttype", getString(R.string.rpt_sales_by_customer_hdr));

            mapItems.put("app_scheme", getString(R.string.app_scheme));
            String sortCol = "totalamt";
            String sortOrder = "desc";
            if (sortInfo != null) {
                sortCol = sortInfo.split(" ")[0];
                sortOrder = sortInfo.split(" ", -1)[1];
            }
            final ArrayList<Map<String, Object>> rows = buildSalesByCustomerRows(result[0], result[2], sortCol, sortOrder);

            mapItems.put("rows", rows);
            mapItems.put("totalrows", rows.size());
            mapItems.put("rowexist", rows.size() > 0);

            mapItems.put("totals", buildSalesByCustomerTotals(result[1], result[3]));

            final String[] colums = new String[]{"customer",
                    "totalamt",
                    "totalpayment",
                    "balance",
                    "totaltax",
                    "totalcount"};

            for (final String column : colums) {
                if (column.equals(sortCol)) {
                    mapItems.put(column + "_sort", sortOrder);
                }
            }

            mapItems.put("sortcol", sortCol);
            data = templateRenderer.transform(data, mapItems);
        } catch (IOException e1) {
            e1.printStackTrace();
            return null;
        }

        return data;
    }

    /**
     * Rows and totals come from slots 0 and 1 only, and the report type label is a fixed English
     * string rather than a resource.
     */
    private String renderSalesByItemHtml(Cursor[] c) {
        String data;
        try {
            String are = "templates/html/reports/report_sales_by_item.html";
            InputStream is = getAssets().open(are);
            data = AppUtils.readStreamToString(is);

            Engine templateRenderer = new Engine();
            Date[] range = getDateRange();
            String dateRange = AppUtils.formatMediumDate(store, range[0])
                    + " - "
                    + AppUtils.formatMediumDate(store, range[1]);

            Map<String, Object> mapItems = new HashMap<String, Object>();
            mapItems.put("currentdate",
                    AppUtils.formatMediumDate(store, new Date()));
            mapItems.put("year", year);
            mapItems.put("period", dateRange);
            mapItems.put("companyname", store.getName());
            mapItems.put("reporttype", "Sales By Item");

            mapItems.put("app_scheme", getString(R.string.app_scheme));
            ArrayList<Map<String, String>> rows = buildSalesByItemRows(c[0]);
            mapItems.put("rows", rows);
            mapItems.put("totalrows", rows.size());
            mapItems.put("rowexist", rows.size() > 0);

            mapItems.put("totals", buildSalesByItemTotals(c[1]));
            // buildSalesByItemRows does not sort, so the parsed sort only sets the _sort marker
            // and sortcol for the template; the row order comes from the query.
            String column = "soldamt", sortOrder = "";
            if (sortInfo != null) {
                column = sortInfo.split(" ")[0];
                sortOrder = sortInfo.split(" ", -1)[1];
            }

            String[] colums = new String[]{"solditem", "itemprice",
                    "soldamt", "", "soldrate", "soldtax", "soldcount"};

            for (String col : colums) {
                if (col.equals(column)) {
                    mapItems.put(col + "_sort", sortOrder);
                }
            }

            mapItems.put("sortcol", column);
            data = templateRenderer.transform(data, mapItems);
        } catch (IOException e1) {
            e1.printStackTrace();
            return null;
        }

        return data;
    }

    /**
     * Besides the usual header fields, this model carries localized column labels. Default order
     * is by month. Any exception, including one from a null bundle when the intent has no extras,
     * is caught by the general catch and turns into null.
     */
    private String renderSalesByMonthHtml(Cursor[] result) {
        String data;
        try {
            String are = "templates/html/reports/report_sales_by_month.html";
            InputStream is = getAssets().open(are);
            data = AppUtils.readStreamToString(is);
            Bundle bundle = getIntent().getExtras();

            int[] monthRange = new int[]{1, 12};

            Engine templateRenderer = new Engine();
            Date[] range = getDateRange();

            Map<String, Object> mapItems = new HashMap<String, Object>();
            mapItems.put("currentdate",
                    AppUtils.formatMediumDate(store, new Date()));
            mapItems.put("companyname", store.getName());
            mapItems.put("reporttype", getString(R.string.rpt_sales_by_month_hdr));
            mapItems.put("year", year);

            mapItems.put("app_scheme", getString(R.string.app_scheme));
            mapItems.put("period_lbl", getString(R.string.rpt_period_hdr));

            mapItems.put("month_col_lbl", getString(R.string.rpt_month_col));
            mapItems.put("sales_col_lbl", getString(R.string.rpt_sales_col));
            mapItems.put("paid_col_lbl", getString(R.string.rpt_paid_col));
            mapItems.put("balance_col_lbl", getString(R.string.rpt_balance_col));
            mapItems.put("", getString(R.string.rpt_tax_col));

            // The quarter is read from the intent extras and narrows monthRange exactly as in
            // writeCsvFile, so the screen and the export list the same months.
            String quarter = bundle.getString("quarter");

            if (quarter != null && !quarter.equals("")) {
                if (quarter.equals("1")) {
                    monthRange[0] = 1;
                    monthRange[1] = 3;
                }
                if (quarter.equals("2")) {
                    monthRange[0] = 4;
                    monthRange[1] = 6;
                }
                if (quarter.equals("3")) {
                    monthRange[0] = 7;
                    monthRange[1] = 9;
                }
                if (quarter.equals("4")) {
                    monthRange[0] = 10;
                    monthRange[1] = 12;
                }

            }
            String dateRange = AppUtils.formatMediumDate(store, range[0])
                    + " - "
                    + AppUtils.formatMediumDate(store, range[1]);

            mapItems.put("period", dateRange);

            String sortCol = "month";
            String sortOrder = "";
            if (sortInfo != null) {
                sortCol = sortInfo.split(" ")[0];
                sortOrder = sortInfo.split(" ", -1)[1];
            }
            // Rows use slots 0 and 2 and are padded to monthRange. Totals use slots 1 and 3
            // through buildTotals, which sums every payment row.
            final ArrayList<Map<String, Object>> rows = buildMonthRows(monthRange, result[0], result[2], sortCol, sortOrder);

            mapItems.put("rows", rows);

            mapItems.put("totals", buildTotals(result[1], result[3]));

            final String[] columns = new String[]{"month",
                    "totalamt",
                    "totalpayment",
                    "totalbalance",
                    "totaltax",
                    "totalcount"};

            for (String column : columns) {
                if (column.equals(sortCol)) {
                    mapItems.put(column + "_sort", sortOrder);
                }
            }

            mapItems.put("sortcol", sortCol);
            data = templateRenderer.transform(data, mapItems);
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }

        return data;
    }

    /**
     * Fills the quarter template; the default order is by quarter, which leaves the padded rows in
     * quarter order 1 to 4.
     */
    private String renderSalesByQuarterHtml(Cursor[] result) {
        String data;
        try {
            String are = "templates/html/reports/report_sales_by_quarter.html";
            InputStream is = getAssets().open(are);
            data = AppUtils.readStreamToString(is);

            Engine templateRenderer = new Engine();
            Date[] range = getDateRange();
            String dateRange = AppUtils.formatMediumDate(store, range[0])
                    + " - "
                    + AppUtils.formatMediumDate(store, range[1]);
            Map<String, Object> mapItems = new HashMap<String, Object>();
            mapItems.put("currentdate",
                    AppUtils.formatMediumDate(store, new Date()));
            mapItems.put("period", dateRange);
            mapItems.put("year", year);
            mapItems.put("companyname", store.getName());
            mapItems.put("reporttype", getString(R.string.rpt_sales_by_quarter_hdr));

            mapItems.put("app_scheme", getString(R.string.app_scheme));
            String sortCol = "quarter";
            String sortOrder = "";
            if (sortInfo != null) {
                sortCol = sortInfo.split(" ")[0];
                sortOrder = sortInfo.split(" ", -1)[1];
            }
            // buildQuarterRows pads to four quarters before sorting, so quarters without sales
            // still show, with zero values.
            final ArrayList<Map<String, Object>> quarters = buildQuarterRows(result[0], result[2], sortCol, sortOrder);

            mapItems.put("rows", quarters);

            mapItems.put("totals", buildTotals(result[1], result[3]));
            final String[] monthColumns = new String[]{"quarter",
                    "totalamt",
                    "totalpayment",
                    "totalbalance",
                    "totaltax",
                    "totalcount"};

            for (final String col : monthColumns) {
                if (col.equals(sortCol)) {
                    mapItems.put(col + "_sort", sortOrder);
                }
            }

            mapItems.put("sortcol", sortCol);

            data = templateRenderer.transform(data, mapItems);
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }

        return data;
    }

    /**
     * The period shown is the span of the store's transaction years, not the date filter. Both
     * ends default to the current year and are taken from range[0] and range[1] when both are set.
     */
    private String renderSalesByYearHtml(Cursor[] result) {
        String data;
        try {
            String are = "templates/html/reports/report_sales_by_year.html";
            InputStream is = getAssets().open(are);
            data = AppUtils.readStreamToString(is);

            Engine templateRenderer = new Engine();
            Map<String, Object> mapItems = new HashMap<String, Object>();
            mapItems.put("currentdate",
                    AppUtils.formatMediumDate(store, new Date()));
            mapItems.put("companyname", store.getName());
            mapItems.put("reporttype", getString(R.string.rpt_sales_by_year_hdr));

            mapItems.put("app_scheme", getString(R.string.app_scheme));
            String sortCol = "year";
            String sortOrder = "";
            if (sortInfo != null) {
                sortCol = sortInfo.split(" ")[0];
                sortOrder = sortInfo.split(" ", -1)[1];
            }
            Date[] range = database.getTransactionDateRange(store.getId());

            Calendar calendar = Calendar.getInstance();

            String start = String.valueOf(calendar.get(Calendar.YEAR));
            String end = String.valueOf(calendar.get(Calendar.YEAR));

            if (range[0] != null && range[1] != null) {
                calendar.setTime(range[0]);
                int sYear = calendar.get(Calendar.YEAR);
                calendar.setTime(range[1]);
                int eYear = calendar.get(Calendar.YEAR);
                start = String.valueOf(sYear);
                end = String.valueOf(eYear);
            }

            // More than one year row in c widens the period to start - end; otherwise only the end
            // year is shown.
            if (result[0].getCount() > 1) {
                end = start + " - " + end;
                mapItems.put("period", end);
            } else {
                mapItems.put("period", end);
            }

            final ArrayList<Map<String, Object>> rows = buildYearRows(result[0], result[2], sortCol, sortOrder);
            mapItems.put("rows", rows);

            mapItems.put("totals", buildTotals(result[1], result[3]));

            final String[] coums = new String[]{"year", "totalamt",
                    "totalpayment", "totalbalance", "totaltax", "totalcount"};
            for (final String col : coums) {
                if (col.equals(sortCol)) {
                    mapItems.put(col + "_sort", sortOrder);
                }
            }

            mapItems.put("sortcol", sortCol);
            data = templateRenderer.transform(data, mapItems);
        } catch (IOException e1) {
            e1.printStackTrace();
            return null;
        }

        return data;
    }

    /**
     * Builds the journal rows directly from slot 0, one per transaction, with its formatted date,
     * amounts and the ids the template uses for links. Totals come from slot 1; each row
     * overwrites the previous values, so the last row's figures remain.
     */
    private String renderSalesJournalHtml(Cursor[] mCursors) {
        String data;
        try {
            String are = "templates/html/reports/report_sales_journal.html";
            InputStream is = getAssets().open(are);
            data = AppUtils.readStreamToString(is);

            Engine templateRenderer = new Engine();

            Map<String, Object> mapItems = new HashMap<String, Object>();
            mapItems.put("currentdate",
                    AppUtils.formatMediumDate(store, new Date()));
            mapItems.put("year", year);
            mapItems.put("companyname", store.getName());
            mapItems.put("reporttype", getString(R.string.rpt_sales_journal_hdr));

            mapItems.put("app_scheme", getString(R.string.app_scheme));

            ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();

            Cursor c = mCursors[0];
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);

                Calendar calendar = AppUtils.getCalendarFromCursor(c, "");

                String saleNo = AccountingDatabase.getString(c, "tnxtranid");
                String saleId = AccountingDatabase.getString(c, "");
                String customerName = AccountingDatabase.getString(c, "customer");
                String customerId = AccountingDatabase.getString(c, "customer_id");

                Double saleAmount = AccountingDatabase.getDouble(c, "tnxamount");
                Double amountPaid = AccountingDatabase.getDouble(c, "tnxpaid");
                Double otherAmount = AccountingDatabase.getDouble(c, "");
                Double currentBalance = AccountingDatabase.getDouble(c, "tnxbalance");

                Map<String, String> row = new HashMap<String, String>();
                row.put("date", AppUtils.formatMediumDate(store, calendar.getTime()));
                row.put("saleno", saleNo);
                row.put("saleid", saleId);
                row.put("customer", customerName);
                row.put("customerid", customerId);
                row.put("sales", numberFormat.format(saleAmount));
                row.put("paid", numberFormat.format(amountPaid));
                row.put("owed", numberFormat.format(currentBalance));
                row.put("", numberFormat.format(otherAmount));
                rows.add(row);
            }

            mapItems.put("rows", rows);
            mapItems.put("totalrows", rows.size());

            Map<String, String> totals = new HashMap<String, String>();
            c = mCursors[1];
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                String tapaid = numberFormat.format(AccountingDatabase.getDouble(c,
                        "tnxpaid"));
                String tinv = numberFormat.format(AccountingDatabase.getDouble(c,
                        "tnxamount"));
                String tbal = numberFormat.format(AccountingDatabase.getDouble(c,
                        "tnxbalance"));

                totals.put("sales", tinv);
                totals.put("paid", tapaid);
                totals.put("owed", tbal);
            }

            mapItems.put("totals", totals);

            String sortOrder = "";
            // Without a stored sort, sortCol stays null. equals(null) is false for every column,
            // so no _sort marker is set.
            String sortCol = null;
            if (sortInfo != null) {
                sortCol = sortInfo.split(" ")[0];
                sortOrder = sortInfo.split(" ", -1)[1];
            }

            final String[] coums = new String[]{"",
                    "tnxtranid",
                    "customer",
                    "tnxamount",
                    "tnxpaid",
                    "tnxbalance",
                    ""};

            for (final String col : coums) {
                if (col.equals(sortCol)) {
                    mapItems.put(col + "_sort", sortOrder);
                }
            }

            data = templateRenderer.transform(data, mapItems);
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }
        return data;
    }

    /**
     * Resolves the non-blanked filter text through DateRange into a start and end date. Report
     * headers, export titles and the date picker all use this pair.
     */
    private Date[] getDateRange() {
        String dateFilter = getDateFilter();
        return new DateRange(dateFilter).resolve();
    }

    /**
     * Uses the variant that keeps the quarter and month offsets rather than blanking them.
     */
    private String getDateFilter() {
        return buildDateFilter(false);
    }

    /**
     * Builds the date filter text from the selected year, quarter, month or custom date.
     * When blankForPeriods is set, a quarter, month or missing selection yields an empty filter.
     */
    private String buildDateFilter(boolean blankForPeriods) {
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        int yearOffset;
        String filter;

        // The year becomes a signed offset from the current year, with a plus sign for zero or
        // positive values; the previous year gives -1.
        if (year != null) {
            yearOffset = Integer.valueOf(year).intValue() - currentYear;
            filter = "" + (yearOffset >= 0 ? "+" : "") + yearOffset;
        } else {
            filter = null;
            yearOffset = 0;
        }

        // A quarter replaces the year filter with a quarter offset that folds in the year offset
        // at four quarters per year. Example: when Calendar.MONTH is 7, currentQuarter is 7 / 3 +
        // 1 = 3; quarter 1 of the previous year gives 1 - 3 = -2, plus -1 * 12 / 3 = -4, for -6.
        if (quarter != null) {
            if (blankForPeriods) {
                return "";
            }
            int currentQuarter = Calendar.getInstance().get(Calendar.MONTH) / 3 + 1;
            int quarterOffset = Integer.valueOf(quarter).intValue() - currentQuarter;
            if (yearOffset != 0) {
                quarterOffset += yearOffset * 12 / 3;
            }
            filter = "" + (quarterOffset >= 0 ? "+" : "") + quarterOffset;
        }

        // A month works the same way at twelve months per year, comparing against the zero-based
        // Calendar.MONTH, and the written value is the offset minus one. Month 5 with
        // Calendar.MONTH 2 in the same year gives an offset of 3 and a filter of +2.
        if (month != null) {
            if (blankForPeriods) {
                return "";
            }
            int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
            int monthOffset = Integer.valueOf(month).intValue() - currentMonth;
            if (yearOffset != 0) {
                monthOffset += yearOffset * 12;
            }
            filter = "" + (monthOffset >= 0 ? "+" : "") + (monthOffset - 1);
        }

        // A custom date takes precedence over year, quarter and month, replacing whatever was
        // computed above. With blankForPeriods set, a quarter or month has already returned before
        // this point.
        if (customDate != null) {
            filter = customDate;
        }

        if (filter == null) {
            if (blankForPeriods) {
                return "";
            }
            filter = "";
        }
        return filter;
    }

    /**
     * Opens the date input preset to the current resolved range, as epoch milliseconds, with
     * request code 2.
     */
    private void showDateRangePicker() {
        Date[] range = getDateRange();
        IntentNavigator.openDateTimeInput(this, range[0].getTime(), range[1].getTime(), null,
                getString(R.string.title_ok), 2);
    }

    /**
     * Orders the rows by the values stored under their index; an empty sort order sorts
     * ascending, any other descending.
     */
    private ArrayList<Map<String, Object>> sortRows(String sortOrder, Map<String, Object> valueMap,
                                                    ArrayList<Map<String, Object>> rows) {
        // Each entry's key is a row index as text, and its value is a Comparable number. The raw
        // casts require all values in one map to share a type; the builders store only Doubles or
        // only Integers in each map.
        List<Map.Entry<String, Object>> entries = new ArrayList<Map.Entry<String, Object>>(valueMap.entrySet());
        ArrayList<Map<String, Object>> sorted = new ArrayList<Map<String, Object>>();

        // Collections.sort is stable, but the entries come from a HashMap, whose iteration order
        // is unrelated to row order, so rows with equal values can come out in any relative order.
        Collections.sort(entries, sortOrder.equals("") ? new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> first, Map.Entry<String, Object> second) {
                return ((Comparable) first.getValue()).compareTo(second.getValue());
            }
        } : new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> first, Map.Entry<String, Object> second) {
                return ((Comparable) second.getValue()).compareTo(first.getValue());
            }
        });

        // Sorted entries map back through rows.get(index), so the keys must be exactly 0 to
        // rows.size() - 1.
        for (Map.Entry<String, Object> entry : entries) {
            sorted.add(rows.get(Integer.valueOf(entry.getKey()).intValue()));
        }
        return sorted;
    }

    /**
     * Rebuilds the rows in month order across monthRange and stores each _raw value under the
     * row's position, so index 0 is monthRange[0]. It needs a row for every month in the range,
     * which buildMonthRows provides by padding; otherwise rowMap.get would return null and throw.
     */
    private ArrayList<Map<String, Object>> sortMonthRows(Map<Integer, Map<String, Object>> rowMap, String sortCol,
                                                         String sortOrder, int[] monthRange) {
        ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        Map<String, Object> balanceMap = new HashMap<String, Object>();
        Map<String, Object> paidMap = new HashMap<String, Object>();
        Map<String, Object> salesMap = new HashMap<String, Object>();
        Map<String, Object> taxesMap = new HashMap<String, Object>();
        Map<String, Object> monthMap = new HashMap<String, Object>();
        Map<String, Object> countMap = new HashMap<String, Object>();

        int index = 0;
        for (int monthNum = monthRange[0]; monthNum <= monthRange[1]; monthNum++) {
            balanceMap.put(String.valueOf(index), rowMap.get(monthNum).get("balance_raw"));
            paidMap.put(String.valueOf(index), rowMap.get(monthNum).get("payment_raw"));
            salesMap.put(String.valueOf(index), rowMap.get(monthNum).get("sales_raw"));
            taxesMap.put(String.valueOf(index), rowMap.get(monthNum).get("taxes_raw"));
            monthMap.put(String.valueOf(index), rowMap.get(monthNum).get("month_raw"));
            countMap.put(String.valueOf(index), rowMap.get(monthNum).get("count_raw"));
            index++;
            rows.add(rowMap.get(Integer.valueOf(monthNum)));
        }

        ArrayList<Map<String, Object>> sorted = new ArrayList<Map<String, Object>>();

        if (sortCol.equals("totalbalance")) {
            sorted = sortRows(sortOrder, balanceMap, rows);
        }
        if (sortCol.equals("totalpayment")) {
            sorted = sortRows(sortOrder, paidMap, rows);
        }
        if (sortCol.equals("totalamt")) {
            sorted = sortRows(sortOrder, salesMap, rows);
        }
        if (sortCol.equals("totaltax")) {
            sorted = sortRows(sortOrder, taxesMap, rows);
        }
        // Sorting by month with desc reverses through monthMap. Any other direction returns the
        // rows in the ascending order built above.
        if (sortCol.equals("month")) {
            sorted = sortOrder.equals("desc") ? sortRows(sortOrder, monthMap, rows) : rows;
        }
        if (sortCol.equals("totalcount")) {
            sorted = sortRows(sortOrder, countMap, rows);
        }
        return sorted;
    }

    /**
     * The quarter version with fixed positions: index 0 holds quarter 1 through index 3 for
     * quarter 4. All four quarters must exist in rowMap.
     */
    private ArrayList<Map<String, Object>> sortQuarterRows(Map<Integer, Map<String, Object>> rowMap, String sortCol,
                                                           String sortOrder) {
        ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        Map<String, Object> balanceMap = new HashMap<String, Object>();
        Map<String, Object> paidMap = new HashMap<String, Object>();
        Map<String, Object> salesMap = new HashMap<String, Object>();
        Map<String, Object> taxesMap = new HashMap<String, Object>();
        Map<String, Object> quarterMap = new HashMap<String, Object>();
        Map<String, Object> countMap = new HashMap<String, Object>();

        for (int quarterNum = 1; quarterNum <= 4; quarterNum++) {
            int index = quarterNum - 1;
            balanceMap.put(String.valueOf(index), rowMap.get(quarterNum).get("balance_raw"));
            paidMap.put(String.valueOf(index), rowMap.get(quarterNum).get("payment_raw"));
            salesMap.put(String.valueOf(index), rowMap.get(quarterNum).get("sales_raw"));
            taxesMap.put(String.valueOf(index), rowMap.get(quarterNum).get("taxes_raw"));
            quarterMap.put(String.valueOf(index), rowMap.get(quarterNum).get("quarter_raw"));
            countMap.put(String.valueOf(index), rowMap.get(quarterNum).get("count_raw"));
            rows.add(rowMap.get(Integer.valueOf(quarterNum)));
        }

        ArrayList<Map<String, Object>> sorted = new ArrayList<Map<String, Object>>();

        if (sortCol.equals("totalbalance")) {
            sorted = sortRows(sortOrder, balanceMap, rows);
        }
        if (sortCol.equals("totalpayment")) {
            sorted = sortRows(sortOrder, paidMap, rows);
        }
        if (sortCol.equals("totalamt")) {
            sorted = sortRows(sortOrder, salesMap, rows);
        }
        if (sortCol.equals("totaltax")) {
            sorted = sortRows(sortOrder, taxesMap, rows);
        }
        if (sortCol.equals("quarter")) {
            sorted = sortOrder.equals("desc") ? sortRows(sortOrder, quarterMap, rows) : rows;
        }
        if (sortCol.equals("totalcount")) {
            sorted = sortRows(sortOrder, countMap, rows);
        }
        return sorted;
    }

    /**
     * Handles the action names produced by ReportLinkClient, with parameters keyed 0 and 1 in link
     * order. Each action is routed through a new JsBridge, so links and JavaScript calls share one
     * code path. TO_MONTHSALES passes its first parameter to showMonths as the quarter and its
     * second as the year, and TO_RECORD uses its first parameter as the sale id.
     */
    @Override
    public void onReportLink(String action, Map<Integer, String> params) {
        boolean isSortColumn = "SORTCOLUMN".equals(action);
        Integer first = 0;
        Integer second = 1;

        if (isSortColumn) {
            String column = (String) params.get(first);
            // The direction is flipped relative to the one in the link's second parameter before
            // JsBridge.sort stores it, so clicking the same header again reverses the order.
            String order = "".equals((String) params.get(second)) ? "desc" : "";
            new JsBridge(this).sort(column, order);
        }

        if ("TO_QUARTERSALES".equals(action)) {

            String year1 = (String) params.get(first);
            new JsBridge(this).showQuarterSales(year1);

        }

        if ("TO_MONTHSALES".equals(action)) {
            String month = (String) params.get(first);
            String monthYear = (String) params.get(second);
            new JsBridge(this).showMonths(month, monthYear);
        }

        if ("TO_RECORD".equals(action)) {
            String month1 = (String) params.get(first);
            String part1 = (String) params.get(second);
            new JsBridge(this).showSale(month1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * currentTag is assigned before super.onCreate, so it is already set while the superclass
     * initialises. The launch extras must be present and include sales_type, because getExtras and
     * salesType are dereferenced directly. After reading the fields, onCreate wires the WebView to
     * ReportLinkClient and JsBridge, chooses the action bar title and starts the first load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        currentTag = "report sales";
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        setContentView(R.layout.activity_report_sales);

        Bundle data = getIntent().getExtras();

        customer = data.getString("customer");
        item = data.getString("item");
        salesType = data.getString("sales_type");
        year = data.getString("year");
        month = data.getString("month");
        quarter = data.getString("quarter");
        customDate = data.getString("customdate");
        dateColumn = data.getString("datecol");

        // A missing or empty year falls back to the year of the store's last transaction; when
        // there is none, it falls back to the start year of the resolved date range. Either way,
        // year is non-null afterwards.
        if (year == null || year.equals("")) {

            Date[] range = database.getTransactionDateRange(store.getId());

            Calendar calendar = Calendar.getInstance();

            String start = "";

            if (range[1] != null) {

                calendar.setTime(range[1]);
                start = String.valueOf(calendar.get(Calendar.YEAR));
            } else {
                range = getDateRange();
                calendar = Calendar.getInstance();
                calendar.setTime(range[0]);

                start = start + calendar.get(Calendar.YEAR);
            }

            year = start;
        }

        // Restores a sort saved by onSaveInstanceState, so a re-created activity, for example
        // after rotation, keeps its order.
        if (savedInstanceState != null) {
            sortInfo = savedInstanceState.getString("sortInfo");
        }
        this.webView = (WebView) findViewById(R.id.rpt_view);
        ReportLinkClient webClient = new ReportLinkClient();
        webClient.setListener(this);
        webView.setWebViewClient(webClient);

        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        // JavaScript is enabled so the template scripts can call the interface registered on the
        // next line.
        settings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(this), "Android");

        // A salesType that matches none of these tests keeps the action bar's existing title.
        if (salesType.equals("sales_total")) {
            actionBar.setTitle(R.string.rpt_title_sales_total);
        }
        if (salesType.equals("number_of_sales")) {
            actionBar.setTitle(R.string.rpt_title_number_of_sales);
        }
        if (salesType.equals("average_sales")) {
            actionBar.setTitle(R.string.rpt_title_average_sales);
        }
        if (salesType.equals("largest_sale")) {
            actionBar.setTitle(R.string.rpt_title_largest_sale);
        }

        if (salesType.equals("first_quarter")) {
            actionBar.setTitle(R.string.rpt_title_first_quarter_sales);
        }
        if (salesType.equals("second_quarter")) {
            actionBar.setTitle(R.string.rpt_title_second_quarter_sales);
        }
        if (salesType.equals("third_quarter")) {
            actionBar.setTitle(R.string.rpt_title_third_quarter_sales);
        }
        if (salesType.equals("fourth_quarter")) {
            actionBar.setTitle(R.string.rpt_title_fourth_quarter_sales);
        }

        if (salesType.equals("sales_by_month")) {
            actionBar.setTitle(R.string.rpt_sales_by_month_hdr);
        }

        if (salesType.equals("sales_by_quarter")) {
            actionBar.setTitle(R.string.rpt_sales_by_quarter_hdr);
        }

        if (salesType.equals("sales_by_year")) {
            actionBar.setTitle(R.string.rpt_sales_by_year_hdr);
        }

        if (salesType.equals("sales_by_customer")) {
            actionBar.setTitle(R.string.rpt_sales_by_customer_hdr);
        }

        if (salesType.equals("sales_journal")) {
            actionBar.setTitle(R.string.rpt_sales_journal_hdr);
        }

        if (salesType.equals("customer_aging")) {
            actionBar.setTitle(R.string.rpt_customer_aging_hdr);
        }

        if (salesType.equals("sales_by_item")) {
            actionBar.setTitle(R.string.rpt_sales_by_item_hdr);
        }

        loadReportData();

        dialogHelper = createDialogHelper(this, DIALOG_REPORT_FILTER);

    }

    /**
     * Builds three action submenus: page scrolling, a year list, and a more menu with preview and
     * email.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SubMenu reportMenu;

        reportMenu = menu.addSubMenu(Menu.NONE, Menu.NONE, Menu.NONE, getString(R.string.rpt_scroll_btn));
        reportMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        reportMenu.add(0, MENU_TOP, 0,
                getString(R.string.rpt_top_btn));
        reportMenu.add(0, MENU_BOTTOM, 0,
                getString(R.string.rpt_bottom_btn));

        // The year list is skipped for sales_by_year and customer_aging; for the other types it
        // lists the years returned by queryInvoiceYears.
        if (!"sales_by_year".equals(salesType) && !"customer_aging".equals(salesType)) {

            SubMenu yearSelected = menu.addSubMenu(Menu.NONE, 0, 0, getString(R.string.rpt_year_btn));
            yearSelected.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            Cursor mYearCursor = database.queryInvoiceYears(store.getId());

            for (int i = 0; i < mYearCursor.getCount(); i++) {
                mYearCursor.moveToPosition(i);
                Integer pos = AccountingDatabase.getInt(
                        mYearCursor, "year");

                // Year items go in group 9, with the year number as the item id.
                // onOptionsItemSelected checks the group first, so a year id may equal another
                // menu id without being mistaken for it.
                yearSelected.add(9, pos.intValue(), 0, pos.toString());
            }
        }
        SubMenu menu2 = menu.addSubMenu(Menu.NONE, Menu.NONE, Menu.NONE, R.string.title_more);
        menu2.getItem().setIcon(R.drawable.ic_more_w).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu2.add(Menu.NONE, MENU_PREVIEW, 0, getString(R.string.rpt_preview_results_btn));
        menu2.add(Menu.NONE, MENU_EMAIL, 0, getString(R.string.rpt_email_results_btn));

        return true;
    }

    /**
     * MENU_BOTTOM and MENU_TOP page the WebView down and up, the more-menu items export, and home
     * closes the screen. Every path returns true, including ids that match nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        final int MENU_REFRESH = 0;
        final int MENU_SORT = 1;
        final int MENU_CLEAR_SORT = 2;
        final int MENU_SAVE_CSV = 5;
        final int MENU_EMAIL_CSV = 8;
        final int MENU_DATE_RANGE = 11;
        final int MENU_PRINT_RESULTS = 12;

        // A year item opens the same report type for that year and finishes this activity, so Back
        // does not return to the previous year.
        if (item.getGroupId() == 9) {

            openSalesReport(String.valueOf(id));
            finish();
            return true;

        } else {

            if (id == MENU_REFRESH) {
                return true;
            } else if (id == MENU_SORT) {
                clearSort();
                return true;
            } else if (id == MENU_CLEAR_SORT) {
                setSortInfo(null);
                return true;
            } else if (id == MENU_BOTTOM) {
                webView.pageDown(true);
                return true;
            } else if (id == MENU_TOP) {
                webView.pageUp(true);
                return true;
            } else if (id == MENU_SAVE_CSV) {
                saveCsv(this);
                return true;
            } else if (id == MENU_EMAIL_CSV) {
                emailCsv(this);
                return true;
            } else if (id == MENU_DATE_RANGE) {
                showDateRangePicker();
                return true;
            } else if (id == MENU_PRINT_RESULTS) {
                printReport(this);
                return true;
            } else if (id == MENU_PREVIEW) {
                previewReport(this);
                return true;
            } else if (id == MENU_EMAIL) {
                emailReport(this);
                return true;
            } else if (id == android.R.id.home) {
                finish();
                return true;
            }
        }

        return true;
    }

    /**
     * Only the sort is saved. The other fields are re-read from the intent extras when onCreate
     * runs again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save sort
        outState.putString("sortInfo", sortInfo);
    }

    /**
     * Creates a new ReportDataTask on each call, because an AsyncTask instance can execute only
     * once. Every call re-runs all queries and replaces the page.
     */
    protected void loadReportData() {
        ReportDataTask task = new ReportDataTask();
        task.execute();
    }
}
