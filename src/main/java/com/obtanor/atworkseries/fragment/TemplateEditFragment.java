/*
 * Creates or edits a note template through a form with a title, a category and rich text, and
 * reports the result to the host activity, which must implement TemplateEditListener. onCreate
 * reads the arguments: a positive "id" loads the stored template and turns on editing mode,
 * otherwise a new entry is seeded from the passed title, category and text. LedgerEntry fields are
 * reused throughout: customer name holds the title, description the category, memo the HTML text
 * and invoice id the template id. onCreateView fills the form from that entry, and the save,
 * delete, clear and cancel menu items then act on the form.
 */
package com.obtanor.atworkseries.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import app.dialogs.ConfirmDialogBuilder;
import com.commonsware.cwac.richedit.RichEditText;
import com.obtanor.atworkseries.data.LedgerEntry;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.widgets.RichEditorToolbars;

import java.util.ArrayList;

public class TemplateEditFragment extends BaseFragment {

    //Components
    private TextView idView;
    private EditText titleField;
    private AutoCompleteTextView categoryField;
    private RichEditText textField;
    /**
     * Comes from the "id" argument, and is overwritten with the new row id when a template is
     * created.
     */
    private long templateId;

    //State
    private boolean editing;

    //Bag of data
    private LedgerEntry template;
    /**
     * Holds the "tpl_any" argument, which is passed back unchanged as the first argument of
     * onTemplateSaved.
     */
    private String extra;
    /**
     * Set in onAttach by casting the activity, so a host that does not implement the interface
     * throws ClassCastException at attach time.
     */
    TemplateEditListener listener;

    public interface TemplateEditListener {

        public void onEditFinished();

        public void onTemplateSaved(String name, String category, String text);
    }

    @Override
    public int getTitleResId() {
        return R.string.blank;
    }

    private void clearText() {
        textField.setText("");
    }

    private void confirmDeleteTemplate(final long id, String title) {

        // The delete happens only on the Yes button; dismissing the dialog leaves the template as
        // it was.
        String msg = getString(R.string.template_msg_confirm_delete_note);
        ConfirmDialogBuilder.createConfirmDialog(getActivity()).setMessage(msg)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteTemplate(id);
                    }
                }).create().show();

    }

    /**
     * Add or update template
     */
    private void saveTemplate() {

        String title = titleField.getText().toString();
        // The styled text from the rich editor is serialised to HTML, so its formatting is kept in
        // the stored tn_text.
        String html = Html.toHtml(textField.getText());
        String category = categoryField.getText().toString();

        // The title is checked before the text, so when both are blank only the title message
        // shows and nothing is saved.
        if (AppUtils.isBlank(title)) {
            AppUtils.showLongToast(getActivity(), getString(R.string.msg_template_title_required));
        } else if (AppUtils.isBlank(html)) {
            AppUtils.showLongToast(getActivity(), getString(R.string.msg_template_text_required));
        } else {

            boolean result = false;

            // The localized default-category label is stored as an empty category, the same
            // mapping onCreate applies to the incoming category.
            if (category.equals(getString(R.string.template_category_default))) {
                category = "";
            }

            ContentValues values = new ContentValues();
            values.put("tn_cat", category);
            values.put("tn_co_id", company.getId());
            values.put("tn_name", title);
            values.put("tn_text", html);
            values.put("tn_type", "");

            // In editing mode the row id is read back from the id view that onCreateView filled,
            // not from templateId.
            if (editing) {

                //Update
                String id = idView.getText().toString();
                result = dataStore.updateTemplateNote(values, Long.parseLong(id));

            } else {

                //Create
                templateId = dataStore.insertNotes(values);
                // insertNotes counts as a failure unless it returns a positive row id.
                if (templateId > 0) {
                    result = true;
                }
            }

            // On success the entry is re-read by templateId, so the listener receives the text as
            // stored; on failure it receives an empty string.
            if (result) {
                LedgerEntry entry = dataStore.getTemplate(templateId);
                listener.onTemplateSaved(extra, category, entry.getMemo());
            } else {
                listener.onTemplateSaved(extra, category, "");
            }
        }
    }

    /**============= OVERRIDES ===============**/

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (TemplateEditListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        String tplTitle = "";
        String tplCategory = "";
        String tplValue = "";

        if (args != null) {
            // getLong returns 0 when "id" is missing, and the templateId > 0 check below then
            // treats the form as a new template.
            templateId = args.getLong("id");
            tplTitle = args.getString("tpl_title");
            tplCategory = args.getString("tpl_category");
            tplValue = args.getString("tpl_value");
            extra = args.getString("tpl_any");

            // The default label is mapped to "" here as well, so the category field stays empty
            // for default-category templates.
            if (tplCategory != null && tplCategory.equals(getString(R.string.template_category_default))) {
                tplCategory = "";
            }
        }

        if (templateId > 0) {
            editing = true;
            template = dataStore.getTemplate(templateId);
        } else {
            template = new LedgerEntry();
            template.setCustomerName(tplTitle);
            template.setDescription(tplCategory);
            template.setMemo(tplValue);
        }

        setHasOptionsMenu(true);
    }

    /**
     * Get categories
     */
    protected ArrayList<String> loadCategories() {

        return dataStore.getTemplateCategories(company.getId(),
                "",
                null,
                null,
                null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.template_edit, menu);
        // Delete is offered only in editing mode, because it reads the id shown in idView.
        menu.findItem(R.id.menu_delete).setVisible((editing) ? true : false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_template_edit, null);
        titleField = (EditText) view.findViewById(R.id.template_title);
        titleField.setText(template.getCustomerName());

        //Setup auto complete
        categoryField = (AutoCompleteTextView) view.findViewById(R.id.template_category);

        //Fill with predefined categories
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, loadCategories());
        categoryField.setAdapter(adapter);
        // Touching the category field opens the full suggestion list right away; returning false
        // lets the field's normal touch handling continue.
        categoryField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                categoryField.showDropDown();
                return false;
            }
        });

        categoryField.setText(template.getDescription());

        //Rich content editor
        textField = (RichEditText) view.findViewById(R.id.template_text);
        RichEditorToolbars.setup(view, textField);

        if (template.getMemo() != null) {
            // The stored HTML is parsed back into styled text for the rich editor; a null memo
            // leaves the editor empty.
            textField.setText(Html.fromHtml(template.getMemo()));
        }

        if (editing) {
            // idView is bound only in editing mode, which is the only mode in which the save and
            // delete paths read it.
            idView = (TextView) view.findViewById(R.id.template_id);
            idView.setText(String.valueOf(template.getInvoiceId()));
        }

        return view;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_save) {
            saveTemplate();
            return true;
        }

        if (item.getItemId() == R.id.menu_delete) {
            confirmDeleteTemplate(Long.parseLong(idView.getText().toString()), titleField.getText().toString());
            return true;
        }

        if (item.getItemId() == R.id.menu_clear) {
            clearText();
            return true;
        }

        if (item.getItemId() == R.id.menu_cancel) {
            // Cancel reports RESULT_CANCELED to the caller and closes the screen without saving.
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void deleteTemplate(Long id) {
        boolean result = dataStore.deleteTemplateNote(id);
        // Only a successful delete tells the listener the edit finished; a failure is shown here
        // and the editor stays open.
        if (result) {

            listener.onEditFinished();
            getActivity().setResult(Activity.RESULT_OK);
        } else {

            showToast(R.string.message_delete_template_failed);
        }
    }
}
