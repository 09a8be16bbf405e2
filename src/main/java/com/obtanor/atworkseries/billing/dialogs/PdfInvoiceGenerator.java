/*
 * Turns one stored accounting transaction into a PDF file. buildHtml gathers the transaction row,
 * its line rows, the company details and the default print template for the transaction's type
 * into a model map, and renders the template's HTML with the JMTE engine. generatePdf form-posts
 * that HTML to the PDF service URL held by the billing manager and writes the reply to outputFile
 * only when its content type is PDF. On failure it returns null, and except for a malformed
 * service URL it first calls reportError. buildHtml also overwrites the transactionId field with
 * the row's stored _id.
 */
package com.obtanor.atworkseries.billing.dialogs;

import android.app.Activity;
import android.database.Cursor;

import com.obtanor.atworkseries.billing.template.ReportTemplate;
import com.obtanor.atworkseries.data.Company;
import com.obtanor.atworkseries.data.Customer;
import com.obtanor.atworkseries.data.JmteCell;
import com.obtanor.atworkseries.data.JmteLine;
import com.obtanor.atworkseries.invoice.BaseApplication;
import com.obtanor.atworkseries.utils.AppUtils;
import app.data.AccountingDatabase;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class PdfInvoiceGenerator {
    /**
     * Plain number format for quantities: no grouping, no trailing zeros, up to 14 fraction
     * digits, so 2.5 prints "2.5" and 3.0 prints "3".
     */
    private DecimalFormat amountFormat = new DecimalFormat("#.##############");
    private Activity activity;
    private File outputFile;
    /**
     * Set by the constructor, then replaced in buildHtml by the _id read from the transaction row,
     * which is the id the line query uses.
     */
    private long transactionId;
    private Company companyInfo;

    /**
     * Only stores the references; no database or network work happens until generatePdf is called.
     */
    public PdfInvoiceGenerator(Activity activity, Company companyInfo, long transactionId, File outputFile) {
        this.activity = activity;
        this.outputFile = outputFile;
        this.transactionId = transactionId;
        this.companyInfo = companyInfo;
    }

    /**
     * Renders the default print template for this transaction's type to HTML, POSTs it to the PDF
     * service and stores the reply in outputFile. Returns outputFile, or null when generation
     * fails.
     */
    public File generatePdf() {
        AccountingDatabase accountingDatabase = AccountingDatabase.getInstance();
        String type = accountingDatabase.getTransactionType(transactionId);
        ReportTemplate template = accountingDatabase.getDefaultPrintTemplate(companyInfo.getId(), type);

        // Runs before the try block below, so an exception thrown while building the HTML reaches
        // the caller rather than producing a null return.
        String htmlToConvert = buildHtml(template);

        // Appended to the form body after the data field, giving a body of the form
        // "data=<url-encoded html>&format=Letter".
        String htmlForm = "format=Letter";

        HttpURLConnection httpConnection = null;
        DataOutputStream request = null;

        try {
            // The service URL is read on every call, so a selection change made by reportError
            // takes effect on the next attempt.
            String mPdfServiceUrl = ((BaseApplication) activity.getApplication()).getBillingManager().getPdfServiceUrl();

            String params = "data=" +
                    URLEncoder.encode(htmlToConvert, "utf-8") + "&" + htmlForm;

            URL url = new URL(mPdfServiceUrl);
            httpConnection = (HttpURLConnection) url.openConnection();

            httpConnection.setDoOutput(true);
            // A redirect reply is read as is rather than followed.
            httpConnection.setInstanceFollowRedirects(false);
            httpConnection.setRequestMethod("POST");
            httpConnection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
            httpConnection.setRequestProperty( "charset", "utf-8");
            httpConnection.setUseCaches( false );

            request = new DataOutputStream( httpConnection.getOutputStream() );
            request.writeBytes( params );
            request.flush();
            request.close();

            // Read binary file
            BufferedInputStream input = new BufferedInputStream(httpConnection.getInputStream());

            String contentType = httpConnection.getContentType();
            // Only an exact, case-insensitive "application/pdf" passes; any other reported type,
            // or none, ends up in the catch that calls reportError.
            if("application/pdf".equalsIgnoreCase(contentType)) {
                // Creates any missing parent directories before the stream is copied into the
                // file.
                outputFile.getParentFile().mkdirs();
                AppUtils.writeStreamToFile(input, outputFile);
            } else {
                throw new PdfGenerationException("Failed to generate PDF. Please try again.");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            // Network and HTTP errors (getInputStream throws on a 4xx/5xx reply) also move on to
            // the next service.
            e.printStackTrace();
            reportError();
            return null;
        } catch (PdfGenerationException e) {
            reportError();
            return null;
        } catch (Exception e) {
            reportError();
            return null;
        } finally {
            // Runs on success and on every failure path, so the connection is always released once
            // it has been opened.
            if(httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        return outputFile;
    }

    /**
     * Builds the JMTE model map and the rendered HTML; the field values and the columns both come
     * from the template, the figures from the database.
     */
    private String buildHtml(ReportTemplate template) {
        HashMap<String,Object> data = new HashMap<String,Object>();
        ArrayList<JmteLine> lines = new ArrayList<JmteLine>();
        AccountingDatabase accountingDatabase = AccountingDatabase.getInstance();
        Cursor cursor = null;

        accountingDatabase.queryTransactionDetail(transactionId).close();
        // Only indexes 1 and 2, payments applied and balance due, reach the model; the totals
        // shown come from the transaction row instead.
        double [] amounts = accountingDatabase.getAmounts(companyInfo, transactionId);
        double subtotal = amounts[0];
        double paymentsApplied = amounts[1];
        double balanceDue = amounts[2];

        DecimalFormat valueFormat = AppUtils.getCurrencyFormat(companyInfo, accountingDatabase);
        AppUtils.getCurrencyFormatNoSymbol(companyInfo, accountingDatabase);
        cursor = accountingDatabase.queryTransactionDetail(transactionId);
        Calendar tranDate = null, tranDueDate = null;
        String termDays = "", tranId = "", memo = "", text1 = "", text2 = "", billAdd = "", shipAdd = "", shipClass = "";
        Customer customer = null;
        double gross = 0, discount = 0, tax = 0, total = 0, applyDiscountManual = 0, applyDiscountManualPct = 0;
        boolean applyDiscountManualPctIs = false;
        String type = "";
        String signText = "";
        String signPath = null;
        Calendar signDate = Calendar.getInstance();
        String signUserName = null;

        // An empty result leaves every text field at "" and the dates and customer at null.
        if(cursor.moveToFirst()) {
            transactionId = accountingDatabase.getLong(cursor, "_id");
            tranId = accountingDatabase.getString(cursor, "tran_id");
            tranDate = accountingDatabase.readDate(cursor, "tran_date");
            tranDueDate = accountingDatabase.readDate(cursor, "tran_duedate");
            termDays = accountingDatabase.getString(cursor, "tran_termsdays");
            memo = accountingDatabase.getString(cursor, "tran_memo");
            text1 = accountingDatabase.getString(cursor, "tran_text1");
            text2 = accountingDatabase.getString(cursor, "tran_text2");
            signPath = accountingDatabase.getString(cursor, "tran_signpath");
            signText = accountingDatabase.getString(cursor, "tran_signtext");
            signDate = accountingDatabase.readDate(cursor, "tran_signdate");
            signUserName = accountingDatabase.getString(cursor, "tran_signedby");
            billAdd = accountingDatabase.getString(cursor, "tran_billadd");
            shipAdd = accountingDatabase.getString(cursor, "tran_shipadd");
            shipClass = accountingDatabase.getString(cursor, "st_name");
            String tranEnName = accountingDatabase.getString(cursor, "tran_en_name");
            long tranEnId = accountingDatabase.getLong(cursor, "tran_en_id");
            // A linked entity is loaded and its address replaced with the transaction's bill-to
            // address; without a link a customer with id 0 and only the stored name is used.
            if(tranEnId > 0) {
                customer = accountingDatabase.loadEntity(tranEnId);
                customer.setAddress(billAdd);
                customer.setId(tranEnId);
            } else {
                customer = new Customer(0, tranEnName);
            }
            tax = accountingDatabase.getDouble(cursor, "tran_tax1");
            gross = accountingDatabase.getDouble(cursor, "tran_gross");
            discount = accountingDatabase.getDouble(cursor, "tran_disc");
            total = accountingDatabase.getDouble(cursor, "tran_amt");
            applyDiscountManual = accountingDatabase.getDouble(cursor, "tran_applydisc");
            applyDiscountManualPct = accountingDatabase.getDouble(cursor, "tran_applydiscpct");
            applyDiscountManualPctIs = accountingDatabase.getBoolean(cursor, "tran_applydisc_ispct");
            type = accountingDatabase.getString(cursor, "tran_type");

        }
        cursor.close();


        // Each body field becomes a model entry under its key, with newlines turned into <br/>.
        for(ReportTemplate.TemplateField tf : template.getBody()) {
            String key = tf.getKey();
            String value = tf.getValue();
            String isShow = tf.getType();
            // Convert the line breaks <br/>

            data.put(key, toHtml(value));
            // A "list" field whose value is "false" is removed again after being added, so the
            // template sees the key as absent rather than holding the text "false".
            if("list".equals(isShow)) {
                if ("false".equalsIgnoreCase(value)) {
                    data.remove(key);
                }
            }

        }
        data.put("companyname", toHtml(companyInfo.getName()));
        data.put("companyaddress", toHtml(companyInfo.getAddress()));
        data.put("companylogo", companyInfo.getLogo());
        data.put("transaction_billto", toHtml(customer.getName() + "\n" + billAdd));
        data.put("transaction_billaddress", toHtml(billAdd));
        data.put("transaction_tranid", toHtml(tranId));
        // Both dates are dereferenced here, so the row must have supplied them.
        data.put("transaction_date", AppUtils.formatMediumDate(companyInfo, tranDate.getTime()));
        data.put("transaction_duedate", AppUtils.formatMediumDate(companyInfo, tranDueDate.getTime()));
        data.put("transaction_memo", toHtml(memo));
        data.put("transaction_text1", toHtml(text1));
        data.put("transaction_text2", toHtml(text2));

        // Totals
        data.put("transaction_subtotal_amt", valueFormat.format(gross));
        // Zero tax and zero discount become empty strings, while subtotal, total, paid and balance
        // are always formatted, even when zero.
        data.put("transaction_taxtotal_amt", tax != 0 ? valueFormat.format(tax) : "");
        data.put("transaction_discounttotal_amt", discount != 0 ? valueFormat.format(discount) : "");
        data.put("transaction_total_amt", valueFormat.format(total));
        data.put("transaction_paid_amt", valueFormat.format(paymentsApplied));
        data.put("transaction_balance_amt", valueFormat.format(balanceDue));

        // Signature
        data.put("signature_agreement", toHtml(signText));
        data.put("signature_image", signPath);
        data.put("signature_by", toHtml(signUserName));
        // Stays "" when the row had no sign date; otherwise it uses the company's medium date
        // style.
        data.put("signature_date", signDate != null ? AppUtils.formatMediumDate(companyInfo, signDate.getTime()) : "");

        // The list is stored by reference, so the header and item rows added below still reach the
        // template.
        data.put("lines", lines);

        // Header
        JmteLine headerLine = new JmteLine();
        headerLine.setType("header");

        JmteCell headerCell;
        ArrayList<ReportTemplate.TemplateField> columns = template.getColumns();
        // Hidden columns are skipped; widths such as "0.25" become "25%".
        for(ReportTemplate.TemplateField tf : columns) {
            if(!tf.isShown()) {
                continue;
            }
            headerCell = new JmteCell(tf.getLabel());
            headerCell.align = tf.getAlign();
            headerCell.width = toPercent(tf.getWidth());
            headerLine.cells.add(headerCell);
        }
        lines.add(headerLine);

        // Line items
        cursor = accountingDatabase.queryLines(transactionId);

        // A null cursor yields no item rows, leaving only the header line.
        for(int i = 0; cursor != null && i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);

            long id = accountingDatabase.getLong(cursor, "_id");
            double lineGross = accountingDatabase.getDouble(cursor, "tl_grossamt");
            double lineTotal = accountingDatabase.getDouble(cursor, "tl_amount");
            String lineDescription = accountingDatabase.getString(cursor, "tl_description");
            String lineTitle = accountingDatabase.getString(cursor, "tl_title");

            double lineQty = accountingDatabase.getDouble(cursor, "tl_qty");
            double lineRate = accountingDatabase.getDouble(cursor, "tl_rate");
            double lineTax = accountingDatabase.getDouble(cursor, "tl_tax1");
            double lineDiscount = accountingDatabase.getDouble(cursor, "tl_disc");

            JmteLine dataLine = new JmteLine();
            dataLine.setType("normal");

            JmteCell dataCell;
            for(ReportTemplate.TemplateField tf : columns) {
                // The cell is built before the shown check, but it is only added for shown columns
                // whose key matches one of the cases below; a shown column with any other key gets
                // a header cell but no cell in this row.
                dataCell = new JmteCell();
                dataCell.align = tf.getAlign();
                dataCell.width = toPercent(tf.getWidth());
                String key = tf.getKey();
                if(!tf.isShown()) {
                   continue;
                }
                if("line".equals(key)) {
                    // Row numbers are one-based and follow the cursor order, so the first item
                    // shows "1".
                    dataCell.setValue(i + 1 + "");
                    dataLine.cells.add(dataCell);
                }
                if("item".equals(key)) {
                    dataCell.setValue(lineTitle);
                    dataLine.cells.add(dataCell);
                }

                if("description".equals(key)) {
                    dataCell.setValue(lineDescription);
                    dataLine.cells.add(dataCell);
                }

                if("qty".equals(key)) {
                    // Quantity uses the plain number format; every money column below uses the
                    // company currency format.
                    dataCell.setValue(amountFormat.format(lineQty));
                    dataLine.cells.add(dataCell);
                }

                if("rate".equals(key)) {
                    dataCell.setValue(valueFormat.format(lineRate));
                    dataLine.cells.add(dataCell);
                }

                if("tax".equals(key)) {
                    dataCell.setValue(valueFormat.format(lineTax));
                    dataLine.cells.add(dataCell);
                }

                if("discount".equals(key)) {
                    dataCell.setValue(valueFormat.format(lineDiscount));
                    dataLine.cells.add(dataCell);
                }

                if("gross".equals(key)) {
                    dataCell.setValue(valueFormat.format(lineGross));
                    dataLine.cells.add(dataCell);
                }

                if("total".equals(key)) {
                    dataCell.setValue(valueFormat.format(lineTotal));
                    dataLine.cells.add(dataCell);
                }
            }

            lines.add(dataLine);
        }
        if (cursor != null) {
            cursor.close();
        }

        com.floreysoft.jmte.Engine ct = new com.floreysoft.jmte.Engine();

        // JMTE substitutes the model entries, including the lines list of header and normal rows,
        // into the template's HTML.
        String result = ct.transform(template.getHtmlTemplate(), data);
        return result;
    }

    /**
     * Null becomes ""; each newline becomes a <br/> tag, so "a\nb" gives "a<br/>b".
     */
    private String toHtml(String input) {
        if(input == null) {
            return "";
        }
        return input.replaceAll("\n", "<br/>");
    }

    /**
     * Multiplies a fraction by 100 and truncates: "0.333" gives 33.3, then "33%". Blank or
     * unparsable input gives "", which leaves the cell without a width.
     */
    private String toPercent(String percentIn) {
        try {
            if(AppUtils.isNotBlank(percentIn)) {
                int returnPercent = (int) (Float.valueOf(percentIn) * 100);
                return returnPercent + "%";
            }

        }
        catch (Exception e) {
            // failure, just means invalid number format
        }
        return "";
    }

    /**
     * Asks the billing manager to cycle its selection when one is present; with no manager it does
     * nothing.
     */
    private void reportError() {
        TermsOptionMap billingManager = ((BaseApplication) activity.getApplication()).getBillingManager();
        if (billingManager != null) {
            billingManager.cycleSelection();
        }
    }

    /**
     * Signals a reply that is not a PDF. Being a non-static inner class, it needs an enclosing
     * instance, and it is only thrown and caught inside generatePdf.
     */
    public class PdfGenerationException extends Exception {
        public PdfGenerationException(String text) {
            super(text);
        }
    }
}
