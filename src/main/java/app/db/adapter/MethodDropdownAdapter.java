/*
 * Suggests payment method names for one company in a filterable dropdown. create loads the methods
 * with an empty filter, and each filter run queries again with the typed text. The acctt_method
 * column supplies the row label and the text put back when a row is picked.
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

public class MethodDropdownAdapter extends CursorBaseAdapter implements Filterable {
	AccountingDatabase queries;
	Company document;
	/**
	 * Single column read by convertToString, bindView and newView; changing it changes all three.
	 */
	String columnName = "acctt_method";

	private MethodDropdownAdapter(Context mycontext, Cursor oriCursor) {
		super(mycontext, oriCursor);
	}

	/**
	 * queries and document are assigned after the first cursor is fetched;
	 * runQueryOnBackgroundThread reads both, and the private constructor means only create builds
	 * instances.
	 */
	public static MethodDropdownAdapter create(Context context, Company document, AccountingDatabase queries) {
		MethodDropdownAdapter spa = new MethodDropdownAdapter(context, queries.getPaymentMethods(
				document.getId(), ""));

		spa.document = document;
		spa.queries = queries;

		return spa;
	}

	@Override
	public String convertToString(Cursor cursor) {
		return AccountingDatabase.getString(cursor, columnName);
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// A null constraint becomes an empty string, the same filter create starts with.
		return queries.getPaymentMethods(document.getId(), constraint != null ? constraint.toString() : "");
	}

	@Override
	public void bindView(View layout, Context mContext, Cursor cur) {
		// The cast relies on the layout inflated in newView being a bare TextView.
		TextView tvText = (TextView) layout;
		String str1 = AccountingDatabase.getString(cur, columnName);
		tvText.setText(str1);
	}

	@Override
	public View newView(Context ctx, Cursor c, ViewGroup parent) {
		LayoutInflater i = LayoutInflater.from(ctx);
		TextView view = (TextView) i.inflate(R.layout.simple_dropdown_item_1, parent, false);
		view.setText(AccountingDatabase.getString(c, columnName));
		return view;
	}
}
