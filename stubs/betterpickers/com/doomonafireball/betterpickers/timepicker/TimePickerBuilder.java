// Stand-in for betterpickers (com.doomonafireball.betterpickers), written for this project
// on the framework TimePickerDialog.
package com.doomonafireball.betterpickers.timepicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Builds and shows a TimePickerDialogFragment, starting on the current time.
 */
public class TimePickerBuilder {
    private FragmentManager manager;
    private int styleResId;
    private Fragment targetFragment;

    public TimePickerBuilder setFragmentManager(FragmentManager manager) {
        this.manager = manager;
        return this;
    }

    public TimePickerBuilder setStyleResId(int styleResId) {
        this.styleResId = styleResId;
        return this;
    }

    /** The fragment told the time; it must be a TimePickerDialogFragment.TimePickerDialogHandler. */
    public TimePickerBuilder setTargetFragment(Fragment targetFragment) {
        this.targetFragment = targetFragment;
        return this;
    }

    public void show() {
        if (manager == null) {
            throw new IllegalStateException("setFragmentManager must be called before show()");
        }
        TimePickerDialogFragment fragment = TimePickerDialogFragment.newInstance(-1, styleResId);
        if (targetFragment instanceof TimePickerDialogFragment.TimePickerDialogHandler) {
            fragment.setHandler((TimePickerDialogFragment.TimePickerDialogHandler) targetFragment);
        }
        fragment.show(manager, "time_dialog");
    }
}
