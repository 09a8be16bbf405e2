/*
 * Offers category titles of one company in a filterable dropdown, read through
 * queries.queryCategories. The first cursor is fetched in create and later ones on each filter
 * run. Every row shows the title column, tags its view with _id, and gives the title as the text
 * put back on pick.
 */
package app.db.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.TextView;

import app.data.AccountingDatabase;

import com.obtanor.atworkseries.data.Company;
import com.obtanor.atworkseries.invoice.R;

public class TitleDropdownAdapter extends CursorBaseAdapter implements Filterable {
	AccountingDatabase queries;
	Company document;

	private TitleDropdownAdapter(Context mycontext, Cursor oriCursor) {
		super(mycontext, oriCursor);
	}

	public static TitleDropdownAdapter create(Context context, Company document, AccountingDatabase queries) {
		// The first cursor passes null as the filter, while runQueryOnBackgroundThread passes an
		// empty string for a null constraint.
		TitleDropdownAdapter spa = new TitleDropdownAdapter(context, queries.queryCategories(document.getId(),
				null));

		// document and queries stay null until here; runQueryOnBackgroundThread needs both, and
		// the private constructor means only create builds instances.
		spa.document = document;
		spa.queries = queries;

		return spa;
	}

	@Override
	public String convertToString(Cursor cursor) {
		return AccountingDatabase.getString(cursor, "title");
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		return queries
				.queryCategories(document.getId(), constraint != null ? constraint.toString() : "");
	}

	@Override
	public void bindView(View layout, Context mContext, Cursor cur) {
		// The cast relies on the layout inflated in newView being a bare TextView.
		TextView tvText = (TextView) layout;
		String str1 = AccountingDatabase.getString(cur, "title");
		tvText.setText(str1);
		// The tag is reset on every bind, so a reused view carries the _id of its current row.
		tvText.setTag(AccountingDatabase.getLong(cur, "_id"));
	}

	@Override
	public View newView(Context ctx, Cursor c, ViewGroup parent) {
		LayoutInflater i = LayoutInflater.from(ctx);
		TextView view = (TextView) i.inflate(R.layout.simple_dropdown_item_1, parent, false);
		// bindView runs after newView on the same row and sets this text again, along with the
		// tag.
		view.setText(AccountingDatabase.getString(c, "title"));
		return view;
	}
}
