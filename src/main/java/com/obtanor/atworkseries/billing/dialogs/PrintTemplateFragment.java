/*
 * Edits the saved print template for one transaction type. A header area lists the template's body
 * fields grouped by category, and each field can be edited as text, a number, a pick from an
 * option list, or a percent slider. Below it, a drag-sort list lets the user reorder, remove, show
 * or hide, and relabel the columns. The template and the column list are loaded in onCreate or
 * restored from saved state, and the views change them in place. saveTemplate copies the text and
 * number values back from the tagged EditTexts, stores the columns on the template, saves it and
 * finishes the activity. Refresh and reset rebuild the template and redraw the fields.
 */
package com.obtanor.atworkseries.billing.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.obtanor.atworkseries.billing.template.ReportTemplate;
import com.obtanor.atworkseries.billing.template.ReportTemplate.Option;
import com.obtanor.atworkseries.billing.template.ReportTemplate.TemplateField;
import com.obtanor.atworkseries.fragment.BaseFragment;
import com.obtanor.atworkseries.fragment.CollapseToggle;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.utils.FontUtils;
import app.dialogs.ConfirmDialogBuilder;
import de.mrapp.android.dialog.MaterialDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class PrintTemplateFragment extends BaseFragment {
	
	/**
	 * Argument keys for the fragment. A transaction id greater than 0 takes precedence over the
	 * type argument.
	 */
	public static String ARG_TRANSACTION_TYPE = "transactiontype";
	public static String ARG_TRANSACTION_ID = "transactionid";
	
	private DragSortListView dragList;
	private ReportTemplate template;
	/**
	 * Backing list of the column adapter. It is reassigned on refresh, reset and restore, and the
	 * adapter reads this field directly, so it shows the new list from its next redraw.
	 */
	private ArrayList<TemplateField> columns = new ArrayList<TemplateField>();
	private ColumnAdapter columnAdapter;
	private LinearLayout categoriesBlock;
	private String transactionType;
	private long transactionId;
	
	private DragSortListView.DropListener dropListener =
			new DragSortListView.DropListener() {
				@Override
				public void drop(int from, int to) {
					// A drop onto the same position changes nothing.
					if (from != to) {
						// The item is read before it is removed, because removal shifts the later
						// indices. For example, moving from 1 to 3 in [a,b,c,d,e] gives [a,c,d,e]
						// after removal and [a,c,d,b,e] after insertion.
						TemplateField item = (TemplateField) columnAdapter.getItem(from);
						columnAdapter.removeField(from);
						columnAdapter.insertField(item, to);
						// Keeps the list's checked position in step with the moved item.
						dragList.moveCheckState(from, to);
					}
				}
			};
	private DragSortListView.RemoveListener removeListener =
			new DragSortListView.RemoveListener() {
				@Override
				public void remove(int which) {
					columnAdapter.removeField(which);
					// The check state is removed along with the column so the remaining checked
					// positions stay aligned.
					dragList.removeCheckState(which);
				}
			};
	
	private void saveTemplate() {
		List<TemplateField> bodyFields = template.getBody();
		View fieldsView = null;
		
        for (TemplateField bodyField : bodyFields) {
			// Each body field's block is found by the key tag that populateFields set on it.
			fieldsView = getView().findViewWithTag(bodyField.getKey());
			if (fieldsView != null) {
				View valueView = fieldsView.findViewById(R.id.field_value);
				if (valueView != null) {
					TemplateField field = (TemplateField) valueView.getTag();
					// Only text and number values are read from the EditText here. List fields
					// were already set by the option picker and percent fields by the seek bar,
					// but every field found is still passed to replaceBodyField.
					if (field.isNumber() || field.isText()) {
						EditText vv = (EditText) valueView;
						Editable et = vv.getText();
						String value = et.toString();
						field.setValue(value);
					}
					template.replaceBodyField(field);
				}
			}
		}
		
		// Stores the adapter's list, including any reordering, removals, visibility flags and
		// label edits.
		template.setColumns(columns);
		
		dataStore.savePrintTemplate(company.getId(), template, transactionType);
		
		getActivity().finish();
	}

	private void populateFields() {
		LayoutInflater li = LayoutInflater.from(getActivity());
		LinearLayout lv, lv2;
		View fieldBlock;

		// Cleared first so that calling this again after a refresh or reset does not duplicate the
		// category blocks.
		categoriesBlock.removeAllViews();
		
		TreeMap<String, ArrayList<TemplateField>> groupedFields = template.getFieldsGroupedByCategory();
		
		// The TreeMap orders the categories by name.
		for (String category : groupedFields.keySet()) {
			lv = (LinearLayout) li.inflate(R.layout.billing_list_item_fields, null);
			categoriesBlock.addView(lv);
			
			lv2 = (LinearLayout) lv.findViewById(R.id.block_category_fields);
			lv2.removeAllViews();
			// The category button toggles the block that holds that category's fields.
			lv.findViewById(R.id.btn_category).setOnClickListener(new CollapseToggle(false, new View[]{lv2}));
			((TextView)lv.findViewById(R.id.field_category)).setText(category);
			
			ArrayList<TemplateField> fields = groupedFields.get(category);
			for (final TemplateField field : fields) {
				fieldBlock = li.inflate(R.layout.billing_list_item_field, null);
				lv2.addView(fieldBlock);

				View textInputBlock = fieldBlock.findViewById(R.id.block_text_input);
				SeekBar seekBar = (SeekBar) fieldBlock.findViewById(R.id.seekbar);
				TextView fieldLabel = (TextView) fieldBlock.findViewById(R.id.field_label);
				final EditText fieldValue = (EditText) fieldBlock.findViewById(R.id.field_value);
				Button btnList = (Button) fieldBlock.findViewById(R.id.btn_list);

				fieldLabel.setText(field.getLabel());
				fieldValue.setText(field.getValue());
				// The field object and its key are attached as tags so that saveTemplate can find
				// the view and the field again.
				fieldValue.setTag(field);
				fieldBlock.setTag(field.getKey());

				if (field.isList()) {
					btnList.setVisibility(View.VISIBLE);
					btnList.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showOptionPicker(field,fieldValue);
						}
					});
					// List fields show the chosen option's label in a disabled box, so they change
					// only through the picker.
					fieldValue.setText(field.getOptionLabel());
					fieldValue.setEnabled(false);
				}
				else if (field.isNumber()) {
					// Number fields accept signed whole numbers.
					fieldValue.setInputType(InputType.TYPE_CLASS_NUMBER |
							InputType.TYPE_NUMBER_FLAG_SIGNED);
					btnList.setVisibility(View.GONE);
				}
				else if (field.isPercent()) {
					// Percent fields replace the text box with a 0..100 seek bar that writes each
					// change straight into the field. For example, progress 45 stores "45".
					textInputBlock.setVisibility(View.GONE);
					seekBar.setVisibility(View.VISIBLE);
					seekBar.setMax(100);
					seekBar.setProgress(field.getValueAsInt());

					seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							field.setValue(progress + "");
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {

						}
					});

				} else {
					// Any other field is plain editable text.
					btnList.setVisibility(View.GONE);
					fieldValue.setEnabled(true);
				}
			}
		}
		
		// Redraws the column list, which matters after refresh or reset reassign columns.
		columnAdapter.notifyDataSetChanged();
	}
	
	private void confirmRefresh() {
		final PrintTemplateFragment that = this;
		
		ConfirmDialogBuilder.createConfirmDialog(getActivity())				
		.setMessage(getString(R.string.print_template_msg_menu_refresh_click))
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {	
			public void onClick(DialogInterface dialog, int which) {
				// The columns are read again after the merge so the list shows the template's
				// current columns.
				template.mergeWithOriginal();
				columns = template.getColumns();
				
        		populateFields();
        		AppUtils.showLongToast(that.getActivity(),that.getString(R.string.print_template_msg_success_menu_refresh_click));
			}
		})
		.show();
	}
	
	private void confirmReset() {
		final PrintTemplateFragment that = this;
		
		ConfirmDialogBuilder.createConfirmDialog(getActivity())				
		.setMessage(getString(R.string.print_template_msg_menu_reset_click))
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.title_continue, new DialogInterface.OnClickListener() {	
			public void onClick(DialogInterface dialog, int which) {
				// As with refresh, the columns are read again so the list matches the reset
				// template.
				template.reset();
				columns = template.getColumns();
				
        		populateFields();
        		AppUtils.showLongToast(that.getActivity(),that.getString(R.string.print_template_msg_success_menu_reset_click));
			}
		})
		.create().show();
	}
	
	protected void showOptionPicker(final TemplateField field, final EditText valueView) {
		final OptionAdapter adapter;
		
		adapter = new OptionAdapter(field);
		// The dialog labels come from the OptionAdapter, which is used here only for indexed
		// access to the options.
		CharSequence[] labels = new CharSequence[adapter.getCount()];
		for (int i = 0; i < labels.length; i++) labels[i] = ((Option) adapter.getItem(i)).getLabel();
		new MaterialDialog.Builder(getActivity())
		.setTitle(field.getLabel())
		.setItems(labels, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Option option = (Option) adapter.getItem(which);
				// The field stores the option's value, while the box shows its label.
				field.setValue(option.getValue());
				valueView.setText(option.getLabel());
				valueView.setTag(field);
			}
		}).create().show();
	}
	
	// ---------------------------------------------------------------
	//
	// Lifecycles
	//
	// ---------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		Bundle args = getArguments();
				
		// getLong returns 0 when the argument is absent, and in that case the type comes from the
		// ARG_TRANSACTION_TYPE argument.
		transactionId = args.getLong(ARG_TRANSACTION_ID);
		transactionType = transactionId > 0 
				? dataStore.getTransactionType(transactionId) 
				: args.getString(ARG_TRANSACTION_TYPE);

		// The template is loaded from the store even when restoring, and then the saved state
		// below replaces it.
		template = dataStore.getDefaultPrintTemplate(company.getId(), transactionType);
		columns = template.getColumns();
		
		// These keys match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			columns = (ArrayList<TemplateField>) savedInstanceState.getSerializable("columns");
			template = (ReportTemplate) savedInstanceState.getSerializable("tpl");
			transactionType = savedInstanceState.getString("transactionType");
			transactionId = savedInstanceState.getLong("transactionId");
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		inflater.inflate(R.menu.billing_print_template, menu);
	}
		
	@Override
	public View onCreateView(LayoutInflater li, ViewGroup container, Bundle savedInstanceState) {
		View view = li.inflate(R.layout.fragment_print_template, null);
		dragList = (DragSortListView) view.findViewById(R.id.list);
		// Single choice mode gives moveCheckState and removeCheckState one checked position to
		// keep track of.
		dragList.setChoiceMode(DragSortListView.CHOICE_MODE_SINGLE);
		
		View lv = li.inflate(R.layout.billing_list_item_print_tpl_header, null);
		// The header is not selectable, and it holds the categories block that populateFields
		// fills.
		dragList.addHeaderView(lv,null,false);
		
		categoriesBlock = ((LinearLayout) lv.findViewById(R.id.block_categories));
		dragList.setDropListener(dropListener);
        dragList.setRemoveListener(removeListener);
        
        // A new adapter is created with each view, and it always reads the current columns field.
        columnAdapter = new ColumnAdapter();
        dragList.setAdapter(columnAdapter);

		return view;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// Home and cancel both close the screen without saving.
			case android.R.id.home:
			case R.id.menu_cancel:
				getActivity().finish();
				handled = true;
				break;
				
			case R.id.menu_save:
        		saveTemplate();
				handled = true;
        		break;

			case R.id.menu_refresh:
				confirmRefresh();
				handled = true;
				break;
				
			case R.id.menu_reset:
				confirmReset();
				handled = true;
				break;
		}

		// Returns false for any item not listed above.
		return handled;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Saves the live template and column objects, including unsaved edits, so they survive
		// re-creation.
		outState.putSerializable("tpl", template);
		outState.putSerializable("columns", columns);
		outState.putString("transactionType", transactionType);
		outState.putLong("transactionId", transactionId);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Runs here because categoriesBlock and columnAdapter exist only once onCreateView has
		// returned.
		populateFields();
	}
	
	// ---------------------------------------------------------------
	//
	// Classes
	//
	// ---------------------------------------------------------------	
	
	public class ColumnAdapter extends BaseAdapter {
		
		public Object getItem(int position) {
			return columns.get(position);
		}

		public int getCount() {
			return columns.size();
		}

		public long getItemId(int position) {
			// The id is the position, so it changes when a column is moved.
			return position;
		}
		
		/**
		 * Gives the default label for a known column key, which editColumn shows as the hint. Any
		 * other key gives "".
		 */
		private String labelFor(String key) {
			if ("line".equals(key)) {
				return getString(R.string.data_invoice_column_number);
			} else if ("item".equals(key)) {
				return getString(R.string.data_invoice_column_item);
			} else if ("description".equals(key)) {
				return getString(R.string.data_invoice_column_description);
			} else if ("rate".equals(key)) {
				return getString(R.string.data_invoice_column_rate);
			} else if ("qty".equals(key)) {
				return getString(R.string.data_invoice_column_qty);
			} else if ("tax".equals(key)) {
				return getString(R.string.data_invoice_column_tax);
			} else if ("discount".equals(key)) {
				return getString(R.string.data_invoice_column_discount);
			} else if ("gross".equals(key)) {
				return getString(R.string.data_invoice_column_gross);
			} else if ("total".equals(key)) {
				return getString(R.string.data_invoice_column_total);
			} else {
				return "";
			}
		}
		
		public void insertField(TemplateField field, int index) {
			columns.add(index,field);
			notifyDataSetChanged();
		}
		
		public void removeField(int index) {
			columns.remove(index);
			notifyDataSetChanged();
		}
		
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call.
			LayoutInflater li = getLayoutInflater(null);
	    	convertView = li.inflate(R.layout.list_item_checkable, null);

	    	TemplateField tf = columns.get(position);
	    	String key = tf.getKey();
	    	String label = tf.getLabel();
	    	boolean checked = tf.isShown();
			
	    	CheckBox cb = (CheckBox) convertView.findViewById(R.id.cbox);
	    	
	    	// At click time the listener looks up the column by position and stores the box's
	    	// checked state as the column's shown flag.
	    	cb.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					TemplateField tf = ((TemplateField) columnAdapter.getItem(position));
					tf.setShown(cb.isChecked());
				}
			});
	    	
	    	cb.setChecked(checked);
	    	
			final Button tv1 = (Button) convertView.findViewById(R.id.text);
			tv1.setText(label);
			tv1.setTag(key);
			tv1.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// The key and label are read back from the button so that editColumn receives
					// the values currently shown.
					String key = (String) tv1.getTag();
					String label = (String) tv1.getText().toString();
					editColumn(key,label);
				}
			});

			FontUtils.applyRobotoFont(getActivity(), convertView);
			return convertView;
		}
		
		protected void editColumn(final String key, String label) {
			final View dlgView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_column_edit, null);
			final EditText input = (EditText) dlgView.findViewById(R.id.text);
			input.setText(label);
			// The hint shows the default label, so clearing the text still shows what the column
			// is.
			input.setHint(labelFor(key));
			
			MaterialDialog modal = (MaterialDialog) new MaterialDialog.Builder(getActivity())
			.setTitle(getString(R.string.print_template_title_edit_column))
			.setView(dlgView)
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.save,new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					String label = input.getText().toString();

					// Only the first column with a matching key is relabelled.
					for (TemplateField field : columns) {
						if (field.getKey().equals(key)) {
							field.setLabel(label);
							break;
						}
					}
					// Redraws the rows so the new label appears on the button.
					notifyDataSetChanged();
				}
			})
			.create();
    		
			modal.show();
		}
	}
	
	public class OptionAdapter extends BaseAdapter {

		Option[] options;
		
		public OptionAdapter(TemplateField field) {
			// The options are taken from the field once, when the adapter is built.
			options = field.getOptionList();
		}

		public int getCount() {
			return options.length;
		}

		public Object getItem(int position) {
			return options[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater li = getLayoutInflater(null);
	    	convertView = li.inflate(R.layout.list_item_field_option, null);

			TextView tv1 = (TextView) convertView.findViewById(R.id.text);
			tv1.setText(options[position].getLabel());

			return convertView;
		}
	}
}
