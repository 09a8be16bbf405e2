/*
 * Base for report screens that filter by date. A ReportFilter is restored in onCreate from saved
 * state, from preferences under a key given in the arguments, or from a default filter argument.
 * The list header holds a date spinner and a date-picker button, and both paths update the filter,
 * persist it as JSON and call the subclass's onFilterChanged. updateSubtitle shows the resolved
 * range in the action bar and moves the spinner to match, and the spinner's selection listener
 * sends changes back through the same path.
 */
package com.obtanor.atworkseries.fragment.report;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obtanor.atworkseries.billing.report.ReportFilter;
import com.obtanor.atworkseries.fragment.BaseFragment;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.utils.DateRange;
import com.obtanor.atworkseries.utils.IntentNavigator;

import java.text.DateFormat;
import java.util.Date;

public abstract class AbstractReportFragment extends BaseFragment {
	
	/**
	 * Filter key meaning no date restriction, also used when a custom range is missing.
	 */
	protected static final String ALL_FILTER = DateRange.all;
	
	protected Spinner filterSpinner;
	protected ReportFilter filter;

	private String defaultFilter;
	private String filterKey;
	private View headerView;
	
	/**
	 * Color applied to the total text in updateTotal.
	 */
	protected abstract int getTotalColor();

	protected abstract void onFilterChanged();
	protected abstract Fragment getDialogTarget();
	
	protected void initFilter() {
		// Resets to the default filter argument and saves it under the filter key, if there is
		// one.
		filter = new ReportFilter(defaultFilter);
		persistFilter();
	}

	protected View createHeaderView(LayoutInflater layoutInflater) {
		View header = layoutInflater.inflate(R.layout.billing_list_item_report_header, null);
		headerView = header;
		
		View dateButton = header.findViewById(R.id.btn_pick_date);
		if (dateButton != null) {
			dateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Zero bounds are passed when the filter has no date range, and a missing end
					// is replaced by the current time.
					long from = 0;
					long to = 0;
			    	
					Date[] range = filter.getDateRange();
					if (range != null) {
						Date fromDate = range[0];
						Date toDate = range[1];
						if (fromDate == null) {
							fromDate = new Date();
						}
						if (toDate == null) {
							toDate = new Date();
						}
						from = fromDate.getTime();
						to = toDate.getTime();
					}
					// Request code 1029 is matched in onActivityResult, and getDialogTarget
					// decides which fragment gets the result.
					IntentNavigator.openDateTimeInputFromFragment(getDialogTarget(), from, to, null, getString(R.string.title_ok), 1029);
				}
			});
		}
		
		filterSpinner = (Spinner)header.findViewById(R.id.filter_date);
		if (filterSpinner != null) {
			filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The spinner label is turned into a filter key before it is stored.
					String dateFilter = getSelectedFilterKey();

					dateFilter.startsWith(DateRange.custom);
					// The new key is saved and the subclass reloads, and every selection,
					// including one made with setSelection, comes through here.
					filter.setDateFilterText(dateFilter);
					persistFilter();
					onFilterChanged();
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) { }
			});
		}
		header.setClickable(false);
	    return header;
	}
	
	public void hideFilterBlock() {
		// Needs the fragment's view, so it must run after onCreateView.
		View convertBtn = getView().findViewById(R.id.block_filter_date);
		// A list header is not in the view tree until the list has an adapter.
		if (convertBtn == null && headerView != null) {
			convertBtn = headerView.findViewById(R.id.block_filter_date);
		}
		if (convertBtn != null) {
			convertBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Maps the current filter key back to its spinner label; for example "lw2" selects the entry
	 * equal to the last_2weeks string, and any custom-range key selects "other". Only the first
	 * matching entry is used, and nothing changes when no entry matches.
	 */
	protected void selectFilterItem() {
	    if (filterSpinner == null) {
	    	return;
	    }
	    String currDateFilter = filter.getDateFilterText();
	    String[] choices = getResources().getStringArray(R.array.entries_report_date_filters);
	    for (int i = 0; i < choices.length; i++) {
	    	DateRange range = new DateRange(currDateFilter);
	    	range.resolve();
	    	if ((currDateFilter.equals("today") && choices[i].equals(getString(R.string.today))) ||
	    		(currDateFilter.equals("yesterday") && choices[i].equals(getString(R.string.yesterday))) ||
	    		(currDateFilter.equals("m+0") && choices[i].equals(getString(R.string.this_month))) ||
	    		(currDateFilter.equals("w+0") && choices[i].equals(getString(R.string.this_week))) ||
	    		(currDateFilter.equals("lw1") && choices[i].equals(getString(R.string.last_week))) ||
	    		(currDateFilter.equals("lw2") && choices[i].equals(getString(R.string.last_2weeks))) ||
	    		(currDateFilter.equals("lw3") && choices[i].equals(getString(R.string.last_3weeks))) ||
	    		(currDateFilter.equals("lm1") && choices[i].equals(getString(R.string.last_month))) ||
	    		(currDateFilter.equals("y+0") && choices[i].equals(getString(R.string.this_year))) ||
	    		(currDateFilter.startsWith(DateRange.custom) && choices[i].equals(getString(R.string.other))) ||
				(currDateFilter.equals(ALL_FILTER) && choices[i].equals(getString(R.string.all))))
	    	{
	    		// Only a change is set: the selection listener reloads and lands here again.
	    		if (filterSpinner.getSelectedItemPosition() != i) filterSpinner.setSelection(i);
	    		break;
	    	}
	    }
	}
	
	protected String getSelectedFilterKey() {
        // Each check below tests the value left by the checks before, and a label that matches
        // none of them is returned as it is.
        String dateFilter = (String)filterSpinner.getSelectedItem();
        if (dateFilter.equals(getString(R.string.today))) {
        	dateFilter = "today";
        }
		if (dateFilter.equals(getString(R.string.yesterday))) {
        	dateFilter = "yesterday";
        }
		if (dateFilter.equals(getString(R.string.this_week))) {
        	dateFilter = "w+0";
        }
		if (dateFilter.equals(getString(R.string.last_week))) {
        	dateFilter = "lw1";
        }
		if (dateFilter.equals(getString(R.string.last_2weeks))) {
        	dateFilter = "lw2";
        }
		if (dateFilter.equals(getString(R.string.last_3weeks))) {
        	dateFilter = "lw3";
        }
		if (dateFilter.equals(getString(R.string.this_month))) {
        	dateFilter = "m+0";
        }
		if (dateFilter.equals(getString(R.string.last_month))) {
        	dateFilter = "lm1";
        }
        if (dateFilter.equals(getString(R.string.this_year))) {
        	dateFilter = "y+0";
        }
        // "other" keeps the filter's current range, encoded as a custom key, or falls back to all
        // dates when the filter has none.
        if (dateFilter.equals(getString(R.string.other))) {
    		Date[] range = filter.getDateRange(); 
    		if (range != null) {
    			dateFilter = DateRange.encodeRange(range[0].getTime(), range[1].getTime());
    		} else {
    			dateFilter = ALL_FILTER;
    		}
        }
    	if (dateFilter.equals(getString(R.string.all))) {
    		dateFilter = ALL_FILTER;
    	}
        return dateFilter;
	}
	
	protected void persistFilter() {
		// With no key from the arguments, the filter lives only in the saved instance state.
		if (AppUtils.isNotBlank(filterKey)) {
			preferences.edit().putString(filterKey, filter.toJson()).commit();
		}
	}

	protected void updateSubtitle() {
		Date fromDate = null;
		Date toDate = null;
		Date[] range = null;
		if (filter != null) {
			range = filter.getDateRange();
		}
		if (range != null) {
			fromDate = range[0];
			toDate = range[1];
		}
		String subtitle = null;
		// Both ends are formatted with the company's MEDIUM style, and when they give the same
		// text, such as a one-day range, a single date is shown.
		if (range != null) {
			subtitle = AppUtils.formatDateWithStyle(company, fromDate, DateFormat.MEDIUM);
			String other = AppUtils.formatDateWithStyle(company, toDate, DateFormat.MEDIUM);
			if (!subtitle.equals(other)) {
				subtitle += " - " + other;
			}
		}
		// A null subtitle, when there is no range, clears the action bar subtitle.
		ActionBar bar = getActivity().getActionBar();
		if (bar != null) {
			bar.setSubtitle(subtitle);
		}
		// Keeps the spinner in step with a filter changed by the date picker or a restore.
		selectFilterItem();
	}

	protected void updateTotal(double total, boolean showTotal) {
		TextView totalView = (TextView)getView().findViewById(R.id.total_amount);
		if (totalView != null) {
			// The view is looked up each time and skipped when the current layout has no total
			// field.
			totalView.setText(plainFormat.format(total));
			totalView.setTextColor(getTotalColor());
			totalView.setVisibility(showTotal ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == 1029 && resultCode == Activity.RESULT_OK) {
			long from = data.getLongExtra("fromdate", 0);
			long to = data.getLongExtra("todate", 0);
			String filterText = DateRange.all;
			// Both bounds must be positive, so a result with from 1000 and to 0 becomes the
			// all-dates filter.
			if (from > 0 && to > 0) {
				filterText = DateRange.encodeRange(from, to);
			}
			filter.setDateFilter(new DateRange(filterText));
			persistFilter();
			
			onFilterChanged();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Reset before the arguments are read so a missing argument leaves the default null.
		defaultFilter = null;
		Bundle args = getArguments();
		if (args != null) {
			defaultFilter = args.getString("reportfilter");
			filterKey = args.getString("reportfilterkey");
		}
		
		String filterJson = null;
		if (AppUtils.isNotBlank(filterKey)) {
			filterJson = preferences.getString(filterKey, null);
		}
		// The default filter argument is used when preferences hold nothing or a blank value under
		// the key.
		if (!AppUtils.isNotBlank(filterJson)) {
			filterJson = defaultFilter;
		}
		
		// Saved instance state overrides both the arguments and preferences.
		if (savedInstanceState != null) {
			defaultFilter = savedInstanceState.getString("defaultFilter");
			filterKey = savedInstanceState.getString("filterKey");
			filterJson = savedInstanceState.getString("filter");
		}
		filter = new ReportFilter(filterJson);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys written here are the ones onCreate reads when the fragment is recreated.
		outState.putString("filter", filter.toJson());
		outState.putString("filterKey", filterKey);
		outState.putString("defaultFilter", defaultFilter);
	}

}
