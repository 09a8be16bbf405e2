/*
 * Lists earlier line rates for one document id, each row showing a transaction date and a rate in
 * the document's currency format. The cursor comes from queries.getRecentItemLines both at
 * creation and on every filter run, so typed text does not change the rows.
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
import com.obtanor.atworkseries.utils.AppUtils;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

public class ItemPriceAdapter extends CursorBaseAdapter implements Filterable {

	private Long documentId;
	private DecimalFormat rateFormat;
	AccountingDatabase queries;
	Company document;
	
	private ItemPriceAdapter(Context mycontext, Cursor oriCursor) {
		super(mycontext, oriCursor);
	}

	/**
	 * The first cursor is fetched before the fields are set; rateFormat must be assigned before
	 * the first bindView, which create does before returning.
	 */
	public static ItemPriceAdapter create(Context context, Company document, AccountingDatabase queries, Long docId) {
		ItemPriceAdapter spa = new ItemPriceAdapter(context, queries.getRecentItemLines(docId)); 
		spa.documentId = docId;
		spa.document = document;
		spa.queries = queries;
		spa.rateFormat = AppUtils.getCurrencyFormat(document,queries);

		return spa;
	}
	
	@Override
	public String convertToString(Cursor cursor) {
		return "";
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		return queries.getRecentItemLines(documentId);
	}
	
	@Override
	public View newView(Context ctx, Cursor c, ViewGroup parent) {
		LayoutInflater i = LayoutInflater.from(ctx);
		return i.inflate(R.layout.list_item_itemprice, parent, false);
	}

	@Override
	public void bindView(View layout, Context mContext, Cursor cur) {
		
		TextView tvRate = (TextView) layout.findViewById(R.id.itemprice_rate);
		TextView tvDate = (TextView) layout.findViewById(R.id.itemprice_date);
		TextView tvText = (TextView) layout.findViewById(R.id.itemprice_details);

		String str1 = "";

		// Format and display the date
		Calendar cal1 = AccountingDatabase.readDate(cur, "tran_date");
		// A null date leaves the date text empty, so a recycled row does not keep an older date.
		if (cal1 != null) {
			Date d1 = cal1.getTime();

			str1 = AppUtils.formatMediumDate(document, d1);
		}
		tvDate.setText(str1);

		double val = AccountingDatabase.getDouble(cur, "tl_rate");
		// tl_rate is read as a double and passed through the currency format built in create.
		tvRate.setText(rateFormat.format(val));
	}
}
