package com.obtanor.atworkseries.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Currency;
import java.util.Locale;

/**
 * The locales a company can use (those with a country, so that they have a currency, and no
 * script), keyed by getLocaleKey (language_COUNTRY[_variant], as stored in co_locale).
 */
public class LocaleHelper {

	private static LocaleHelper instance;

	public Context context;
	private LocaleInfo[] locales;

	public static class LocaleInfo {
		public String id;
		private final String key;
		private final String name;
		private final Locale locale;

		LocaleInfo(Locale locale) {
			this.locale = locale;
			this.key = getLocaleKey(locale);
			this.name = getDisplayName(locale);
			this.id = locale.toLanguageTag();
		}

		public String getKey() {
			return key;
		}

		public String getName() {
			return name;
		}

		public Locale getLocale() {
			return locale;
		}
	}

	public static synchronized LocaleHelper getInstance() {
		if (instance == null) {
			instance = new LocaleHelper();
		}
		return instance;
	}

	/**
	 * The available locales with a country, sorted by name.
	 */
	public synchronized LocaleInfo[] getLocales() {
		if (locales == null) {
			ArrayList<LocaleInfo> list = new ArrayList<LocaleInfo>();
			for (Locale locale : Locale.getAvailableLocales()) {
				if (locale.getCountry().length() > 0 && locale.getScript().length() == 0) {
					list.add(new LocaleInfo(locale));
				}
			}
			LocaleInfo[] array = list.toArray(new LocaleInfo[list.size()]);
			Arrays.sort(array, new Comparator<LocaleInfo>() {
				@Override
				public int compare(LocaleInfo a, LocaleInfo b) {
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			locales = array;
		}
		return locales;
	}

	public static String getLocaleKey(Locale locale) {
		return locale != null ? locale.toString() : null;
	}

	public static String getDisplayName(Locale locale) {
		return locale != null ? locale.getDisplayName() : "";
	}

	/**
	 * The symbol of the locale's currency, "" when it has none.
	 */
	public static String getCurrencySymbol(Locale locale) {
		try {
			Currency currency = Currency.getInstance(locale);
			return currency != null ? currency.getSymbol(locale) : "";
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The helper's locale with that key; the device locale when there is none.
	 */
	public static Locale findLocale(Context context, LocaleHelper helper, String key) {
		if (key != null) {
			for (LocaleInfo info : helper.getLocales()) {
				if (key.equals(info.getKey())) {
					return info.getLocale();
				}
			}
		}
		return Locale.getDefault();
	}

}
