/*
 * Dialog fragment that edits one text column of a record held in the caller's ContentValues.
 * showTextDialog passes in the values, the title, the starting text and the column key. Save puts
 * the typed text under that key, saves through database.saveEntity and reports the key and the
 * returned row id to the listener. A templates button starts a picker with request code 1, and
 * onActivityResult inserts the chosen text into the matching field.
 */
package com.obtanor.atworkseries.billing.dialogs;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import app.dialogs.BaseFragment;

import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.utils.IntentNavigator;

public class TextEditDialog extends BaseFragment {

	public interface TextEditListener {
		public void onTextSaved(String key, long rowId);
	}

	private ContentValues values;
	private String initialText;
	private String dialogTitle;
	private String key;

	TextEditListener listener;

	/**
	 * State is set directly on the instance; setRetainInstance in onActivityCreated keeps it
	 * across configuration changes.
	 */
	public static void showTextDialog(FragmentManager fragmentManager, ContentValues values, String title, String text, String key,
			TextEditListener listener) {

		TextEditDialog TextEditDialog = new TextEditDialog();
		TextEditDialog.values = values;
		TextEditDialog.dialogTitle = title;
		TextEditDialog.listener = listener;
		TextEditDialog.initialText = text;
		TextEditDialog.key = key;

		TextEditDialog.show(fragmentManager, "text_dialog");
	}

	protected void saveText() {
		EditText textEdit = (EditText)getView().findViewById(R.id.text1);
		String text = textEdit.getText().toString();

		// Writes into the caller's own values object; saveEntity gets null where the customer
		// dialog passes a customer.
		values.put(key, text);
		long id = database.saveEntity(dataStore, values, null);

		listener.onTextSaved(key, id);
		dismiss();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for request code 1, the template picker started in
		// onCreateView, is handled.
		if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			if (data != null) {
				// The result names the target field by its view tag in extra "tf" and carries the
				// text in "tt"; both go to AppUtils.insertHtml for that field.
				String tag = data.getStringExtra("tf");
				String text = data.getStringExtra("tt");

				EditText view = (EditText)getView().findViewWithTag(tag);
				AppUtils.insertHtml(view, text, false);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (getDialog()!=null) {
			getDialog().setTitle(dialogTitle);
		}

		View view = inflater.inflate(R.layout.billing_fragment_invoice_text, null);

		final EditText textEdit = (EditText)view.findViewById(R.id.text1);
		textEdit.setText(initialText);

		Button b = (Button)view.findViewById(R.id.btn_save);
		b.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				saveText();
			}});
		b = (Button)view.findViewById(R.id.btn_cancel);
		b.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				dismiss();
			}});
		view.findViewById(R.id.btn_clear).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Clear empties the field only; the record is unchanged until Save.
				textEdit.setText("");
			}});

		view.findViewById(R.id.btn_templates).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Starts the picker from this fragment, so its result returns to onActivityResult
				// here with request code 1.
				IntentNavigator.openPickTemplateFromFragment(TextEditDialog.this, "note_text", 1);
			}});

		return view;
	}

}
