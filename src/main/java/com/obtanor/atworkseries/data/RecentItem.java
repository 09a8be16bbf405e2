package com.obtanor.atworkseries.data;

import android.app.Activity;
import android.content.SharedPreferences;

import com.obtanor.atworkseries.billing.navigation.BillingNavigator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * A recently opened record (a customer, or a transaction of some type), kept per company in the
 * SharedPreferences as a JSON array, oldest first. Adding a record again moves it to the end.
 */
public class RecentItem {

	/** How many records are kept per company. */
	private static final int MAX_ITEMS = 20;
	private static final String KEY_PREFIX = "recent_records_";

	public String id;
	public String type;
	public String title;
	public String label;
	/** when it was opened, formatted for display */
	public String date;

	public RecentItem(String id, String type, String title, String label, Date date) {
		this(id, type, title, label, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date));
	}

	private RecentItem(String id, String type, String title, String label, String date) {
		this.id = id;
		this.type = type;
		this.title = title;
		this.label = label;
		this.date = date;
	}

	/**
	 * Opens the record: a customer in its view, anything else as a transaction.
	 */
	public void open(Activity activity) {
		if ("customer".equals(type)) {
			BillingNavigator.openCustomerView(activity, Long.parseLong(id));
		} else {
			BillingNavigator.openTransaction(activity, Long.valueOf(id));
		}
	}

	public static ArrayList<RecentItem> load(SharedPreferences prefs, long companyId) {
		ArrayList<RecentItem> items = new ArrayList<RecentItem>();
		String json = prefs.getString(KEY_PREFIX + companyId, null);
		if (json == null) {
			return items;
		}
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				items.add(new RecentItem(o.optString("id"), o.optString("type"), o.optString("title"),
						o.optString("label"), o.optString("date")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return items;
	}

	public static void add(SharedPreferences prefs, RecentItem item, long companyId) {
		ArrayList<RecentItem> items = load(prefs, companyId);
		for (int i = items.size() - 1; i >= 0; i--) {
			RecentItem r = items.get(i);
			if (item.id.equals(r.id) && item.type.equals(r.type)) {
				items.remove(i);
			}
		}
		items.add(item);
		while (items.size() > MAX_ITEMS) {
			items.remove(0);
		}
		JSONArray array = new JSONArray();
		try {
			for (RecentItem r : items) {
				JSONObject o = new JSONObject();
				o.put("id", r.id);
				o.put("type", r.type);
				o.put("title", r.title);
				o.put("label", r.label);
				o.put("date", r.date);
				array.put(o);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		prefs.edit().putString(KEY_PREFIX + companyId, array.toString()).apply();
	}

	public static void clear(SharedPreferences prefs, long companyId) {
		prefs.edit().remove(KEY_PREFIX + companyId).apply();
	}

}
