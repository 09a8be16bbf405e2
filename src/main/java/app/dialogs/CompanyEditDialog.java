/*
 * Shows a titled form prefilled with a company's name and address and passes the edited values to
 * a listener. newInstance stores the title, the values and the listener in fields rather than in
 * arguments. onActivityCreated retains the instance so those fields survive configuration changes.
 * Save passes the text back and closes the dialog, unless the name is blank.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;

/**
 * Dialog for editing a company's name and address.
 */
public class CompanyEditDialog extends BaseFragment {

    private EditText nameEditText;
    private EditText addressEditText;

    private CompanyEditListener listener;
    private String companyName;
    private String companyAddress;
    private String title;

    public static androidx.fragment.app.DialogFragment newInstance(String title, String companyName, String companyAddress,
                                                         CompanyEditListener listener) {
        CompanyEditDialog dialogFragment = new CompanyEditDialog();
        dialogFragment.setData(title, companyName, companyAddress, listener);
        return dialogFragment;
    }

    /**
     * These values exist only in fields and are never put into a Bundle. Retaining the instance is
     * what keeps them after a configuration change.
     */
    private void setData(String title, String companyName, String companyAddress, CompanyEditListener listener) {
        this.title = title;
        this.companyName = companyName;
        this.companyAddress = companyAddress;
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The title goes on the dialog the framework created for this fragment, before the layout
        // is inflated.
        getDialog().setTitle(title);

        View v = inflater.inflate(R.layout.dialog_company_edit, null);

        this.nameEditText = (EditText) v.findViewById(R.id.company_name);
        this.addressEditText = (EditText) v.findViewById(R.id.company_address);

        // The saved values are copied into the fields every time the view is created. A retained
        // instance that rebuilds its view therefore shows the original values again.
        nameEditText.setText(companyName);
        addressEditText.setText(companyAddress);

        View btnCancel = v.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        View btnSave = v.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = nameEditText.getText().toString();
                String address = addressEditText.getText().toString();
                // A blank name calls onCancel and leaves the dialog open so the user can correct
                // it. Only a non-blank name is saved and closes the dialog.
                if (AppUtils.isBlank(name)) {
                    listener.onCancel();
                } else {
                    listener.onSave(name, address);
                    dismiss();
                }
            }
        });

        return v;
    }

    /**
     * onCancel fires only for a blank name on Save. The Cancel button just dismisses without
     * telling the listener.
     */
    public interface CompanyEditListener {
        void onSave(String name, String address);
        void onCancel();
    }
}
