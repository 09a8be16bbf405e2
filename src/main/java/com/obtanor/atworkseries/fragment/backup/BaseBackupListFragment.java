/*
 * Shows a remote Dropbox backup folder as a list, and runs backing up, restoring and deleting
 * files in it through the Dropbox client held by the application. Each remote step runs in an
 * AsyncTask. The background half talks to Dropbox, and uploads and deletes then reload the folder
 * through loadBackups. The UI half passes the list to BackupAdapter, which keeps only file
 * entries. Subclasses supply the folder path, the row layout, the file to upload, the name and
 * overwrite settings, and hooks for a downloaded file and a finished restore. Every task writes to
 * views and the adapter made in onCreateView, so that must run first; onViewCreated starts the
 * first load.
 */
package com.obtanor.atworkseries.fragment.backup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2Base;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import com.obtanor.atworkseries.fragment.BaseFragment;
import com.obtanor.atworkseries.invoice.BaseApplication;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.services.backup.BackupPrefs;
import com.obtanor.atworkseries.services.backup.BackupService;
import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.utils.IntentNavigator;

import de.mrapp.android.dialog.MaterialDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class BaseBackupListFragment extends BaseFragment {
    /**
     * Request code used whenever the Dropbox setup screen is opened; onActivityResult reloads the
     * list when this code comes back.
     */
    private static final Integer REQUEST_CODE_SETTINGS= 1;

    /**
     * Remote folder path, empty until a subclass sets it. It is both the listing path and the
     * prefix of upload paths, e.g. "/db" plus "/" plus the file name.
     */
    protected String backupDirectory ="";
    /**
     * Row layout inflated by the adapter for every row; a subclass has to set it before any row is
     * drawn.
     */
    protected int layoutResId;
    private BackupAdapter adapter;
    private ListView listView;
    private View progressView;
    private View emptyView;
    private TextView deviceNameView;


    /** Lists the remote backups, newest first; creates the remote folder when it does not exist yet. */
    public static List<Metadata> loadBackups(Context context, SharedPreferences prefs, String backupDirectory,
                                      boolean context_required, boolean useCached){
        // Starts empty, so every failure path returns an empty list, never null: not linked,
        // offline, no client, or any exception.
        List<Metadata> dropboxNames = new ArrayList<Metadata>();
        // Linked means a saved token exists in these preferences.
        boolean isLinked = DropboxSetupFragment.getSavedToken(prefs) != null;
        if (isLinked && AppUtils.isNetworkConnected(context)) {
            DbxClientV2Base dropboxClient = ((BaseApplication)context.getApplicationContext()).getDropboxClient();
            if (dropboxClient!=null){
                try {
                    ListFolderResult entry = null;
                    try {
                        // Throws ListFolderErrorException for a missing path, which is caught just
                        // below and turned into a null result.
                        entry = dropboxClient.files().listFolder(backupDirectory);
                    } catch (ListFolderErrorException e) {
                        // A folder that does not exist yet is created below; other errors go on.
                        if (!e.errorValue.isPath() || !e.errorValue.getPathValue().isNotFound()) {
                            // The rethrown error reaches the outer catch, so the caller gets an
                            // empty list.
                            throw e;
                        }
                    }
                    // A missing folder takes the branch that creates it, and the returned list
                    // stays empty.
                    if (entry == null) {
                        dropboxClient.files().createFolder(backupDirectory);
                    }
                    else {
                        // The copy is reversed in place, so the result's own list is not touched;
                        // entries [a, b, c] come back as [c, b, a].
                        List<Metadata> entries = new ArrayList<Metadata>(entry.getEntries());
                        Collections.reverse(entries);
                        dropboxNames = entries;
                    }
                } catch (Exception e) {
                    // Failures, including a failed createFolder, are only logged; dropboxNames is
                    // assigned last, so it is still empty here.
                    e.printStackTrace();
                }
            }
        }
        return dropboxNames;
    }

    /**
     * Shows the spinner and hides the list and empty view while loading, then shows the list. When
     * offline it only shows an alert and leaves the views unchanged.
     */
    private void loadBackupList(){
        if (AppUtils.isNetworkConnected(getActivity())){
            AsyncTask<Void, Void, List<Metadata>> loadTask = new AsyncTask<Void, Void, List<Metadata>>() {
                @Override
                protected void onPreExecute() {
                    progressView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                @Override
                protected List<Metadata> doInBackground(Void... params) {
                    // preferences is inherited from BaseFragment; the call runs off the UI thread.
                    return loadBackups(getActivity(), preferences, backupDirectory, true, false);
                }

                @Override
                protected void onPostExecute(List<Metadata> result) {
                    // The list is made visible even when empty. setItems notifies the adapter, and
                    // the ListView then swaps in emptyView, set in onCreateView, when no file
                    // entries are left.
                    listView.setVisibility(View.VISIBLE);
                    if (result!=null) {
                        adapter.setItems(result);
                    }
                    progressView.setVisibility(View.GONE);
                }
            };
            loadTask.execute();
        }
        else{
            showAlert(getString(R.string.msg_internet_connection_is_required));
        }
    }

    /**
     * When isDropboxLinked reports false, the setup screen opens instead; coming back from it reloads via
     * onActivityResult.
     */
    private void checkAndRefresh(){
        if (!isDropboxLinked(getActivity())){
            IntentNavigator.openDropboxSetup(getActivity(), REQUEST_CODE_SETTINGS);
        }
        else{
            loadBackupList();
        }
    }

    /**
     * Runs from onResume, so the toggle shows the stored flag each time the fragment comes back.
     * It stays disabled while not linked.
     */
    private void setupAutoBackupToggle(){
        final Context context = getActivity();
        ToggleButton btnAutoBackup = (ToggleButton)getView().findViewById(R.id.btn_auto_backup);
        btnAutoBackup.setChecked(BackupPrefs.isAutoBackupEnabled(context));
        btnAutoBackup.setEnabled(BackupPrefs.isLinked(context));
        btnAutoBackup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the toggle off only stores the flag; turning it on also starts the
                // auto-backup service.
                BackupPrefs.setAutoBackupEnabled(getActivity(), isChecked);
                if (isChecked){
                    BackupService.startAutoBackup(context);
                }
            }
        });
    }

    /**
     * Blank names are replaced by a placeholder string for display only; the stored name stays
     * blank.
     */
    private String displayName(String name) {
        if (AppUtils.isBlank(name)) {
            name = getString(R.string.title_file_name_here_);
        }
        return name;
    }

    protected void downloadBackup(final FileMetadata entry){
        /** Downloads the backup to a temporary file, hands it to onBackupDownloaded and deletes it afterwards. */
        AsyncTask<Void, Void, Boolean> backupTask = new AsyncTask<Void, Void, Boolean>() {
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(getActivity(), null,
                        getActivity().getString(R.string.msg_please_wait_), true, false);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                File file = null;
                try {
                    // Fixed name in the app's external files directory, so each download writes
                    // over the previous one. The finally block deletes it.
                    file = new File(AppUtils.getExternalAppFilesDir(getActivity()), "dbx_d_mf");
                    FileOutputStream ostream = new FileOutputStream(file);
                    DbxClientV2Base dropboxClient = ((BaseApplication)getActivity()
                            .getApplication()).getDropboxClient();
                    // Without a client nothing is downloaded, so there is nothing to restore.
                    if (dropboxClient == null) {
                        return false;
                    }
                    // Fetches by lower-cased path and the listed revision, so exactly the shown
                    // version is downloaded.
                    dropboxClient.files().download(entry.getPathLower(), entry.getRev()).download(ostream);
                    // The hook runs on the background thread before the file is deleted, so a
                    // subclass must finish reading it inside this call.
                    onBackupDownloaded(file);
                    // True only when both the download and the hook complete without an exception.
                    return true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (DownloadErrorException e) {
                    e.printStackTrace();
                } catch (DbxException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // finally also runs after each return above, so the temporary file is removed
                    // on every path, including the missing-client path.
                    if (file!=null) {
                        try {
                            file.delete();
                        } catch (Exception ex) {
                            // ignore
                        }
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                try {
                    // Any exception from dismiss is swallowed so the result is still handled.
                    progressDialog.dismiss();
                } catch (Exception ex) {
                    //ignore
                }
                // Only success calls onRestoreFinished; a failure just closes the dialog without a
                // message.
                if (result) {
                    onRestoreFinished(result);
                }
            }
        };
        backupTask.execute();
    }

    protected void createBackup() {
        /** Creates/uploads backup file to Dropbox. */
        AsyncTask<Void, Void, List<Metadata>> backupTask = new AsyncTask<Void, Void, List<Metadata>>() {
            private ProgressDialog progressDialog;
            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(getActivity(), null,
                        getActivity().getString(R.string.msg_backup_in_progress), true, false);
            }

            @Override
            protected List<Metadata> doInBackground(Void... params) {
                List<Metadata> result = null;
                try {
                    File file = getBackupFile();
                    // Minute precision in the default locale, so two backups made in the same
                    // minute get the same remote name.
                    String date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
                    // The " __ " separator is what bindView and confirmRemove split on to get the
                    // name and date back, e.g. "PIXEL __ yyyy-MM-dd HH:mm".
                    String fileName = getFileName(file) + " __ " + date;
                    String remotePath = backupDirectory + "/" + fileName;
                    // Overwrite replaces a same-named remote file; otherwise the upload uses ADD
                    // mode.
                    boolean shouldOverwrite = isOverwriteEnabled();
                    DbxClientV2Base dropboxClient = ((BaseApplication) getActivity().getApplication()).getDropboxClient();
                    // Without a client nothing is uploaded, but the reload below still runs. It
                    // returns an empty, non-null list, so no notice shows.
                    if (dropboxClient!=null) {
                        // try-with-resources closes the local stream once the upload finishes or
                        // fails.
                        try (FileInputStream in = new FileInputStream(file)) {
                            dropboxClient.files().uploadBuilder(remotePath)
                                    .withMode(shouldOverwrite ? WriteMode.OVERWRITE : WriteMode.ADD)
                                    .uploadAndFinish(in);
                        }
                    }
                    // Reloads after the upload so the new entry shows. On any exception result
                    // stays null, the displayed list is kept and a notice says nothing was uploaded.
                    result = loadBackups(getActivity(), preferences, backupDirectory, true, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }
            @Override
            protected void onPostExecute(List<Metadata> result) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ex) {
                    //ignore
                }
                if (result != null) {
                     adapter.setItems(result);
                } else {
                    showNotice(getString(R.string.msg_nothing_was_uploaded_));
                }
            }
        };
        backupTask.execute();
    }

    /**
     * Text for the backup button, set once in onCreateView.
     */
    protected abstract String getBackupButtonLabel();
    /**
     * Called on the background thread; the returned file is what gets uploaded.
     */
    protected abstract File getBackupFile();
    /**
     * The base of the remote name, before the " __ " and timestamp are added; by default the local
     * file's name.
     */
    protected String getFileName(File nativeFile) {
        return nativeFile.getName();
    }
    /**
     * Chooses the upload WriteMode and the starting state of the overwrite checkbox.
     */
    protected abstract boolean isOverwriteEnabled();
    /**
     * Pre-fills the name dialog and the device-name label.
     */
    protected abstract String getDefaultFileName();
    /**
     * Gate for restoring; on false, restoreBackup stops with no message of its own.
     */
    protected abstract boolean checkPermissions();
    /**
     * Runs on the background thread with a temporary file that is deleted right after it returns;
     * the default does nothing.
     */
    protected void onBackupDownloaded(File file){

    }
    /**
     * Runs on the UI thread, only after a download and hook that both succeeded; the default does
     * nothing.
     */
    protected void onRestoreFinished(Boolean result){

    }
    /**
     * Called from the name dialog's save button with the upper-cased name and the checkbox state.
     */
    protected abstract void saveBackupSettings(String backupName, boolean overwrite);

    protected void confirmRemove(final FileMetadata entry) {
        // Shows only the part before the separator, e.g. "PIXEL __ <time>" becomes "PIXEL". A name
        // without the separator is shown whole.
        String fileName = entry.getName().split(" __ ")[0];
        new MaterialDialog.Builder(getActivity())
                .setMessage(getString(R.string.msg_confirm_remove_backup, fileName))
                .setTitle(R.string.title_remove)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                removeBackup(entry);
                            }
                        })
                .setNegativeButton(R.string.title_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create().show();
    }

    protected void confirmRestore(final FileMetadata entry) {
        // The full remote name, timestamp included, goes into the dialog title.
        String fileName = entry.getName();
        new MaterialDialog.Builder(this.getActivity())
                .setMessage(getString(R.string.msg_confirm_restore_backup))
                .setTitle(getString(R.string.title_restore_backup, fileName))
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                restoreBackup(entry);
                            }
                        })
                .setNegativeButton(R.string.no,
                    null).create().show();
    }

    protected void removeBackup(final FileMetadata entry) {
        // Checks run in order, storage first and then network. The first one that fails shows its
        // notice and nothing is deleted.
        if (!AppUtils.isExternalStorageAvailable()){
            super.showNotice(getString(R.string.msg_sdcard_is_not_writable));
        }
        else if (!AppUtils.isNetworkConnected(getActivity())){
            super.showNotice(getString(R.string.msg_internet_connection_is_required));
        }
        else {
            AsyncTask<Void, Void, List<Metadata>> removeTask = new AsyncTask<Void, Void, List<Metadata>>() {

                @Override
                protected List<Metadata> doInBackground(Void... params) {
                    DbxClientV2Base dropboxClient = ((BaseApplication) getActivity()
                            .getApplication()).getDropboxClient();
                    if (dropboxClient!=null) {
                        try {
                            // Delete errors are only logged. The folder is reloaded either way, so
                            // the list shows whatever remains.
                            dropboxClient.files().delete(entry.getPathLower());
                        } catch (DeleteErrorException e) {
                            e.printStackTrace();
                        } catch (DbxException e) {
                            e.printStackTrace();
                        }
                    }
                    return loadBackups(getActivity(), preferences, backupDirectory, true, false);
                }

                @Override
                protected void onPostExecute(List<Metadata> result) {
                    if (result!=null) {
                        adapter.setItems(result);
                    }
                }
            };
            removeTask.execute();
        }
    }

    protected void restoreBackup(final FileMetadata entry) {
        // A false result returns silently here; the subclass handles that case.
        if (checkPermissions()) {
            String message = null;
            if (!AppUtils.isExternalStorageAvailable()){
                message = getString(R.string.msg_sdcard_is_not_writable);
            }
            else if (AppUtils.isNetworkConnected(getActivity())){
                // The download reports its own outcome, so no message is set on this path.
                downloadBackup(entry);
            }
            else {
                message = getString(R.string.msg_internet_connection_is_required);
            }
            if (message !=null){
                showNotice(message );
            }
        }
    }

    /**
     * Checks link, then storage, then network. A missing link opens setup instead, and returning
     * from it reloads the list but does not start a backup.
     */
    protected void startBackup(){
        if (!isDropboxLinked(getActivity())){
            IntentNavigator.openDropboxSetup(getActivity(), REQUEST_CODE_SETTINGS);
        }
        else if (!AppUtils.isExternalStorageAvailable()){
            super.showNotice(getString(R.string.msg_sdcard_is_not_writable));
        }
        else if (AppUtils.isNetworkConnected(getActivity())){
            createBackup();
        }
        else {
            super.showNotice(getString(R.string.msg_internet_connection_is_required));
        }
    }

    /**
     * Public reload that skips the link check checkAndRefresh does.
     */
    public void refresh(){
        loadBackupList();
    }

    protected void showFileNameDialog(){
        final LayoutInflater dialogInflater = LayoutInflater.from(getActivity());
        View dialogView = dialogInflater.inflate(R.layout.dialog_backup_name, null);
        final EditText fileNameInput = (EditText)dialogView.findViewById(R.id.dropbox_filename);
        // The upper-case device model shows as a hint whenever the field is emptied.
        fileNameInput.setHint(Build.MODEL.toUpperCase());
        fileNameInput.setText(getDefaultFileName());
        final CheckBox cbOverwrite = (CheckBox)dialogView.findViewById(R.id.dropbox_filename_overwrite);
        cbOverwrite.setChecked(isOverwriteEnabled());
        new MaterialDialog.Builder(getActivity())
                .setView(dialogView)
                .setTitle(R.string.title_file_name)
                .setPositiveButton(R.string.title_save,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Upper-cased before saving. Empty input is saved as empty and
                                // shown through displayName as the placeholder.
                                String backupName = fileNameInput.getText().toString().toUpperCase();
                                saveBackupSettings(backupName, cbOverwrite.isChecked());
                                deviceNameView.setText(displayName(backupName));
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.title_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create().show();
    }

    protected void showItemOptions(int position){
        final int itemPosition = position;
        // The adapter holds only FileMetadata entries, so this cast holds.
        final FileMetadata entry = (FileMetadata)adapter.getItem(itemPosition);
        String fileName = entry.getName();
        // Array order sets the option indexes, 0 for restore and 1 for remove, which the checks
        // below rely on.
        String[] optionsList = new String[]{getString(R.string.title_restore), getString(R.string.title_remove)};

        new MaterialDialog.Builder(getActivity())
                .setTitle(fileName)
                .setItems(optionsList, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int option) {
                        if (option == 0) {
                            confirmRestore(entry);
                        }
                        if (option == 1) {
                            confirmRemove(entry);
                        }
                    }
                }).create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads for any result code, including a cancelled setup.
        if(requestCode == REQUEST_CODE_SETTINGS){
            loadBackupList();
        }
    }

    @Override
    public void onCreate(Bundle onSavedInstanceState){
        super.onCreate(onSavedInstanceState);
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.dropbox_file_list, menu);
        MenuItem item = menu.findItem(R.id.menu_dropbox);
        // The title reflects the link state; onResume invalidates the menu so this runs again
        // after returning from setup.
        item.setTitle(DropboxSetupFragment.isLinked(getActivity()) ? R.string.title_connected
                : R.string.title_not_connected);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_backup_list, null);
        emptyView = view.findViewById(android.R.id.empty);
        listView = (ListView)view.findViewById(R.id.list);
        // The ListView toggles between itself and emptyView whenever the adapter reports a change.
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row goes straight to the restore confirmation; the row's options
                // button offers restore and remove.
                FileMetadata entry = (FileMetadata)adapter.getItem(position);
                confirmRestore(entry);
            }
        });
        // Starts empty; loadBackupList fills it once onViewCreated runs.
        adapter = new BackupAdapter(new ArrayList<Metadata>());
        listView.setAdapter(adapter);
        progressView = view.findViewById(R.id.wait);
        // Hidden until a load begins in loadBackupList.
        progressView.setVisibility(View.GONE);
        Button btnBackup = (Button)view.findViewById(R.id.btn_backup);
        btnBackup.setText(getBackupButtonLabel());
        btnBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBackup();
            }
        });

        deviceNameView = (TextView)view.findViewById(R.id.backup_device);
        deviceNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFileNameDialog();
            }
        });

        String deviceName = displayName(getDefaultFileName());
        deviceNameView.setText(deviceName);
        Date lastBackup = BackupPrefs.getLastBackupTime(getActivity());
        // Medium date and short time in the default locale, or an empty string when no backup time
        // is stored.
        String lastAutoBackup = (lastBackup != null ?
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(lastBackup) : "");
        TextView tvLastAutoBackup = (TextView)view.findViewById(R.id.last_auto_backup);
        // Hidden when there is no last backup, so the message built with an empty time is never
        // seen.
        tvLastAutoBackup.setVisibility((!AppUtils.isBlank(lastAutoBackup) ? View.VISIBLE : View.GONE));
        tvLastAutoBackup.setText(getString(R.string.msg_last_auto_backup, lastAutoBackup));
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored; items other than the two handled here return false.
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.menu_dropbox) {
            IntentNavigator.openDropboxSetup(getActivity(), REQUEST_CODE_SETTINGS);
            return true;


        } else if (item.getItemId() == R.id.menu_refresh) {
            checkAndRefresh();
            return true;
        }
        return false;
    }

    @Override
    public void onResume(){
        super.onResume();
        setupAutoBackupToggle();
        // Rebuilds the menu so the connection title updates.
        getActivity().invalidateOptionsMenu();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        // First load once all views exist; when offline this shows the connection alert.
        loadBackupList();
    }

    /**
     * Keeps only entries that are instances of FileMetadata; any other Metadata entries from the loaded list are
     * dropped.
     */
    public class BackupAdapter extends BaseAdapter {
        /**
         * Never null after the constructor; setItems clears and refills this same list.
         */
        private List<Metadata> items;
        private DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());

        public BackupAdapter(List<Metadata> items){
            setItems(items);
        }

        private void setItems(List<Metadata> items){
            // A null input counts as empty, e.g. [folder, file A, file B] becomes [A, B], and null
            // becomes [].
            if (items==null) items = new ArrayList<Metadata>();
            if (this.items==null)this.items=new ArrayList<Metadata>();
            this.items.clear();
            for(Metadata entry: items) {
                if (entry instanceof FileMetadata){
                    this.items.add(entry);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Splits the remote name on " __ ". With a date, e.g. "PIXEL __ <time>", the first line
         * shows the time and the second the name. Without one, the name goes in the first line and
         * the second is hidden.
         */
        protected void bindView(final int position, View view){
            final int itemPosition = position;
            TextView backupDate = (TextView)view.findViewById(R.id.backup_datetime);
            TextView backupName = (TextView)view.findViewById(R.id.backup_name_size);
            final FileMetadata entry = (FileMetadata)items.get(itemPosition);
            String fileNameDate = entry.getName();
            // Remote names have the form "<name> __ <date>"
            String[] parts = fileNameDate.split(" __ ");
            String fileName = AppUtils.trimOrEmpty(parts[0]);
            String date = parts.length>1 ? AppUtils.trimOrEmpty(parts[1]) : "";
            if (AppUtils.isBlank(date)){
                backupDate.setText(fileName);
                // getView inflates a fresh row every time, so this hidden state never carries over
                // to another row.
                backupName.setVisibility(View.GONE);
            }
            else {
                backupDate.setText(date);
                backupName.setText(fileName);
            }
            View menu =  view.findViewById(R.id.backup_options);
            menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is captured per row, so the options dialog opens for this row's
                    // entry.
                    showItemOptions(itemPosition);
                }
            });
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift after every reload.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater mInflater = LayoutInflater.from(getActivity());
            // A new row is inflated on every call with layoutResId; convertView is not reused.
            View view = mInflater.inflate(layoutResId, null);
            bindView(position, view);
            return view;
        }
    }
}
