/*
 * Turns a short range spec such as "mtd", "d-7", "q-1" or "custom_<from>_<to>" into a two-element
 * Date array, start first and end second. The constructor only stores the spec. resolve matches it
 * against the static prefix constants in a fixed order and hands off to one of the static helpers.
 * Each helper starts from a fresh local-time Calendar that clearTime trims to midnight. toMillis
 * and toString both call resolve, so every call recomputes the range against the current clock.
 */
package com.obtanor.atworkseries.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;

public class DateRange {

    public String rangeSpec;
    public Calendar calendar;

    /**
     * The spec is kept as given; nothing is parsed or checked until resolve runs.
     */
    public DateRange(String rangeSpec) {
        this.rangeSpec = rangeSpec;
        calendar = Calendar.getInstance();
    }

    /**
     * Prefix for explicit ranges: encodeRange appends "_from_to" in epoch milliseconds, and
     * parseRange reads them back.
     */
    public static String custom = "custom";

    public static String all = "all";
    public static String weekToDate = "wtd";
    public static String monthToDate = "mtd";
    public static String quarterToDate = "qtd";
    public static String yearToDate = "ytd";

    public static String yesterday = "yesterday";
    public static String tomorrow = "tomorrow";

    /**
     * The d, w, m, q, y, lm, lw, nw and nm codes are prefixes. resolve removes every occurrence of
     * the prefix and parses the rest as an int, so "d-7" yields 7.
     */
    public static String dayMinus = "d-";  // signed integer
    public static String dayPlus = "d+";  // signed integer

    public static String weekMinus = "w-"; // signed integer
    public static String weekPlus = "w+"; // signed integer

    public static String monthMinus = "m-"; // signed integer
    public static String monthPlus = "m+"; // signed integer

    public static String quarterMinus = "q-"; // signed integer
    public static String quarterPlus = "q+"; // signed integer

    public static String yearMinus = "y-"; // signed integer
    public static String yearPlus = "y+"; // signed integer

    public static String lastMonth = "lm"; // signed integer
	public static String lastWeek = "lw"; // signed integer
	public static String nextWeek = "nw"; // signed integer
	public static String nextMonth = "nm"; // signed integer
	
    /**
     * strip out the time components on a calendar
     * @param copy
     * @return
     */
    public static Calendar clearTime(Calendar copy) {
        // Works in place on the given calendar and returns that same instance; a null argument
        // comes back as null.
        if (copy != null) {
            copy.set(Calendar.HOUR, 0);
            copy.set(Calendar.HOUR_OF_DAY, 0);
            copy.set(Calendar.MINUTE, 0);
            copy.set(Calendar.SECOND, 0);
            copy.set(Calendar.MILLISECOND, 0);
        }
        return copy;
    }

    /**
     * Zeroes hours, minutes and seconds in place through Date's deprecated setters and returns the
     * same object; a null argument passes through.
     */
    public static Date clearDate(Date copy) {
        if (copy != null) {
            copy.setHours(0);
            copy.setMinutes(0);
            copy.setSeconds(0);
        }
        return copy;
    }

    /**
     * Splits a "custom_<from>_<to>" spec on underscores and reads the second and third parts as
     * epoch milliseconds. A blank spec or a missing part leaves that end at the current moment,
     * and a non-numeric part throws NumberFormatException. Example: "custom_1000_2000" gives
     * Date(1000) and Date(2000).
     */
    private Date[] parseRange(String rangeSpec) {

        Date[] range = new Date[] {new Date(), new Date()};

        if (AppUtils.isNotBlank(rangeSpec)) {

            String[] encoded = rangeSpec.split("_");

            if (encoded.length>1) {
                range[0] = new Date(new Long(encoded[1]));
            }
            if (encoded.length>2) {
                range[1] = new Date(new Long(encoded[2]));
            }
        }
        return range;
    }

    /**
     * Builds the text parseRange reads: encodeRange(1000, 2000) gives "custom_1000_2000".
     */
    public static String encodeRange(long fromdate, long todate) {
        return custom +"_"+fromdate+"_"+todate;

    }

    /**
     * Runs from the first day of the month, the given number of months back, through today at
     * midnight; "lm" specs land here.
     */
    public static Date[] monthsToDate(int months) {
        Calendar cal = Calendar.getInstance();
        clearTime(cal);

        Date today = cal.getTime();

        // move to the first day of the month
        int toAdd = cal.getActualMaximum(Calendar.DATE) + cal.get(Calendar.DATE) - 1;
        // (max + day - 1) % max equals day - 1 for any day of the month, so this steps back to day
        // 1. On day 15 of a 31-day month it computes 45 % 31 = 14 and goes back 14 days.
        cal.add(Calendar.DATE, (toAdd % cal.getActualMaximum(Calendar.DATE))*-1);
        cal.add(Calendar.MONTH, -months);

        return new Date[]{cal.getTime(), today};
    }

    /**
     * Starts at midnight the given number of weeks ago and ends at the current moment rather than
     * at midnight; "lw" specs land here.
     */
    public static Date[] weeksToNow(int weeks) {
        Calendar cal = Calendar.getInstance();
        clearTime(cal);

        // Adding to WEEK_OF_MONTH moves by whole seven-day weeks and crosses month boundaries as
        // needed.
        cal.add(Calendar.WEEK_OF_MONTH, -weeks);
        Date from = cal.getTime();
        cal.add(Calendar.DATE, 6);
        Date toDate = new Date();
        return new Date[]{from, toDate};
    }  
    
    // range today thru the end of this month plus the given number of months
    public static Date[] monthToEnd(int months) {
    	 Calendar cal = Calendar.getInstance();
         clearTime(cal);
         Date today = cal.getTime();
        
         // Adds the days left in the month to reach its last day: on day 10 of a 30-day month it
         // adds 20.
         cal.add(Calendar.DATE, (cal.getActualMaximum(Calendar.DATE) - cal.get(Calendar.DATE)));
         
         // Calendar keeps the day of month when adding months and clamps it when the target month
         // is shorter, so the 31st plus one month lands on the 30th of a 30-day month.
         cal.add(Calendar.MONTH, months);
         
         Date plusnMonths = cal.getTime();
         
         return new Date[]{today, plusnMonths};
         
    }
    
    /**
     * Runs from the current moment to midnight the given number of weeks ahead; "nw" specs land
     * here.
     */
    public static Date[] weeksFromNow(int weeks) {
        Calendar cal = Calendar.getInstance();
        clearTime(cal);

        cal.add(Calendar.WEEK_OF_YEAR, weeks);
        Date to = cal.getTime();
        cal.add(Calendar.DAY_OF_YEAR, 6);
        Date from = new Date();
        return new Date[]{from, to};
    }


    /**
     * Builds a rolling one-month window anchored on today's day of month, not a calendar month.
     * With before=true and 2 on day 15, it spans day 15 two months back through day 14 of the
     * following month. Reached from "dtm" specs.
     */
    public static Date[] monthRange(int months, boolean before) {
        Calendar cal = Calendar.getInstance();
        clearTime(cal);

        cal.add(Calendar.MONTH, before ? months * -1 : months);
        Date month = cal.getTime();
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.DATE, -1);
        return new Date[]{month, cal.getTime()};
    }

    /**
     * Covers seven days starting from today shifted by the given weeks; with before=true and 1 it
     * covers the day a week ago through yesterday. Reached from "dtw" specs.
     */
    public static Date[] weekRange(int weeks, boolean before) {
        Calendar cal = Calendar.getInstance();
        clearTime(cal);

        cal.add(Calendar.WEEK_OF_MONTH, before ? weeks * -1 : weeks);
        Date from = cal.getTime();
        cal.add(Calendar.DATE, 6);
        return new Date[]{from, cal.getTime()};
    }

    /**
     * Builds a rolling one-year window from today's date shifted by the given years, ending the
     * day before the same date a year later. With before=true and 1 it ends yesterday. Reached
     * from "dty" specs.
     */
    public static Date[] yearRange(int years, boolean before) {
        Calendar cal = Calendar.getInstance();
        clearTime(cal);

        cal.add(Calendar.YEAR, before ? years * -1 : years);
        Date year = cal.getTime();
        cal.add(Calendar.YEAR, 1);
        cal.add(Calendar.DATE, -1);
        return new Date[]{year, cal.getTime()};
    }

    /**
     * Spans today's midnight and the midnight the given days away, always with the earlier one
     * first: "d-7" gives seven days ago through today, and "d+7" gives today through a week ahead.
     */
    public static Date[] dayRange(int days, boolean before) {
        Calendar cal = Calendar.getInstance();
        clearTime(cal);

        Date today = cal.getTime();

        cal.add(Calendar.DATE, before ? days * -1 : days);

        return before ? new Date[]{cal.getTime(), today} : new Date[]{today, cal.getTime()};
    }

    /**
     * Both entries are the same midnight the given days away, so "yesterday" resolves to
     * yesterday's midnight twice.
     */
    public static Date[] dayOffsetRange(int days, boolean before) {
        Calendar cal = Calendar.getInstance();
        clearTime(cal);

        cal.add(Calendar.DATE, before ? days * -1 : days);
        Date d = cal.getTime();
        return new Date[]{cal.getTime(), d};
    }

    /**
     * Returns the first of this month through today, both at midnight, using the same modulo step
     * back as monthsToDate.
     */
    public static Date[] currentMonth() {

        Calendar cal = Calendar.getInstance();
        clearTime(cal);

        Date today = cal.getTime();

        // move to the first day of the month
        int toAdd = cal.getActualMaximum(Calendar.DATE) + cal.get(Calendar.DATE) - 1;
        cal.add(Calendar.DATE, (toAdd % cal.getActualMaximum(Calendar.DATE)) * -1);
        return new Date[]{cal.getTime(), today};
    }

    /**
     * Returns a whole calendar month. Because it starts from day 1 of this month, adding one month
     * and stepping back a day always reaches that month's last day, so "m-1" gives the first
     * through the last day of last month.
     */
    public static Date[] monthOffsetRange(int months, boolean before) {
        Calendar cal = Calendar.getInstance();
        clearTime(cal);

        Date today = currentMonth()[0];
        cal.setTime(today);
        cal.add(Calendar.MONTH, before ? months * -1 : months);
        Date month = cal.getTime();
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.DATE, -1);
        return new Date[]{month, cal.getTime()};
    }

    /**
     * Runs from the first day of the current quarter through today at midnight; quarters start at
     * month indexes 0, 3, 6 and 9.
     */
    public static Date[] currentQuarter() {
        Calendar cal = Calendar.getInstance();
        clearTime(cal);

        // determine which 3-month quarter of year currently
        int currQtrStartMonth = 0;		// in java dates & times, January = 0
        // August (index 7) falls in the group starting at 6; January through March take the
        // default of 0.
        switch (cal.get(Calendar.MONTH)) {
            case Calendar.APRIL:
            case Calendar.MAY:
            case Calendar.JUNE: 
                currQtrStartMonth = 3;
                break;
            case Calendar.JULY:
            case Calendar.AUGUST:
            case Calendar.SEPTEMBER:
                currQtrStartMonth = 6;
                break;
            case Calendar.OCTOBER:
            case Calendar.NOVEMBER:
            case Calendar.DECEMBER:
                currQtrStartMonth = 9;
                break;
            default:
                currQtrStartMonth = 0;
        }

        // A second calendar is moved to day 1 of the quarter's first month, while cal still holds
        // today for the end.
        Calendar start = Calendar.getInstance();
        clearTime(start);
        start.set(Calendar.MONTH, currQtrStartMonth);
        start.set(Calendar.DATE, 1);
        Date end = cal.getTime();
        return new Date[]{start.getTime(), end};
    }

    /**
     * Weeks start on Monday: returns that Monday through today, both at midnight.
     */
    public static Date[] currentWeek() {
        Calendar cal = Calendar.getInstance();
        clearTime(cal);

        // move today to the beginning of the week
        Date today = cal.getTime();
        int toAdd = cal.get(Calendar.DAY_OF_WEEK) + 7 - 2;// monday = 2
        // (DAY_OF_WEEK + 5) % 7 is the number of days since Monday: Monday (2) gives 0, Sunday (1)
        // gives 6 and Saturday (7) gives 5.
        cal.add(Calendar.DATE, (toAdd % 7) * -1);
        return new Date[]{cal.getTime(), today};
    }

    /**
     * Returns a Monday-to-Sunday week shifted from this week's Monday; "w-1" gives last week's
     * Monday through its Sunday.
     */
    public static Date[] weekOffsetRange(int weeks, boolean before) {
        Calendar cal = Calendar.getInstance();
        clearTime(cal);

        cal.setTime(currentWeek()[0]);
        cal.add(Calendar.WEEK_OF_MONTH, before ? weeks * -1 : weeks);
        Date from = cal.getTime();
        cal.add(Calendar.DATE, 6);
        return new Date[]{from, cal.getTime()};
    }

    /**
     * Returns January 1 through today, both at midnight.
     */
    public static Date[] currentYear() {

        Calendar cal = Calendar.getInstance();
        clearTime(cal);

        Date today = cal.getTime();
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        cal.set(Calendar.DATE, 1);
        return new Date[]{cal.getTime(), today};
    }

    /**
     * Returns a whole calendar year: starting from this year's January 1, it shifts by the given
     * years and ends on December 31 of that year.
     */
    public static Date[] yearOffsetRange(int years, boolean before) {
        Calendar cal = Calendar.getInstance();
        clearTime(cal);

        Date today = currentYear()[0];
        cal.setTime(today);
        cal.add(Calendar.YEAR, before ? years * -1 : years);
        Date year = cal.getTime();
        cal.add(Calendar.YEAR, 1);
        cal.add(Calendar.DATE, -1);
        return new Date[]{year, cal.getTime()};
    }

    /**
     * The checks run in order and many use startsWith, so a new prefix must not begin with an
     * earlier one. "all" returns null. A null or unmatched spec falls back to today from
     * 00:00:00.000 to 23:59:59.999. A matched prefix followed by text that is not an int throws
     * NumberFormatException.
     */
    public Date[] resolve() {

        if (rangeSpec != null) {

            if (rangeSpec.equals(DateRange.all)) {
                return null;
            } else if (rangeSpec.startsWith(DateRange.custom)) {
                return parseRange(rangeSpec);
            } else if (weekToDate.equals(rangeSpec)) {
                return currentWeek();
            } else if (monthToDate.equals(rangeSpec)) {
                return currentMonth();
            } else if (quarterToDate.equals(rangeSpec)) {
                return currentQuarter();
            } else if (yearToDate.equals(rangeSpec)) {
                return currentYear();
            } else if (rangeSpec.equals(DateRange.yesterday)) {
                return DateRange.dayOffsetRange(1, true);
            } else if (rangeSpec.equals(DateRange.tomorrow)) {
                return DateRange.dayOffsetRange(1, false);
            } else if (rangeSpec.startsWith(DateRange.dayMinus)) {
                return DateRange.dayRange(new Integer(rangeSpec.replace(DateRange.dayMinus, "")), true);
            } else if (rangeSpec.startsWith(DateRange.dayPlus)) {
                return DateRange.dayRange(new Integer(rangeSpec.replace(DateRange.dayPlus, "")), false);
            } else if (rangeSpec.startsWith("dtw")) {
                return DateRange.weekRange(new Integer(rangeSpec.replace("dtw", "")), true);
            } else if (rangeSpec.startsWith("dtm")) {
                return DateRange.monthRange(new Integer(rangeSpec.replace("dtm", "")), true);
            } else if (rangeSpec.startsWith("dty")){
                return DateRange.yearRange(new Integer(rangeSpec.replace("dty", "")), true);
            } else if (rangeSpec.startsWith(DateRange.weekMinus)) {
                return weekOffsetRange(new Integer(rangeSpec.replace(DateRange.weekMinus, "")), true);
            } else if (rangeSpec.startsWith(DateRange.weekPlus)) {
                return weekOffsetRange(new Integer(rangeSpec.replace(DateRange.weekPlus, "")), false);
            } else if (rangeSpec.startsWith(DateRange.monthMinus)) {
                return monthOffsetRange(new Integer(rangeSpec.replace(DateRange.monthMinus, "")), true);
            } else if (rangeSpec.startsWith(DateRange.monthPlus)) {
                return monthOffsetRange(new Integer(rangeSpec.replace(DateRange.monthPlus, "")), false);
            } else if (rangeSpec.startsWith(quarterMinus)) {
                // Moves the quarter start back three months per step, then b adds three months
                // less a day. In the quarter starting at month 6, "q-2" gives day 1 of month 0
                // through the last day of month 2.
                int previous = new Integer(rangeSpec.replace(quarterMinus, ""));
                Date[] range = currentQuarter();
                Calendar cal = Calendar.getInstance();
                cal.setTime(range[0]);
                cal.add(Calendar.MONTH, previous * -3);
                Calendar b = Calendar.getInstance();
                b.setTime(cal.getTime());
                b.add(Calendar.MONTH, 3);
                b.add(Calendar.DATE, -1);
                return new Date[]{cal.getTime(), b.getTime()} ;

            } else if (rangeSpec.startsWith(quarterPlus)) {
                // Works like q- but forward: "q+1", from the quarter starting at month 6, gives
                // the quarter starting at month 9.
                int next = new Integer(rangeSpec.replace(quarterPlus, ""));
                Date[] range = currentQuarter();
                Calendar cal = Calendar.getInstance();
                cal.setTime(range[0]);
                cal.add(Calendar.MONTH, next*3);
                Calendar b = Calendar.getInstance();
                b.setTime(cal.getTime());
                b.add(Calendar.MONTH, 3);
                b.add(Calendar.DATE, -1);
                return new Date[]{cal.getTime(), b.getTime()} ;

            } else if (rangeSpec.startsWith(yearMinus)) {
                return yearOffsetRange(new Integer(rangeSpec.replace(yearMinus, "")), true);
            } else if (rangeSpec.startsWith(yearPlus)) {
                return yearOffsetRange(new Integer(rangeSpec.replace(yearPlus, "")), false);
            } else if (rangeSpec.startsWith(DateRange.lastMonth)) {
                return monthsToDate(new Integer(rangeSpec.replace(DateRange.lastMonth, "")));
            } else if (rangeSpec.startsWith(DateRange.nextMonth)) {
                return monthToEnd(new Integer(rangeSpec.replace(DateRange.nextMonth, "")));
            } else if (rangeSpec.startsWith(DateRange.lastWeek)) {
                return weeksToNow(new Integer(rangeSpec.replace(DateRange.lastWeek, "")));
            } else if (rangeSpec.startsWith(DateRange.nextWeek)) {
                return weeksFromNow(new Integer(rangeSpec.replace(DateRange.nextWeek, "")));
            }
        }

        // default to today
        return new Date[]{new DateTime().withTime(0,0,0,0).toDate(),new DateTime().withTime(23,59, 59, 999).toDate()};

    }

    /**
     * Equal only when this spec is non-null and has the same text as the other's. The argument is
     * cast without a type check, so it must be a DateRange.
     */
    public boolean equals(Object o) {
        DateRange q = (DateRange) o;
        return rangeSpec != null && rangeSpec.equals(q.rangeSpec);
    }

    /**
     * Requires a spec other than "all", because resolve returns null for it.
     */
    public long[] toMillis() {
        Date[] range = resolve();
        return new long[]{range[0].getTime(), range[1].getTime()};
    }

    /**
     * Formats both ends with the pattern MMM-dd-yyyy and, like toMillis, needs a non-null range.
     */
    public String toString() {
        SimpleDateFormat fm = new SimpleDateFormat("MMM-dd-yyyy");
        Date[] range = resolve();
        return "From(" + fm.format(range[0]) + ")" + "  To(" + fm.format(range[1]) + ")";
    }


}
