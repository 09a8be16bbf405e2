/*
 * Shows one year's monthly sales graph and keeps the child report fragments on the same year. The
 * year defaults to the current one and is kept in saved state. Every refresh, whether on view
 * creation, on resume or from setYear, reloads the graph. It also passes the year to the quarter
 * fragment and a relative year code to the top customers and top items fragments.
 */
package com.obtanor.atworkseries.billing.report;

import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtanor.atworkseries.fragment.BaseFragment;
import com.obtanor.atworkseries.invoice.R;

import java.util.Calendar;

public class SalesMonthlyFragment extends BaseFragment {

	private View graphView;
	private MonthlySalesGraph salesGraph;

	private int year;
	
	public void setYear(int year){
		this.year = year;
		refresh();
	}
	
	/**
	 * Encodes the year relative to now: the current year gives y+0, next year y+1 and two years
	 * ago y-2. This matches the y+0 code the report filter uses for this year.
	 */
	private String yearLabel(int year){
		Calendar now = Calendar.getInstance();
		int currentYear = now.get(Calendar.YEAR);
		int yeardiff = Integer.valueOf(year) - currentYear;
		String label = "y" + (yeardiff >= 0 ? "+" : "") + yeardiff;
		return label; 
	}
	
	private void refresh(){
		// The graph helper is created once and reused for later loads.
		if(salesGraph == null){
			salesGraph = new MonthlySalesGraph(this);
		}
		salesGraph.loadYear(year);
		
		ReportSalesQuarterFragment salesQuarterFragment = (ReportSalesQuarterFragment) getChildFragmentManager().findFragmentById(R.id.fragment_2);
		// Each child fragment is optional; one missing from the layout is skipped.
		if(salesQuarterFragment != null){
		    salesQuarterFragment.setYear(year);
		}

		String label = yearLabel(year);
		
		ReportTopCustomersFragment customersFragment = (ReportTopCustomersFragment) getChildFragmentManager().findFragmentById(R.id.fragment_3);
		if(customersFragment != null){
		    customersFragment.applyFilter(label, "10");
	    }

		ReportTopItemsFragment itemsFragment = (ReportTopItemsFragment) getChildFragmentManager().findFragmentById(R.id.fragment_4);
		if(itemsFragment != null){
		    itemsFragment.applyFilter(label, "10");
	    }

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A saved year takes precedence. A year of 0 means none was set, so the current year is
		// used.
		if(savedInstanceState != null)
			year = savedInstanceState.getInt("year", year);
		
		if(year == 0){
			Calendar now = Calendar.getInstance();
			year = now.get(Calendar.YEAR);
		}
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("year", year);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Detaches a view kept from an earlier creation before inflating a new one. If inflation
		// fails, that previous view, or null, is returned.
		if(graphView != null){
			ViewGroup parent = (ViewGroup) graphView.getParent();
			if(parent != null){
				parent.removeView(graphView);
			}
		}
		
		try {
			graphView = inflater.inflate(R.layout.fragment_graph_salesmonthly, container, false);
		
		} catch (InflateException e) {
			e.printStackTrace();
		} 
		
		return graphView;
		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		refresh();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		refresh();
		
	}
	
	
}
