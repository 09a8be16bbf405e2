/*
 * Backup screen for the "/myfiles" Dropbox folder, filling in the hooks of BaseBackupListFragment.
 * Uploads and downloads run in separate services started by intent after a yes/no confirmation
 * dialog. The upload name and overwrite flag are kept in preferences, and saveBackupSettings
 * writes the same keys that getDefaultFileName and isOverwriteEnabled read.
 */
package com.obtanor.atworkseries.fragment.backup;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.dropbox.core.v2.files.FileMetadata;
import app.dialogs.ConfirmDialogBuilder;

import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.services.DropboxServiceDownload;
import com.obtanor.atworkseries.services.DropboxServiceUpload;
import com.obtanor.atworkseries.utils.FileUtils2;
import com.obtanor.atworkseries.utils.IntentNavigator;

import java.io.File;

public class MyFilesDropboxFragment extends BaseBackupListFragment {
	
	/**
	 * The download service receives the lower-case Dropbox path, the display name and the revision
	 * of the chosen entry.
	 */
	private void startDownload(FileMetadata entry) {
		Intent intent = new Intent(getActivity(), DropboxServiceDownload.class);
		intent.putExtra("filepath", entry.getPathLower());
		intent.putExtra("filename", entry.getName());
		intent.putExtra("rev", entry.getRev());
		getActivity().startService(intent);
	}
	
	/**
	 * Name and overwrite flag are read from preferences at the time of the tap, so saved settings
	 * take effect on the next upload.
	 */
	private void startUpload() {
		Intent intent = new Intent(getActivity(), DropboxServiceUpload.class);
		intent.putExtra("upload_name", getDefaultFileName());
		intent.putExtra("upload_overwrite", isOverwriteEnabled());
		getActivity().startService(intent);
	}
	
	@Override
	protected void createBackup() {
		// Only the positive button starts the upload, and dismissing the dialog does nothing.
		ConfirmDialogBuilder.createConfirmDialog(getActivity()).setMessage(getString(R.string.msg_confirm_upload_myfiles_to_dropbox))
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startUpload();
			}
		}).create().show();
	}
	
	@Override
	protected void confirmRestore(final FileMetadata entry) {
		String filename = entry.getName();
		// The entry's file name is put into the confirmation text.
		ConfirmDialogBuilder.createConfirmDialog(getActivity())
		.setMessage(getString(R.string.msg_confirm_download_myfiles_from_dropbox, filename))
		.setTitle(R.string.title_dialog_restore_files)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startDownload(entry);
			}
		}).create().show();
	}

	@Override
	protected boolean isOverwriteEnabled() {
		return preferences.getBoolean("E0551CF839A2856A107681203C737A48", false);
	}

	@Override
	protected String getDefaultFileName() {
		// When nothing is saved, the device model in upper case is used, so a model "pixel" gives
		// "PIXEL".
		return preferences.getString("EA9C0C909241C4EA786470CB8BE7FB1E", Build.MODEL.toUpperCase());
	}

	@Override
	protected String getBackupButtonLabel() {
		return getString(R.string.title_zip_send);
	}

	@Override
	protected File getBackupFile() {
		return FileUtils2.getMyFilesDirectory(getActivity());
	}

	@Override
	protected boolean checkPermissions() {
		// When isRestricted is false, the screen navigates up and closes, and false tells the
		// caller to stop.
		if (!isRestricted(getActivity())) {
			IntentNavigator.openUpFromFragment(this);
			getActivity().finish();	
			return false;
		}
		return true;
	}
	
	@Override
	protected void saveBackupSettings(String filename, boolean overwrite) {
		// Written as two separate commits under the keys read by getDefaultFileName and
		// isOverwriteEnabled.
		preferences.edit().putString("EA9C0C909241C4EA786470CB8BE7FB1E", filename).commit();
		preferences.edit().putBoolean("E0551CF839A2856A107681203C737A48", overwrite).commit();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Bundle args = getArguments();
		// A "notifyid" argument makes the screen remove that download notification and reload the
		// list.
		if (args != null && args.containsKey("notifyid")) {
			int notifyId = args.getInt("notifyid");
			DropboxServiceDownload.cancelNotification(getActivity(), notifyId);
			refresh();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set in onCreate, which runs before the fragment's view is created.
		backupDirectory = "/myfiles";
		layoutResId = R.layout.list_item_backups;
	}

}
