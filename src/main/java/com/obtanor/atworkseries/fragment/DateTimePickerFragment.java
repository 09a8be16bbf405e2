/*
 * Lets the user pick a single date, a date with a time, or a from/to range, and delivers the
 * result to the hosting activity. onCreate reads the title, button text, clear-button flag, a
 * numeric dialog type and optional start values in milliseconds from the arguments into two
 * Calendar fields, where null means "not set". onCreateView shows or hides the from/to date and
 * time blocks for that type. Tapping a block records its view id and opens a date or time picker.
 * The picker's callback updates the matching Calendar, creating it if it was cleared, and then
 * refreshes the labels. Save passes both Calendars as Dates to the activity, which must implement
 * DateTimeListener; Cancel finishes the activity.
 */
package com.obtanor.atworkseries.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimePickerFragment extends BaseFragment implements com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog.OnDateSetListener, com.doomonafireball.betterpickers.timepicker.TimePickerDialogFragment.TimePickerDialogHandler {

    private String title;
    private boolean showClearButton;
    private String positiveText;
    private TextView fromDateText, fromTimeText, toDateText, toTimeText;
    private TextView fromDateButton;
    private View fromDateTimeBlock, toDateTimeBlock;
    private View fromDateBlock, toDateBlock;
    private View fromTimeBlock, toTimeBlock;

    private DateTimePickerFragment.DateTimeListener listener;
    /**
     * Both pickers report to one shared callback, so these ids remember which block opened the
     * picker; they are saved in onSaveInstanceState so a result that arrives after recreation
     * still updates the right Calendar.
     */
    private int selectedDateButtonId;
    private int selectedTimeButtonId;
    private int dialogType;
    /**
     * Start at the current moment; onCreate may load them from arguments or set them to null, and
     * a null Calendar shows the "not set" label.
     */
    Calendar fromCalendar = Calendar.getInstance();
    Calendar toCalendar = Calendar.getInstance();

    /**
     * Formats each non-null Calendar with the company-aware medium date format and the locale's
     * short time format; labels for null Calendars keep the "not set" text.
     */
    private void updateLabels() {
        String fromDate = getString(R.string.title_not_set);
        String fromTime = getString(R.string.title_not_set);
        String toDate = getString(R.string.title_not_set);
        String toTime = getString(R.string.title_not_set);

        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

        if (fromCalendar != null) {
            long ms = fromCalendar.getTimeInMillis();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(ms);
            Date date = cal.getTime();
            fromDate = AppUtils.formatMediumDate(company, date);
            fromTime = timeFormat.format(date);
        }

        if (toCalendar != null) {
            long ms = toCalendar.getTimeInMillis();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(ms);
            Date date = cal.getTime();
            toDate = AppUtils.formatMediumDate(company, date);
            toTime = timeFormat.format(date);
        }

        fromDateText.setText(fromDate);
        fromTimeText.setText(fromTime);
        toDateText.setText(toDate);
        toTimeText.setText(toTime);
    }

    @Override
    public int getTitleResId() {
        return R.string.blank;
    }

    /**
     * After clearing, Save reports null for both ends, and the next date or time pick creates a
     * fresh Calendar at the current moment.
     */
    protected void clearDates() {
        fromCalendar = null;
        toCalendar = null;
        updateLabels();
    }

    /**
     * Opens the picker at the given Calendar's date, or at today when it is null; the month is
     * Calendar's zero-based value, which onDateSet writes straight back.
     */
    protected void showDatePicker(int viewById, Calendar cal) {
        selectedDateButtonId = viewById;
        Calendar now = cal == null ? Calendar.getInstance() : cal;

        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);
        com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog.newInstance(this, year, month, day).show(getFragmentManager(), "fromdate_picker");
    }

    /**
     * The target fragment routes the chosen time back to onDialogTimeSet on this fragment.
     */
    protected void showTimePicker(int viewById) {
        selectedTimeButtonId = viewById;

        new com.doomonafireball.betterpickers.timepicker.TimePickerBuilder()
                .setFragmentManager(getChildFragmentManager())
                .setStyleResId(R.style.BetterPickersDialogFragment_Light)
                .setTargetFragment(this)
                .show();
    }

    protected void saveSelection() {
        Date fromDate = null, toDate = null;

        // Type 4 selects whole days: the range runs from the start of the first day to the end of the last.
        if (fromCalendar != null) {
            // For types other than 4, the Dates keep whatever time the Calendars hold, including
            // seconds taken from the moment the Calendar was created.
            fromDate = fromCalendar.getTime();

            if (dialogType == 4) {
                // Example: a from date of 3 March 14:35 becomes 3 March 00:00:00.000, and a to
                // date of 5 March becomes 5 March 23:59:59.999. The Calendars are changed in
                // place.
                fromCalendar.set(Calendar.HOUR_OF_DAY, 0);
                fromCalendar.set(Calendar.MINUTE, 0);
                fromCalendar.set(Calendar.SECOND, 0);
                fromCalendar.set(Calendar.MILLISECOND, 0);
                fromDate = fromCalendar.getTime();
            }
        }

        if (toCalendar != null) {
            toDate = toCalendar.getTime();

            if (dialogType == 4) {
                toCalendar.set(Calendar.HOUR_OF_DAY, 23);
                toCalendar.set(Calendar.MINUTE, 59);
                toCalendar.set(Calendar.SECOND, 59);
                toCalendar.set(Calendar.MILLISECOND, 999);
                toDate = toCalendar.getTime();
            }
        }

        // An unset end is reported as null. The fragment does not close itself here; the host
        // decides what happens next.
        listener.onDateTimeSelected(fromDate, toDate);
    }

    /**
     * dialogId is ignored; the target is chosen by selectedTimeButtonId, and the date part of the
     * Calendar is kept.
     */
    @Override
    public void onDialogTimeSet(int dialogId, int hourOfDay, int minute) {
        if (selectedTimeButtonId == fromTimeBlock.getId()) {
            fromCalendar = fromCalendar == null ? Calendar.getInstance() : fromCalendar;

            fromCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            fromCalendar.set(Calendar.MINUTE, minute);
            // Type 4 zeroes seconds and milliseconds. Other types keep them, so 09:15 picked into
            // a Calendar created at 10:02:47 gives 09:15:47.
            if (dialogType == 4) {
                fromCalendar.set(Calendar.SECOND, 0);
                fromCalendar.set(Calendar.MILLISECOND, 0);
            }
        }

        if (selectedTimeButtonId == toTimeBlock.getId()) {
            toCalendar = toCalendar == null ? Calendar.getInstance() : toCalendar;

            toCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            toCalendar.set(Calendar.MINUTE, minute);
            if (dialogType == 4) {
                toCalendar.set(Calendar.SECOND, 0);
                toCalendar.set(Calendar.MILLISECOND, 0);
            }
        }

        updateLabels();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast throws ClassCastException if the hosting activity does not implement
        // DateTimeListener.
        listener = (DateTimePickerFragment.DateTimeListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the title stays null, the type is 0 and both Calendars keep the
        // current time.
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("title");
            if (AppUtils.isBlank(title)) {
                title = getString(R.string.title_date_time);
            }
            // The flag is read under the key "and" as it stands and defaults to hidden.
            showClearButton = args.getBoolean("and", false);
            this.positiveText = args.getString("title_positive");
            if (AppUtils.isBlank(this.positiveText)) {
                this.positiveText = getString(R.string.title_save);
            }
            dialogType = args.getInt("type");

            // Types 1 to 4 take their start from "fromdate"; without that key the start is unset.
            if (dialogType == 2
                    || dialogType == 3
                    || dialogType == 1
                    || dialogType == 4) {
                if (args.containsKey("fromdate")) {
                    long dateMillis = args.getLong("fromdate");
                    fromCalendar.setTimeInMillis(dateMillis);
                } else {
                    fromCalendar = null;
                }
            }

            // Type 2 needs both keys; if either is missing, both ends are cleared, overriding any
            // start set just above. Only type 2 reads "todate", so for type 3 the end keeps the
            // current time.
            if (dialogType == 2) {
                if (args.containsKey("fromdate") && args.containsKey("todate")) {
                    long fromDateMillis = args.getLong("fromdate");
                    long toDateMillis = args.getLong("todate");

                    fromCalendar.setTimeInMillis(fromDateMillis);
                    toCalendar.setTimeInMillis(toDateMillis);
                } else {
                    fromCalendar = null;
                    toCalendar = null;
                }
            }
        }

        // Restores which block opened a picker, so a picker result delivered after recreation is
        // routed correctly.
        if (savedInstanceState != null) {
            selectedDateButtonId = savedInstanceState.getInt("selectedDateBtn");
            selectedTimeButtonId = savedInstanceState.getInt("selectedTimeBtn");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pick_datetime, null);

        TextView titleText = (TextView) view.findViewById(R.id.title);
        titleText.setText(this.title);
        // The title is hidden when blank, which happens only when no arguments were given, because
        // onCreate otherwise fills in a default.
        titleText.setVisibility(AppUtils.isNotBlank(this.title) ? View.VISIBLE : View.GONE);

        fromDateText = (TextView) view.findViewById(R.id.text_from_date);
        fromTimeText = (TextView) view.findViewById(R.id.text_from_time);
        fromDateButton = (TextView) view.findViewById(R.id.btn_from_date);

        toDateText = (TextView) view.findViewById(R.id.text_to_date);
        toTimeText = (TextView) view.findViewById(R.id.text_to_time);

        fromDateTimeBlock = view.findViewById(R.id.block_from_datetime);
        fromDateBlock = view.findViewById(R.id.block_from_date);
        fromTimeBlock = view.findViewById(R.id.block_from_time);

        toDateTimeBlock = view.findViewById(R.id.block_to_datetime);
        toDateBlock = view.findViewById(R.id.block_to_date);
        toTimeBlock = view.findViewById(R.id.block_to_time);

        // Each date block passes its current Calendar, so the picker opens at the value already
        // chosen.
        fromDateBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(fromDateBlock.getId(), fromCalendar);
            }
        });
        toDateBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(toDateBlock.getId(), toCalendar);
            }
        });
        fromTimeBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(fromTimeBlock.getId());
            }
        });
        toTimeBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(toTimeBlock.getId());
            }
        });

        Button saveButton = (Button) view.findViewById(R.id.btn_save);
        saveButton.setText(this.positiveText);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveSelection();
            }
        });
        Button clearButton = (Button) view.findViewById(R.id.btn_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearDates();
            }
        });
        // The Clear button is shown only when the arguments request it.
        clearButton.setVisibility(showClearButton ? View.VISIBLE : View.GONE);
        View cancelButton = view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel finishes the hosting activity without calling the listener.
                getActivity().finish();
            }
        });

        // Types 1 and 4 show only the start block: type 1 with date and time, type 4 with date
        // only.
        if (dialogType == 1
                || dialogType == 4) {
            fromDateTimeBlock.setVisibility(View.VISIBLE);
            toDateTimeBlock.setVisibility(View.GONE);
            fromDateButton.setText(R.string.title_date);
            if (dialogType == 4) {
                fromTimeBlock.setVisibility(View.GONE);
            }
            if (dialogType == 1) {
                fromTimeBlock.setVisibility(View.VISIBLE);
            }
        }
        // Types 2 and 3 show both blocks with dates: type 2 without times, type 3 with a time on
        // the end only.
        if (dialogType == 3
                || dialogType == 2) {
            fromDateTimeBlock.setVisibility(View.VISIBLE);
            toDateTimeBlock.setVisibility(View.VISIBLE);
            if (dialogType == 2) {
                fromTimeBlock.setVisibility(View.GONE);
                toTimeBlock.setVisibility(View.GONE);
            }
            if (dialogType == 3) {
                fromTimeBlock.setVisibility(View.GONE);
                toTimeBlock.setVisibility(View.VISIBLE);
            }
        }

        // Must run after the text views above are looked up, because it writes into them.
        updateLabels();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("selectedDateBtn", selectedDateButtonId);
        outState.putInt("selectedTimeBtn", selectedTimeButtonId);
    }

    @Override
    public void onDateSet(com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog dialog, int year, int month, int dayOfMonth) {
        // Only the year, month and day change; the time of day already in the Calendar is kept.
        if (selectedDateButtonId == fromDateBlock.getId()) {
            fromCalendar = fromCalendar == null ? Calendar.getInstance() : fromCalendar;

            fromCalendar.set(Calendar.YEAR, year);
            fromCalendar.set(Calendar.MONTH, month);
            fromCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        }
        if (selectedDateButtonId == toDateBlock.getId()) {
            toCalendar = toCalendar == null ? Calendar.getInstance() : toCalendar;

            toCalendar.set(Calendar.YEAR, year);
            toCalendar.set(Calendar.MONTH, month);
            toCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        }

        updateLabels();
    }

    public interface DateTimeListener {
        public void onDateTimeSelected(Date fromDate, Date toDate);
    }
}
