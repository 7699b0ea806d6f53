/*
 * Adapts a content array into table rows whose cells are described by the "columns" array of the
 * layout configuration. The constructor reads the configuration once, picks the item array, and
 * hands the rows built by buildRows (with a SectionResolver and optional boundary markers) to
 * setItems. getView lets the base class build the rows it handles itself. Otherwise it builds or
 * reuses a row of cells, applies the item bindings and alternates the background style. Taps and
 * long presses become Actions built from the configuration. bindContent creates search-trigger
 * subscribers, and start and stop subscribe and unsubscribe them on the context's event bus.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.adapter.ContentLifecycle;
import se.lanteno.dynapp.adapter.EventBusProvider;
import se.lanteno.dynapp.adapter.FilterSubscriber;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentNotFoundException;

public class TableAdapter extends BaseTableAdapter
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ContentLifecycle {

    private static final String TAG = TableAdapter.class.getSimpleName();

    private Context context;
    private ThemeResources theme;
    private LayoutInflater inflater;
    private JSONArray columns = null;
    private String detailAction;
    private String detailParameter;
    private String detailConfirm;
    private ViewBinder itemBindings = null;
    /**
     * Theme keys for cell font and text color. They stay "tableText" unless the configuration
     * overrides them.
     */
    private String font = "tableText";
    private String textColor = "tableText";
    /**
     * Raw "rowheight" string from the layout config. resolveRowHeight resolves it again for each
     * row built.
     */
    private String rowHeight;
    private JSONObject longPressAction;

    /**
     * Subscribers keyed by topic, so two triggers with the same topic keep only the later one.
     */
    private Map<String, FilterSubscriber> searchTriggers;

    /**
     * Kept so bindContent can read "searchtriggers" after construction.
     */
    private final JSONObject config;

    public TableAdapter(
            Context context,
            JSONObject config,
            ContentNode content,
            ContentArray contentArray) {
        // Delegates with a null content type.
        this(context, config, content, contentArray, null);
    }

    public TableAdapter(Context context, JSONObject config, ContentNode contentRoot,
                        ContentArray contentArray,
                        ScreenType contentType) {
        this.searchTriggers = new HashMap<>();
        this.context = context;
        this.config = config;
        // Set first, because itemBindings.setState reads it further down.
        setContentType(contentType);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        theme = ThemeManager.getTheme(context);

        // With a null config the columns, bindings and items are never set.
        if (config != null) {
            longPressAction = config.optJSONObject("longpressaction");
            // optString yields an empty string for missing keys, and these strings are passed
            // unchanged to the Action builder on tap.
            detailAction = config.optString("detailaction");
            detailParameter = config.optString("detailparameter");
            detailConfirm = config.optString("detailconfirm");

            setSearchKeys(config.optJSONArray("searchkeys"));
            try {
                JSONObject layoutConfig = config.getJSONObject("layout");
                // A missing "layout" or "columns" throws here and skips everything below,
                // including setItems.
                columns = layoutConfig.getJSONArray("columns");

                // Items read from the content root replace the given array
                ContentArray itemsArray = contentArray;
                // The array named by "itemcontentkey" (default "items") under the root replaces
                // contentArray. If that lookup fails, contentArray is kept.
                if (contentRoot != null) {
                    try {
                        String itemContentKey = config.optString("itemcontentkey", "items");
                        itemsArray = contentRoot.getArray(itemContentKey);
                    } catch (ContentNotFoundException ex) {
                        Log.e(TAG, "Could not read content", ex);
                    }
                }
                rowHeight = layoutConfig.optString("rowheight");
                itemBindings = new ViewBinder(config.optJSONArray("itembindings"));
                itemBindings.setState(getContentType());

                font = config.optString("font", "tableText");
                textColor = config.optString("textcolor", "tableText");
                
                JSONObject boundaryMarker = config.optJSONObject("boundarymarker");
                JSONArray boundaryMarkers = config.optJSONArray("boundarymarkers"); 
                
                setItems(buildRows(new SectionResolver(context, config), 
                        itemsArray, boundaryMarker, boundaryMarkers));
            } catch (JSONException e) {
                Log.e(TAG, "Could not configure view", e);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null result means the base class owns this position. Null falls through to a
        // normal item row.
        View rowView = getRowView(position, convertView, parent, inflater, theme, context);
        if(rowView != null) {
            return rowView;
        }
        View result = convertView;

        // A recycled view is assumed to already carry the cell layout. Only a fresh row is built
        // from the columns.
        if (convertView == null) {
            result = createHeaderRow(columns, font, textColor);
        }

        ContentNode dataNode = (ContentNode) getItem(position);
        if (dataNode != null) {
            itemBindings.applyBindings(context, result, dataNode);
        } else {
            Log.e(TAG, "Failed to parse item: " + getItem(position));
        }

        // Striping follows the wrapped item's own index when there is one, not the list position.
        // For example, position 3 wrapping index 4 gets "tableBackground".
        int rowNode = position;
        if(getItem(position) instanceof IndexedContentWrapper) {
            rowNode = ((IndexedContentWrapper)getItem(position)).getIndex();
        }
        String backgroundStyle = rowNode % 2 == 0 ?  "tableBackground" : "tableBackgroundAlt";
        theme.applyBackground(context, result, backgroundStyle);

        return result;
    }

    /**
     * Builds one horizontal row with a cell per column, each needing "view", "type" and "width".
     * The default height is 32dp unless rowheight overrides it. The first column that fails to
     * parse stops the loop, and cells already added are kept.
     */
    private View createHeaderRow(JSONArray cells, String font, String textColor) {
        LinearLayout header = new LinearLayout(context);
        int rowHeight = resolveRowHeight(ViewUtils.dpToPx(context, 32));
        AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, rowHeight);
        header.setLayoutParams(headerParams);

        try {

            for (int i = 0; i < cells.length(); i++) {
                JSONObject tag = cells.getJSONObject(i);
                String title = tag.getString("view");
                String type = tag.getString("type");
                String width = tag.getString("width");
                
                header.addView(createCell(title, type, width, font, textColor));
                
            }

        } catch (Exception ex) {
            Log.d(TAG, "Failed to parse column configuration", ex);
        }

        return header;
    }

    /**
     * Resolves the configured row height through BindingResolver. "wrap" gives WRAP_CONTENT, a
     * number such as "48" is treated as dp and converted by dpToPxScaled, and an empty or
     * unparsable value falls back to the passed default.
     */
    private int resolveRowHeight(int rowHeight) {
        String overrideRowHeight = BindingResolver.resolveString(context, this.rowHeight, null);
        if (!TextUtils.isEmpty(overrideRowHeight)) {
            if ("wrap".equals(overrideRowHeight)) {
                return AbsListView.LayoutParams.WRAP_CONTENT;
            } else {
                try {
                    int scaledRowHeight = ViewUtils.dpToPxScaled(context, Double.parseDouble(overrideRowHeight));
                    return scaledRowHeight;
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Could not resolve row height");
                }
            }
        } 
        return rowHeight;
    }

    /**
     * Builds a single-line, vertically centered TextView for "text" or a FIT_CENTER ImageView for
     * "image". Any other type returns null. A width like "25%" becomes a zero-width cell with
     * weight 25, so columns share the row in proportion to these numbers. "40px" is treated as
     * 40dp with no weight. Any other width gives a 0x0 cell and a log entry. Parse errors
     * propagate to the caller's catch.
     */
    private View createCell(String title, String type, String width, String font, String textColor) {
        View cellView = null;

        if ("text".equals(type)) {
            TextView textView = new TextView(context);
            textView.setMaxLines(1);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            theme.applyFont(textView, font);
            textView.setTextColor(theme.getColorOrDefault(textColor));
            
            cellView = textView;
        } else if ("image".equals(type)) {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);                
            cellView = imageView;
        }

        if (cellView != null) {
            LinearLayout.LayoutParams cellParams;
            if (width.endsWith("%")) {
                String value = width.substring(0, width.length() - "%".length());
                float pixelValue =  Float.parseFloat(value);
                cellParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, pixelValue);
            } else if (width.endsWith("px")) {
                String value = width.substring(0, width.length() - "px".length());
                int pixelValue = Integer.parseInt(value);
                cellParams = new LinearLayout.LayoutParams(ViewUtils.dpToPx(context, pixelValue), 
                        LinearLayout.LayoutParams.MATCH_PARENT, 0);
            } else {
                cellParams = new LinearLayout.LayoutParams(0, 0);
                Log.e(TAG, "Can not create cell " + title + " " + type + " " + width);
            }

            cellView.setLayoutParams(cellParams);
            
            if (title != null) {
                // The column's "view" value becomes the cell's tag. Item bindings are applied to
                // this row later, in getView.
                cellView.setTag(title);
            }
        }
        
        return cellView;
    }


    /**
     * Only ContentNode items act on tap. Action, parameter and confirm text are resolved against
     * the tapped node, the title comes from the "title" item binding, and the node is passed as
     * the selection.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (item instanceof ContentNode) {
            ContentNode dataNode = (ContentNode) item;
            new Action.Builder()
                    .setAction(context, detailAction, dataNode)
                    .setParameter(context, detailParameter, dataNode)
                    .setConfirm(context, detailConfirm, dataNode)
                    .setTitle(itemBindings.resolveValue(context, "title", dataNode))
                    .setSelection(dataNode)
                    .buildAndPerform(context);
        }
    }
    
    /**
     * Returns whatever buildAndPerform reports as the consumed flag. With no longpressaction, or a
     * non-ContentNode item, it returns false so the press is not consumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (longPressAction != null) {
            ContentNode item = parent.getItemAtPosition(position) instanceof ContentNode ? (ContentNode) parent.getItemAtPosition(position) : null;
            if (item instanceof ContentNode) {
                return new Action.Builder().applyJson(
                        context, 
                        longPressAction, 
                        item)
                        .buildAndPerform(context);
            }
        }
        return false;
    }

    /**
     * Does nothing unless "searchtriggers" is configured. Each string becomes a FilterSubscriber
     * tied to this adapter and the given content node, and a bad entry is logged and skipped.
     * start runs even if the array itself could not be read.
     */
    @Override
    public void bindContent(ContentNode contentNode) {
        if (config != null && config.has("searchtriggers")) {
            try {
                JSONArray configSearchTriggers = config.getJSONArray("searchtriggers");
                for (int i = 0; i < configSearchTriggers.length(); i++) {
                    try {
                        String trigger = configSearchTriggers.getString(i);
                        FilterSubscriber searchSubscriber = FilterSubscriber.create(this, context, trigger, contentNode);
                        searchTriggers.put(searchSubscriber.getTopic(), searchSubscriber);
                    } catch (JSONException e) {
                      timber.log.Timber.e(e, "Could not create search trigger");
                    }
                }
            } catch (JSONException ex) {
                timber.log.Timber.e(ex, "Invalid searchtriggers configuration");
            }
            start();
        }
    }

    /**
     * Unsubscribes before clearing, so the bus drops every current subscriber. A later start
     * subscribes nothing until bindContent runs again.
     */
    @Override
    public void unbindContent() {
        this.stop();
        this.searchTriggers.clear();
        
    }

    /**
     * Subscribes each stored subscriber under its topic. This is a no-op when the context has no
     * event bus.
     */
    @Override
    public void start() {
        if (context instanceof EventBusProvider) {
            for (Map.Entry<String, FilterSubscriber> trigger : searchTriggers.entrySet()) {
                ((EventBusProvider) context).getEventBus().subscribe(trigger.getValue(), trigger.getKey());
            }
        }
    }

    /**
     * Mirrors start: it unsubscribes each stored subscriber but keeps them in the map.
     */
    @Override
    public void stop() {
        if (context instanceof EventBusProvider) {
            for (Map.Entry<String, FilterSubscriber> trigger : searchTriggers.entrySet()) {
                ((EventBusProvider) context).getEventBus().unsubscribe(trigger.getValue());
            }
        }
    }
}
