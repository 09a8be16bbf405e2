/*
 * Base dialog for the export and edit dialogs. onCreate loads the database singleton, the current
 * company, the default preferences and two currency formats into protected fields, and subclasses
 * read them later, for example when an export button is pressed. It also provides alert dialogs, a
 * check of three stored preference values, and a background Dropbox upload whose result appears as
 * a system notification. The fields are filled only in onCreate, so subclass code that uses them
 * must run after that lifecycle step.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2Base;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.UploadErrorException;
import com.dropbox.core.v2.files.WriteMode;

import app.data.AccountingDatabase;

import com.obtanor.atworkseries.data.Company;
import com.obtanor.atworkseries.invoice.BaseApplication;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;

import de.mrapp.android.dialog.MaterialDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;

public class BaseFragment extends androidx.fragment.app.DialogFragment {

    /**
     * Both formats are derived from the current company. numberFormat includes the currency symbol
     * and priceFormat leaves it out.
     */
    protected DecimalFormat numberFormat;
    protected DecimalFormat priceFormat;
    protected AccountingDatabase database;
    protected Company dataStore;
    protected Context context;

    protected SharedPreferences preferences;

    public BaseFragment() {
    }

    /**
     * Upload results are posted as a notification with the Dropbox icon rather than a toast, so
     * they don't depend on the dialog still being shown.
     */
    private void showMessage(String msg) {
        AppUtils.createNotification(context,
                R.drawable.ic_stat_dropbox,
                null,
                msg,
                null);
    }

    /**
     * Passing a null activity is allowed here because returnWithResult is false, so the OK handler
     * never touches it.
     */
    public void showAlert(String msg) {
        showAlertDialog(null, msg, false);
    }

    /**
     * Returns true when any of the three stored values equals the expected key. A key with no
     * stored value falls back to the default key before the comparison. For example, if only the
     * second key holds the expected value, match2 alone makes the result true.
     */
    public boolean isDefaultSetting(Activity activity) {

        boolean match1 = (preferences.getString(BaseApplication.getFirstKey(), BaseApplication.getDefaultKey())).equals(BaseApplication.getExpectedKey());
        boolean match2 = (preferences.getString(BaseApplication.getSecondKey(), BaseApplication.getDefaultKey())).equals(BaseApplication.getExpectedKey());
        boolean match3 = (preferences.getString(BaseApplication.getThirdKey(), BaseApplication.getDefaultKey())).equals(BaseApplication.getExpectedKey());

        if (match1 || match2 || match3) {
            return true;
        }

        return false;
    }

    /**
     * AsyncTask order: onPreExecute shows a toast on the UI thread, doInBackground sends the file,
     * and onPostExecute posts msg on success or a nothing-uploaded notice when the result is null.
     */
    protected void uploadToDropbox(File file, final String msg) {
        new AsyncTask<Void, Void, FileMetadata>() {

            @Override
            protected FileMetadata doInBackground(Void... params) {
                try {
                    final String remotePath = "/csv/" + file.getName();

                    // The client can be null. In that case the upload is skipped and the method
                    // falls through to return null.
                    DbxClientV2Base dropboxClient = ((BaseApplication) BaseFragment.this.getActivity().getApplication()).getDropboxClient();

                    // Without a client nothing is sent.
                    if (null != dropboxClient) {
                        // try-with-resources closes the stream whether the upload succeeds or
                        // throws.
                        try (FileInputStream in = new FileInputStream(file)) {
                            // OVERWRITE replaces a file already at the same remote path instead of
                            // failing with a conflict.
                            return dropboxClient.files().uploadBuilder(remotePath).withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
                        }
                    }
                } catch (UploadErrorException e) {
                    e.printStackTrace();
                } catch (DbxException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Every caught failure ends here, as does a missing client, so null covers every
                // unsuccessful case.
                return null;
            }

            @Override
            protected void onPreExecute() {
                Toast.makeText(context, context.getString(R.string.msg_export_in_progress), Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onPostExecute(FileMetadata result) {

                try {

                    // A failed or skipped upload is reported as nothing uploaded.
                    if (result != null) showMessage(msg);
                    else showMessage(context.getString(R.string.msg_nothing_was_uploaded_));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // context is the hosting activity. The upload task later uses it for its toast and
        // notifications.
        this.context = getActivity();

        database = AccountingDatabase.getInstance();

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Subclasses pass dataStore to the export calls, so the company current at creation time
        // decides what gets exported.
        dataStore = database.getCurrentCompany();
        numberFormat = AppUtils.getCurrencyFormat(dataStore, database);
        priceFormat = AppUtils.getCurrencyFormatNoSymbol(dataStore, database);
    }

    /**
     * @param returnWithResult true if the activity should be finished when the alert is confirmed
     */
    public void showAlertDialog(final Activity activity, String message, final boolean returnWithResult) {
        // When returnWithResult is true, activity must be non-null, because confirming the dialog
        // calls finish on it.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (returnWithResult) {
                    activity.finish();
                }
            }
        };
        // The dialog is built from getActivity rather than the activity argument, so it still
        // works when that argument is null.
        Dialog dialog = new MaterialDialog.Builder(getActivity())
                .setTitle(R.string.confirm_dialog_title_alert)
                .setMessage(message)
                .setPositiveButton(R.string.title_ok, listener)
                .create();
        dialog.show();
    }
}
