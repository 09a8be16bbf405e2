/*
 * Shows the current company's template categories in one list and, in a second list, the templates
 * of the selected category or those matching a search. categories holds the category names, cursor
 * holds the template rows, and selectedCategory indexes categories, with -1 meaning no selection.
 * loadTemplates reloads both from the data store and refreshLists rebinds both lists; deletes,
 * renames, sorts, searches and edit results all go through refreshLists. Adding and editing open
 * another screen with request codes 8 and 9, which onActivityResult uses to reload the lists and
 * report the outcome. Choosing a template from its preview stamps its last access time and passes
 * its HTML to the host, which must implement OnTemplateSelectedListener.
 */
package com.obtanor.atworkseries.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import app.data.AccountingDatabase;
import app.dialogs.ConfirmDialogBuilder;
import com.obtanor.atworkseries.data.LedgerEntry;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.utils.IntentNavigator;

import de.mrapp.android.dialog.MaterialDialog;

import java.util.ArrayList;
import java.util.Date;

/**
 * Takes care of showing both template categories and templates depending on the category selected
 */
public class TemplatesFragment extends BaseFragment {

    private ListView categoryList;
    private ListView templateList;

    /**
     * An entry equal to the localized default label stands for the empty category, and is mapped
     * to "" before any query.
     */
    ArrayList<String> categories = new ArrayList<>();
    /**
     * The template rows bound to templateList; replaceCursor closes the previous cursor whenever a
     * different one takes its place.
     */
    Cursor cursor;

    /**
     * Passed as its own argument to every category and template query, separate from the search
     * text that loadTemplates and refreshLists take as their parameter also named query.
     */
    String query = "";

    /**
     * The "tf" argument, passed on to the edit screen and back to the host together with a chosen
     * template.
     */
    private String filter;
    private int selectedCategory = -1;
    /**
     * Only written to and read from the saved instance state.
     */
    private int sortMode = 0;

    /**
     * These flags decide whether the next sort press toggles the direction or starts again at
     * ascending.
     */
    private boolean categorySortActive = false;
    private boolean templateSortUsed = false;

    private boolean categoryAscending = false;
    private boolean templateAscending = true;

    private boolean deletingCategory = false;

    OnTemplateSelectedListener listener;

    /*
     * INTERFACES
     */

    public interface OnTemplateSelectedListener {
        public void onTemplateChosen(String id, String html);
    }

    /**
     * Holds a row's views; bindView builds a new holder and tags it onto the row on every bind.
     */
    static class ViewHolder {
        TextView nameView;
        ImageView popupButton;
        EditText idView;
        EditText categoryField;
    }

    /*
     * INHERITED
     */

    @Override
    public int getTitleResId() {
        return R.string.blank;
    }

    /**
     * Delete by category
     */
    public void deleteCategory(String category) {

        // Removes every template in the category; on success the selection is cleared and both
        // lists reload with no category reselected.
        boolean success = dataStore.deleteTemplateNotesByCategory(company.getId(), query,  category);
        if (success) {
            selectedCategory = -1;
            refreshLists(null, null, null, null);
        }

        String msg = success ? getString(R.string.message_delete_category_success) : getString(R.string.message_delete_category_failed);
        showToastText(msg);
    }

    /**
     * Delete by id
     */
    public void deleteTemplate(String id) {

        // The entry is read before the delete so that its category can be reselected after the
        // lists reload.
        LedgerEntry entry = dataStore.getTemplate(Long.parseLong(id));

        boolean success = dataStore.deleteTemplateNote(Long.valueOf(id));
        if (success) {
            selectedCategory = -1;
            refreshLists(entry.getDescription(), null, null, null);
        }

        String msg = success ? getString(R.string.message_delete_template_success) : getString(R.string.message_delete_template_failed);
        showToastText(msg);
    }

    protected void addTemplate() {

        String category = "";
        if (selectedCategory != -1) {
            category = categories.get(selectedCategory);
        }

        // Request code 8 marks an add in onActivityResult; with no selection the category passed
        // is empty.
        IntentNavigator.openTemplateEditWithCategory(this, filter, category, 8);
    }

    protected void editTemplate(long id) {
        // Request code 9 marks an edit in onActivityResult.
        IntentNavigator.openTemplateEditWithId(this, id, filter, 9);
    }

    protected void showCategoryActions(final int position, final long id) {

        String names[] = {getString(R.string.title_rename), getString(R.string.title_delete)};
        final String category = categories.get(position);
        new MaterialDialog.Builder(getActivity())
                .setTitle(R.string.title_category_actions)
                .setItems(names, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which 0 is rename and which 1 is delete, matching the order of names.
                        if (which == 0) {
                            showRenameCategoryDialog(category);
                        }

                        if (which == 1) {
                            confirmDeleteCategory(category);
                        }
                    }

                }).create().show();
    }

    protected void showTemplateMenu(final LedgerEntry entry, final View popupButton) {


        PopupMenu popup = new PopupMenu(getActivity(), popupButton);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.template_actions, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                handleTemplateMenu(item, entry, popupButton);
                // Returning false after handling the item leaves the event unconsumed by this
                // listener.
                return false;
            }
        });
        popup.show();
    }

    private void handleTemplateMenu(MenuItem item, final LedgerEntry entry, View anchor) {

        if (item.getItemId() == R.id.menu_edit) {
            // The entry's invoice id holds the template's row id, as set in bindView.
            editTemplate(entry.getInvoiceId());
        }

        if (item.getItemId() == R.id.menu_delete) {
            confirmDeleteTemplate(entry.getInvoiceId(), entry.getCustomerName());
        }

        if (item.getItemId() == R.id.menu_preview) {
            String title = entry.getCustomerName();
            String html = entry.getMemo();
            long id = entry.getInvoiceId();
            showTemplatePreview(id, title, html);
        }
    }

    private void confirmDeleteCategory(final String category) {

        deletingCategory = true;
        String msg = getActivity().getString(R.string.message_confirm_delete_template, category);
        ConfirmDialogBuilder.createConfirmDialog(getActivity()).setMessage(msg)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteCategory(category);
                    }
                }).create().show();

    }

    private void confirmDeleteTemplate(final long id, String title) {

        deletingCategory = false;
        String msg = getActivity().getString(R.string.message_confirm_delete_template, title);
        ConfirmDialogBuilder.createConfirmDialog(getActivity()).setMessage(msg)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteTemplate(String.valueOf(id));
                    }
                }).create().show();

    }

    /**
     * Rebuilds the template list for the tapped category with a fresh cursor and a new adapter,
     * with no search text and no sort.
     */
    protected void selectCategory(int position) {

        selectedCategory = position;
        String val = categories.get(position);

        if (val.equals(getString(R.string.template_category_default))) {
            val = "";
        }

        //Grab templates belonging to category
        replaceCursor(dataStore.queryTemplates(company.getId(), query, val, null, null, null));

        TemplateCursorAdapter adapter = new TemplateCursorAdapter(getActivity(), cursor);

        templateList.setAdapter(adapter);
    }

    /**
     * Only records the index; selectCategory does the loading.
     */
    private void setSelectedCategory(int position) {
        selectedCategory = position;
    }

    /**
     * The old cursor is closed only when it is a different and still-open object, so passing the
     * current cursor or null is allowed, and null leaves the list empty.
     */
    private void replaceCursor(Cursor next) {
        if (cursor != null && cursor != next && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = next;
    }

    /**
     * Loads templates along with categories
     */
    private void loadTemplates(String category, String query, String sortBy, String sortOrder) {

        //Reload list of categories
        categories = dataStore.getTemplateCategories(company.getId(), this.query, query, sortBy, sortOrder);
        // category is a stored name, "" for the default; the loop sets selectedCategory to the
        // last match and leaves it unchanged if none matches, e.g. "" against ["Work", default
        // label] selects index 1.
        if (category != null) {
            //Restore selected category if you can find it

            for (int i = 0; i < categories.size(); i++) {

                String tmpCategory = categories.get(i);
                if(tmpCategory.equals(getString(R.string.template_category_default))){
                    tmpCategory = "";
                }
                if (tmpCategory.equals(category)) {
                    selectedCategory = i;
                }
            }
        }

        // Templates are queried only when categories exist: a selection loads that category
        // filtered by the search, otherwise a non-empty search lists matches across all
        // categories; with neither, the cursor is left as it was.
        if ((categories != null) && (categories.size() > 0)) {

            //Grab templates belonging to category
            if (selectedCategory >= 0) {
                String val = categories.get(selectedCategory);
                if (val.equals(getString(R.string.template_category_default))) {
                    val = "";
                }
                replaceCursor(dataStore.queryTemplates(company.getId(), this.query, val, query, sortBy, sortOrder));
            } else if (query != null && !query.isEmpty()) {
                replaceCursor(dataStore.queryTemplates(company.getId(), this.query, null, query, sortBy, sortOrder));
            }
        }
    }

    private void refreshLists(String category, String query, String sortBy, String sortOrder) {

        // Sort arguments reach the category query through loadTemplates and the template query
        // below, which replaces the cursor loadTemplates made.
        loadTemplates(category, query, sortBy, sortOrder);

        // A new adapter is built because loadTemplates replaced the categories list object.
        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.list_item_templates_category,
                R.id.text1,
                categories);

        categoryList.setAdapter(categoryAdapter);

        //Choose templates within the selected category
        TemplateCursorAdapter adapter;
        // This repeats the template query loadTemplates may already have run, and replaceCursor
        // closes that earlier cursor.
        if (selectedCategory >= 0) {
            String val = categories.get(selectedCategory);
            if (val.equals(getString(R.string.template_category_default))) {
                val = "";
            }
            replaceCursor(dataStore.queryTemplates(company.getId(), this.query, val, query, sortBy, sortOrder));
            adapter = new TemplateCursorAdapter(getActivity(), cursor);
        } else if (query != null && !query.isEmpty()) {
            replaceCursor(dataStore.queryTemplates(company.getId(), this.query, null, query, sortBy, sortOrder));
            adapter = new TemplateCursorAdapter(getActivity(), cursor);
        } else {
            // With no selection and no search, the template list is emptied by binding a null
            // cursor.
            replaceCursor(null);
            adapter = new TemplateCursorAdapter(getActivity(), cursor);
        }

        templateList.setAdapter(adapter);
    }

    private void showRenameCategoryDialog(final String category) {

        // Inflate the layout for the dialog
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.note_tpl_category_rename, null);


        final EditText categoryInput = (EditText) dialogView.findViewById(R.id.category_name);
        categoryInput.setText(category);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .setTitle(getString(R.string.print_template_title_rename_category))
                .setView(dialogView)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String newName = categoryInput.getText().toString();
                        // The new name is passed exactly as typed.
                        renameCategory(category, newName);
                    }
                })
                .setNegativeButton(R.string.cancel, null);

        builder.create().show();
    }


    private void renameCategory(String oldName, String newName) {

        // The lists reload only on success, reselecting the renamed category by its new name; the
        // message shows either way.
        boolean success = dataStore.updateTemplateNoteCategory(company.getId(), oldName, newName);
        if (success) {
            refreshLists((selectedCategory >= 0) ? newName : null, null, null, null);
        }

        showToastText(getString(success ? R.string.message_update_template_success : R.string.message_update_template_failed));
    }

    private void showTemplatePreview(final long id, final String title, final String html) {

        View view = getLayoutInflater().inflate(R.layout.dialog_template_preview, null);

        TextView tvTitle = (TextView) view.findViewById(R.id.text1);

        TextView tvPreview = (TextView) view.findViewById(R.id.text2);
        tvPreview.setText(Html.fromHtml(html));

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .setView(view)
                .setMessage(title)
                .setPositiveButton(R.string.title_use_this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        //Save only if you choose this option.
                        //Not with ordinary browsing
                        ContentValues values = new ContentValues();
                        values.put("_id", id);
                        values.put("tn_last_access", AppUtils.formatDateTime(new Date()));
                        // The last-access stamp is written only when a template is used, not when
                        // it is merely previewed.
                        dataStore.updateTemplateNote(values, id);

                        // The host receives the "tf" filter value together with the template's
                        // HTML.
                        listener.onTemplateChosen(filter, html);
                    }
                })
                .setNeutralButton(R.string.edit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        IntentNavigator.openTemplateEditWithId(TemplatesFragment.this, id, filter, 9);
                    }
                })
                .setNegativeButton(R.string.cancel, null);

        MaterialDialog d = builder.create();
        d.show();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            // On RESULT_OK the selection is cleared first, then the category named in the result
            // extras is reselected by name after the reload.
            selectedCategory = -1;

            String category = data.getExtras().getString("tpl_category");
            refreshLists(category, null, null, null);

            if (requestCode == 8) {
                showToastText(getString(R.string.message_add_template_success));
            }

            if (requestCode == 9) {

                //Print delete message if template was deleted
                boolean deleting = data.getExtras().getInt("action") == 3;
                int msg = deleting ? R.string.message_delete_template_success : R.string.message_update_template_success;
                showToast(msg);
            }

        } else if (resultCode != Activity.RESULT_CANCELED) {

            // Any result other than OK or CANCELED is shown as a failure, except a delete under
            // code 9, which still shows the success message.
            if (requestCode == 8) {
                showToast(R.string.message_add_template_failed);
            }

            if (requestCode == 9) {

                boolean deleting = data.getExtras().getInt("action") == 3;
                if (deleting) {
                    showToast(R.string.message_delete_template_success);
                } else {
                    showToast(R.string.message_update_template_failed);
                }
            }
        }
    }

    /*
     * OVERRIDES
     */

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (OnTemplateSelectedListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null) {
            filter = args.getString("tf");
        }

        //Preserve list state
        if (savedInstanceState != null) {
            // Restores the index saved in onSaveInstanceState; it is applied to the category list
            // freshly loaded below.
            selectedCategory = savedInstanceState.getInt("selectedCategoryIndex");
            sortMode = savedInstanceState.getInt("sort");
        }

        // Loading here fills categories, and the cursor when a selection was restored, before
        // onCreateView binds them.
        loadTemplates(null, null, null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_templates_category, null);

        final ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.list_item_templates_category,
                R.id.text1,
                categories);

        categoryList = (ListView) view.findViewById(R.id.list1);
        categoryList.setAdapter(categoryAdapter);
        categoryList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setSelectedCategory(position);
                selectCategory(position);
            }
        });

        categoryList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, final long id) {

                // A long press also selects the category, so the actions dialog works on the
                // pressed index.
                selectedCategory = (int) position;
                showCategoryActions(position, id);
                return false;
            }
        });

        templateList = (ListView) view.findViewById(R.id.list2);
        TemplatesFragment.TemplateCursorAdapter adapter = new TemplatesFragment.TemplateCursorAdapter(getActivity(), cursor);
        templateList.setAdapter(adapter);
        templateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, int position, final long id) {

                // The row id from CursorAdapter is the cursor's _id column, so the template is
                // re-read by that id for the preview.
                LedgerEntry entry = dataStore.getTemplate(id);
                showTemplatePreview(id, entry.getCustomerName(), entry.getMemo());
            }
        });


        registerForContextMenu(templateList);

        //A category was previously selected
        if (selectedCategory >= 0) {
            setSelectedCategory(selectedCategory);
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.note_templates, menu);

        final SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setQueryHint(getString(R.string.hint_type_to_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each change in the search text reloads both lists using that text as the search;
                // a category selection is kept, because no category name is passed.
                refreshLists(null, newText, null, null);
                return false;
            }
        });
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_sort_category) {

            // The first press sorts ascending and later presses toggle, e.g. asc, desc, asc; a
            // template sort in between resets the next category press to ascending.
            if (categorySortActive) {
                categoryAscending = !categoryAscending;
            } else {
                categoryAscending = true;
            }

            categorySortActive = true;
            // The selection is dropped because the category order may change.
            selectedCategory = -1;
            refreshLists(null, null, "category", categoryAscending ? "asc" : "desc");
            return true;
        }

        if (item.getItemId() == R.id.menu_sort_template) {

            // templateSortUsed is never set back to false in this class, so after its first use
            // each press toggles the template direction.
            if (templateSortUsed) {
                templateAscending = !templateAscending;
            } else {
                templateAscending = true;
            }

            categorySortActive = false;
            templateSortUsed = true;
            // The category order may change, so the selected category is reselected by its stored
            // name (the default label is stored as "") and its templates are listed in the new order.
            String category = (selectedCategory >= 0) ? categories.get(selectedCategory) : null;
            if (getString(R.string.template_category_default).equals(category)) {
                category = "";
            }
            selectedCategory = -1;

            refreshLists(category, null, "template", templateAscending ? "asc" : "desc");
            return true;
        }

        if (item.getItemId() == R.id.menu_add) {
            addTemplate();
            return true;
        }

        if(item.getItemId() == R.id.menu_cancel) {
            getActivity().finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putInt("selectedCategoryIndex", selectedCategory);
        outState.putInt("sort", sortMode);
    }

    /*
     * ADAPTERS
     */

    /**
     * Adapter to handle binding templates to the list.
     */

    class TemplateCursorAdapter extends CursorAdapter {

        public TemplateCursorAdapter(Context context, Cursor c) {
            super(context, c);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.list_item_template_actions, null);
            return view;
        }

        @Override
        @SuppressWarnings("deprecation")
        public void bindView(View view, Context context, Cursor cursor) {

            ViewHolder holder = new ViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.tpl_name);
            holder.popupButton = (ImageView) view.findViewById(R.id.tpl_popup);
            holder.idView = (EditText) view.findViewById(R.id.tpl_id);
            holder.categoryField = (EditText) view.findViewById(R.id.tpl_category);

            view.setTag(holder);

            // Reads the name, id and HTML by column name, so the cursor must provide tn_name, _id
            // and tn_text.
            String title = AccountingDatabase.getString(cursor, "tn_name");
            final long id = AccountingDatabase.getLong(cursor, "_id");
            String htmlMessage = AccountingDatabase.getString(cursor, "tn_text");

            // The row is copied into a LedgerEntry using the same field mapping as the edit
            // screen, so the popup menu can work without another query.
            final LedgerEntry entry = new LedgerEntry();
            entry.setInvoiceId(id);
            entry.setCustomerName(title);
            entry.setMemo(htmlMessage);

            holder.nameView.setText(title);
            holder.idView.setText("" + id);

            final ImageView popupButton = holder.popupButton;

            // Keeping the button unfocusable leaves row taps free to reach the list's item click
            // listener.
            popupButton.setFocusable(false);
            popupButton.setFocusableInTouchMode(false);
            popupButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    showTemplateMenu(entry, popupButton);
                }
            });
        }
    }
}
