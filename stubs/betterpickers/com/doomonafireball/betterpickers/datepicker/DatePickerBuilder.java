// Stand-in for betterpickers (com.doomonafireball.betterpickers), written for this project
// on the framework DatePickerDialog.
package com.doomonafireball.betterpickers.datepicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Builds and shows a DatePickerDialogFragment. The month is zero-based, as in Calendar; an unset
 * date starts on today.
 */
public class DatePickerBuilder {
    private FragmentManager manager;
    private int styleResId;
    private Fragment targetFragment;
    private int reference = -1;
    private Integer year;
    private Integer monthOfYear;
    private Integer dayOfMonth;

    public DatePickerBuilder setFragmentManager(FragmentManager manager) {
        this.manager = manager;
        return this;
    }

    public DatePickerBuilder setStyleResId(int styleResId) {
        this.styleResId = styleResId;
        return this;
    }

    /** The fragment told the date; it must be a DatePickerDialogFragment.DatePickerDialogHandler. */
    public DatePickerBuilder setTargetFragment(Fragment targetFragment) {
        this.targetFragment = targetFragment;
        return this;
    }

    /** A number handed back with the date, telling the handler which picker answered. */
    public DatePickerBuilder setReference(int reference) {
        this.reference = reference;
        return this;
    }

    public DatePickerBuilder setYear(int year) {
        this.year = year;
        return this;
    }

    public DatePickerBuilder setMonthOfYear(int monthOfYear) {
        this.monthOfYear = monthOfYear;
        return this;
    }

    public DatePickerBuilder setDayOfMonth(int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
        return this;
    }

    public void show() {
        if (manager == null) {
            throw new IllegalStateException("setFragmentManager must be called before show()");
        }
        DatePickerDialogFragment fragment = DatePickerDialogFragment.newInstance(reference, styleResId,
                year, monthOfYear, dayOfMonth);
        if (targetFragment instanceof DatePickerDialogFragment.DatePickerDialogHandler) {
            fragment.setHandler((DatePickerDialogFragment.DatePickerDialogHandler) targetFragment);
        }
        fragment.show(manager, "date_dialog");
    }
}
