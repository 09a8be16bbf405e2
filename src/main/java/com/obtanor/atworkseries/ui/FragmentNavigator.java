/*
 * Lets callers hand over a Fragment for the host to display.
 */
package com.obtanor.atworkseries.ui;

import androidx.fragment.app.Fragment;

public interface FragmentNavigator {
    void showFragment(Fragment fragment);
}
