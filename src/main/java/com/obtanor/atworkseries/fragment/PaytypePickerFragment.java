/*
 * Dialog for choosing a payment method from the stored methods. The methods are filtered by a
 * search box and grouped under first-letter headers. Each search edit, and each resume, runs
 * loadPaytypes. It queries on a background thread and then swaps the adapter on the main thread,
 * closing the previous cursor. A tap reads the method from the tapped cursor row, reports it to
 * the listener with the caller's pickerId, and closes the dialog.
 */
package com.obtanor.atworkseries.fragment;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentManager;

import app.data.AccountingDatabase;
import app.dialogs.BaseFragment;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.utils.FontUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PaytypePickerFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	
	private EditText searchBox;
	private StickyListHeadersListView listView;
	private OnPaytypeSelectedListener listener;
	/**
	 * Value chosen by the caller and echoed back in onPaytypeSelected, so one listener can tell
	 * several pickers apart.
	 */
	public int pickerId;
	private String title;

	/**
	 * Creates an instance of this Fragment and displays it.
	 */
	public static void showPaytypePicker(FragmentManager fragmentManager, int pickerId, String title, OnPaytypeSelectedListener listener) {
		PaytypePickerFragment fragment = new PaytypePickerFragment();
		
		fragment.pickerId = pickerId;
		fragment.title = title;
		fragment.listener = listener;
		fragment.show(fragmentManager, "paytype_picker");
	}

	public interface OnPaytypeSelectedListener {
		public void onPaytypeSelected(int pickerId, String paymentType);
	}

	/**
	 * Loads the payment methods matching the search text
	 */
	protected void loadPaytypes() {

		// The query runs in doInBackground. Only onPostExecute, which runs on the main thread,
		// touches the list.
		new AsyncTask<Void, Void, Boolean>() {
			private Cursor cursor;

			@Override
			protected Boolean doInBackground(Void... params) {
				
				String searchString = searchBox.getText().toString();
				
				cursor = database.queryPaymentMethods(dataStore.getId(), searchString, true);
				
				return true;
			}

			@Override
			protected void onPostExecute(Boolean needePage) {

				// The new adapter goes in before the previous cursor is closed, so the list never
				// reads from a closed cursor.
				Object previous = listView.getAdapter();
				PaytypeListAdapter adapter = new PaytypeListAdapter(getActivity(), cursor);
				listView.setAdapter(adapter);				
				if (previous instanceof PaytypeListAdapter) {
					((PaytypeListAdapter) previous).changeCursor(null);
				}
				
			}
		}.execute();

	}
	
	/**
	 * Retained because pickerId, title and listener are plain fields set in showPaytypePicker and
	 * never saved to a Bundle.
	 */
	@Override
	public void onActivityCreated(Bundle b) {
		super.onActivityCreated(b);
		
		/* Retain this fragment */
		setRetainInstance(true);
	}	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Uses the title passed to showPaytypePicker.
		dialog.setTitle(title);
		return dialog;
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.billing_fragment_picker_paytype, null);
		
		searchBox = (EditText) v.findViewById(R.id.search);
		searchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				loadPaytypes();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}
		});
		
		listView = (StickyListHeadersListView) v.findViewById(R.id.list);
		// This fragment handles row taps through onItemClick.
		listView.setOnItemClickListener(this);
		// The empty view takes the list's place when the search returns no rows.
		listView.setEmptyView(v.findViewById(R.id.empty));
		listView.setDrawingListUnderStickyHeader(true);
		// Headers scroll away with their rows instead of staying pinned at the top.
		listView.setAreHeadersSticky(false);
		
       return v;
   }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// A CursorAdapter item is its cursor moved to that position, so acctt_method is read from
		// the tapped row.
		Cursor cursor = (Cursor) listView.getAdapter().getItem(position);
		String paytype = AccountingDatabase.getString(cursor, "acctt_method");
		
		// Reports the choice first, then closes the dialog.
		listener.onPaytypeSelected(pickerId, paytype);
		dismiss();
		
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		
		loadPaytypes();
	}
	
	@Override
	public void onDestroyView() {
		// Closes the current adapter's cursor when the view is torn down.
		if (listView != null && listView.getAdapter() instanceof PaytypeListAdapter) {
			((PaytypeListAdapter) listView.getAdapter()).changeCursor(null);
		}
		super.onDestroyView();
	}
	
	/**
	 * Don't auto-show soft keyboard
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
	}    

    /**
     * Feeds the sticky list. Rows show the method name, and headers come from getHeaderId and
     * getHeaderView.
     */
    public class PaytypeListAdapter extends CursorAdapter implements StickyListHeadersAdapter {

    	public PaytypeListAdapter(Context context, Cursor c) {
    		// true turns on auto-requery when the cursor's content changes.
    		super(context, c, true);
    	}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			String method = AccountingDatabase.getString(cursor, "acctt_method");			
			
			TextView nameView = (TextView) view.findViewById(R.id.text1);
			nameView.setText(method);
			
		}

		@Override
		public View newView(Context context, Cursor cursor,
				ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(R.layout.billing_list_item_paytypes, null);
			return view;
		}

		/**
		 * Groups the payment methods by their first letter
		 */
		@Override
		public long getHeaderId(int position) {
			// The header id is the character code of the trimmed method's first character, so rows
			// sharing that character share a header. For example, "Cash" gives 67 while "cash"
			// gives 99, so the two land in separate groups. A blank or missing value falls under
			// 0.
			Cursor cursor = getCursor();
			if (cursor.moveToPosition(position)) {
				String paytype = AccountingDatabase.getString(cursor, "acctt_method");
				paytype = AppUtils.trimOrEmpty(paytype);
				if (AppUtils.isNotBlank(paytype)) {
					return (int)paytype.charAt(0);
				}
			}
			return 0;
		}

		@Override
		public View getHeaderView(int position, View convertView,
				ViewGroup parent) {
			
			// Inflates a new header view on every call and applies the Roboto font to it;
			// convertView is not reused.
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.billing_list_item_paytypes_header, null);
			FontUtils.applyRobotoFont(getActivity(), view);
			
			TextView headerText = (TextView) view.findViewById(R.id.text1);
			
			Cursor cursor = getCursor();
			if (cursor.moveToPosition(position)) {
				String paytype = AccountingDatabase.getString(cursor, "acctt_method");
				// Shows the first character of the untrimmed value, or an empty label for an empty
				// string.
				headerText.setText( paytype.length() > 0 ? paytype.substring(0, 1) : "");	
			}
			

			return view;
		}
    	
    }
    
   	
	
}
