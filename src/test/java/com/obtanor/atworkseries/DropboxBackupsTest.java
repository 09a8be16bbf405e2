/*
 * Robolectric tests drive the app's Dropbox features from the home screen: linking and unlinking,
 * named and automatic database backups, removing and restoring backups, sending My files up and
 * back, and uploading a CSV export. Most tests link first through link(), act through menus and
 * dialogs, and then check files under StandIns.dropboxFolder(), BackupPrefs, alarms, toasts or
 * notifications. setUp resets state, starts StandIns and runs AsyncTask work inline, so a click's
 * work is done by the next idle(). Robolectric only records started services, so runService builds
 * and runs each one by hand. revokeOnDropbox invalidates the held token so each feature's failure
 * report can be checked.
 */
package com.obtanor.atworkseries;

import static com.obtanor.atworkseries.TestSupport.grantStoragePermissions;
import static com.obtanor.atworkseries.TestSupport.idle;
import static com.obtanor.atworkseries.TestSupport.open;
import static com.obtanor.atworkseries.TestSupport.reset;
import static com.obtanor.atworkseries.TestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.v2.DbxClientV2;
import com.obtanor.atworkseries.billing.ui.BillingOptionsActivity;
import com.obtanor.atworkseries.billing2.Up;
import com.obtanor.atworkseries.invoice.BaseApplication;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.services.DropboxServiceDownload;
import com.obtanor.atworkseries.services.DropboxServiceUpload;
import com.obtanor.atworkseries.services.backup.BackupPrefs;
import com.obtanor.atworkseries.services.backup.BackupReceiver;
import com.obtanor.atworkseries.services.backup.BackupServiceUI;
import com.obtanor.atworkseries.standin.DropboxApiStandIn;
import com.obtanor.atworkseries.ui.DropboxSetup;
import com.obtanor.atworkseries.ui.HomeActivity;
import com.obtanor.atworkseries.ui.MyBackupsActivity;
import com.obtanor.atworkseries.ui.MyFilesActivity;
import com.obtanor.atworkseries.utils.FileUtils2;

import de.mrapp.android.dialog.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.data.AccountingDatabase;

/** Dropbox link, My backups, auto backup and My files, through the Dropbox API and sign-in stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DropboxBackupsTest {

	/**
	 * Set in setUp from RuntimeEnvironment; the casts to BaseApplication below rely on the
	 * application being that class.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		// Runs before anything else reads app state; the flag is true here and false in
		// InvoicesTest.
		reset(true);
		grantStoragePermissions();
		app = RuntimeEnvironment.getApplication();
		StandIns.start(app);
		// AsyncTask bodies run on the calling thread, and their results are posted to the main
		// looper, so idle() completes a click's whole task before the assertions run.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	@Test
	public void linkThroughSettingsAndUnlink() throws Exception {
		// Index 1 of the home icon list is Settings.
		BillingOptionsActivity settings = fromHomeIcon(1, BillingOptionsActivity.class);
		// The backup item opens MyBackupsActivity, which starts DropboxSetup because nothing is
		// linked yet.
		shadowOf(settings).clickMenuItem(R.id.menu_backup);
		MyBackupsActivity backups = open(settings, MyBackupsActivity.class);
		// DropboxSetup is built from the intent MyBackupsActivity started, so it gets the same
		// extras it would in the app.
		ActivityController<DropboxSetup> setup = Robolectric.buildActivity(DropboxSetup.class, started(backups, DropboxSetup.class)).setup();
		TextView connect = setup.get().findViewById(R.id.btn_dropbox);
		assertEquals(app.getString(R.string.msg_dbox_click_to_connect), connect.getText().toString());
		// Connecting must leave the setup screen open while it waits for sign-in to finish.
		connect.performClick();
		idle();
		assertFalse(setup.get().isFinishing());
		// signInDropbox finishes sign-in and returns the token. Pausing and resuming then replays
		// the return to the app, which is when the screen takes the token and shows the account's
		// email.
		String token = StandIns.signInDropbox();
		setup.pause().resume();
		idle();
		TextView user = setup.get().findViewById(R.id.dropbox_user);
		assertEquals(DropboxApiStandIn.EMAIL, user.getText().toString());
		assertEquals(app.getString(R.string.msg_dbox_connected), connect.getText().toString());
		assertTrue(BackupPrefs.isLinked(app));

		// Auto backup is switched on first, to show that unlinking turns it off as well.
		BackupPrefs.setAutoBackupEnabled(app, true);
		setup.get().findViewById(R.id.btn_change).performClick();
		idle();
		assertFalse(BackupPrefs.isLinked(app));
		assertFalse(BackupPrefs.isAutoBackupEnabled(app));
		assertNull(((BaseApplication) app).getDropboxClient());
		assertEquals(View.GONE, user.getVisibility());
		// The old token is tried directly with a new DbxClientV2. The call must throw
		// InvalidAccessTokenException, which proves that unlinking revoked the token on Dropbox
		// and did not only drop it locally.
		try {
			new DbxClientV2(DbxRequestConfig.newBuilder("test").build(), token).users().getCurrentAccount();
			fail("the token was not revoked");
		} catch (InvalidAccessTokenException expected) {
		}
	}

	@Test
	public void backUpNowWithNameThenTheListShowsItFirst() throws Exception {
		link();
		// An older backup gets a fixed past modification time, so the new upload must sort ahead
		// of it.
		dropboxFile("db/V5-OLD __ 2020-01-01 10:00", "old", 1577872800000L);
		MyBackupsActivity backups = fromHomeIcon(2, MyBackupsActivity.class);
		TextView name = backups.findViewById(R.id.backup_device);
		// The device-name dialog stores the typed name in upper case, and that name becomes the
		// upload prefix "V5-OFFICE".
		name.performClick();
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dropbox_filename)).setText("office");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("OFFICE", name.getText().toString());

		// A customer is added just before the backup, so matching entity counts below show that
		// the upload copies the current database.
		AccountingDatabase db = AccountingDatabase.getInstance();
		ContentValues ann = new ContentValues();
		ann.put("en_name", "Ann Lee");
		db.insertEntity(db.getCurrentCompany(), ann);
		backups.findViewById(R.id.btn_backup).performClick();
		idle();
		// Uploads go in the db folder as "V5-<NAME> __ <stamp>", and exactly one file must carry
		// the new name.
		File[] uploads = new File(StandIns.dropboxFolder(), "db").listFiles((dir, n) -> n.startsWith("V5-OFFICE __ "));
		assertEquals(1, uploads.length);
		// The uploaded file is opened read-only as SQLite to compare its entity table with the
		// live one.
		SQLiteDatabase copy = SQLiteDatabase.openDatabase(uploads[0].getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(DatabaseUtils.queryNumEntries(db.getDatabase(), "entity"), DatabaseUtils.queryNumEntries(copy, "entity"));
		copy.close();
		// The part after the separator is a yyyy-MM-dd HH:mm stamp, and the row's date-time field
		// shows that same text.
		String stamp = uploads[0].getName().substring("V5-OFFICE __ ".length());
		assertTrue(stamp, stamp.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		ListView list = backups.findViewById(R.id.list);
		// The new backup is row 0 and the older file is row 1. The name field shows only the part
		// before the separator.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("V5-OFFICE", rowText(list, 0, R.id.backup_name_size));
		assertEquals(stamp, rowText(list, 0, R.id.backup_datetime));
		assertEquals("V5-OLD", rowText(list, 1, R.id.backup_name_size));

		// With the token revoked, a second backup fails and reports through a toast that nothing
		// was uploaded.
		revokeOnDropbox();
		backups.findViewById(R.id.btn_backup).performClick();
		idle();
		assertEquals(app.getString(R.string.msg_nothing_was_uploaded_), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void removeBackup() throws Exception {
		link();
		// A modified time of 0 keeps the write time; this file is the only one in the list.
		File backup = dropboxFile("db/V5-HOME __ 2024-01-01 10:00", "db", 0);
		MyBackupsActivity backups = fromHomeIcon(2, MyBackupsActivity.class);
		ListView list = backups.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		// The row view is built through the adapter, and clicking its options button opens the
		// options dialog.
		list.getAdapter().getView(0, null, list).findViewById(R.id.backup_options).performClick();
		MaterialDialog options = (MaterialDialog) ShadowDialog.getLatestDialog();
		// Running the main looper for 100 ms lets the dialog's list lay out and bind, so the
		// view-holder lookup on the next line finds position 1.
		ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		// Position 1 is the remove action. The following positive press confirms it, after which
		// the file is gone and the list is empty.
		options.getListView().findViewHolderForAdapterPosition(1).itemView.performClick();
		((MaterialDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(backup.exists());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void restoreWhileUnpaidOpensUp() throws Exception {
		link();
		dropboxFile("db/V5-HOME __ 2024-01-01 10:00", "db", 0);
		MyBackupsActivity backups = fromHomeIcon(2, MyBackupsActivity.class);
		ListView list = backups.findViewById(R.id.list);
		// Tapping the backup asks to restore. Confirming with no purchase recorded must move to Up
		// and close My backups.
		list.performItemClick(null, 0, 0);
		((MaterialDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		started(backups, Up.class);
		assertTrue(backups.isFinishing());
	}

	@Test
	public void restoreWhilePaidBringsBackTheBackup() throws Exception {
		// paid, as the purchase restore service writes it
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(BaseApplication.getThirdKey(), BaseApplication.getExpectedKey()).commit();
		link();
		MyBackupsActivity backups = fromHomeIcon(2, MyBackupsActivity.class);
		backups.findViewById(R.id.btn_backup).performClick();
		idle();
		AccountingDatabase db = AccountingDatabase.getInstance();
		// saved is the entity count as just backed up. Bob is added afterwards, so a real restore
		// must bring the count back to saved.
		long saved = DatabaseUtils.queryNumEntries(db.getDatabase(), "entity");
		ContentValues bob = new ContentValues();
		bob.put("en_name", "Bob Roe");
		db.insertEntity(db.getCurrentCompany(), bob);
		ListView list = backups.findViewById(R.id.list);
		// Position 0 is the backup uploaded just above.
		list.performItemClick(null, 0, 0);
		((MaterialDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(saved, DatabaseUtils.queryNumEntries(AccountingDatabase.getInstance().getDatabase(), "entity"));
	}

	@Test
	public void myFilesZipAndUploadThenDownloadAndInstall() throws Exception {
		link();
		// A file in a subfolder checks that a nested path comes back intact.
		File mine = new File(FileUtils2.getMyFilesDirectory(app), "notes/todo.txt");
		mine.getParentFile().mkdirs();
		Files.write(mine.toPath(), "call Anna".getBytes(StandardCharsets.UTF_8));
		MyFilesActivity files = fromHomeIcon(3, MyFilesActivity.class);
		// Backup asks for confirmation and then starts DropboxServiceUpload, which runService runs
		// here.
		files.findViewById(R.id.btn_backup).performClick();
		((MaterialDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runService(DropboxServiceUpload.class, "DropboxServiceUpload");
		// The myfiles folder must hold a single entry after uploading the one local file.
		assertEquals(1, new File(StandIns.dropboxFolder(), "myfiles").list().length);

		// The local file is deleted and the list refreshed, so the file can only come back through
		// the download.
		mine.delete();
		shadowOf(files).clickMenuItem(R.id.menu_refresh);
		idle();
		ListView list = files.findViewById(R.id.list);
		list.performItemClick(null, 0, 0);
		((MaterialDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Download and install must rewrite the deleted file with its old content.
		runService(DropboxServiceDownload.class, "DropboxServiceDownload");
		assertEquals("call Anna", new String(Files.readAllBytes(mine.toPath()), StandardCharsets.UTF_8));

		// With the token revoked, the upload service fails and its message appears in notification
		// 100.
		revokeOnDropbox();
		files.findViewById(R.id.btn_backup).performClick();
		((MaterialDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runService(DropboxServiceUpload.class, "DropboxServiceUpload");
		assertEquals(app.getString(R.string.msg_nothing_was_uploaded_), notificationText());
	}

	@Test
	public void autoBackupUploadsRecordsTheTimeAndSetsTheNextAlarm() throws Exception {
		link();
		MyBackupsActivity backups = fromHomeIcon(2, MyBackupsActivity.class);
		TextView toggle = backups.findViewById(R.id.btn_auto_backup);
		// The toggle turns auto backup on and starts BackupServiceUI. Its IntentService worker
		// thread is named "IntentService[Backup Service]", which runService uses to find it.
		toggle.performClick();
		assertTrue(BackupPrefs.isAutoBackupEnabled(app));
		runService(BackupServiceUI.class, "IntentService[Backup Service]");
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// The name is "V5-", the upper-cased device model, " (AUTO)  __ " with two spaces, then
		// the day with no time. A missing file has length 0, so the check also proves the file
		// exists.
		File uploaded = new File(StandIns.dropboxFolder(), "db/V5-" + Build.MODEL.toUpperCase() + " (AUTO)  __ " + day);
		assertTrue(uploaded.length() > 0);
		assertNotNull(BackupPrefs.getLastBackupTime(app));
		// After a successful run, the next alarm is set more than two hours ahead.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 2 * 3600000L);
		// The alarm's PendingIntent targets BackupReceiver. Delivering it by hand must start
		// BackupServiceUI again, which closes the loop from alarm to receiver to service.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(BackupReceiver.class.getName(), fired.getComponent().getClassName());
		new BackupReceiver().onReceive(app, fired);
		assertEquals(BackupServiceUI.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
		// a failed run keeps the chain going: the next try is in 30 minutes
		revokeOnDropbox();
		runService(BackupServiceUI.class, "IntentService[Backup Service]");
		// After a failed run, the next alarm must be less than an hour away, far sooner than after
		// a success.
		alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		assertTrue(alarm.getTriggerAtMs() < System.currentTimeMillis() + 3600000L);

		// A second tap turns auto backup off.
		toggle.performClick();
		assertFalse(BackupPrefs.isAutoBackupEnabled(app));
	}

	@Test
	public void customersExportUploadsTheCsvWhenLinked() throws Exception {
		link();
		HomeActivity home = home();
		// Tab 1 is selected before exporting. The export dialog's button writes the CSV and, while
		// linked, uploads it to the csv folder.
		home.getActionBar().selectTab(home.getActionBar().getTabAt(1));
		idle();
		shadowOf(home).clickMenuItem(R.id.menu_export);
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_export).performClick();
		idle();
		String[] uploaded = new File(StandIns.dropboxFolder(), "csv").list();
		assertEquals(1, uploaded.length);
		assertTrue(uploaded[0].endsWith(".csv"));

		revokeOnDropbox();
		shadowOf(home).clickMenuItem(R.id.menu_export);
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_export).performClick();
		idle();
		// With the token revoked, the export's upload failure is reported in notification 100.
		assertEquals(app.getString(R.string.msg_nothing_was_uploaded_), notificationText());
	}

	/** Links Dropbox as a user does: the sign-in stand-in answers, the setup screen takes the token. */
	private void link() throws Exception {
		// Sign-in finishes before the setup screen is built, so DropboxSetup finds the token
		// during its own setup and stores the link.
		StandIns.signInDropbox();
		Robolectric.buildActivity(DropboxSetup.class).setup();
		idle();
		assertTrue(BackupPrefs.isLinked(app));
	}

	/** Dropbox ends the app's access, as when the user removes it on Dropbox; the app still holds the token. */
	private void revokeOnDropbox() throws Exception {
		((BaseApplication) app).getDropboxClient().auth().tokenRevoke();
	}

	private String notificationText() {
		// Reads notification id 100, where the failing upload paths in these tests post their
		// message, and returns its main text.
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
		return shown.extras.getString(Notification.EXTRA_TEXT);
	}

	/** From the launcher: the home icon's list, then its entry at index (Settings 1, My backups 2, My files 3). */
	private <T extends Activity> T fromHomeIcon(int index, Class<T> screen) {
		HomeActivity home = home();
		// The home item opens an AlertDialog list of screens. performItemClick passes index as
		// both position and id, and open then brings up the activity that home started.
		shadowOf(home).clickMenuItem(android.R.id.home);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
		return open(home, screen);
	}

	private static HomeActivity home() {
		// The MAIN/LAUNCHER intent matches a launch from the launcher. The idle lets startup work
		// posted to the main looper finish.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		idle();
		return home;
	}

	/** Runs the service the app started last, and waits for its worker thread. */
	private void runService(Class<? extends Service> type, String thread) {
		// Recorded service starts are consumed in order until one of the wanted type appears;
		// earlier ones are dropped.
		Intent intent = shadowOf(app).getNextStartedService();
		while (!type.getName().equals(intent.getComponent().getClassName())) {
			intent = shadowOf(app).getNextStartedService();
		}
		// The service is built from its recorded intent, created, and given one start command, as
		// the system would do.
		Robolectric.buildService(type, intent).create().startCommand(0, 1);
		// The service's work runs on its own looper thread. That looper is found by thread name
		// and idled, and then the main looper is idled for anything posted back.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (thread.equals(looper.getThread().getName())) {
				shadowOf(looper).idle();
			}
		}
		idle();
	}

	private static File dropboxFile(String path, String content, long modified) throws Exception {
		File file = new File(StandIns.dropboxFolder(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		// A modified time of 0 or less leaves the file's write time in place.
		if (modified > 0) {
			file.setLastModified(modified);
		}
		return file;
	}

	private static String rowText(ListView list, int position, int id) {
		// Builds a fresh row view through the adapter, so it works without a layout pass.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}
}
