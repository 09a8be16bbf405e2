/*
 * Shows every locale that LocaleHelper offers, by display name, in a list dialog and passes the
 * tapped one to a listener given when the dialog is shown.
 */
package com.obtanor.atworkseries.data;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

/**
 * Lists the locales of LocaleHelper by name and hands the chosen one to the listener.
 */
public class LocalePickerDialog extends DialogFragment {

	public interface LocaleSelectedListener {
		void onLocaleSelected(Locale locale);
	}

	/**
	 * Set only by show; a dialog that the fragment manager rebuilds after recreation starts with
	 * it null, which the null check in onClick covers.
	 */
	private LocaleSelectedListener listener;

	public static LocalePickerDialog show(FragmentActivity activity, LocaleSelectedListener listener) {
		LocalePickerDialog dialog = new LocalePickerDialog();
		dialog.listener = listener;
		dialog.show(activity.getSupportFragmentManager(), "locale_picker");
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final LocaleHelper.LocaleInfo[] infos = LocaleHelper.getInstance().getLocales();
		String[] names = new String[infos.length];
		for (int i = 0; i < infos.length; i++) {
			names[i] = infos[i].getName();
		}
		return new AlertDialog.Builder(getActivity())
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) {
							// which is a position in names, filled in the same order as infos, so
							// it picks the matching locale.
							listener.onLocaleSelected(infos[which].getLocale());
						}
					}
				})
				.create();
	}

}
