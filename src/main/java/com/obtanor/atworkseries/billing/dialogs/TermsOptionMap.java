/*
 * Sorted map from option numbers 1 to 4 to built-in options, each labelled with a code "#1" to
 * "#4" and holding text that loadTerms decrypts in the background. The chosen code is kept in
 * selectedKey and stored in default shared preferences. getSelectedCode resolves the code to its
 * option's value, and cycleSelection steps to the next code. listener must be set, as create does,
 * because it supplies the Context for preferences and receives the loaded map.
 */
package com.obtanor.atworkseries.billing.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.obtanor.atworkseries.data.LabelValueItem;

import java.util.Set;
import java.util.TreeMap;

public class TermsOptionMap extends TreeMap<Integer, LabelValueItem> {

	public interface TermsLoadListener {
		public Context getContext();
		public void onTermsLoaded(TermsOptionMap terms);
	}

	/**
	 * Default-preferences key under which the selected code is stored.
	 */
	private static final String KEY_TERMSOPTION = "024176B3DB84260E670EEECD3C2C07D2";

	/**
	 * Default-preferences key of a PDF service address set on this device. When set, it is used
	 * instead of the selected option.
	 */
	public static final String KEY_PDF_SERVICE_URL = "pdf_service_url";

	/**
	 * Shared by all instances and built once, when the class loads, from the two embedded key
	 * strings.
	 */
	private static CryptoHelper cipher;

	static {
		String key1 = "fROGQ7loUpgcfRBGHQT1tePkIWFKyAmUdiPW4cUqPFuK3dC3BpGixxpI";
		String key2 = "9ALLzKGQeWe5UXNufHE/1ZbLF4kpw3ne8Y2crgHvm/PfgFZTDoiQA==";
		cipher = new CryptoHelper(key1.getBytes(), key2, null);
	}

	/**
	 * Selected option label such as "#2"; it is null until getSelectedCode first reads the stored
	 * one.
	 */
	private String selectedKey;
	TermsLoadListener listener;

	// Unknown codes fall back to the first option; null while no option is loaded
	private String resolveOption(String value) {
		LabelValueItem selected = null;
		if ("#1".equals(value)) selected = get(1);
		if ("#2".equals(value)) selected = get(2);
		if ("#3".equals(value)) selected = get(3);
		if ("#4".equals(value)) selected = get(4);
		if (selected==null) selected = get(1);

		return selected != null ? selected.value : null;
	}

	public static TermsOptionMap create(TermsLoadListener listener) {
		TermsOptionMap terms = new TermsOptionMap();
		terms.listener = listener;
		return terms;
	}

	/**
	 * Reads the stored code once, defaulting to "#1", then writes selectedKey back with a
	 * synchronous commit on every call, so a code changed by cycleSelection is stored here.
	 */
	public String getSelectedCode() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(listener.getContext());
		if (selectedKey == null) {
			selectedKey = prefs.getString(KEY_TERMSOPTION, "#1");
		}
		prefs.edit().putString(KEY_TERMSOPTION, selectedKey).commit();

		return resolveOption(selectedKey);
	}

	/**
	 * Returns the label of the first option whose value equals the selected code; a null code, no
	 * match or any exception in the loop gives an empty string.
	 */
	public String getSelectedName() {
		String t = getSelectedCode();
		try {
			java.util.Collection<LabelValueItem> values = values();
			for (LabelValueItem nv:values) {
				if (nv.value.equals(t)) {
					return nv.label;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * The PDF service address: the KEY_PDF_SERVICE_URL setting when set, else the selected option.
	 */
	public String getPdfServiceUrl() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(listener.getContext());
		String url = prefs.getString(KEY_PDF_SERVICE_URL, null);
		// A value of only spaces counts as unset; a set value is returned trimmed.
		if (url != null && url.trim().length() > 0) {
			return url.trim();
		}
		return getSelectedCode();
	}

	public void loadTerms() {
		// Returns at once; the map fills and the listener is called later on the task's worker
		// thread.
		new LoadTermsTask().execute();
	}

	public void cycleSelection() {
		try {
			// index stays 0 when no label matches selectedKey, including while selectedKey is
			// null, so the step below lands on key 1.
			int index = 0;
			Set<Integer> keys = keySet();
			for (Integer k:keys) {
				if (k!=null && get(k)!=null && get(k).label.equals(selectedKey)) {
					index = k;
				}
			}
			// Takes the key after the match. For example "#2" becomes "#3", while "#4" finds no
			// key 5 and wraps to "#1".
			LabelValueItem nv = get(index + 1);
			selectedKey = nv!=null ? nv.label : "#1";
			// Called only to store the new selectedKey; its result is discarded.
			getSelectedCode();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decrypts the built-in terms options into this map and hands it to the listener.
	 */
	class LoadTermsTask extends AsyncTask<Void, Void, Void> {

		private TermsOptionMap map;
		private TermsLoadListener listener;

		/**
		 * Captures the outer map and its listener when the task is created.
		 */
		LoadTermsTask() {
			map = TermsOptionMap.this;
			listener = TermsOptionMap.this.listener;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				String text = cipher.decrypt("/1PFCTmFYjZ1vTTNSgJ0XK8UVSSAXz0uoiBsrDo0m0T/EGlLrZJud9jAUqn9N/380auyA7eli7Fm6aWT4pGmQmO0FRRqThqbCR4Lx93+HT1iRg0FwWx92CcNShxcNmVisD7FWmTPqd4HqHRYfNLsSuGKlzPv0KGM9Hc3ELTtizk=");
				// Entries are put in order; if a decrypt throws, the remaining entries are skipped
				// and onTermsLoaded is never called.
				map.put(1, new LabelValueItem("#1", text));
				text = cipher.decrypt("/1PFCTmFYjZ1vTTNSgJ0XK8UVSSAXz0uoiBsrDo0m0T/EGlLrZJud9jAUqn9N/38Mjue5sQ5KaXL65sfeFhNUfhBVi1fJ6/f1Cne6DnfMZBmvsChRJ28QYtGmXd2Fvu5aRE+Oq1hEdAHpqnwVI59oF+ddoGQYcjR0eRpd1tuSbs=");
				map.put(2, new LabelValueItem("#2", text));
				text = cipher.decrypt("/1PFCTmFYjZ1vTTNSgJ0XK8UVSSAXz0uoiBsrDo0m0T/EGlLrZJud9jAUqn9N/380auyA7eli7Fm6aWT4pGmQmO0FRRqThqbCR4Lx93+HT10VSw/ntaRv6yNL+9k16pPD5AtKKqEx4V+3lZfs7mu4fs0tfCks3e3wy9D9w7nql8=");
				map.put(3, new LabelValueItem("#3", text));
				text = cipher.decrypt("/1PFCTmFYjZ1vTTNSgJ0XK8UVSSAXz0uoiBsrDo0m0T/EGlLrZJud9jAUqn9N/38Mjue5sQ5KaXL65sfeFhNUfhBVi1fJ6/f1Cne6DnfMZAmjyJmn2s8AqpNcvRa1rxH16UG9vKbcvnXAEp/kos3Lt2xnWVuLgz3JoIRHkK8GmI=");
				map.put(4, new LabelValueItem("#4", text));

				// Runs inside doInBackground, so the listener is called off the main thread.
				listener.onTermsLoaded(map);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
	}
}
