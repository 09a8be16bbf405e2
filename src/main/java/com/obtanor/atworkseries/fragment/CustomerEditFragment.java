/*
 * Hosts one of four customer edit cards chosen by the integer "type" argument: 1 names, 2 address
 * and contact, 3 other details, 4 notes. onCreate reads the "data" bundle and the type, and
 * onCreateView builds the matching card from that bundle and wires cancel and save. saveForm
 * copies the card's fields into an Intent, using the bundle's string keys plus "type", and hands
 * it to the host activity, which onAttach casts to FormResultListener. Contact, customer and
 * parent pickers, speech and text inserts return through onActivityResult, and the date picker
 * through onDialogDateSet; both rewrite the visible fields. Contact picking is gated on
 * READ_CONTACTS through EasyPermissions.
 */
package com.obtanor.atworkseries.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.doomonafireball.betterpickers.datepicker.DatePickerBuilder;
import com.doomonafireball.betterpickers.datepicker.DatePickerDialogFragment;
import com.doomonafireball.betterpickers.timepicker.TimePickerDialogFragment;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.utils.IntentNavigator;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.Years;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * The picker handler and permission callback interfaces let those dialogs and permission results
 * call back into this fragment.
 */
public class CustomerEditFragment extends BaseFragment
        implements DatePickerDialogFragment.DatePickerDialogHandler,
        TimePickerDialogFragment.TimePickerDialogHandler,
        EasyPermissions.PermissionCallbacks {


    /**
     * Card for type 2. Each value is trimmed, or empty when absent, and saveForm reads the same
     * four views back under the same keys.
     */
    private View inflateAddressCard(LayoutInflater inflater) {
        View rootView = inflater.inflate(R.layout.card_customer_address_edit, null);

        EditText customerField = (EditText) rootView.findViewById(R.id.customer_address);
        EditText phone1Field = (EditText) rootView.findViewById(R.id.customer_phone_1);
        EditText phone2Field = (EditText) rootView.findViewById(R.id.customer_phone_2);
        EditText emailField = (EditText) rootView.findViewById(R.id.customer_email);

        String _address = AppUtils.trimOrEmpty(formData.getString("2131296512"));
        String _phone1 = AppUtils.trimOrEmpty(formData.getString("2131296534"));
        String _phone2 = AppUtils.trimOrEmpty(formData.getString("2131296535"));
        String _email = AppUtils.trimOrEmpty(formData.getString("2131296520"));

        customerField.setText(_address);
        phone1Field.setText(_phone1);
        phone2Field.setText(_phone2);
        emailField.setText(_email);

        return rootView;
    }


    /**
     * Card for type 1. It shows the linked id and names and offers contact or customer picking,
     * clearing, and a parent section.
     */
    private View inflateNameCard(LayoutInflater inflater) {

        View rootView = inflater.inflate(R.layout.card_customer_name_edit, null);

        final TextView idView = (TextView) rootView.findViewById(R.id.customer_id);
        final LinearLayout idBlockView = (LinearLayout) rootView.findViewById(R.id.customer_id_block);

        final EditText nameField = (EditText) rootView.findViewById(R.id.customer_fname);
        final EditText nameLField = (EditText) rootView.findViewById(R.id.customer_lname);

        // A missing id key reads as 0, which leaves the id text blank and the id block hidden.
        final long _id = formData.getLong("2131296526");
        final String _name = AppUtils.trimOrEmpty(formData.getString("2131296522"));
        final String _nameL = AppUtils.trimOrEmpty(formData.getString("2131296529"));
        final long _subId = formData.getLong("2131296538", 0);
        final boolean allowParent = formData.getBoolean("2131296514");

        // Sets the parent button's text and tag; saveForm later reads that tag as the parent id.
        bindParentSection(rootView, _subId, allowParent);

        // INVISIBLE rather than GONE keeps the block's space, so the layout does not shift when an
        // id is picked or cleared.
        idView.setText(_id > 0 ? ("" + _id) : "");
        idBlockView.setVisibility(_id > 0 ? View.VISIBLE : View.INVISIBLE);
        nameField.setText(_name);
        nameLField.setText(_nameL);

        rootView.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without READ_CONTACTS this requests it with code 100 and returns. Since
                // onPermissionsGranted does nothing, the user has to tap again after granting.
                String p[] = {Manifest.permission.READ_CONTACTS};
                if (!EasyPermissions.hasPermissions(getActivity(), p)) {
                    EasyPermissions.requestPermissions(
                            new PermissionRequest.Builder(getActivity(), 100, p)
                                    .setRationale("App need access to your device contacts to save them as customer.")
                                    .setPositiveButtonText("Grant Permission")
                                    .setNegativeButtonText("")
                                    .build());
                    return;
                }

                // Request code 1 comes back in onActivityResult, which applies the picked id,
                // parent and names.
                IntentNavigator.openPickCustomer(CustomerEditFragment.this, 1);
            }
        });


        rootView.findViewById(R.id.btn_contacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String p[] = {Manifest.permission.READ_CONTACTS};
                if (!EasyPermissions.hasPermissions(getActivity(), p)) {
                    EasyPermissions.requestPermissions(
                            new PermissionRequest.Builder(getActivity(), 100, p)
                                    .setRationale("App need access to your device contacts to save them as customer.")
                                    .setPositiveButtonText("Grant Permission")
                                    .setNegativeButtonText("")
                                    .build());
                    return;
                }

                // Request code 2 comes back in onActivityResult, which finishes the activity when
                // a result with data arrives.
                IntentNavigator.openPickContact(CustomerEditFragment.this, 2);
            }
        });

        // Clears the id and names only; the parent section keeps its value.
        rootView.findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                idView.setText("");
                idBlockView.setVisibility(View.INVISIBLE);
                nameField.setText("");
                nameLField.setText("");
            }
        });

        // All three flags default to false, which shows the pick block and clear button and hides
        // the contacts button.
        boolean hidePickBlock = formData.getBoolean("2131296517", false);
        boolean hideClearButton = formData.getBoolean("2131296516", false);
        boolean showContactsButton = formData.getBoolean("2131296515", false);

        rootView.findViewById(R.id.block_pick).setVisibility(hidePickBlock ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.btn_clear).setVisibility(hideClearButton ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.btn_contacts).setVisibility(showContactsButton ? View.VISIBLE : View.GONE);

        return rootView;
    }


    /**
     * Card for type 4; clear empties the note field only, and nothing is saved until save is
     * pressed.
     */
    private View inflateNotesCard(LayoutInflater inflater) {
        View rootView = inflater.inflate(R.layout.card_customer_notes_edit, null);


        final EditText customerNoteField = (EditText) rootView.findViewById(R.id.customer_notes);

        final String _note = AppUtils.trimOrEmpty(formData.getString("2131296531"));

        customerNoteField.setText(_note);

        rootView.findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customerNoteField.setText("");
            }
        });


        return rootView;
    }

    public interface FormResultListener {
        void onFormResult(Intent result);
    }

    /**
     * The host activity, assigned in onAttach; saveForm sends its Intent here.
     */
    FormResultListener listener;

    /**
     * Input values for the card, taken from the "data" argument; the card builders and the parent
     * rebinding read it by string key.
     */
    Bundle formData;

    /**
     * Selects the card and which fields saveForm collects: 1 names, 2 address, 3 others, 4 notes.
     */
    private int formType;

    @Override
    public int getTitleResId() {
        return R.string.blank;
    }

    /**
     * Called for request code 1. A contactId of 0 still writes "0" into the id text but hides the
     * id block. The parent section is rebound with the picked parent id.
     */
    private void applyPickedContact(long contactId, long parentId, String name, String lname) {
        View view = getView();

        TextView idView = (TextView) view.findViewById(R.id.customer_id);
        LinearLayout idBlockView = (LinearLayout) view.findViewById(R.id.customer_id_block);
        EditText nView = (EditText) view.findViewById(R.id.customer_fname);
        EditText nLView = (EditText) view.findViewById(R.id.customer_lname);
        idView.setText("" + contactId);
        nView.setText(name);
        nLView.setText(lname);
        idBlockView.setVisibility(contactId == 0 ? View.INVISIBLE : View.VISIBLE);

        bindParentSection(view, parentId, formData.getBoolean("2131296514"));
    }


    /**
     * Only the id is used; bindParentSection fetches the parent's display name from dataStore by
     * that id.
     */
    private void applyParentContact(long contactId, String name, String lname) {
        bindParentSection(getView(), contactId, formData.getBoolean("2131296514"));
    }


    /**
     * Card for type 3. Age and referral come from the bundle, gender from two booleans, and the
     * birth date from milliseconds, where 0 means unset.
     */
    protected View inflateOthersCard(LayoutInflater inflater) {
        View rootView = inflater.inflate(R.layout.card_customer_others_edit, null);

        EditText ageField = (EditText) rootView.findViewById(R.id.customer_age);
        EditText otherField = (EditText) rootView.findViewById(R.id.customer_referredby);
        RadioButton maleRadioButton = (RadioButton) rootView.findViewById(R.id.customer_gender_male);
        RadioButton femaleRadioButton = (RadioButton) rootView.findViewById(R.id.customer_gender_female);


        final String _refferedBy = AppUtils.trimOrEmpty(formData.getString("2131296536"));
        final String _age = AppUtils.trimOrEmpty(formData.getString("2131296513"));
        final long _dob = formData.getLong("2131296519");
        final boolean _isMale = formData.getBoolean("2131296525");
        final boolean _isFemale = formData.getBoolean("2131296524");

        maleRadioButton.setChecked(_isMale);
        femaleRadioButton.setChecked(_isFemale);


        ageField.setText(_age);
        otherField.setText(_refferedBy);


        Button dobBtn = (Button) rootView.findViewById(R.id.btn_customer_dob);

        dobBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reference 1 is the value onDialogDateSet checks, and the target fragment routes
                // the chosen date back here.
                final DatePickerBuilder cdp = new DatePickerBuilder()
                        .setFragmentManager(getChildFragmentManager())
                        .setStyleResId(R.style.BetterPickersDialogFragment_Light)
                        .setTargetFragment(CustomerEditFragment.this);
                cdp.setReference(1);

                // Opens on the current birth date when one is set; the picker otherwise starts on
                // its own default.
                if (dateOfBirth != null) {
                    cdp.setYear(dateOfBirth.get(Calendar.YEAR));
                    cdp.setMonthOfYear(dateOfBirth.get(Calendar.MONTH));
                    cdp.setDayOfMonth(dateOfBirth.get(Calendar.DAY_OF_MONTH));
                }

                cdp.show();
            }
        });


        // Reset on every inflation, so an earlier picked date never leaks into a freshly built
        // card. The click listener reads the field at click time, so setting it after wiring is
        // fine.
        dateOfBirth = null;
        if (_dob != 0) {
            dateOfBirth = Calendar.getInstance();
            dateOfBirth.setTimeInMillis(_dob);
        }

        return rootView;
    }

    protected void saveForm() {
        View view = getView();

        Intent intent = new Intent();
        intent.putExtra("type", formType);


        // For type 3 the birth date goes out as the hidden field's text, either epoch milliseconds
        // written by updateDateOfBirth or "" when unset. Age goes out as raw text.
        if (formType == 3) {
            EditText ageField = (EditText) view.findViewById(R.id.customer_age);
            EditText dobField = (EditText) view.findViewById(R.id.customer_dob);
            EditText otherField = (EditText) view.findViewById(R.id.customer_referredby);
            RadioButton maleRadioButton = (RadioButton) view.findViewById(R.id.customer_gender_male);
            RadioButton femaleRadioButton = (RadioButton) view.findViewById(R.id.customer_gender_female);


            String age = ageField.getText().toString();
            String dob = dobField.getText().toString();
            String referredBy = otherField.getText().toString();
            boolean isMale = maleRadioButton.isChecked();
            boolean isFemale = femaleRadioButton.isChecked();

            intent.putExtra("2131296513", age);
            intent.putExtra("2131296519", dob);
            intent.putExtra("2131296536", referredBy);
            intent.putExtra("2131296525", isMale);
            intent.putExtra("2131296524", isFemale);
        }


        if (formType == 2) {
            EditText addressField = (EditText) view.findViewById(R.id.customer_address);
            EditText phone1Field = (EditText) view.findViewById(R.id.customer_phone_1);
            EditText phone2Field = (EditText) view.findViewById(R.id.customer_phone_2);
            EditText emailField = (EditText) view.findViewById(R.id.customer_email);

            String address = addressField.getText().toString();
            String phone1 = phone1Field.getText().toString();
            String phone2 = phone2Field.getText().toString();
            String email = emailField.getText().toString();

            intent.putExtra("2131296512", address);
            intent.putExtra("2131296534", phone1);
            intent.putExtra("2131296535", phone2);
            intent.putExtra("2131296520", email);
        }


        if (formType == 4) {
            EditText customerNoteField = (EditText) view.findViewById(R.id.customer_notes);

            String note = customerNoteField.getText().toString();
            intent.putExtra("2131296531", note);
        }

        if (formType == 1) {
            final EditText nameField = (EditText) view.findViewById(R.id.customer_fname);
            final EditText nameLField = (EditText) view.findViewById(R.id.customer_lname);

            final String name = nameField.getText().toString();
            final String nameL = nameLField.getText().toString();


            // At least one name is needed; when both are blank, a notice is shown and nothing is
            // sent.
            if (AppUtils.isBlank(name) && AppUtils.isBlank(nameL)) {
                showNotice(getString(R.string.msg_validate_customer_name_blank));
                return;
            }


            // Both ids go out as strings. The id comes from the id text (for example "42", or ""
            // after clear), and the parent id from the tag bindParentSection stored (for example
            // "0").
            final String customerId = ((TextView) view.findViewById(R.id.customer_id)).getText().toString();
            final String subId = view.findViewById(R.id.customer_sub_id).getTag().toString();

            intent.putExtra("2131296522", name);
            intent.putExtra("2131296529", nameL);

            intent.putExtra("2131296526", customerId);
            intent.putExtra("2131296538", subId);
        }


        // Called for every type, so the activity always receives at least the "type" extra.
        listener.onFormResult(intent);
    }

    /**
     * Shown only when the form allows a parent and the use_subcustomers resource is true. The
     * button's tag always holds the current parent id for saveForm.
     */
    protected void bindParentSection(View view, long subId, boolean allowParent) {


        boolean allowSub = allowParent && getResources().getBoolean(R.bool.use_subcustomers);

        view.findViewById(R.id.block_parent).setVisibility(allowSub ? View.VISIBLE : View.GONE);

        String belongsTo = getString(R.string.title_belongs_to);

        final Button belongsToView = (Button) view.findViewById(R.id.customer_sub_id); // it is a button
        // A positive id shows that customer's name from dataStore; 0 shows the "belongs to" label
        // instead.
        belongsToView.setText(subId > 0 ? dataStore.loadEntity(subId).getName() : belongsTo);
        belongsToView.setTag(subId);

        belongsToView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 3 comes back in onActivityResult, which rebinds this section with
                // the chosen parent.
                IntentNavigator.openPurchaseOrderCustomerPicker(CustomerEditFragment.this, 3);
            }
        });

        View clearParentView = view.findViewById(R.id.btn_clear_parent);

        // The clear control appears only when a parent is set. Clicking it rebinds with 0, which
        // resets the text, the tag and this visibility together.
        clearParentView.setVisibility(subId > 0 ? View.VISIBLE : View.GONE);

        clearParentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindParentSection(view, 0, allowParent);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both arguments are read here, before onCreateView uses them to pick and fill the card.
        Bundle args = getArguments();
        formData = (Bundle) args.get("data");
        formType = args.getInt("type");

    }


    /**
     * Null means no birth date is set; updateDateOfBirth turns that into "Not set" and an empty
     * hidden field.
     */
    private Calendar dateOfBirth;


    /**
     * Keeps the visible button and the hidden millisecond field in step, because saveForm reads
     * only the hidden field.
     */
    private void updateDateOfBirth() {
        View view = getView();
        EditText dobField = (EditText) view.findViewById(R.id.customer_dob);
        Button dobBtn = (Button) view.findViewById(R.id.btn_customer_dob);

        if (dateOfBirth == null) {
            dobBtn.setText("Not set");
            dobField.setText("");
            return;
        }

        dobBtn.setText(AppUtils.formatMediumDate(company, dateOfBirth.getTime()));
        dobField.setText(dateOfBirth.getTimeInMillis() + "");
    }

    /**
     * Only reference 1, the birth date, is handled. The time of day is kept from the existing
     * calendar, or taken from now when none existed.
     */
    @Override
    public void onDialogDateSet(int reference, int year, int month, int day) {
        if (reference == 1) { // dob
            if (dateOfBirth == null) {
                dateOfBirth = Calendar.getInstance();
            }
            dateOfBirth.set(Calendar.YEAR, year);
            dateOfBirth.set(Calendar.MONTH, month);
            dateOfBirth.set(Calendar.DAY_OF_MONTH, day);
            updateDateOfBirth();
            // Joda-Time counts whole years from the start of the birth day to now, so a birthday
            // later this year is not yet counted. The result overwrites whatever age was typed.
            Years years = Years.yearsBetween(new LocalDate(dateOfBirth.getTime()).toDateTimeAtStartOfDay(), new DateTime());

            EditText ageView = (EditText) getView().findViewById(R.id.customer_age);
            ageView.setText("" + years.getYears());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        // Each type inflates its own card, and every card layout has to contain btn_cancel and
        // btn_save for the wiring below.
        if (formType == 1) {
            rootView = inflateNameCard(inflater);
        }

        if (formType == 4) {
            rootView = inflateNotesCard(inflater);
        }

        if (formType == 2) {
            rootView = inflateAddressCard(inflater);
        }

        if (formType == 3) {
            rootView = inflateOthersCard(inflater);
        }

        rootView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel finishes the host activity without calling the listener, so nothing is
                // returned.
                getActivity().finish();
            }
        });

        rootView.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveForm();
            }
        });

        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the type 3 card has the birth date views that updateDateOfBirth looks up.
        if (formType == 3) {
            updateDateOfBirth();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // When the denial is permanent, the app settings dialog is shown, since a new request
        // would no longer prompt.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onPermissionsGranted(int i, List<String> list) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity has to implement FormResultListener; otherwise this cast throws
        // ClassCastException.
        listener = (FormResultListener) activity;
    }

    /**
     * idx is a view id. That button's tag holds the id of a due button, whose tag holds epoch
     * milliseconds. For example, h 14 and m 5 set 14:05 on that day, and both labels and the due
     * tag are refreshed. It returns early when the time button or its tag is missing.
     */
    @Override
    public void onDialogTimeSet(int idx, int h, int m) {
        Button timeButton = (Button) getView().findViewById(idx);
        if (timeButton == null) {
            return;
        }

        Integer dueButtonId = (Integer) timeButton.getTag();

        if (dueButtonId == null) {
            return;
        }

        Button dueButton = (Button) getView().findViewById(dueButtonId);


        Long calMilis = (Long) dueButton.getTag();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(calMilis);
        cal.set(Calendar.HOUR_OF_DAY, h);
        cal.set(Calendar.MINUTE, m);

        String timeText = DateFormat.getTimeInstance(DateFormat.SHORT).format(cal.getTime());

        dueButton.setText(AppUtils.formatDateWithStyle(company, cal.getTime(), DateFormat.LONG));
        dueButton.setTag(cal.getTimeInMillis());

        timeButton.setText(timeText);
    }


    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        switch (reqCode) {

            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null) {
                        break;
                    }


                    // Missing extras read as 0, so a picked record with no parent clears the
                    // parent section.
                    long contactId = data.getLongExtra("_id", 0);
                    long parentId = data.getLongExtra("en_parent", 0);
                    String fname = data.getStringExtra("en_fname");
                    String lname = data.getStringExtra("en_lname");

                    applyPickedContact(contactId, parentId, fname, lname);
                }
                break;

            // The first recognized phrase is inserted into the view tagged "note_text".
            case 5: // speech to text
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<String> speech = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    String spokenText = speech.get(0);
                    AppUtils.insertHtml((EditText) getView().findViewWithTag("note_text"), spokenText, false);
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null) {
                        break;
                    }

                    // A successful contact pick with data closes the activity here without sending
                    // a form result.
                    getActivity().finish();
                }
                break;

            case 4:
                if (resultCode == Activity.RESULT_OK) {
                    // tf names the tag of the target EditText and tt is the text inserted into it.
                    String tf = data.getStringExtra("tf");
                    String tt = data.getStringExtra("tt");

                    AppUtils.insertHtml((EditText) getView().findViewWithTag(tf), tt, true);
                }
                break;
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null) {
                        break;
                    }


                    // Only the id matters downstream, because applyParentContact looks up the name
                    // itself.
                    long contactId = data.getLongExtra("_id", 0);
                    String fname = data.getStringExtra("en_fname");
                    String lname = data.getStringExtra("en_lname");

                    applyParentContact(contactId, fname, lname);
                }
                break;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions so it can call onPermissionsDenied or onPermissionsGranted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
