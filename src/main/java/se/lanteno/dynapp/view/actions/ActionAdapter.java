/*
 * Feeds a list of ActionItem entries to a list view, showing each item's value as the title and
 * its type label as the detail line in the platform two-line row layout. A view holder kept as the
 * row tag applies theme fonts and colors once, when a row is inflated. After that, getView only
 * rebinds the text and the alternating background.
 */
package se.lanteno.dynapp.view.actions;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;

public class ActionAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final int itemHeight;
    private List<ActionItem> items;
    private Context context;
    private final ThemeResources styler;

    public ActionAdapter(Context context, List<ActionItem> actions) {
        inflater = LayoutInflater.from(context);
        items = actions;
        this.context = context;
        styler = ThemeManager.getTheme(context);

        TypedArray ta = context
                .obtainStyledAttributes(new int[] { android.R.attr.listPreferredItemHeight });
        // Falls back to -1 when the theme defines no preferred list item height; the value is
        // passed to the background styling on every bind.
        itemHeight = ta.getDimensionPixelSize(0, -1);
        ta.recycle();
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, so the list shows no rows.
        return items != null ? items.size() : 0;
    }

    public ActionItem getItemAt(int location) {
        return items.get(location);
    }

    @Override
    public Object getItem(int location) {
        return getItemAt(location);
    }

    @Override
    public long getItemId(int location) {
        // The id is simply the position, so ids follow positions rather than items.
        return location;
    }

    @Override
    public View getView(int location, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(
                android.R.layout.simple_list_item_2, parent, false);
            convertView.setTag(new ActionViewHolder(convertView));
        }

        // Reapplied on every bind because a recycled row may have been shown at the other parity:
        // position 0 gets tableBackground, 1 gets tableBackgroundAlt, 2 tableBackground again.
        String background = (location % 2 == 0) ? "tableBackground" :
                "tableBackgroundAlt";
        styler.applyStateBackground(context, convertView, background, itemHeight);

        ActionViewHolder vh = (ActionViewHolder) convertView.getTag();
        ActionItem item = getItemAt(location);
        vh.titleView.setText(item.getValue());
        vh.detailView.setText(item.getLabel(context));

        return convertView;
    }

    /**
     * This is our view holder for the basic list layout.
     *
     */
    private class ActionViewHolder {

        private final TextView titleView;
        private final TextView detailView;

        ActionViewHolder(View convertView) {
            titleView = (TextView) convertView.findViewById(android.R.id.text1);
            detailView = (TextView) convertView.findViewById(android.R.id.text2);

            applyStyles();
        }

        /**
         * Runs once per inflated row; colors are set only when the theme defines them, otherwise
         * the layout's default text color stays.
         */
        private void applyStyles() {
            styler.applyFont(titleView, "tableText");
            if (styler.hasColor("tableText")) {
                titleView.setTextColor(styler.getColorOrDefault("tableText"));
            }

            styler.applyFont(detailView, "tableDetail");
            if (styler.hasColor("tableDetail")) {
                detailView.setTextColor(styler.getColorOrDefault("tableDetail"));
            }
        }

    }

}
