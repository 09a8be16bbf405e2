/*
 * A dialog that lets the user pick a date range option and a maximum count for the top customers
 * report, then reports both back through FilterListener. newInstance stores the starting values as
 * fragment arguments. onAttach finds the listener, onCreate reads the arguments and splits the
 * date options into parallel label and value lists, and onCreateDialog builds the spinners and
 * preselects the starting values. When OK is pressed, the chosen position is mapped back to its
 * value and passed to the listener. Cancel sends nothing.
 */
package com.obtanor.atworkseries.billing.report;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import androidx.fragment.app.DialogFragment;

import com.obtanor.atworkseries.invoice.R;

import java.util.ArrayList;

public class TopCustomersFilterDialog extends DialogFragment {

	public interface FilterListener {
		void onFilterSelected(String dateFilter, String maxNumber);
	}

	/**
	 * Starting count from the arguments. It is compared as a string against the items of the max
	 * number spinner.
	 */
	int maxNumber;
	String dateFilter;
	private FilterListener listener;
	private Spinner maxNumberSpinner, dateFilterSpinner;
	/**
	 * Parallel lists: the label at index i is shown in the spinner, and the value at the same
	 * index is what gets reported. This is why the OK handler can look up the value by spinner
	 * position.
	 */
	private ArrayList<String> dateFilterLabels, dateFilterValues;

	/**
	 * The starting values travel in the arguments Bundle, which onCreate reads back under the keys
	 * "maxno" and "datefilter".
	 */
	public static TopCustomersFilterDialog newInstance(int maxno, String datefilter) {
		TopCustomersFilterDialog fragment = new TopCustomersFilterDialog();
		Bundle args = new Bundle();
		args.putInt("maxno", maxno);
		args.putString("datefilter", datefilter);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The target fragment (the top customers list) or else the host activity is the listener;
		// with neither, attaching fails immediately instead of when OK is pressed.
		if (getTargetFragment() instanceof FilterListener) {
			listener = (FilterListener) getTargetFragment();
		} else if (activity instanceof FilterListener) {
			listener = (FilterListener) activity;
		} else {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		maxNumber = args.getInt("maxno");
		dateFilter = args.getString("datefilter");

		dateFilterLabels = new ArrayList<String>();
		dateFilterValues = new ArrayList<String>();

		// each option is "label|value"
		String[] filterOptionList = getResources().getStringArray(R.array.list_rpt_topten_date_options);
		for (int i = 0; i < filterOptionList.length; i++) {
			// An entry "A|B" gives label A and value B. The pipe is escaped because split takes a
			// regular expression.
			String[] lv = filterOptionList[i].split("\\|");
			String label = lv[0];
			String value = lv[1];
			dateFilterValues.add(value);
			dateFilterLabels.add(label);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		LayoutInflater inflater = getActivity().getLayoutInflater();
		final View rootView = inflater.inflate(R.layout.fragment_dialog_rpt_top_customers, null);

		maxNumberSpinner = ( Spinner ) rootView.findViewById(R.id.maxnumber_spinner);
		dateFilterSpinner = ( Spinner ) rootView.findViewById(R.id.datefilter_spinner);

		ArrayAdapter<String> filterSpinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item);

		for (String s : dateFilterLabels) {
			filterSpinnerAdapter.add(s);
		}
		dateFilterSpinner.setAdapter(filterSpinnerAdapter);

		// Preselects the first option whose value equals the starting date filter. If none match,
		// no selection is set.
		for (int i = 0; i < dateFilterValues.size(); i++) {
			if (dateFilterValues.get(i).equals(dateFilter)) {
				dateFilterSpinner.setSelection(i);
				break;
			}
		}

		// The max number spinner's adapter comes from the inflated layout. Its items are cast to
		// String and matched against the starting count in text form.
		SpinnerAdapter adapter = maxNumberSpinner.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (( ( String ) adapter.getItem(i) ).equals(String.valueOf(maxNumber))) {
				maxNumberSpinner.setSelection(i);
				break;
			}
		}

		return new androidx.appcompat.app.AlertDialog.Builder(getActivity()).setTitle("Filter").setView(rootView).setPositiveButton(R.string.title_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reads the date value at the selected position and the max number spinner's
				// selected string, then passes both to the listener.
				dateFilter = dateFilterValues.get(dateFilterSpinner.getSelectedItemPosition());
				String maxNumber = ( String ) maxNumberSpinner.getSelectedItem();
				listener.onFilterSelected(dateFilter, maxNumber);

			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// just cancel
			}
		}).create();
	}
}
