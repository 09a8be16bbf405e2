/*
 * Shows a text editor dialog that is filled with the initial text and returns the edited text
 * through TextCallback. Save hands the text to the callback and closes the dialog, and Clear
 * empties the field. Templates starts a picker with request code 1, and its result inserts
 * template HTML into the field whose tag the picker returns. showDialog is the only place title,
 * callback and defaultText are set, and they are plain fields rather than arguments.
 * setRetainInstance keeps them when the activity is recreated.
 */
package com.obtanor.atworkseries.billing.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import app.dialogs.BaseFragment;

import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.utils.IntentNavigator;

public class TextDialogFragment extends BaseFragment {
	
	TextCallback callback;
	
	private String title;	
	
	
	public static void showDialog(FragmentManager fm, String title, String initText, TextCallback callback) {
		
		TextDialogFragment fragment = new TextDialogFragment();
		fragment.title = title;
		fragment.callback = callback;
		fragment.defaultText = initText;
		fragment.show(fm, "text_dialog");
	}



	private String defaultText;


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Keeps this instance, with its callback and text fields, across activity recreation
		// instead of rebuilding it empty.
		this.setRetainInstance(true);
	}
	

	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Request code 1 matches the one passed to openPickTemplateFromFragment below. Other codes
		// and cancelled results are ignored.
		if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			if (data == null) return;
			String fieldName = data.getStringExtra("tf");
			String templateText = data.getStringExtra("tt");
			
			// The target field is found by the tag in the "tf" extra, not by id.
			EditText textField = (EditText) getView().findViewWithTag(fieldName);
			AppUtils.insertHtml(textField, templateText, false);
		}
		
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// getDialog() is null when the fragment is not shown as a dialog, so the title is then
		// skipped.
		if (getDialog() != null) {
			getDialog().setTitle(title);
		}

		View view = inflater.inflate(R.layout.dialog_signature_text, null);

		final EditText agreementText = (EditText) view.findViewById(R.id.agreement_text);
		
		agreementText.setText(defaultText);

		view.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onTextSaved(agreementText.getText().toString());
				dismiss();
			}
		});

		view.findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				agreementText.setText("");
			}
		});

		view.findViewById(R.id.btn_templates).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentNavigator.openPickTemplateFromFragment(TextDialogFragment.this, "note_text", 1);	
				
			}
		});

		view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return view;
	}

    public interface TextCallback {
		public abstract void onTextSaved(String text);
    }
	

}
