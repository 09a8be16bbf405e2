/*
 * Draws a bar graph of one year's sales by month into the parent fragment's view. loadYear works
 * out the year's first and last day. querySalesByMonth then runs on a background thread and
 * returns a map keyed by year plus month. onPostExecute, on the UI thread, builds one bar per
 * month name, fills in values from the map and makes every bar open the monthly sales report for
 * that year.
 */
package com.obtanor.atworkseries.billing.report;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import app.data.AccountingDatabase;
import com.echo.holographlibrary.Bar;
import com.echo.holographlibrary.BarGraph;
import com.obtanor.atworkseries.fragment.BaseFragment;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.utils.DateRange;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class MonthlySalesGraph extends ReportContext {

	public MonthlySalesGraph(BaseFragment parent) {
		super(parent);
	}
	
	boolean loaded = false;
	
	/**
	 * Reads one row per month from the month-grouped sales query. It stores total sales under the
	 * year followed directly by the month number, with no separator, so year 2020 and month 3 give
	 * the key "20203". The cursor is closed before the map is returned.
	 */
	private HashMap<String, Double> querySalesByMonth(Date start, Date end){
		
		HashMap<String, Double> sales = new HashMap<String, Double>();
		Cursor c = database.getSalesByDate(dataStore.getId(), start, end, "month");
		
		for(int i = 0; i < c.getCount(); i++){
			c.moveToPosition(i);
			
			String day = AccountingDatabase.getString(c, "day");
			int month = AccountingDatabase.getInt(c, "month");
			String year = AccountingDatabase.getString(c, "year");
			double totalsales = AccountingDatabase.getDouble(c, "totalsales");
			String salescount = AccountingDatabase.getString(c, "salescount");
			
			sales.put(year + month, totalsales);
			
		}
		c.close();
		
		return sales;
	}
	
	        
	public void loadYear(int year){

		// Builds the query range: day 1 of the given year with its time cleared, then one year
		// later minus one day. So for any year N the range runs from January 1 to December 31 of
		// N.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_YEAR, 1);
		cal.set(Calendar.YEAR, year);
		DateRange.clearTime(cal);
		final Date start = cal.getTime();
		cal.add(Calendar.YEAR, 1);
		cal.add(Calendar.DAY_OF_MONTH, -1);
		final Date end = cal.getTime();
		
		new AsyncTask<Void,Void,Object>(){
			
			@Override 
			protected Object doInBackground(Void... cursors){
				return querySalesByMonth(start, end);
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void onPostExecute(Object result){
				
				HashMap<String, Double> salesHash = (HashMap<String, Double>) result;

				
				Calendar c = Calendar.getInstance();
				c.setTime(start);
		
				ArrayList<Bar> points = new ArrayList<Bar>();
				
				Resources res = activity.getResources();
				
				String[] months = AppUtils.getMonthNames(3, dataStore.getLocale());
				// Walks the month names in order while the calendar steps forward one month each
				// pass. It builds the same year+month key as querySalesByMonth; Calendar months
				// start at zero, hence the +1.
				for(int i = 0; i < months.length; i++){

					String fmtDay = "" + c.get(Calendar.DAY_OF_MONTH);
					String fmtMonth = "" + (c.get(Calendar.MONTH) + 1);
					String fmtYear = "" + c.get(Calendar.YEAR);
					
					Double sales = salesHash.get(fmtYear + fmtMonth);
					
					double barSales = sales != null ? sales : 0;
					String salesLabel = "" + amountFormat.format(barSales);
					
					Bar p = new Bar();
					p.setColor(res.getColor(R.color.android_green));
					p.setName(months[i]);
					// A month with no row or with zero sales still gets a bar, but with no value
					// or label set on it.
					if(sales != null && sales != 0){
						p.setValue(sales.floatValue());
						p.setValueString(salesLabel);
					}
					points.add(p);
		
					c.add(Calendar.MONTH, 1);
				}


				Animation scale = AnimationUtils.loadAnimation(activity, R.anim.scale);
				
				BarGraph g = (BarGraph)view.findViewById(R.id.bargraph);
				g.setBars(points);
				g.startAnimation(scale);
				g.setShowBarText(false);
				// Every bar opens the same report for the whole year; the clicked index is not
				// used.
				g.setOnBarClickedListener(new BarGraph.OnBarClickedListener() {
					
					@Override
					public void onClick(int index) {
						Bundle args = new Bundle();
						args.putString("year", "" + year);
						AppUtils.openReport(activity, ReportScreen.SALES_BY_MONTH, args);
					}
				});
			}
			
		}.execute();
		
	}
	
}
