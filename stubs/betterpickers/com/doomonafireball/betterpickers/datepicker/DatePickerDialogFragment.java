// Stand-in for betterpickers (com.doomonafireball.betterpickers), written for this project
// on the framework DatePickerDialog.
package com.doomonafireball.betterpickers.datepicker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * The dialog DatePickerBuilder shows: a framework date picker that tells the date set to its
 * handler, with the builder's reference. The month is zero-based.
 */
public class DatePickerDialogFragment extends DialogFragment {
    private static final String KEY_REFERENCE = "reference";
    private static final String KEY_STYLE = "style";
    private static final String KEY_YEAR = "year";
    private static final String KEY_MONTH = "month";
    private static final String KEY_DAY = "day";

    private DatePickerDialogHandler handler;

    /** Told the date the user set. */
    public interface DatePickerDialogHandler {
        void onDialogDateSet(int reference, int year, int monthOfYear, int dayOfMonth);
    }

    static DatePickerDialogFragment newInstance(int reference, int styleResId, Integer year,
                                                Integer monthOfYear, Integer dayOfMonth) {
        Calendar now = Calendar.getInstance();
        Bundle args = new Bundle();
        args.putInt(KEY_REFERENCE, reference);
        args.putInt(KEY_STYLE, styleResId);
        args.putInt(KEY_YEAR, year != null ? year : now.get(Calendar.YEAR));
        args.putInt(KEY_MONTH, monthOfYear != null ? monthOfYear : now.get(Calendar.MONTH));
        args.putInt(KEY_DAY, dayOfMonth != null ? dayOfMonth : now.get(Calendar.DAY_OF_MONTH));
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    void setHandler(DatePickerDialogHandler handler) {
        this.handler = handler;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        int style = args.getInt(KEY_STYLE);
        // In betterpickers the date is typed on the fragment's own keypad, and the style resource
        // gives that keypad its colours; in this stub the style only themes the framework picker
        // through a ContextThemeWrapper.
        return new DatePickerDialog(style != 0 ? new ContextThemeWrapper(getActivity(), style) : getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        DatePickerDialogHandler h = getHandler();
                        if (h != null) {
                            h.onDialogDateSet(args.getInt(KEY_REFERENCE), year, month, dayOfMonth);
                        }
                    }
                }, args.getInt(KEY_YEAR), args.getInt(KEY_MONTH), args.getInt(KEY_DAY));
    }

    /** The builder's target, or after a re-creation the parent fragment or activity that is one. */
    private DatePickerDialogHandler getHandler() {
        if (handler != null) {
            return handler;
        }
        if (getParentFragment() instanceof DatePickerDialogHandler) {
            return (DatePickerDialogHandler) getParentFragment();
        }
        if (getActivity() instanceof DatePickerDialogHandler) {
            return (DatePickerDialogHandler) getActivity();
        }
        return null;
    }
}
