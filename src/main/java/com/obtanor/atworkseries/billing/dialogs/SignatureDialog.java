/*
 * Dialog fragment that edits the data store's default agreement text, kept as one preference for
 * invoices and one for estimates. The sale-type button's tag, "invoice" or "estimate", picks the
 * key that refreshAgreementText reads and saveAgreement writes. Choosing a type in the popup list
 * retags the button and reloads the field.
 */
package com.obtanor.atworkseries.billing.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import app.data.AccountingDatabase;
import app.dialogs.BaseFragment;

import com.obtanor.atworkseries.invoice.R;

import de.mrapp.android.dialog.MaterialDialog;

public class SignatureDialog extends BaseFragment {

	private Button saleTypeButton;
	private EditText agreementText;

	private String title;

	/**
	 * Loads the preference that matches the button's tag; a tag that is neither type leaves the
	 * field as it is.
	 */
	private void refreshAgreementText() {
		String saleType = (String)saleTypeButton.getTag();
		if (AccountingDatabase.isInvoice(saleType)) {
			String text = dataStore.getPref("if_at");
			agreementText.setText(text);
		}
		if (AccountingDatabase.isEstimate(saleType)) {
			String text = dataStore.getPref("if_ate");
			agreementText.setText(text);
		}
	}

	/**
	 * The title is kept in a field rather than in arguments; setRetainInstance keeps it across
	 * configuration changes.
	 */
	public static void showForm(FragmentManager fragmentManager, String title) {
		SignatureDialog signatureFragment = new SignatureDialog();
		signatureFragment.title = title;
		signatureFragment.show(fragmentManager, "signature_form");
	}

	/**
	 * Writes the field to the current type's preference under the data store's id. Switching type
	 * reloads the field first, so edits not yet saved are replaced.
	 */
	protected void saveAgreement() {
		String saleType = (String)saleTypeButton.getTag();
		String text = agreementText.getText().toString();
		if (AccountingDatabase.isInvoice(saleType)) {
			database.savePref(dataStore.getId(), "if_at", text);
		}
		if (AccountingDatabase.isEstimate(saleType)) {
			database.savePref(dataStore.getId(), "if_ate", text);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.billing_fragment_form_signature, null);

		getDialog().setTitle(title);

		agreementText = (EditText)root.findViewById(R.id.default_agreement);

		saleTypeButton = (Button)root.findViewById(R.id.btn_transactiontype);
		// Starts on invoice so the first refreshAgreementText loads the invoice text; the button's
		// label comes from the layout until a type is picked.
		saleTypeButton.setTag("invoice");
		saleTypeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String[] types = new String[] {getString(R.string.title_for_invoice), getString(R.string.title_for_estimate)};
				MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
				builder.setTitle(R.string.title_select_a_sale_type);
				builder.setItems(types, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String type = "";
						// List positions 0 and 1 map to invoice and estimate; the tag is set
						// before the refresh because refreshAgreementText reads it.
						if (which == 0) {
							type = getString(R.string.title_for_invoice);
							saleTypeButton.setTag("invoice");
							refreshAgreementText();
						}
						if (which == 1) {
							type = getString(R.string.title_for_estimate);
							saleTypeButton.setTag("estimate");
							refreshAgreementText();
						}
						saleTypeButton.setText(type);
					}
				});
				// Cancel has no listener and only closes the list, keeping the current type.
				builder.setNegativeButton(R.string.cancel, null);
				MaterialDialog aDialog = (MaterialDialog)builder.create();
				aDialog.show();
			}});

		Button b = (Button)root.findViewById(R.id.btn_save);
		b.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				SignatureDialog.this.saveAgreement();
				SignatureDialog.this.dismiss();
			}});

		b = (Button)root.findViewById(R.id.btn_cancel);
		b.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				SignatureDialog.this.dismiss();
			}});

		// Clear empties the field only; nothing is stored until Save.
		root.findViewById(R.id.btn_clear).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				agreementText.setText("");
			}});

		refreshAgreementText();

		return root;
	}

}
