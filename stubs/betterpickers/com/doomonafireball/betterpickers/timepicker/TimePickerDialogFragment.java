// Stand-in for betterpickers (com.doomonafireball.betterpickers), written for this project
// on the framework TimePickerDialog.
package com.doomonafireball.betterpickers.timepicker;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * The dialog TimePickerBuilder shows: a framework time picker that tells the time set to its
 * handler, with its reference.
 */
public class TimePickerDialogFragment extends DialogFragment {
    private static final String KEY_REFERENCE = "reference";
    private static final String KEY_STYLE = "style";

    private TimePickerDialogHandler handler;

    /** Told the time the user set. */
    public interface TimePickerDialogHandler {
        void onDialogTimeSet(int reference, int hourOfDay, int minute);
    }

    static TimePickerDialogFragment newInstance(int reference, int styleResId) {
        Bundle args = new Bundle();
        args.putInt(KEY_REFERENCE, reference);
        args.putInt(KEY_STYLE, styleResId);
        TimePickerDialogFragment fragment = new TimePickerDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    void setHandler(TimePickerDialogHandler handler) {
        this.handler = handler;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        int style = args.getInt(KEY_STYLE);
        Calendar now = Calendar.getInstance();
        return new TimePickerDialog(style != 0 ? new ContextThemeWrapper(getActivity(), style) : getActivity(),
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        TimePickerDialogHandler h = getHandler();
                        if (h != null) {
                            h.onDialogTimeSet(args.getInt(KEY_REFERENCE), hourOfDay, minute);
                        }
                    }
                }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(getActivity()));
    }

    /** The builder's target, or after a re-creation the parent fragment or activity that is one. */
    private TimePickerDialogHandler getHandler() {
        if (handler != null) {
            return handler;
        }
        if (getParentFragment() instanceof TimePickerDialogHandler) {
            return (TimePickerDialogHandler) getParentFragment();
        }
        if (getActivity() instanceof TimePickerDialogHandler) {
            return (TimePickerDialogHandler) getActivity();
        }
        return null;
    }
}
