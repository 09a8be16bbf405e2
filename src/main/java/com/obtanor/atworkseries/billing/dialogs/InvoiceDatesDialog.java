/*
 * Shows a dialog over a transaction's ContentValues and fills its fields from the stored row, or
 * from the next free number if there is no row. The user can then change the dates, the terms and
 * the id's prefix and number. The invoice and due dates live as Calendar objects in the two date
 * buttons' tags. Loading, picking a date and typing terms all change those objects and end in
 * updateDueDate, which sets the due date to the invoice date plus the terms. Three watchers
 * compare the edits with the orig* baselines to show the "from now on" checkboxes and the reset
 * button. save turns the edits back into the caller's values, saves them and reports the saved id.
 */
package com.obtanor.atworkseries.billing.dialogs;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import app.dialogs.BaseFragment;
import app.data.AccountingDatabase;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;

import java.util.Calendar;

/**
 * Edits the date, due date, terms days and transaction id (prefix plus number) of one record. It
 * writes the result into the caller's ContentValues and saves them through database.saveEntity.
 */
public class InvoiceDatesDialog extends BaseFragment
        implements CalendarDatePickerDialog.OnDateSetListener {

    /**
     * Row id read from the caller's values; loadData overwrites it with the cursor's _id, and save
     * overwrites it with the id that saveEntity returns.
     */
    private long recordId;
    private String tranType;
    private Long entityId;
    /**
     * View id of the date button whose picker is open; onDateSet uses it to decide which Calendar
     * gets the chosen day.
     */
    private int pickerTargetId;
    private DatesListener listener;
    private Button tranIdButton;
    private Button dateButton;
    private Button dueDateButton;
    private EditText termDaysField;
    private EditText tranNoField;
    private EditText tranIdField;
    private CheckBox noUseFromNowOnCheck;
    private CheckBox prefixFromNowOnCheck;
    /**
     * The caller's own ContentValues object, not a copy: save adds its columns and flags to it
     * before passing it to saveEntity, so the caller sees them too.
     */
    private ContentValues values;
    private View resetButton;

    /**
     * Baselines set by loadData, with origTranId being the stored prefix plus number. The
     * watchers, updateSaveButton and save all call equals on them, so they must be set before any
     * watcher runs.
     */
    String origTranId = null;
    String origTranNo = null;
    String origPrefix = null;

    /**
     * Any edit of the terms field recomputes the due date, including setText from loadData or from
     * the terms reset button.
     */
    private TextWatcher termDaysWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            updateDueDate();
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
    };

    /**
     * Shows the "start counting from" checkbox only while the number differs from origTranNo, and
     * unchecks it on every such edit so the user must confirm again; typing the original number
     * back hides it.
     */
    private TextWatcher tranNoWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            String text = tranNoField.getText().toString();
            if (!origTranNo.equals("" + text)) {
                noUseFromNowOnCheck.setText(getString(R.string.invoice_edit_msg_start_counting_from_now_on, "" + text));
                noUseFromNowOnCheck.setVisibility(View.VISIBLE);
                noUseFromNowOnCheck.setChecked(false);
            } else {
                noUseFromNowOnCheck.setVisibility(View.GONE);
            }
            updateSaveButton();
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
    };

    /**
     * Same pattern for the prefix: the checkbox label depends on whether the new prefix is blank,
     * and matching origPrefix again hides the checkbox.
     */
    private TextWatcher tranIdWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            String text = tranIdField.getText().toString();
            if (!origPrefix.equals("" + text)) {
                prefixFromNowOnCheck.setText(AppUtils.isNotBlank(text) ?
                        getString(R.string.invoice_edit_msg_use_prefix_text_from_now_on) :
                        getString(R.string.invoice_edit_msg_use_blank_text_from_now_on));
                prefixFromNowOnCheck.setVisibility(View.VISIBLE);
                prefixFromNowOnCheck.setChecked(false);
            } else {
                prefixFromNowOnCheck.setVisibility(View.GONE);
            }
            updateSaveButton();
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
    };

    /**
     * Updates the id button and the reset button from prefix plus number. Example: with origTranId
     * "INV-12", prefix "INV-" and the number changed to "13", the text is "INV-13", so the button
     * turns red and reset appears; restoring "12" turns it gray and hides reset.
     */
    private void updateSaveButton() {
        String text = tranIdField.getText().toString() + tranNoField.getText().toString();
        boolean origTranIdChanged = !origTranId.equals(text); // Has TranId changed
        tranIdButton.setTextColor(origTranIdChanged ? getResources().getColor(R.color.android_ltred) : getResources().getColor(R.color.gray_1));
        tranIdButton.setText("" + text);
        resetButton.setVisibility(origTranIdChanged ? View.VISIBLE : View.GONE);
    }

    public interface DatesListener {
        void onSaved(long invoiceId);
    }

    /**
     * Fills the fields for an existing row, or for a new record. The Calendars already in the
     * button tags (set to now in onCreateView) are the defaults for a new record; an existing row
     * replaces them with its stored dates.
     */
    private void loadData() {
        String tranId;
        String tranNo;
        String termsDays;
        String tranPrefix;

        Calendar invoiceDate = (Calendar) dateButton.getTag();
        Calendar dueDate = (Calendar) dueDateButton.getTag();

        // A row for recordId means an existing record is being edited; no row means the record is
        // new and takes its id from nextNumber.
        Cursor listCursor = database.queryTransactionDetail(recordId);
        if (listCursor.moveToFirst()) {
            recordId     = AccountingDatabase.getLong(listCursor, "_id");
						tranType     = AccountingDatabase.getString(listCursor, "tran_type");
            tranId       = AccountingDatabase.getString(listCursor, "tran_id");
            tranNo       = AccountingDatabase.getString(listCursor, "tran_no");
            invoiceDate  = AccountingDatabase.readDate(listCursor, "tran_date");
            dueDate      = AccountingDatabase.readDate(listCursor, "tran_duedate");
            termsDays    = AccountingDatabase.getString(listCursor, "tran_termsdays");
            // Prefix is whatever precedes the trailing number
            tranPrefix   = tranId.endsWith(tranNo) ? tranId.substring(0, tranId.length() - tranNo.length()) : "";
        } else {

            // Element 0 is the full id, 1 the number and 2 the prefix, as they are used below.
            String[] idData = database.nextNumber(dataStore, tranType, false);
            tranId = idData[0];
            tranNo = idData[1];
            tranPrefix = idData[2];

            // Fill in DUE date from entity terms, else from the default terms of the type
            termsDays = entityId != null ? database.getEntityTerms(entityId) : null;
            // With no entity terms, the default terms move the due date but leave the terms field
            // blank, so later invoice date changes do not move the due date. Example: default "30"
            // on a record created today puts the due date 30 days ahead. The text must be a
            // decimal integer, or Integer.valueOf throws NumberFormatException.
            if (AppUtils.isBlank(termsDays)) {
                String defaultTerms = dataStore.getDefaultTermsDays(tranType);
                if (AppUtils.isNotBlank(defaultTerms)) {
                    dueDate.add(Calendar.DATE, Integer.valueOf(defaultTerms));
                }
            }

        }
        listCursor.close();

        tranIdButton.setText(tranId);
        // The baselines are stored before the setText calls below, because those calls fire the
        // watchers, which compare against them.
        origTranId = tranId;
        origTranNo = tranNo;
        origPrefix = tranPrefix;
        tranIdField.setText(tranPrefix);
        tranNoField.setText(tranNo);
        // This setText fires termDaysWatcher while the tags still hold the earlier Calendars,
        // which is why the tags are replaced below and updateDueDate runs again at the end.
        termDaysField.setText(termsDays);

        dateButton.setText(AppUtils.formatMediumDate(dataStore, invoiceDate.getTime()));
        dueDateButton.setText(AppUtils.formatMediumDate(dataStore, dueDate.getTime()));

        dateButton.setTag(invoiceDate);
        dueDateButton.setTag(dueDate);

        updateDueDate();

    }

    /**
     * Refreshes both date labels from the tags. When terms are filled, it also moves the due date
     * Calendar in place to the invoice date plus the terms. Example: invoice 10 March with terms
     * 15 gives due 25 March; blank terms leave the chosen due date as it is.
     */
    private void updateDueDate() {
        Calendar invoiceDate = (Calendar) dateButton.getTag();
        Calendar dueDate = (Calendar) dueDateButton.getTag();

        dateButton.setText(AppUtils.formatMediumDate(dataStore, invoiceDate.getTime()));
        dueDateButton.setText(AppUtils.formatMediumDate(dataStore, dueDate.getTime()));

        // Calculate only if there is input value
        if (AppUtils.isNotBlank(termDaysField.getText().toString())) {
            int  terms = (int) AppUtils.parseEditableLong(termDaysField.getText());
            dueDate.setTime(invoiceDate.getTime());
            dueDate.add(Calendar.DATE, terms);
            dueDateButton.setTag(dueDate);
            dueDateButton.setText(AppUtils.formatMediumDate(dataStore, dueDate.getTime()));
        }

    }

    /**
     * Reads only _id, tran_en_id and tran_type from values; the results are set on the instance's
     * fields, not in an arguments Bundle.
     */
    public static void showFor(FragmentManager fm, ContentValues values, DatesListener listener) {
        Long id = values.getAsLong("_id");
        Long entityId = values.getAsLong("tran_en_id");
        String type = values.getAsString("tran_type");
        InvoiceDatesDialog od = new InvoiceDatesDialog();
        od.values = values;
        od.recordId = id;
        od.tranType = type;
        od.entityId = entityId;
        od.listener = listener;
        od.show(fm, "date_dialog");
    }

    /**
     * Copies the edits into values; id and flag keys are added only for what changed, so unchanged
     * id columns keep whatever values already holds.
     */
    protected void save() {

        String tranPrefix = tranIdField.getText().toString();
        String tranNo     = tranNoField.getText().toString();
        String tranId     = tranPrefix + tranNo;

        Calendar invoiceDate = (Calendar) dateButton.getTag();
        Calendar dueDate = (Calendar) dueDateButton.getTag();
        String terms = termDaysField.getText().toString();

        values.put("tran_date", AppUtils.formatDateTime(invoiceDate.getTime()));
        values.put("tran_duedate", AppUtils.formatDateTime(dueDate.getTime()));

        // Calculate only if there is input value
        if (AppUtils.isNotBlank(terms)) {
            // Adding the zone and DST offsets turns both instants into local wall-clock millis
            // before dividing by a day, and integer division drops any partial day. Example:
            // invoice 1 March 09:00 and due 31 March 09:00 across a DST start are 29 days 23 hours
            // apart in UTC. The one-hour DST offset on the due date restores 30 days; without it
            // the result would truncate to 29. The stored terms come from the dates, not from the
            // typed text.
            long days = ((dueDate.getTimeInMillis() + dueDate.get(Calendar.ZONE_OFFSET) + dueDate.get(Calendar.DST_OFFSET))
                    - (invoiceDate.getTimeInMillis() + invoiceDate.get(Calendar.ZONE_OFFSET) + invoiceDate.get(Calendar.DST_OFFSET)))/(1000*60*60*24);
            values.put("tran_termsdays", days);
        } else {
            values.putNull("tran_termsdays");
        }

        // tran_id and tran_no are written only when the combined id differs from the stored one.
        if (!origTranId.equals(tranId)) {
            values.put("tran_id", tranId);
            values.put("tran_no", tranNo);
        }

        // When the number or the prefix changed, the new value and its checkbox state go to
        // saveEntity as extra keys in the same values.
        if (!origTranNo.equals(tranNo)) {
            values.put("NEW_NO", tranNo);
            values.put("USE_AS_NEXT_NO", noUseFromNowOnCheck.isChecked());
        }

        if (!origPrefix.equals(tranPrefix)) {
            values.put("NEW_PREFIX", tranPrefix);
            values.put("USE_AS_NEXT_PREFIX", prefixFromNowOnCheck.isChecked());
        }

        // The listener gets the id returned by saveEntity before the dialog is dismissed.
        recordId = database.saveEntity(dataStore, values, null);
        listener.onSaved(recordId);
        dismiss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps values, listener and the other plain fields that showFor
        // set directly across activity recreation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Skipped when there is no dialog; otherwise keeps the soft keyboard hidden when the
        // dialog opens.
        if (getDialog() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
						getDialog().setTitle(R.string.hdr_edit_dates);
        }

        View view = inflater.inflate(R.layout.billing_fragment_invoice_dates, null);

				// The prefix and number editors start hidden, and tapping the id button toggles
				// them.
				final View tranIdBlock = view.findViewById(R.id.block_tranid);
				tranIdBlock.setVisibility(View.GONE);

				tranIdButton = (Button) view.findViewById(R.id.btn_tranid);
				tranIdButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
								tranIdBlock.setVisibility(tranIdBlock.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
						}
				});

				// Reset writes the original prefix and number back. The watchers then hide both
				// checkboxes, and because the id matches origTranId again, they hide the reset
				// button as well.
				resetButton = view.findViewById(R.id.btn_reset);
				resetButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
								tranIdField.setText(origPrefix);
								tranNoField .setText(origTranNo);
								tranIdBlock.setVisibility(View.GONE);
						}
				});

        tranIdField = (EditText) view.findViewById(R.id.fee_tranid);
        tranIdField.setHint(AppUtils.getRecordTypePrefix(getActivity(), tranType));
        // The watchers are attached before loadData runs, so its setText calls already trigger
        // them.
        tranIdField.addTextChangedListener(tranIdWatcher);

        tranNoField = (EditText) view.findViewById(R.id.fee_tranno);
        tranNoField.addTextChangedListener(tranNoWatcher);

        termDaysField = (EditText) view.findViewById(R.id.fee_term_days);
        termDaysField.addTextChangedListener(termDaysWatcher);

        noUseFromNowOnCheck = (CheckBox) view.findViewById(R.id.fee_tranno_use_fromnow_on);
        prefixFromNowOnCheck = (CheckBox) view.findViewById(R.id.fee_tranprefix_use_fromnow_on);

        dateButton = (Button) view.findViewById(R.id.btn_fee_date);
        // The tag Calendars are the only store for both dates: the pickers read them, and
        // onDateSet and updateDueDate change them.
        dateButton.setTag(Calendar.getInstance());
        dateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pickerTargetId = dateButton.getId();
                Calendar cal = (Calendar) dateButton.getTag();
                CalendarDatePickerDialog dpd = CalendarDatePickerDialog.newInstance(InvoiceDatesDialog.this,
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH)
                );
                dpd.show(getFragmentManager(), "date_picker");
            }
        });

        dueDateButton = (Button) view.findViewById(R.id.btn_fee_duedate);
        dueDateButton.setTag(Calendar.getInstance());
        dueDateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pickerTargetId = dueDateButton.getId();
                Calendar cal = (Calendar) dueDateButton.getTag();
                CalendarDatePickerDialog dpd = CalendarDatePickerDialog.newInstance(InvoiceDatesDialog.this,
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH)
                );
                dpd.show(getFragmentManager(), "duedate_picker");
            }
        });

				// Clearing the terms frees the due date from the invoice date; updateDueDate then
				// only refreshes the labels, because blank terms skip the recalculation.
				view.findViewById(R.id.btn_terms_reset).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

							termDaysField.setText("");
							updateDueDate();

					}
				});

        Button saveButton = (Button) view.findViewById(R.id.btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });

        Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        loadData();
        return view;
    }

    /**
     * Sets the picked day on the Calendar of the button named by pickerTargetId, keeping its time
     * of day, then calls updateDueDate.
     */
    @Override
    public void onDateSet(CalendarDatePickerDialog dialog, int year, int month, int day) {
        if (pickerTargetId == dueDateButton.getId()) {
            Calendar newDate = (Calendar) dueDateButton.getTag();
            if (newDate == null) {
                newDate = Calendar.getInstance();
            }
            newDate.set(Calendar.YEAR, year);
            newDate.set(Calendar.MONTH, month);
            newDate.set(Calendar.DAY_OF_MONTH, day);
            dueDateButton.setTag(newDate);

            Calendar invoiceDate = (Calendar) dateButton.getTag();
            if (invoiceDate == null) {
                invoiceDate = Calendar.getInstance();
            }

            // Derive invoice date from terms days
            String terms = termDaysField.getText().toString();
            // With terms, the invoice date is moved back so the terms still hold: due 30 April
            // with terms 30 gives invoice 31 March, and updateDueDate then lands on 30 April
            // again. Without terms, the invoice date moves only when the new due date falls before
            // it.
            if (AppUtils.isNotBlank(terms)) {
                int days = Integer.valueOf(terms)*-1;
                invoiceDate.setTimeInMillis(newDate.getTimeInMillis());
                invoiceDate.add(Calendar.DATE, days);

            } else {
                // We are setting invoice date = due date if due date is < invoice date
                if (newDate.compareTo(invoiceDate) < 0) {
                    invoiceDate.setTimeInMillis(newDate.getTimeInMillis());
                }
            }
            dateButton.setTag(invoiceDate);
        }
        // Picking an invoice date leaves the due date to updateDueDate, which moves it by the
        // terms when they are filled.
        if (pickerTargetId == dateButton.getId()) {
            Calendar newDate = (Calendar) dateButton.getTag();
            if (newDate == null) {
                newDate = Calendar.getInstance();
            }
            newDate.set(Calendar.YEAR, year);
            newDate.set(Calendar.MONTH, month);
            newDate.set(Calendar.DAY_OF_MONTH, day);
            dateButton.setTag(newDate);
        }

        updateDueDate();
    }

}
