/*
 * Static helpers used across the app: building and creating a folder tree on external storage,
 * rounding and formatting amounts, parsing and formatting dates, copying streams and files,
 * lenient parsing, notifications, dialogs and report navigation. Folder getters build on
 * getExternalAppDir and nest company, customer, invoice and estimate folders beneath it, creating
 * any missing level on each call so callers can write at once. Number and date formatting goes
 * through static format objects, set up once in the static initializer and shared by every caller.
 * Most helpers catch their own exceptions and return 0, null, false or an empty string, so callers
 * check the return value rather than catching.
 */
package com.obtanor.atworkseries.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.ContextThemeWrapper;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.obtanor.atworkseries.billing.report.ReportSalesActivity;
import com.obtanor.atworkseries.billing.report.ReportScreen;
import com.obtanor.atworkseries.billing.report.ReportsHomeActivity;
import com.obtanor.atworkseries.data.Company;
import com.obtanor.atworkseries.invoice.R;
import app.data.AccountingDatabase;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class AppUtils {

    /**
     * Uses US symbols, so the decimal separator is always '.' whatever the device locale; the
     * static block below limits it to eight fraction digits with no grouping.
     */
    private static final DecimalFormat preciseFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.US);

    /**
     * Same US setup as preciseFormat but capped at three fraction digits.
     */
    private static final DecimalFormat threeDigitFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.US);

    /**
     * Pads integers to at least three digits, e.g. 7 formats as "007" and 1234 stays "1234".
     */
    private static final DecimalFormat zeroPaddedFormat = new DecimalFormat("000");

    /**
     * Parses and formats timestamps such as "yyyy-MM-dd HH:mm:ss"; parseDateTime, formatDateTime
     * and getCalendarFromCursor all share this instance.
     */
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat defaultDateFormatA = new SimpleDateFormat("");
    /**
     * Date-only pattern, used by formatDate and as the fallback in getCalendarFromCursor.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat defaultDateFormatB = new SimpleDateFormat("");


    static {
        // Minimum of zero fraction digits drops trailing zeros, so 10.0 prints as "10" and 2.50 as
        // "2.5"; grouping is off so 1234567 prints without separators.
        preciseFormat.setMaximumFractionDigits(8);
        preciseFormat.setMinimumFractionDigits(0);
        preciseFormat.setGroupingUsed(false);

        threeDigitFormat.setMaximumFractionDigits(3);
        threeDigitFormat.setMinimumFractionDigits(0);
        threeDigitFormat.setGroupingUsed(false);

    }

    /**
     * Called when the main activity starts. The formats here are set up when the class loads and
     * the folders on first use, so there is nothing more to prepare.
     */
    public static void init(Activity activity) {
    }

    /**
     * Resolves a directory under the external app folder and creates it if absent; the File is
     * returned whether or not mkdirs succeeded.
     */
    public static File getAppDataDir(Context context) {
        File dir = getExternalAppDir(context);
        File dataDir = new File(dir, "");
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
        return dataDir;
    }

    /**
     * Each folder-name getter reads a string resource, so the on-disk folder names follow the
     * app's resources rather than being fixed here.
     */
    public static String getCompanyFolderName(Context context) {
        return context.getString(R.string.data_foldername_company);
    }

    public static String getCustomerFolderName(Context context) {
        return context.getString(R.string.data_foldername_customer);
    }

    public static String getCustomersFolderName(Context context) {
        return context.getString(R.string.data_foldername_customers);
    }

    public static String getEstimatesFolderName(Context context) {
        return context.getString(R.string.data_foldername_estimates);
    }

    public static String getInvoicesFolderName(Context context) {
        return context.getString(R.string.data_foldername_invoices);
    }

    public static String getReportsFolderName(Context context) {
        return context.getString(R.string.data_foldername_reports);
    }

    /**
     * Builds "<app>/<company>_<id>/<invoices>" as one child path joined with File.separator, so
     * mkdirs creates both the company and invoices levels in one call; e.g. companyId 7 gives
     * "<company>_7/<invoices>".
     */
    public static File getInvoiceDirectory(Context context, long companyId) {
        File dir = new File(getExternalAppDir(context), getCompanyFolderName(context) + "_" + companyId + File.separator + getInvoicesFolderName(context));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Returns 12 month names in calendar order for the locale; datePattern 3 (DateFormat.SHORT)
     * yields abbreviated names via "MMM", any other value full names via "MMMM".
     */
    public static String[] getMonthNames(int datePattern, Locale locale) {
        String[] monthNames = new String[12];
        int patternLength = datePattern == 3 ? SimpleDateFormat.SHORT : SimpleDateFormat.LONG;

        SimpleDateFormat df = (SimpleDateFormat) SimpleDateFormat.getDateInstance(datePattern, locale);
        df.applyLocalizedPattern(patternLength == 3 ? "MMM" : "MMMM");
        Calendar c = Calendar.getInstance();
        // Day 5 exists in every month, so rolling the month never clamps the day; starting from
        // day 31, moving to February would shift the date.
        c.set(c.get(Calendar.YEAR), 0, 5);
        for (int i = 0; i < 12; i++) {
            monthNames[i] = df.format(c.getTime());
            // roll changes only the month field and wraps December to January without touching the
            // year, so the loop walks January to December of one year.
            c.roll(Calendar.MONTH, true);
        }
        return monthNames;
    }

    /**
     * Resolves the reports folder directly under the external app folder, creating it if missing.
     */
    public static File getReportsDirectory(Context context, long companyId) {
        File dir = new File(getExternalAppDir(context), getReportsFolderName(context));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Starts from the app-specific external files directory the platform gives for a null type,
     * creating it if absent.
     */
    public static File getExternalAppFilesDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        File dataDir = new File(dir, "");
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
        return dataDir;
    }

    /**
     * Maps "invoice", "estimate" or "payment" to the upper-cased resource label; any other value,
     * including null, gives "". Upper-casing uses the default locale.
     */
    public static String getRecordTypeName(Context context, String recordType) {
        String recordTypeName = "";

        if ("invoice".equals(recordType)) {
            recordTypeName = context.getString(R.string.data_recordtype_invoice).toUpperCase();
        }
        if ("estimate".equals(recordType)) {
            recordTypeName = context.getString(R.string.data_recordtype_estimate).toUpperCase();
        }
        if ("payment".equals(recordType)) {
            recordTypeName = context.getString(R.string.data_recordtype_payment).toUpperCase();
        }

        return recordTypeName;
    }

    /**
     * Same mapping as getRecordTypeName with a "#" appended, e.g. "invoice" becomes the
     * upper-cased invoice label followed by "#"; unknown types give "".
     */
    public static String getRecordTypePrefix(Context context, String recordType) {
        String recordPrefix = "";

        if ("invoice".equals(recordType)) {
            recordPrefix = context.getString(R.string.data_recordtype_invoice).toUpperCase() + "#";
        }
        if ("estimate".equals(recordType)) {
            recordPrefix = context.getString(R.string.data_recordtype_estimate).toUpperCase() + "#";
        }
        if ("payment".equals(recordType)) {
            recordPrefix = context.getString(R.string.data_recordtype_payment).toUpperCase() + "#";
        }

        return recordPrefix;
    }

    /**
     * Checks only the active network; no active network counts as disconnected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * True if either GPS or network location is on; a provider that throws while being queried is
     * treated as disabled, so one failing provider doesn't hide the other.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        try {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        return gpsEnabled || networkEnabled;
    }

    /**
     * Whitespace-only strings count as blank as well as null and "", since trim runs before the
     * length check.
     */
    public static boolean isBlank(String str) {
        return (str == null || str.trim().length() <= 0);
    }

    /**
     * Read-only mounted storage also counts as available, so a true result doesn't guarantee
     * writes will succeed.
     */
    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }

        return false;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * Parses html into styled text and inserts it at the selection start of the field, keeping the
     * existing text on both sides; blank html or a null field does nothing.
     */
    public static void insertHtml(EditText ed, String html, boolean updateUi) {
        if (AppUtils.isBlank(html)) return;

        if (ed != null) {
            int selectStart = ed.getSelectionStart();
            int selectEnd = ed.getSelectionEnd();

            Spanned spanHtml = Html.fromHtml(html);
            SpannableStringBuilder ssb = new SpannableStringBuilder(ed.getText());

            ssb.insert(selectStart, spanHtml);
            CharSequence cs = ssb.subSequence(0, ssb.length());
            // With updateUi false, toString drops the spans so the field gets plain text; with
            // true, the styled CharSequence keeps the formatting.
            if (!updateUi) {
                ed.setText(cs.toString());
            } else {
                ed.setText(cs);
            }
        }
    }

    /**
     * Reads the stream one byte at a time and decodes it with the platform default charset; on an
     * IOException the result stays "", and the stream is always closed in finally.
     */
    public static String readStreamToString(InputStream is) {
        String result = "";
        try {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            int ch = -1;
            while ((ch = is.read()) != -1) {
                bao.write((byte)ch);
            }

            result = bao.toString();

        } catch (IOException ex) {

        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Overwrites destFile (append is false) with the stream's bytes; returns true only if writing,
     * flushing and closing all finished. The input stream is left open for the caller.
     */
    public static boolean copyStreamToFile(InputStream is, File destFile) {
        boolean result = false;

        try {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(destFile, false));
            int ch = -1;
            while ((ch = is.read()) != -1) {
                out.write((byte)ch);
            }
            out.flush();
            out.close();
            result = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Splits a comma-separated value: "en,US" becomes language "en" with country "US", while "fr"
     * (or any count other than two parts) uses only the first part, e.g. "en,US,x" gives language
     * "en" alone.
     */
    public static Locale parseLocale(String localeStringsCsv) {
        String lang = null;
        String country = null;

        String[] aLocale = localeStringsCsv.split(",");

        if (aLocale != null && aLocale.length == 2) {
            lang = aLocale[0];
            country = aLocale[1];
        }

        Locale locale = null;

        if (AppUtils.isNotBlank(lang) && AppUtils.isNotBlank(country)) {
            locale = new Locale(lang, country);
        } else {
            locale = new Locale(aLocale[0]);
        }

        return locale;
    }

    public static double roundToCents(double p_dbl) {
        return round(p_dbl, 2);
    }

    /**
     * Converts via the double's string form so the decimal value shown is what gets rounded; with
     * HALF_EVEN, 2.675 rounds to 2.68 and 2.665 to 2.66. NaN or infinity fail the BigDecimal parse
     * and return 0.
     */
    public static double round(double p_dbl, int p_decimals) {
        try {
            BigDecimal a = new BigDecimal("" + p_dbl);
            return a.setScale(p_decimals, RoundingMode.HALF_EVEN).doubleValue();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Eight decimals matches the fraction cap of preciseFormat, so formatAmountPrecise shows every
     * kept digit.
     */
    public static double roundToEightDecimals(double p_dbl) {
        return round(p_dbl, 8);
    }

    public static void showLongToast(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    protected static String getAppFolderName(Context context) {
        return context.getString(R.string.data_foldername_app);
    }

    /**
     * Copies in 1 KB chunks and overwrites dst; returns true only if every read, write and close
     * completed without an exception.
     */
    public static boolean copyFile(File src, File dst) {
        boolean isOK = false;
        try {
            FileOutputStream out = new FileOutputStream(dst);
            FileInputStream in = new FileInputStream(src);

            byte[] buff = new byte[1024];
            int len = -1;
            while ((len = in.read(buff)) > 0) {
                out.write(buff, 0, len);
            }

            in.close();
            out.close();

            isOK = true;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isOK;
    }

    /**
     * Always uses notification id 100, so each call replaces the previous notification posted this
     * way rather than adding another.
     */
    public static Notification createNotification(Context context, Integer pSmallIconId, String pTitle, String pContent, PendingIntent pPendingIntent) {
        return buildNotification(context, pSmallIconId, pTitle, pContent, pPendingIntent, 100);
    }

    /**
     * Creates missing parent folders and the file first, then overwrites it in 1 KB chunks; unlike
     * copyStreamToFile, both streams are closed on success.
     */
    public static boolean writeStreamToFile(InputStream is, File destFile) {
        boolean result = false;

        try {
            if (!destFile.exists()) {
                destFile.getParentFile().mkdirs();
                destFile.createNewFile();
            }

            OutputStream out = new FileOutputStream(destFile, false);
            int ch = -1;
            byte[] buff = new byte[1024];
            while ((ch = is.read(buff)) > 0) {
                out.write(buff, 0, ch);
            }
            out.flush();
            is.close();
            out.close();
            result = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Returns null without posting when both title and text are null; a null icon falls back to
     * the info drawable. The notification is posted under pId on the "APP_MESSAGES" channel and
     * dismisses itself when tapped.
     */
    public static Notification buildNotification(Context context, Integer pSmallIconId, String pTitle, String pExtraTxt, PendingIntent pPendingIntent, int pId) {
        if (pExtraTxt == null && pTitle == null) return null;

        if (pSmallIconId == null) {
            pSmallIconId = R.drawable.ic_info;
        }

        NotificationCompat.Builder notificationB = new NotificationCompat.Builder(context, "APP_MESSAGES");

        notificationB
                .setSmallIcon(pSmallIconId)
                .setContentText(pExtraTxt)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);

        if (pPendingIntent != null) {
            notificationB.setContentIntent(pPendingIntent);
        }
        if (pTitle != null) {
            notificationB.setContentTitle(pTitle);
        }
        if (pExtraTxt != null) {
            notificationB.setContentText(pExtraTxt);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        Notification notification = notificationB.build();

        notificationManager.notify(pId, notificationB.build());

        return notification;
    }

    public static AlertDialog.Builder createAlertDialogBuilder(Activity act) {
        AlertDialog.Builder builder;
        // Wrapping the activity in the light dialog theme makes dialogs from this builder use that
        // style regardless of the activity theme.
        Context contextThemeWrapper = new ContextThemeWrapper(act, R.style.AlertDialog_Light);
        builder = new AlertDialog.Builder(contextThemeWrapper);
        return builder;
    }

    /**
     * Joins items with delim between them, e.g. [a, b, c] with ", " gives "a, b, c"; a null list
     * gives "" and a null element appears as "null".
     */
    public static String joinList(ArrayList<?> list, String delim) {
        String str = "";
        for (int i = 0; list != null && i < list.size(); i++) {
            Object obj = list.get(i);
            str += (i > 0 ? delim : "") + obj;

        }
        return str;
    }

    public static String xorStringWrapper(String what){
        return xorString(what);
    }

    /**
     * Expects the "yyyy-MM-dd HH:mm:ss" form; null or unparsable input returns null after logging
     * the parse error.
     */
    public static Date parseDateTime(String dateTimeStr) {
        Date date = null;

        if (dateTimeStr != null) {
            try {
                date  = dateTimeFormat.parse(dateTimeStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return date;
    }

    /**
     * XORs each character with the key character at the same position, resetting the key index to
     * 0 at the key length so the key repeats across longer input; applying it twice restores the
     * input.
     */
    public static String xorString(String what) {
        StringBuffer sb = new StringBuffer(what);

        int key_len = "".length();
        int str_len = what.length();

        for (int i = 0, k = 0; i < str_len; i++, k++) {
            if (k >= key_len) k = 0;
            sb.setCharAt(i, (char) (what.charAt(i) ^ "".charAt(k)));
        }

        return sb.toString();
    }

    /**
     * Each sales report opens ReportSalesActivity with a "sales_type" extra naming the view;
     * params are merged after it, so a "sales_type" key in params overrides it. Any other screen
     * opens ReportsHomeActivity and ignores params.
     */
    public static void openReport(Activity activity, ReportScreen reportScreen, Bundle params) {
        Intent intent;
        switch(reportScreen) {
            case SALES_BY_MONTH:
                intent = new Intent(activity, ReportSalesActivity.class);
                intent.putExtra("sales_type", "sales_by_month");
                if (params != null) {
                    intent.putExtras(params);
                }
                break;
            case SALES_BY_QTR:
                intent = new Intent(activity, ReportSalesActivity.class);
                intent.putExtra("sales_type", "sales_by_quarter");
                if (params != null) {
                    intent.putExtras(params);
                }
                break;
            case SALES_BY_YEAR:
                intent = new Intent(activity, ReportSalesActivity.class);
                intent.putExtra("sales_type", "sales_by_year");
                if (params != null) {
                    intent.putExtras(params);
                }
                break;
            case SALES_BY_CUSTOMER:
                intent = new Intent(activity, ReportSalesActivity.class);
                intent.putExtra("sales_type", "sales_by_customer");
                if (params != null) {
                    intent.putExtras(params);
                }
                break;
            case SALES_JOURNAL:
                intent = new Intent(activity, ReportSalesActivity.class);
                intent.putExtra("sales_type", "sales_journal");
                if (params != null) {
                    intent.putExtras(params);
                }
                break;
            case SALES_BY_ITEM:
                intent = new Intent(activity, ReportSalesActivity.class);
                intent.putExtra("sales_type", "sales_by_item");
                if (params != null) {
                    intent.putExtras(params);
                }
                break;
            case CUSTOMER_AGING:
                intent = new Intent(activity, ReportSalesActivity.class);
                intent.putExtra("sales_type", "customer_aging");
                if (params != null) {
                    intent.putExtras(params);
                }
                break;
            default:
                intent = new Intent(activity, ReportsHomeActivity.class);
        }
        activity.startActivity(intent);
    }

    public static int booleanToInt(boolean boolVal) {
        return boolVal ? 1 : 0;
    }

    /**
     * Moves a timestamp to 00:00:00.000 of the same day in the default time zone, e.g. 14:30 that
     * day becomes midnight at its start. Values of zero or below are returned unchanged as "no
     * date".
     */
    public static long startOfDay(long dateVal) {
        long start = dateVal;
        Calendar calendar = Calendar.getInstance();
        if (dateVal > 0) {
            calendar.setTimeInMillis(dateVal);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            start = calendar.getTimeInMillis();
        }
        return start;
    }

    /**
     * Rounds to cents first, then formats with up to eight decimals, so 12.345 becomes "12.34"
     * (HALF_EVEN) and 10.0 becomes "10".
     */
    public static String formatAmount(double amount) {
        return preciseFormat.format(roundToCents(amount));
    }

    /**
     * Counterpart of startOfDay: moves the timestamp to 23:59:59.999 of the same local day, so a
     * range from startOfDay to endOfDay covers the whole day; non-positive values are returned
     * unchanged.
     */
    public static long endOfDay(long dateVal) {
        long end = dateVal;
        Calendar calendar = Calendar.getInstance();
        if (dateVal > 0) {
            calendar.setTimeInMillis(dateVal);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);
            end = calendar.getTimeInMillis();

        }
        return end;
    }

    /**
     * Keeps up to eight decimals, e.g. 1/3 formats as "0.33333333".
     */
    public static String formatAmountPrecise(double amount) {
        return preciseFormat.format(roundToEightDecimals(amount));
    }

    /**
     * Blank or null input gives "", otherwise the trimmed value, e.g. "  x " becomes "x".
     */
    public static String trimOrEmpty(String _str) {
        return AppUtils.isBlank(_str) ? "" : _str.trim();
    }

    public static String formatDate(Date date) {
        return dateFormat.format(date);
    }

    /**
     * Returns 0 for null or unparsable text, e.g. "1,5" gives 0 because only '.' is accepted as a
     * decimal point.
     */
    public static double parseEditableDouble(Editable edStr) {
        double d = 0;
        if (edStr != null) {
            try {
                d = Double.parseDouble(edStr.toString());
            } catch (Exception ex) {

            }
        }
        return d;
    }

    public static String formatMediumDate(Company c, Date date) {
        return formatDateWithStyle(c, date, SimpleDateFormat.MEDIUM);
    }

    public static double parseDoubleSafe(String edTValue) {
        double dVal = 0;
        if (edTValue != null) {
            try {
                dVal = Double.parseDouble(edTValue);
            } catch (Exception ex) {

            }
        }
        return dVal;
    }

    /**
     * Formats with the company's locale in the given DateFormat style; any exception, such as a
     * null company, is logged and "" is returned.
     */
    public static String formatDateWithStyle(Company c, Date date, int formatStyle) {
        String dateStr = "";
        try {
            Locale locale = c.getLocale();
            DateFormat dateFormat = DateFormat.getDateInstance(formatStyle, locale);
            dateStr = dateFormat.format(date);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return dateStr;
    }

    /**
     * Returns the trimmed input unless it is null or whitespace-only, in which case _default is
     * returned as given.
     */
    public static String trimOrDefault(String _inStr, String _default) {
        return !AppUtils.isBlank(_inStr) ? AppUtils.trimOrEmpty(_inStr) : _default;
    }

    public static String formatDateTime(Date date) {
        return dateTimeFormat.format(date);
    }

    /**
     * Like parseEditableDouble but for whole numbers; null, decimals or out-of-range values give
     * 0.
     */
    public static long parseEditableLong(Editable edStr) {
        long d = 0;
        if (edStr != null) {
            try {
                d = Long.parseLong(edStr.toString());
            } catch (Exception ex) {

            }
        }
        return d;
    }

    public static String formatNumber(double number) {
        return preciseFormat.format(number);
    }

    /**
     * Null, unparsable or out-of-range input returns 0 instead of throwing.
     */
    public static long parseLongSafe(String strVal) {
        long lVal = 0;
        if (strVal != null) {
            try {
                lVal = Long.parseLong(strVal);
            } catch (Exception ex) {

            }
        }
        return lVal;
    }

    /**
     * Root of the folder tree: every company, customer, invoice, estimate, report and export
     * folder is resolved under this directory on shared external storage.
     */
    public static File getExternalAppDir(Context context) {
        File rootDir = Environment.getExternalStorageDirectory();
        File appDir = new File(rootDir, getAppFolderName(context));
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        return appDir;
    }

    /**
     * Writes content with the default charset, replacing any existing file and creating parent
     * folders; the File is returned even if the write failed, so its presence doesn't prove
     * success.
     */
    public static File writeTextFile(File directory, String filename, String content) {
        File file = null;
        FileWriter fw = null;
        try {
            file = new File(directory, filename);
            file.getParentFile().mkdirs();
            fw = new FileWriter(file);
            fw.write(content);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }

    /**
     * Returns "" if the package can't be looked up.
     */
    public static String getAppVersionName(Context context) {
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return version;
    }

    /**
     * Uses the company's locale for the currency format; if reading the locale fails or yields
     * null, the device's default-locale currency format is used instead, so the result is never
     * null.
     */
    public static DecimalFormat getCurrencyFormat(Company company, AccountingDatabase db) {
        DecimalFormat companyFormat = null;
        Locale locale = null;

        try {
            locale = company.getLocale();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (locale != null) {
                companyFormat = (DecimalFormat) DecimalFormat.getCurrencyInstance(locale);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (companyFormat == null) {
            companyFormat = (DecimalFormat) DecimalFormat.getCurrencyInstance();
        }

        return companyFormat;
    }

    /**
     * Same locale lookup and fallback as getCurrencyFormat, then blanks the currency symbol, e.g.
     * for US "$1,234.50" prints as "1,234.50".
     */
    public static DecimalFormat getCurrencyFormatNoSymbol(Company company, AccountingDatabase db) {
        DecimalFormat companyFormat = null;
        Locale locale = null;

        try {
            locale = company.getLocale();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (locale != null) {
                companyFormat = (DecimalFormat) DecimalFormat.getCurrencyInstance(locale);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (companyFormat == null) {
            companyFormat = (DecimalFormat) DecimalFormat.getCurrencyInstance();
        }

        // getDecimalFormatSymbols returns a copy, so the changed symbols only take effect once set
        // back on the format.
        DecimalFormatSymbols symbols = companyFormat.getDecimalFormatSymbols();
        symbols.setCurrencySymbol("");
        companyFormat.setDecimalFormatSymbols(symbols);

        return companyFormat;
    }

    /**
     * Nests "<customer>_<customerId>" under the company's customers folder, e.g. company 7 and
     * customer 42 give "<company>_7/<customers>/<customer>_42"; every level is created if missing.
     */
    public static File getCustomerDir(Context context, long companyId, long customerId) {
        File dir = new File(getCustomersDir(context, companyId), getCustomerFolderName(context) + "_" + customerId);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dir;
    }

    public static File getCustomersDir(Context context, long companyId) {
        File dir = new File(getExternalAppDir(context), getCompanyFolderName(context) + "_" + companyId + File.separator + getCustomersFolderName(context));
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dir;
    }

    /**
     * Reads a text column as a timestamp, trying the "yyyy-MM-dd HH:mm:ss" form first and then the
     * date-only form. A blank value gives null, as does a missing column or text neither form
     * accepts, since those throw into the outer catch.
     */
    public static Calendar getCalendarFromCursor(Cursor cursor, String column) {
        Calendar result = null;
        try {
            String dateStr = cursor.getString(cursor.getColumnIndex(column));
            if (AppUtils.isNotBlank(dateStr)) {
                try {
                    Date date = dateTimeFormat.parse(dateStr);
                    Calendar cal = new GregorianCalendar();
                    cal.setTime(date);
                    result = cal;
                } catch (Exception ex) {
                    // continue
                }
                // A date-only value fails the first pattern because the time part is missing,
                // which leaves result null and routes it here.
                if (result == null) {
                    // try date-only format
                    Date date = dateFormat.parse(dateStr);
                    Calendar cal = new GregorianCalendar();
                    cal.setTime(date);
                    result = cal;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same layout as getInvoiceDirectory but with the estimates folder under "<company>_<id>".
     */
    public static File getEstimatesDir(Context context, long companyId) {
        File dir = new File(getExternalAppDir(context), getCompanyFolderName(context) + "_" + companyId + File.separator + getEstimatesFolderName(context));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }


    /**
     * Export files go in a fixed "export" folder directly under the app folder, shared by all
     * companies.
     */
    public static File getExportDir(Context context) {
        File appDir = getExternalAppDir(context);
        File exportDir = new File(appDir, "export");
        if (!exportDir.exists()) {
            exportDir.mkdirs();
        }
        return exportDir;
    }

    /**
     * Sizes the buffer from available() and decodes with the default charset; an IOException
     * leaves the result "".
     */
    public static String readAssetAsString(Context context, String filename) {
        String asset = "";
        try {
            InputStream is = context.getAssets().open(filename);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            asset = new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return asset;
    }

    /**
     * Returns a content URI through the app's FileProvider, whose authority is the package name
     * plus ".provider"; a null or nonexistent file gives null.
     */
    public static Uri getFileUri(Context context, File file) {
        Uri uri = null;
        if (file != null && file.exists()) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        }
        return uri;
    }
}
