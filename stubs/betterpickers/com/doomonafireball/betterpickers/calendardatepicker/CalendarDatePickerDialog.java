// Stand-in for betterpickers (com.doomonafireball.betterpickers), written for this project
// on the framework DatePickerDialog.
package com.doomonafireball.betterpickers.calendardatepicker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

/**
 * A date picker dialog fragment. The month is zero-based, as in Calendar.
 */
public class CalendarDatePickerDialog extends DialogFragment {
    private static final String KEY_YEAR = "year";
    private static final String KEY_MONTH = "month";
    private static final String KEY_DAY = "day";

    private OnDateSetListener callback;

    /** Told the date the user set. */
    public interface OnDateSetListener {
        void onDateSet(CalendarDatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    public static CalendarDatePickerDialog newInstance(OnDateSetListener callback, int year,
                                                       int monthOfYear, int dayOfMonth) {
        CalendarDatePickerDialog dialog = new CalendarDatePickerDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_YEAR, year);
        args.putInt(KEY_MONTH, monthOfYear);
        args.putInt(KEY_DAY, dayOfMonth);
        dialog.setArguments(args);
        dialog.callback = callback;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Unlike betterpickers, whose dialog draws its own month calendar and year list, this stub
        // hands the date to the framework picker, so its look follows the activity theme.
        return new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                OnDateSetListener listener = getListener();
                if (listener != null) {
                    listener.onDateSet(CalendarDatePickerDialog.this, year, month, dayOfMonth);
                }
            }
        }, args.getInt(KEY_YEAR), args.getInt(KEY_MONTH), args.getInt(KEY_DAY));
    }

    /** The given listener, or after a re-creation the parent fragment or activity that is one. */
    private OnDateSetListener getListener() {
        if (callback != null) {
            return callback;
        }
        if (getParentFragment() instanceof OnDateSetListener) {
            return (OnDateSetListener) getParentFragment();
        }
        if (getActivity() instanceof OnDateSetListener) {
            return (OnDateSetListener) getActivity();
        }
        return null;
    }
}
