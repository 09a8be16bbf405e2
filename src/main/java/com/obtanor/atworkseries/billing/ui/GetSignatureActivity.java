/*
 * Lets the user capture, review, change or remove the signature data attached to one transaction
 * row, along with the agreement text, the signer's name and the signing date. onCreate loads those
 * columns from the row named by the "transaction_id" extra, fills the views, and wires clicks to
 * the capture screen, the text dialog and the date picker. The captured image comes back as a
 * Base64 string in the result's "data" extra and stays in signaturePath until saved. Edits live
 * only in memory and in the views until the save item writes all four columns or the delete item
 * nulls them; either one then sets RESULT_OK and finishes.
 */
package com.obtanor.atworkseries.billing.ui;

import android.app.ActionBar;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.data.AccountingDatabase;
import app.dialogs.ConfirmDialogBuilder;
import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.obtanor.atworkseries.billing.dialogs.TextDialogFragment;
import com.obtanor.atworkseries.fingerpaint.FingerPaintDialog;
import com.obtanor.atworkseries.fingerpaint.GraphicsActivity;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;

import java.util.Calendar;

public class GetSignatureActivity extends GraphicsActivity implements CalendarDatePickerDialog.OnDateSetListener {

    /**
     * Row key for loading, updating and clearing; getLong gives 0 when the extra is missing, and a
     * value of 0 or less skips the initial load.
     */
    long transactionId;
    private TextView agreementTextView;
    /**
     * Holds the signature as Base64 text from the capture result's "data" extra; blank means no
     * signature, which makes the preview show the none text and lets a tap start capture without a
     * confirmation.
     */
    private String signaturePath;
    /**
     * Kept in memory until saveSignature writes it; may be null when the row has none.
     */
    private String agreementText;
    /**
     * The tag of this button holds the selected Calendar. The picker, onDateSet, updateDateButton and
     * saveSignature all read it.
     */
    private Button signDateButton;

    /**
     * The four slide hooks return top and bottom animation resources for the left and right
     * transition slots.
     */
    @Override
    protected int getSlideInLeft() {
        return R.anim.slide_in_top;
    }

    @Override
    protected int getSlideOutRight() {
        return R.anim.slide_out_bottom;
    }

    @Override
    protected int getSlideInRight() {
        return R.anim.slide_in_bottom;
    }

    @Override
    protected int getSlideOutLeft() {
        return R.anim.slide_out_top;
    }

    /**
     * Opens a text dialog prefilled with the current text; the callback stores the result and
     * refreshes the view, which shows the set-agreement title instead when the text is blank.
     * Nothing reaches the database here.
     */
    protected void editAgreementText() {

        TextDialogFragment.showDialog(getSupportFragmentManager(), getString(R.string.title_set_agreement), agreementText,
                new TextDialogFragment.TextCallback() {
                    @Override
                    public void onTextSaved(String text) {
                        agreementText = text;
                        agreementTextView.setText(agreementText);
                        updateAgreementText();
                    }
                });
    }

    protected void updateAgreementText() {
        agreementTextView.setText(AppUtils.isNotBlank(agreementText) ? agreementText : getString(R.string.title_set_agreement));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        //handle the result of the signature capture.
        switch (requestCode) {
            // Request code 1 is the one launchSignatureCapture uses; a cancelled capture or a null
            // intent leaves the previous signature in place.
            case 1:
                if (resultCode == RESULT_OK) {
                    if (intent != null) {
                        signaturePath = intent.getStringExtra("data");
                        updateSignaturePreview();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so it is already assigned when the base class's onCreate runs.
        currentTag = "signature capture";

        super.onCreate(savedInstanceState);

        // Defaults to the current date and time, replaced by the stored sign date when the row has
        // one.
        Calendar defDate = Calendar.getInstance();
        String signedBy = null;
        String tranId = null;

        transactionId = getIntent().getExtras().getLong("transaction_id");
        if (transactionId > 0) {
            Cursor tran = database.queryTransactionDetail(transactionId);
            // If no row matches, every field stays null and the action bar title set below is null
            // too.
            if (tran.moveToFirst()) {
                signaturePath = AccountingDatabase.getString(tran, "tran_signpath");
                agreementText = AccountingDatabase.getString(tran, "tran_signtext");
                signedBy = AccountingDatabase.getString(tran, "tran_signedby");
                Calendar signDate = AccountingDatabase.readDate(tran, "tran_signdate");
                if (signDate != null){
                    defDate = signDate;
                }
                //if nothing has been stored yet then default signed by to the name on the transaction.
                if (AppUtils.isBlank(signaturePath) && AppUtils.isBlank((agreementText)) && AppUtils.isBlank(signedBy)) {
                    signedBy = AccountingDatabase.getString(tran, "tran_en_name");
                }

                AccountingDatabase.getString(tran, "tran_type");
                tranId = AccountingDatabase.getString(tran, "tran_id");
            }
            // The needed values have been copied out, so the cursor is closed before the views are
            // built.
            tran.close();
        }

        // The layout must be in place before updateSignaturePreview and the findViewById calls
        // below.
        setContentView(R.layout.activity_signature_edit);

        // Keeps the soft keyboard hidden when the window gains focus, even though the layout holds
        // the signed-by EditText.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //establish the action bar
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(tranId);
            actionBar.setSubtitle(R.string.title_signature);
            actionBar.setDisplayHomeAsUpEnabled(true);

            setupActionBar(getString(R.string.title_signature), getDefaultIcon());
        }

        updateSignaturePreview();

        findViewById(R.id.block_preview_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //launch finger paint. Signature is returned as base64 in the "data" extra.
                if (AppUtils.isNotBlank(signaturePath)) {
                    // An existing signature is replaced only after the user confirms.
                    showChangeConfirmDialog();
                } else {
                    launchSignatureCapture();
                }
            }
        });

        //setup listener on the agreement text
        agreementTextView = (TextView) findViewById(R.id.signature_text);
        agreementTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editAgreementText();

            }
        });
        // Needs agreementTextView, so it runs after the lookup above.
        updateAgreementText();

        ((EditText) findViewById(R.id.signature_signedby)).setText(signedBy);

        //setup others
        signDateButton = (Button) findViewById(R.id.signature_signdate);
        // The same Calendar object is later changed in place by onDateSet and read by
        // saveSignature.
        signDateButton.setTag(defDate);
        signDateButton.setText(AppUtils.formatMediumDate(store, defDate.getTime()));
        signDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar sd = (Calendar) signDateButton.getTag();

                // The month is passed in Calendar's zero-based form, and onDateSet stores it back
                // unchanged.
                CalendarDatePickerDialog.newInstance(
                        GetSignatureActivity.this,
                        sd.get(Calendar.YEAR),
                        sd.get(Calendar.MONTH),
                        sd.get(Calendar.DATE))
                        .show(getSupportFragmentManager(), "date_picker");
            }
        });
        updateDateButton();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        //inflate the menu for the ActionBar.
        getMenuInflater().inflate(R.menu.signature_capture, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //see if the logo was clicked - if so do the same as the back key.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.menu_save) {
            saveSignature();
            return true;
        }
        if (item.getItemId() == R.id.menu_delete) {
            showRemoveConfirmDialog();
            return true;
        }
        if (item.getItemId() == R.id.menu_cancel) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Changes only year, month and day on the tagged Calendar, so its time of day (the current
     * time for a fresh default) is kept and saved with it; a missing tag falls back to now.
     */
    @Override
    public void onDateSet(CalendarDatePickerDialog dialog, int year, int month, int day) {
        Calendar sd = (Calendar) signDateButton.getTag();
        if (sd == null) sd = Calendar.getInstance();
        sd.set(Calendar.YEAR, year);
        sd.set(Calendar.MONTH, month);
        sd.set(Calendar.DATE, day);
        signDateButton.setTag(sd);
        updateDateButton();
    }

    /**
     * Only the positive button does anything; dismissing the dialog keeps the current signature.
     */
    private void showChangeConfirmDialog() {
        ConfirmDialogBuilder.createConfirmDialog(GetSignatureActivity.this)
                .setMessage(R.string.signature_confirm_change)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        launchSignatureCapture();
                    }
                })
                .create().show();
    }

    //show confirmation dialog.
    private void showRemoveConfirmDialog() {
        ConfirmDialogBuilder.createConfirmDialog(GetSignatureActivity.this)
                .setMessage(R.string.signature_confirm_remove)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        removeSignature();
                    }
                })
                .create().show();
    }

    /**
     * Nulls the four signature columns on the row rather than deleting it, then reports RESULT_OK
     * to the caller and closes.
     */
    private void removeSignature() {
        //clear signature fields
        ContentValues values = new ContentValues();
        values.put("_id", transactionId);
        values.putNull("tran_signpath");
        values.putNull("tran_signdate");
        values.putNull("tran_signedby");
        values.putNull("tran_signtext");
        database.updateTransaction(transactionId, values);

        //signal a change
        setResult(RESULT_OK);
        finish();
    }


    /**
     * Writes all four columns from the current state: signed-by from the EditText, the date from
     * the button's tag, and the in-memory signature and agreement text, either of which may be
     * null and is then stored as null.
     */
    private void saveSignature() {
        EditText signedByTxt = (EditText) findViewById(R.id.signature_signedby);
        String signedBy = signedByTxt.getText().toString();
        Calendar signdate = (Calendar) signDateButton.getTag();

        ContentValues values = new ContentValues();
        values.put("_id", transactionId);
        values.put("tran_signpath", signaturePath);
        // Unlike the button's medium date text, the stored value is formatted by formatDateTime
        // from the full Calendar time.
        values.put("tran_signdate", AppUtils.formatDateTime(signdate.getTime()));
        values.put("tran_signedby", signedBy);
        values.put("tran_signtext", agreementText);

        database.updateTransaction(transactionId, values);

        //signal a change was made.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Requires the tag to hold a Calendar; onCreate sets it before this first runs.
     */
    private void updateDateButton() {
        Calendar signDate = (Calendar) signDateButton.getTag();
        signDateButton.setText(AppUtils.formatMediumDate(store, signDate.getTime()));
    }

    /**
     * Request code 1 ties the result back to onActivityResult.
     */
    private void launchSignatureCapture() {
        Intent i = new Intent(GetSignatureActivity.this, FingerPaintDialog.class);
        startActivityForResult(i, 1);
    }

    /**
     * Decodes the Base64 text to bytes and then to a Bitmap for the preview; with a blank value
     * the image is hidden and the none text shown instead.
     */
    private void updateSignaturePreview() {
        //show/remove signature
        TextView noneText = (TextView) findViewById(R.id.signature_preview_image_none);
        ImageView imageView = (ImageView) findViewById(R.id.signature_preview_image);
        if (AppUtils.isNotBlank(signaturePath)) {
            byte[] decodedString = Base64.decode(signaturePath, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            imageView.setImageBitmap(decodedByte);
            imageView.setVisibility(View.VISIBLE);
            noneText.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.GONE);
            noneText.setVisibility(View.VISIBLE);
        }
    }
}
