package com.obtanor.atworkseries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.data.AccountingDatabase;
import app.data.AppDatabaseHelper;

import de.mrapp.android.dialog.AbstractButtonBarDialog;
import de.mrapp.android.dialog.AbstractListDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;

/** The set-up every test class shares, and the helpers several of them use. */
public final class TestSupport {

	private TestSupport() {
	}

	/**
	 * A fresh start for the test: call first in @Before, before any activity is built. Static fields
	 * outlive a test in the shared sandbox, so the database singleton (whose init the new application's
	 * onCreate skipped) and FileProvider's root cache would still point at an earlier test's files.
	 * With mountExternalStorage, external storage is mounted for the test too.
	 */
	public static void reset(boolean mountExternalStorage) throws ReflectiveOperationException {
		Field instance = AccountingDatabase.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		AccountingDatabase.init(new AppDatabaseHelper(RuntimeEnvironment.getApplication()));
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		if (mountExternalStorage) {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		}
	}

	/** The storage permissions, as granted by the user. */
	public static void grantStoragePermissions() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** The next activity the given one started, which must be the given screen. */
	public static Intent started(Activity from, Class<?> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return activity;
	}

	/** Opens the screen the given activity started next. */
	public static <T extends Activity> T open(Activity from, Class<T> screen) {
		return open(screen, started(from, screen));
	}

	public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
		idle();
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	public static View click(View root, int id) {
		View v = root.findViewById(id);
		v.performClick();
		idle();
		return v;
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** Presses a button of the dialog (MaterialDialog or AlertDialog). */
	public static void press(Dialog d, int which) {
		if (d instanceof AbstractButtonBarDialog) ((AbstractButtonBarDialog) d).getButton(which).performClick();
		else if (d instanceof AlertDialog) ((AlertDialog) d).getButton(which).performClick();
		else ((android.app.AlertDialog) d).getButton(which).performClick();
		idle();
	}

	/** The positive button of the latest dialog. */
	public static void positive() {
		idle();
		press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
	}

	/** Chooses item i of the latest MaterialDialog list. */
	public static void choose(int i) {
		RecyclerView list = ((AbstractListDialog) ShadowDialog.getLatestDialog()).getListView();
		list.measure(1000, 1000);
		list.layout(0, 0, 1000, 1000);
		list.findViewHolderForAdapterPosition(i).itemView.performClick();
		idle();
	}

	/** Sets the date in the latest date picker and presses its positive button. */
	public static void pickDate(int year, int month, int day) {
		DatePickerDialog p = (DatePickerDialog) ShadowDialog.getLatestDialog();
		p.updateDate(year, month, day);
		p.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}
}
