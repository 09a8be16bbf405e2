/*
 * Handles choices from a line's popup menu, reaching the fragment through the adapter. Move up and
 * move down each reorder the line and then refresh. Remove goes through the fragment's
 * confirmation dialog before deleting.
 */
package com.obtanor.atworkseries.billing.dialogs;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.obtanor.atworkseries.invoice.R;

class LineMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
	final LineOptionsClickListener listener;
	public LineMenuItemClickListener(LineOptionsClickListener listener){
		this.listener = listener;
	}
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		final InvoiceFragment activity = listener.adapter.getFragment();
		if (item.getItemId() == R.id.menu_move_up) {
			activity.moveLine(listener.id, true);
			activity.refreshView();
			return true;
		} else if (item.getItemId() == R.id.menu_move_down) {
			activity.moveLine(listener.id, false);
			activity.refreshView();
			return true;
		} else if (item.getItemId() == R.id.menu_remove) {
			// confirm before removing
			activity.confirmDeletePayment(listener.id, listener.type);
			return true;
		} else {
			return false;
		}
	}
}
