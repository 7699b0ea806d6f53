package se.lanteno.dynapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.binder.KeyPathResolver;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;

/**
 * BaseAdapter that populates a list with section headers, boundary markers and content rows.
 * Also handles section headers if items are grouped with an {@link ItemGroups} instance.
 */
public abstract class BaseTableAdapter extends BaseAdapter implements Filterable {

    private static final String logTag = BaseTableAdapter.class.getSimpleName();

    /** Where to draw border markers, if any. Focus point for GUI. */
    private int boundaryPosition = -1;

    /** All items, before filtering. */
    private List<Object> items = new ArrayList<Object>();

    /** Items that are displayed in the list, a filtered sub set of {@link #items}. */
    private List<Object> displayItems = new ArrayList<Object>();

    /** If set, draw a border marker at position. */
    private HashMap<Integer, JSONObject> boundaryMarkers;

    private GradientDrawable sectionGradient = null;

    /** Filter used to apply search. */
    private Filter filter = null;

    /** Data fields that are scanned for search terms. */
    private Set<String> searchKeys = null;

    /** Screen type, used when resolving field values. */
    private ScreenType contentType = ScreenType.UNKNOWN;

    /**
     * Construct rows to be drawn in table using provided configuration.
     * In addition to content elements, section headers identified by
     * {@link String} or border markers flagged by {@link Boolean} can be added.
     *
     * <p>A marker is inserted where the value of the marker's key field changes.</p>
     *
     * @param sections Used to group items based on a specific field within the content.
     * @param content List of content that makes up the target group.
     * @param bm Marker used to mark end of content group.
     * @param bmgroup List of markers used to separate groups of items.
     */
    protected List<Object> buildRows(SectionResolver sections,
                                  ContentArray content, JSONObject bm, JSONArray bmgroup) {
        // If a section resolver has been configured, all items are grouped.
        if (sections != null && sections.hasSection()){
            // Grouping by section takes priority; marker configuration is ignored once a section
            // resolver has a section.
            ItemGroups grouped = new ItemGroups(sections, content);
            return grouped.flatten();
        }

        // Insert markers where value of key field changes. The boundary marker
        // sets the main focus point.
        if (bm != null || bmgroup != null) {
            // The boundary marker comes from bm or, when bm is absent, from a group holding
            // exactly one marker.
            boolean markerFirst = bm != null || bmgroup.length() == 1;
            try {
                // Place incremental markers on screen.
                List<Object> rows = new ArrayList<Object>();
                // Reset on every build so that stale positions from an earlier build are never
                // looked up.
                boundaryMarkers = new HashMap<Integer, JSONObject>();
                boundaryPosition = -1;

                // Split into keyed list of items
                List<KeyedItem> keys = new ArrayList<KeyedItem>();
                JSONArray flatMarkers;
                if (bmgroup == null) {
                    flatMarkers = new JSONArray();
                    flatMarkers.put(bm);
                    keys.add(new KeyedItem(bm, true));
                } else {
                    // This copies bmgroup through its text form, so adding bm below leaves the
                    // caller's array unchanged.
                    flatMarkers = new JSONArray(bmgroup.toString());
                    for (int i=0; i<flatMarkers.length(); i++) {
                        keys.add(new KeyedItem(flatMarkers.getJSONObject(i)));
                    }
                    if (bm != null) {
                        flatMarkers.put(bm);
                        keys.add(new KeyedItem(bm, true));
                    }
                    // A group with a single marker and no bm treats that marker as the boundary.
                    if (bm == null && flatMarkers.length() == 1) {
                        KeyedItem ki = keys.get(flatMarkers.length() - 1);
                        ki.boundary = true;
                        keys.set(flatMarkers.length() - 1, ki);
                    }
                }

                // Each key places at most one marker. A key is matched by the first item with its
                // value, and the marker goes before the next item whose value differs. For
                // example, with key "status" and value "done", items done, done, open give rows
                // item0, item1, marker, item2, so the marker is at row 2.
                if (content != null) {
                    // Mark each new key
                    for (int i = 0; i < content.size(); i++) {
                        ContentNode item = content.getItem(i);
                        int markerIndex=0;
                        for (KeyedItem key : keys) {
                            if (!key.consumed &&
                                !key.matched &&
                                 key.value.equals(item.optString(key.key))) {
                                key.matched = true;
                            }

                            // If current key was matched before, but not on this iteration
                            // it means we have the first value from a new group.
                            if (!key.consumed && key.matched && !key.value.equals(item.optString(key.key))) {

                                // Specify where main focus point is.
                                if (markerFirst && key.boundary) {
                                    boundaryPosition = rows.size();
                                }

                                // markerIndex follows the order of keys, which was built in the
                                // same order as flatMarkers, so each marker is paired with its own
                                // configuration.
                                boundaryMarkers.put(rows.size(), flatMarkers.getJSONObject(markerIndex));
                                // Boolean rows are recognised as markers by getItemViewType.
                                rows.add(true); // Flag that there is a marker at this location.
                                key.consumed = true;
                                key.matched = false;
                            }

                            markerIndex++;
                        }

                        rows.add(new IndexedContentWrapper(item, i));
                    }
                }

                // If the boundary marker was never placed, add it at the end.
                if (markerFirst && boundaryPosition == -1) {
                    // The appended marker has no entry in boundaryMarkers, so it is rendered as a
                    // standard marker.
                    boundaryPosition = rows.size();
                    rows.add(true);
                }

                return rows;

            } catch (JSONException jpe) {
                // A marker without a "key" or "value" lands here. The list is then built with no
                // markers at all.
                Log.e(logTag, "Error in boundary marker configuration", jpe);
            }
        }

        // Default behavior: list items in order with no markers.
        List<Object> rows = new ArrayList<Object>();
        if (content != null){
            for (int i=0; i<content.size(); i++) {
                rows.add(content.getItem(i));
            }
        }

        return rows;
    }

    /**
     * Generate view for table row using currently set item type discriminator.
     *
     * @param position The index of the row to be rendered.
     * @param convertView Recycled view, if there is one.
     * @param parent Parent that will hold view.
     * @param layoutInflater The view will be generated using this inflater.
     * @param styler Font, colors and background owner.
     * @param context The entire context is passed.
     * @return The row view for section headers and markers, otherwise {@code null}.
     */
    public View getRowView(int position, View convertView, ViewGroup parent,
                           LayoutInflater layoutInflater, ThemeResources styler, Context context) {
        int viewType = getItemViewType(position);

        View rowView = null;
        if (viewType == 0) {
            // Section header.
            rowView = getSectionHeaderView(convertView, parent, layoutInflater, styler, (String) getItem(position));
        } else if (viewType == 1) {
            // Boundary marker that optionally separate content.
            JSONObject config = boundaryMarkers.get(position);
            // Only markers with a "type" or "theme" get drawn lines. Others use the standard
            // marker layout.
            if (config != null && (config.has("type") || config.has("theme"))) {

                // Draw configurable decoration.
                boolean isSolid = !"dash".equals(config.optString("type"));
                LinearLayout markerContainer = (LinearLayout)layoutInflater
                        .inflate(AppResources.LayoutIds.boundarymarkers, parent, false);
                rowView = markerContainer;

                // Style decoration.
                JSONObject theme = config.optJSONObject("theme");
                int numberOfLines = 1;
                String decorationStyleClass = "tableMarker";
                if (theme != null) {
                    decorationStyleClass = theme.optString("color", "tableMarker");
                    numberOfLines = theme.optInt("numberOfLines", 1);
                }

                // First line has no margin, all others have margin top.
                ViewGroup.LayoutParams firstDeco = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewUtils.dpToPxScaled(context, 1.5));

                LinearLayout.LayoutParams firstParameteres =
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                ViewUtils.dpToPxScaled(context, 1.5));
                firstParameteres.setMargins(0,ViewUtils.dpToPx(context, 1),0,0);

                // Each line is 1.5 dp high. Every line after the first also gets a 1 dp top
                // margin, so three lines take 4.5 dp of line plus 2 dp of gaps.
                for (int i=0; i<numberOfLines; i++) {
                    BoundaryLineView bl = new BoundaryLineView(context);
                    bl.setColorAndDash(styler.getColorOrDefault(decorationStyleClass), isSolid);

                    if (i > 0) {
                        markerContainer.addView(bl, firstParameteres);
                    } else {
                        markerContainer.addView(bl, firstDeco);
                    }
                }

            } else if (convertView == null || convertView instanceof LinearLayout) {
                // Standard boundary marker.
                rowView = layoutInflater.inflate(AppResources.LayoutIds.boundarymarker, parent, false);
                styler.applyBackground(context, rowView, "tableMarker");
            } else {
                // Reuse the recycled marker view.
                rowView = convertView;
            }
        }

        return rowView;
    }

    /** Get cached view for section header or create a new using provided styling. */
    public View getSectionHeaderView(
            View convertView, ViewGroup parent, LayoutInflater layoutInflater,
            ThemeResources styler, String section) {
        View sectionView = convertView;
        if (sectionView == null) {
            sectionView = layoutInflater.inflate(AppResources.LayoutIds.sectionheader, parent, false);
            // This cast requires the sectionheader layout root to be a SectionHeaderView. Recycled
            // views must be one too.
            SectionHeaderView shv = (SectionHeaderView)sectionView;

            int updatedGradientStart = styler.getColorOrDefault("tableSectionHeaderGradientStart");
            int updatedGradientEnd = styler.getColorOrDefault("tableSectionHeaderGradientEnd");

            // The gradient is built once and shared by every header, so colours read for later
            // headers are not used.
            if (sectionGradient == null) {
                sectionGradient = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{updatedGradientStart, updatedGradientEnd});
            }

            shv.applyStyle(styler, sectionGradient);
        }

        ((SectionHeaderView)sectionView).setTitle(section);
        return sectionView;
    }

    /** @return Number of item types in list. */
    @Override
    public int getViewTypeCount() {
        // Must match the range 0 to 2 returned by getItemViewType.
        return 3;
    }

    /** @return Number of currently displayed items. */
    @Override
    public int getCount() {
        return displayItems != null ? displayItems.size() : 0;
    }

    /** @return Item at specified position. */
    @Override
    public Object getItem(int position) { return displayItems != null ? displayItems.get(position) : null; }

    /** Index in parameter is returned as items' index and row id. */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Get name of item's type to quickly discriminate items into types of views to be
     * rendered.
     *
     * @param position Screen position for item that needs to be discriminated.
     * @return {@code 0} if section header, {@code 1} if boundary marker, {@code 2} otherwise.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        return item instanceof String ? 0 : item instanceof Boolean ? 1 : 2;
    }

    public int getBoundaryPosition() {
        return boundaryPosition;
    }

    public void setItems(List<Object> items) {
        // Both lists point to the same instance until a filter publishes its results.
        this.items = items;
        this.displayItems = items;
    }

    /** Get current filter and always return the same instance. */
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ItemFilter();
        }
        return filter;
    }

    protected Set<String> getSearchKeys() {
        return searchKeys;
    }

    /** Save each string of the array as a searchable key in internal adapter state. */
    protected void setSearchKeys(JSONArray searchSpecifications) {
        if (searchSpecifications != null && searchSpecifications.length() > 0) {
            searchKeys = new HashSet<String>();

            for (int i=0; i<searchSpecifications.length(); i++) {
                try {
                    searchKeys.add(searchSpecifications.getString(i));
                } catch (JSONException jex) {
                    Log.e(logTag, "Could not parse search key", jex);
                }
            }

        } else {
            searchKeys = null;
        }
    }

    public ScreenType getContentType() {
        return contentType;
    }

    public void setContentType(ScreenType contentType) {
        this.contentType = contentType == null ? ScreenType.UNKNOWN : contentType;
    }

    /**
     * Overridden so that adapter with searchkeys doesn't claim to be empty
     * even if all search results are hidden.
     */
    @Override
    public boolean isEmpty() {
        // With search keys and at least one item, the adapter never reports empty, even when a
        // search hides every row.
        return searchKeys == null || searchKeys.size() <= 0 || items.size() <= 0 ? super.isEmpty() : false;
    }


    /** Filter used to search table entries. */
    private class ItemFilter extends Filter {

        /** @return Sub set of {@link BaseTableAdapter#items}, using values of interesting keys. */
        @Override
        protected FilterResults performFiltering(CharSequence filterTerm) {

            FilterResults results = new FilterResults();
            Set<String> keys = getSearchKeys();

            // No need to search if there are no search keys, or no text search has been entered.
            if (filterTerm == null || filterTerm.length() == 0 || keys == null || keys.size() < 1) {
                results.values = items;
                results.count = items.size();

            } else {

                filterTerm = filterTerm.toString().toLowerCase();

                // Search each item's set of keys.
                List<Object> matched = new ArrayList<Object>();
                for (Object object : items) {
                    // Only ContentNode rows can match, so section headers and markers never appear
                    // in search results.
                    if (!(object instanceof ContentNode)) continue;
                    ContentNode item = (ContentNode)object;

                    for (String key : keys) {
                        String value = KeyPathResolver.resolveKeyPathValue(null, item, key);

                        // Check for match.
                        if (!TextUtils.isEmpty(value) && value.toLowerCase().contains(filterTerm)) {
                            matched.add(item);
                            break;
                        }
                    }
                }

                results.values = matched;
                results.count = matched.size();
            }

            return results;
        }

        /** Set at on-screen result items. */
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence filterTerm, FilterResults results) {
            displayItems = (List<Object>)results.values;

            // An empty result invalidates the data set instead of reporting a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    private class BoundaryLineView extends View {

        private Paint linePaint;
        private Path linePath;
        private PathEffect dashEffect;
        private boolean dashed;

        BoundaryLineView (Context context) {
            super(context);
            initPaint();
        }

        private void initPaint() {
            linePaint = new Paint();
            linePaint.setStyle(Paint.Style.STROKE);
            linePath = new Path();
        }

        public void setColorAndDash(int linecolor, boolean isSolid) {
            this.dashed = isSolid;
            // Dashes and gaps are both 4 dp long.
            Integer size = ViewUtils.dpToPx(getContext(), 4);
            dashEffect = new DashPathEffect(new float[]{size.floatValue(), size.floatValue()}, 0);
            linePaint.setColor(linecolor);
        }

        @Override
        protected void onDraw (Canvas canvas) {
            super.onDraw(canvas);
            Integer h = getMeasuredHeight();
            Integer w = getMeasuredWidth();
            linePaint.setStrokeWidth(h.floatValue() * 1.5f);
            // The dash effect is applied only when the line was not set as solid.
            if (!dashed) {
                linePaint.setPathEffect(dashEffect);
            }

            // The line is drawn along the vertical centre of the view.
            linePath.moveTo(0, h.floatValue() * 0.5f);
            linePath.lineTo(w.floatValue(), h.floatValue() * 0.5f);

            canvas.drawPath(linePath, linePaint);
        }
    }

    private class KeyedItem {
        private String key;
        private String value;
        private boolean matched;
        private boolean consumed;
        private boolean boundary;

        KeyedItem(JSONObject item) throws JSONException {
            readFields(item);
            boundary = false;
        }

        KeyedItem(JSONObject item, boolean isBoundary) throws JSONException {
            readFields(item);
            boundary = isBoundary;
        }

        private void readFields (JSONObject item) throws JSONException {
            this.matched = false;
            this.consumed = false;

            // getString throws when "key" or "value" is missing. buildRows catches that and falls
            // back to rows without markers.
            this.key = item.getString("key");
            this.value = item.getString("value");
        }
    }

}
