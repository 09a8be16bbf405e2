/*
 * Opens the options popup for one line row, keeping that row's line id and type for
 * LineMenuItemClickListener. In dialog mode the popup is built with the dialog's context, and in
 * page mode with the host activity, then the line menu is inflated.
 */
package com.obtanor.atworkseries.billing.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.PopupMenu;

import com.obtanor.atworkseries.billing.dialogs.InvoiceFragment.InvoiceLineAdapter;
import com.obtanor.atworkseries.invoice.R;

class LineOptionsClickListener implements View.OnClickListener{
	final InvoiceLineAdapter adapter;
	final long id;
	final String type;

	public LineOptionsClickListener(InvoiceLineAdapter adapter, 
			final long id, final String type){
		this.adapter = adapter;
		this.id = id;
		this.type = type;
	}
	@Override
	public void onClick(View v) {
		InvoiceFragment fragment = adapter.getFragment();
		
		Context ctx = fragment.showsAsDialog ?
				fragment.getDialog().getContext() :
					fragment.getActivity();

		PopupMenu menu = new PopupMenu(ctx, v);
		menu.getMenuInflater().inflate(R.menu.billing_menu_invoice_line, 
			menu.getMenu());
		menu.setOnMenuItemClickListener(new LineMenuItemClickListener(
						LineOptionsClickListener.this));
		menu.show();
	}
}
