package app.db.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obtanor.atworkseries.data.LabelValueItem;
import com.obtanor.atworkseries.invoice.R;

import java.util.List;

public class LabelValueAdapter extends ArrayAdapter<LabelValueItem> {

    private Integer layoutResId;

    public LabelValueAdapter(Context context, List<LabelValueItem> resource) {
        // getView is overridden and inflates its own layout, so the resource 0 passed here is not
        // used by it.
        super(context, 0, resource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        LabelValueItem item = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A set layoutResId takes precedence over the default card layout.
            convertView = inflater.inflate(layoutResId != null ? layoutResId : R.layout.card_labelvalue_list_item, parent, false);
        }

        // Lookup view for data population
        TextView tvName = (TextView) convertView.findViewById(R.id.textView1);
        TextView tvValue = (TextView) convertView.findViewById(R.id.textView2);

        // Populate the data into the template view using the data object
        tvName.setText(item.label);
        tvValue.setText(item.value);

        // Hide the divider if the item asks for it
        View divider = convertView.findViewById(R.id.divider);
        // Layouts without a divider are allowed; the null check skips them. A recycled row gets
        // its divider back.
        if (divider != null) {
            divider.setVisibility(item.hideDivider() ? View.INVISIBLE : View.VISIBLE);
        }

        // Return the completed view to render on screen
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // All rows share one layout, so any recycled view fits any position.
        return 1;
    }
}
