package com.obtanor.atworkseries.data;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The company record (table company) with its settings (table prefs, p_reftype 'company'), which
 * AccountingDatabase.loadPrefs puts into the prefs map. Settings that exist per transaction type
 * are kept under the invoice key and the same key with an "e" suffix for estimates
 * (if_tm / if_tme, if_mem / if_meme, ...).
 */
public class Company extends BaseModel {

	private long id;
	private boolean isDefault;
	private boolean system;
	private String name;
	private String name2;
	private String address;
	private String phone;
	private String currency;
	private String logo;
	private String schedule;
	private String locale;
	private String email;
	private String text1;
	private String text2;
	private String text3;
	private String text4;
	private String text5;
	private String tax1Rate;
	private String tax2Rate;
	private boolean taxInclusive;
	private boolean applyDiscountBeforeTax;
	private HashMap<String, String> prefs = new HashMap<String, String>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setName2(String name2) {
		this.name2 = name2;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	/**
	 * The logo as base64 image data, or null.
	 */
	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public void setSchedule(String schedule) {
		this.schedule = schedule;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setText1(String text1) {
		this.text1 = text1;
	}

	public void setText2(String text2) {
		this.text2 = text2;
	}

	public void setText3(String text3) {
		this.text3 = text3;
	}

	public void setText4(String text4) {
		this.text4 = text4;
	}

	public void setText5(String text5) {
		this.text5 = text5;
	}

	/**
	 * co_locale holds the locale key (LocaleHelper.getLocaleKey: language_COUNTRY_variant).
	 */
	public void setLocale(String locale) {
		this.locale = locale;
	}

	/**
	 * The company locale; the device default when none is stored.
	 */
	public Locale getLocale() {
		if (locale == null || locale.trim().length() == 0) {
			return Locale.getDefault();
		}
		String[] parts = locale.trim().split("_", 3);
		return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
	}

	/**
	 * Fraction digits of the company's currency format.
	 */
	public int getDecimalPlaces() {
		return DecimalFormat.getCurrencyInstance(getLocale()).getMaximumFractionDigits();
	}

	public Map<String, String> getPrefs() {
		return prefs;
	}

	public String getPref(String key) {
		return prefs.get(key);
	}

	/**
	 * The setting, or defaultValue when it is unset or blank.
	 */
	public String getPref(String key, String defaultValue) {
		String value = prefs.get(key);
		return value != null && value.trim().length() > 0 ? value : defaultValue;
	}

	/**
	 * if_tt: 1 = no tax (also when unset), 2 = one tax, 3 and 4 = two taxes.
	 */
	public int getTaxType() {
		String value = getPref("if_tt");
		try {
			return value != null && value.trim().length() > 0 ? Integer.parseInt(value.trim()) : 1;
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	/**
	 * if_tr: the default tax rate of new lines, as entered.
	 */
	public String getTaxRate() {
		return getPref("if_tr");
	}

	public void clearTax1Rate() {
		tax1Rate = null;
	}

	public void clearTax2Rate() {
		tax2Rate = null;
	}

	public boolean isTaxInclusive() {
		return taxInclusive;
	}

	public boolean isApplyDiscountBeforeTax() {
		return applyDiscountBeforeTax;
	}

	/**
	 * if_dt: 1 = no discount, 3 = discount on the whole transaction (also when unset).
	 */
	public String getDiscountType() {
		return getPref("if_dt", "3");
	}

	/**
	 * The last number used for the type (nni, nne, nnp); 0 when none.
	 */
	public long getLastNumber(String tranType) {
		String value = getPref("nn" + typeLetter(tranType));
		try {
			return value != null && value.trim().length() > 0 ? Long.parseLong(value.trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * The number prefix of the type (npi, npe, npp).
	 */
	public String getPrefix(String tranType) {
		return getPref("np" + typeLetter(tranType));
	}

	/**
	 * Default terms days (if_tm / if_tme).
	 */
	public String getDefaultTermsDays(String tranType) {
		return getTypePref("if_tm", tranType);
	}

	/**
	 * Default line item (if_dit / if_dite): an item id, or free text.
	 */
	public String getDefaultLineItem(String tranType) {
		return getTypePref("if_dit", tranType);
	}

	/**
	 * Default agreement text shown above the signature (if_at / if_ate).
	 */
	public String getDefaultSignText(String tranType) {
		return getTypePref("if_at", tranType);
	}

	/**
	 * Default memo (if_mem / if_meme).
	 */
	public String getDefaultMemo(String tranType) {
		return getTypePref("if_mem", tranType);
	}

	/**
	 * Default message 1 (if_no1 / if_no1e).
	 */
	public String getDefaultText1(String tranType) {
		return getTypePref("if_no1", tranType);
	}

	/**
	 * Default message 2 (if_no2 / if_no2e).
	 */
	public String getDefaultText2(String tranType) {
		return getTypePref("if_no2", tranType);
	}

	private String getTypePref(String invoiceKey, String tranType) {
		if ("invoice".equals(tranType)) {
			return getPref(invoiceKey);
		} else if ("estimate".equals(tranType)) {
			return getPref(invoiceKey + "e");
		}
		return null;
	}

	private static String typeLetter(String tranType) {
		if ("estimate".equals(tranType)) {
			return "e";
		} else if ("payment".equals(tranType)) {
			return "p";
		}
		return "i";
	}

}
