/*
 * Holds the selections for a billing report (company, customer ids, status ids, type codes, a date
 * range spec, free search text and sort orders) and turns them into a WHERE fragment with its bind
 * arguments. A filter comes from one of the static factories, which set a company, a type and
 * status preset, a date spec and the default sort, or from a JSON string produced earlier by
 * toJson. The list fields are changed only through the set…Selected methods, which keep each list
 * free of duplicates. The comma-joined string helpers feed both the JSON form and the SQL. Where a
 * list is empty, its helper returns null, which drops that condition.
 */
package com.obtanor.atworkseries.billing.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.utils.DateRange;

@SuppressWarnings("serial")
public class ReportFilter implements Serializable {

	/**
	 * Each of these lists keeps insertion order. The JSON form and the IN (...) lists in the SQL
	 * are written in that same order.
	 */
	private ArrayList<Integer> statusIds = new ArrayList<Integer>();
	private ArrayList<Long> customerIds = new ArrayList<Long>();
	private ArrayList<String> typeCodes = new ArrayList<String>();
	private ArrayList<String> sortOrders = new ArrayList<String>();

	/**
	 * Search text. When it is not blank, the query builders match it with LIKE against six name
	 * and id columns.
	 */
	public String text = "";
	public Long companyId;
	/**
	 * The filter owns a DateRange whose rangeSpec is changed in place by setDateFilterText and by
	 * the JSON constructor. After setDateFilter, those calls change the object that was passed in.
	 */
	private DateRange dateFilter = new DateRange(DateRange.all);

	public ReportFilter(long companyId) {
		this.companyId = companyId;
	}

	/**
	 * Each key is read with getString and is optional; a missing key counts as empty.
	 * Comma-separated values are split, and blank pieces are skipped, so
	 * {"customers":"5,,7","status":"10"} gives customerIds [5, 7] and statusIds [10]. The first
	 * exception stops parsing and is swallowed. Steps already done stay applied, so a bad "co"
	 * leaves dates set but no lists. companyId stays null unless "co" is present, and a null json
	 * leaves every field at its initial value.
	 */
	public ReportFilter(String json) {
		if (json != null) {
			try {
				JSONObject o = new JSONObject(json);
				String customerList = o.has("customers") ? o.getString("customers") : "";
				String statusList = o.has("status") ? o.getString("status") : "";
				String typeList = o.has("types") ? o.getString("types") : "";
				String dates = o.has("dates") ? o.getString("dates") : "";
				String co = o.has("co") ? o.getString("co") : "";
				text = o.has("text") ? o.getString("text") : "";
				String sort = o.has("sort") ? o.getString("sort") : "";

				if (AppUtils.isNotBlank(dates))
					dateFilter.rangeSpec = dates;
				if (AppUtils.isNotBlank(co))
					companyId = Long.valueOf(co);

				for (String id : customerList.split(",")) {
					if (AppUtils.isNotBlank(id))
						setCustomerSelected(Long.valueOf(id), true);
				}

				for (String id : statusList.split(",")) {
					if (AppUtils.isNotBlank(id))
						setStatusSelected(Integer.valueOf(id), true);
				}

				for (String code : typeList.split(",")) {
					if (AppUtils.isNotBlank(code))
						setTypeSelected(code, true);
				}

				// Sort entries are added directly, so a repeated entry is kept twice, unlike the
				// set…Selected lists.
				for (String code : sort.split(",")) {
					if (AppUtils.isNotBlank(code))
						sortOrders.add(code);
				}

			} catch (Exception e) {}
		}
	}

	/**
	 * Puts "tran_date desc" ahead of "en_name asc", so getSortField(0) is "tran_date" and
	 * isSortDescending(0, …) is true.
	 */
	private static void addDefaultSort(ReportFilter filter) {
		filter.sortOrders.add("tran_date desc");
		filter.sortOrders.add("en_name asc");
	}

	public static ReportFilter createEstimateFilter(long companyId) {
		ReportFilter filter = new ReportFilter(companyId);
		filter.setTypeSelected("estimate", true);
		filter.setDateFilterText(DateRange.all);
		addDefaultSort(filter);
		return filter;
	}

	public static ReportFilter createInvoiceFilter(long companyId) {
		ReportFilter filter = new ReportFilter(companyId);
		filter.setTypeSelected("invoice", true);
		filter.setDateFilterText(DateRange.all);
		addDefaultSort(filter);
		return filter;
	}

	public static ReportFilter createDefaultFilter(long companyId) {
		ReportFilter filter = new ReportFilter(companyId);
		filter.setDateFilterText(DateRange.all);
		addDefaultSort(filter);
		return filter;
	}

	/**
	 * Invoices restricted to status ids 10, 9 and 8, with date spec "m+0" handed to the DateRange.
	 */
	public static ReportFilter createUnpaidInvoiceFilter(long companyId) {
		ReportFilter filter = new ReportFilter(companyId);
		filter.setTypeSelected("invoice", true);
		filter.setStatusSelected(10, true);
		filter.setStatusSelected(9, true);
		filter.setStatusSelected(8, true);
		filter.setDateFilterText("m+0");
		addDefaultSort(filter);

		return filter;
	}

	/**
	 * Estimates restricted to status ids 11, 13 and 12, with the same "m+0" date spec as the
	 * unpaid invoice preset.
	 */
	public static ReportFilter createOpenEstimateFilter(long companyId) {
		ReportFilter filter = new ReportFilter(companyId);
		filter.setTypeSelected("estimate", true);
		filter.setStatusSelected(11, true);
		filter.setStatusSelected(13, true);
		filter.setStatusSelected(12, true);
		filter.setDateFilterText("m+0");
		addDefaultSort(filter);
		return filter;
	}

	public void setDateFilter(DateRange dateFilter) {
		this.dateFilter = dateFilter;
	}

	public void setDateFilterText(String filterText) {
		this.dateFilter.rangeSpec = filterText;
	}

	/**
	 * Replaces the whole sort list, keeping argument order. Passing no arguments or null leaves it
	 * empty, which makes getSortOrdersString and the query's orderBy null.
	 */
	public void setSortOrders(String... args) {
		sortOrders.clear();
		for (int i = 0; args != null && i < args.length; i++) {
			sortOrders.add(args[i]);
		}
	}

	/**
	 * A non-positive or null company is written as null, and null helper results for empty lists
	 * are also null. org.json's put removes the key for a null value, so those keys are absent and
	 * the JSON constructor reads them back as empty. Any exception yields "".
	 */
	public String toJson() {
		String result = "";
		JSONObject json = new JSONObject();
		try {
			json.put("co", companyId != null && companyId > 0 ? "" + companyId : null);
			json.put("dates", dateFilter.rangeSpec);
			json.put("text", text);
			json.put("status", getStatusIdsString());
			json.put("customers", getCustomerIdsString());
			json.put("types", getTypeCodesString());
			json.put("sort", getSortOrdersString());
			result = json.toString();
		} catch (Exception e) {}
		return result;
	}

	/**
	 * Deselecting removes the first matching id, if there is one. Selecting adds the id only when
	 * it is absent, so the list never holds an id twice.
	 */
	public void setCustomerSelected(long customerId, boolean selected) {
		if (!selected) {
			int index = -1;
			for (int i = 0; i < customerIds.size(); i++) {
				if (customerIds.get(i) == customerId) {
					index = i;
					break;
				}
			}
			if (index >= 0)
				customerIds.remove(index);
		} else {
			if (!customerIds.contains(customerId))
				customerIds.add(customerId);
		}
	}

	public void setStatusSelected(Integer status, boolean selected) {
		if (!selected) {
			int index = -1;
			for (int i = 0; i < statusIds.size(); i++) {
				if (statusIds.get(i) == status) {
					index = i;
					break;
				}
			}
			if (index >= 0)
				statusIds.remove(index);
		} else {
			if (!statusIds.contains(status))
				statusIds.add(status);
		}
	}

	/**
	 * Type codes are compared with equals. A null type on deselect reaches equals as an argument,
	 * so it matches nothing.
	 */
	public void setTypeSelected(String type, boolean selected) {
		if (!selected) {
			int index = -1;
			for (int i = 0; i < typeCodes.size(); i++) {
				if (typeCodes.get(i).equals(type)) {
					index = i;
					break;
				}
			}
			if (index >= 0)
				typeCodes.remove(index);
		} else {
			if (!typeCodes.contains(type))
				typeCodes.add(type);
		}
	}

	public ArrayList<Long> getCustomerIds() {
		return customerIds;
	}

	/**
	 * Joins with commas, e.g. [5, 7] becomes "5,7". An empty list returns null rather than "".
	 */
	public String getCustomerIdsString() {
		String result = "";
		for (int i = 0; i < customerIds.size(); i++) {
			result += (AppUtils.isNotBlank(result) ? "," : "") + customerIds.get(i);
		}
		return AppUtils.isBlank(result) ? null : result;
	}

	public String getDateFilterText() {
		return dateFilter.rangeSpec;
	}

	// null when the date filter resolves to no range
	public Date[] getDateRange() {
		// Widens the resolved pair to whole days: the start moves to AppUtils.startOfDay of the
		// first date, and the end to AppUtils.endOfDay of the second.
		Date[] dates = dateFilter.resolve();
		if (dates == null) {
			return null;
		} else {
			long fromDtLong = AppUtils.startOfDay(dates[0].getTime());
			long toDtLong = AppUtils.endOfDay(dates[1].getTime());
			return new Date[]{new Date(fromDtLong), new Date(toDtLong)};
		}
	}

	public String getSortOrdersString() {
		String result = "";
		for (int i = 0; i < sortOrders.size(); i++) {
			result += (AppUtils.isNotBlank(result) ? "," : "") + sortOrders.get(i);
		}
		return AppUtils.isBlank(result) ? null : result;
	}

	/**
	 * Builds the same company, type, customer, status and date conditions as
	 * buildTransactionQuery, but with every value written into the SQL text instead of bound. It
	 * ignores the search text and the sort orders.
	 */
	public String buildWhereClause() {
		String typeCodes = getTypeCodesQuoted();
		String statusIds = getStatusIdsString();
		String customerIds = getCustomerIdsString();
		Date[] rangeDates = getDateRange();

		String sql = "tran_co_id=" + companyId + " ";
		if (typeCodes != null) {
			sql += " and tran_type in (" + typeCodes + ") ";
		}
		if (customerIds != null) {
			sql += " and tran_en_id in (" + customerIds + ") ";
		}
		if (statusIds != null) {
			sql += " and st_type in (" + statusIds + ") ";
		}

		if (rangeDates != null) {
			Date fd = new Date(AppUtils.startOfDay(rangeDates[0].getTime()));
			Date td = new Date(AppUtils.endOfDay(rangeDates[1].getTime()));
			sql += " and ( date(tran_date) between date('" + AppUtils.formatDateTime(fd) + "') and date('" + AppUtils.formatDateTime(td) + "') ) ";
		}
		return sql;
	}

	/**
	 * The args order must match the ? placeholders: company id first, then the six "%text%"
	 * patterns when text is set, then the from and to dates. Type, customer and status lists are
	 * written into the SQL itself, so they add no args. For example, text "ab" with a date range
	 * gives nine args: company, six "%ab%" patterns and two formatted dates.
	 */
	public SqlQuery buildTransactionQuery() {
		String typeCodes = getTypeCodesQuoted();
		String statusIds = getStatusIdsString();
		String customerIds = getCustomerIdsString();
		String sorts = getSortOrdersString();
		Date[] rangeDates = getDateRange();

		ArrayList<String> args = new ArrayList<String>();
		args.add("" + companyId);
		String sql = "tran_co_id=? ";
		if (AppUtils.isNotBlank(text)) {
			sql += " AND ( ";
			sql += "tran_id LIKE ? ";
			sql += " OR tran_en_name LIKE ? ";
			sql += " OR st_name LIKE ? ";
			sql += " OR en_name LIKE ? ";
			sql += " OR en_fname LIKE ? ";
			sql += " OR en_lname LIKE ? ";
			sql += " )";
			args.add("%" + text + "%");
			args.add("%" + text + "%");
			args.add("%" + text + "%");
			args.add("%" + text + "%");
			args.add("%" + text + "%");
			args.add("%" + text + "%");
		}
		if (typeCodes != null) {
			sql += " and tran_type in (" + typeCodes + ") ";
		}
		if (customerIds != null) {
			sql += " and tran_en_id in (" + customerIds + ") ";
		}
		if (statusIds != null) {
			sql += " and st_type in (" + statusIds + ") ";
		}

		if (rangeDates != null) {
			Date fd = new Date(AppUtils.startOfDay(rangeDates[0].getTime()));
			Date td = new Date(AppUtils.endOfDay(rangeDates[1].getTime()));
			sql += " and ( date(tran_date) between date(?) and date(?) ) ";
			args.add(AppUtils.formatDateTime(fd));
			args.add(AppUtils.formatDateTime(td));
		}
		return new SqlQuery(sql, args, sorts);
	}

	/**
	 * Same conditions and argument order as buildTransactionQuery, except that the date range is
	 * tested against acctt_date instead of tran_date.
	 */
	public SqlQuery buildAccountQuery() {
		String typeCodes = getTypeCodesQuoted();
		String statusIds = getStatusIdsString();
		String customerIds = getCustomerIdsString();
		String sorts = getSortOrdersString();
		Date[] rangeDates = getDateRange();

		ArrayList<String> args = new ArrayList<String>();
		args.add("" + companyId);
		String sql = "tran_co_id=? ";
		if (AppUtils.isNotBlank(text)) {
			sql += " AND ( ";
			sql += "tran_id LIKE ? ";
			sql += " OR tran_en_name LIKE ? ";
			sql += " OR st_name LIKE ? ";
			sql += " OR en_name LIKE ? ";
			sql += " OR en_fname LIKE ? ";
			sql += " OR en_lname LIKE ? ";
			sql += " )";
			args.add("%" + text + "%");
			args.add("%" + text + "%");
			args.add("%" + text + "%");
			args.add("%" + text + "%");
			args.add("%" + text + "%");
			args.add("%" + text + "%");
		}
		if (typeCodes != null) {
			sql += " and tran_type in (" + typeCodes + ") ";
		}
		if (customerIds != null) {
			sql += " and tran_en_id in (" + customerIds + ") ";
		}
		if (statusIds != null) {
			sql += " and st_type in (" + statusIds + ") ";
		}

		if (rangeDates != null) {
			Date fd = new Date(AppUtils.startOfDay(rangeDates[0].getTime()));
			Date td = new Date(AppUtils.endOfDay(rangeDates[1].getTime()));
			sql += " and ( date(acctt_date) between date(?) and date(?) ) ";
			args.add(AppUtils.formatDateTime(fd));
			args.add(AppUtils.formatDateTime(td));
		}
		return new SqlQuery(sql, args, sorts);
	}

	/**
	 * Result of the query builders. It holds the WHERE text, its bind args in placeholder order,
	 * and the comma-joined sort orders. The constructor always overwrites the orderBy initializer,
	 * so orderBy is null when the filter has no sort orders.
	 */
	public static class SqlQuery {
		public String where;
		public ArrayList<String> args;
		public String orderBy = "tran_date desc ";

		private SqlQuery(String sql, ArrayList<String> args, String orderBy) {
			this.where = sql;
			this.args = args;
			this.orderBy = orderBy;
		}
	}

	/**
	 * Strips the direction words, so "tran_date desc" gives "tran_date". An index outside the list
	 * prints the stack trace and returns "".
	 */
	public String getSortField(int index) {
		if (this.sortOrders != null) {
			try {
				return this.sortOrders.get(index).replace(" asc", "").replace(" desc", "");
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		} else {
			return "";
		}
	}

	/**
	 * True when the entry contains " desc", so "en_name asc" gives false. defaultValue is returned
	 * only when the index is outside the list.
	 */
	public boolean isSortDescending(int index, boolean defaultValue) {
		if (this.sortOrders != null) {
			try {
				return this.sortOrders.get(index).contains(" desc");
			} catch (Exception e) {
				e.printStackTrace();
				return defaultValue;
			}
		} else {
			return defaultValue;
		}
	}

	public ArrayList<Integer> getStatusIds() {
		return statusIds;
	}

	public String getStatusIdsString() {
		String result = "";
		for (int i = 0; i < statusIds.size(); i++) {
			result += (AppUtils.isNotBlank(result) ? "," : "") + statusIds.get(i);
		}
		return AppUtils.isBlank(result) ? null : result;
	}

	public ArrayList<String> getTypeCodes() {
		return typeCodes;
	}

	/**
	 * Wraps each code in single quotes for use inside IN (...), e.g. ["invoice", "estimate"]
	 * becomes 'invoice','estimate'. An empty list returns null, so no type condition is added.
	 */
	public String getTypeCodesQuoted() {
		String result = "";
		for (int i = 0; i < typeCodes.size(); i++) {
			// escape single quotes so a code cannot break out of the SQL literal
			result += (AppUtils.isNotBlank(result) ? "," : "") + "'" + String.valueOf(typeCodes.get(i)).replace("'", "''") + "'";
		}
		return AppUtils.isBlank(result) ? null : result;
	}

	public String getTypeCodesString() {
		String result = "";
		for (int i = 0; i < typeCodes.size(); i++) {
			result += (AppUtils.isNotBlank(result) ? "," : "") + typeCodes.get(i);
		}
		return AppUtils.isBlank(result) ? null : result;
	}
}
