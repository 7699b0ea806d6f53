/*
 * Lists the content items that fall on one chosen day and turns a tap on a row into a configured
 * Action. The constructor reads the layout config, picks the item array and buckets each item
 * under a day key formatted from its date field. showDate then exposes one bucket, sorts it by
 * full timestamp and refreshes the list. getView builds each cell through the UI builder, applies
 * item bindings, stripes backgrounds and shows the disclosure indicator only for rows whose
 * resolved detail action a handler accepts. onItemClick resolves the detail settings against the
 * tapped item to build and run the Action.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.ActionDispatcherFactory;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentNotFoundException;

public class DateGroupedAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private static final String logTag = DateGroupedAdapter.class.getSimpleName();

    private Context context;

    /**
     * Bucket for the day last passed to showDate, the same list object that itemsByDate holds;
     * null before any showDate call or when that day has no items, in which case the list shows no
     * rows.
     */
    private ArrayList<ContentNode> visibleItems;
    /**
     * Items grouped by day key; each list holds at least one item, since a bucket is only created
     * when an item is added to it.
     */
    private Map<String, ArrayList<ContentNode>> itemsByDate;


    /**
     * Day-level key pattern, so two timestamps on the same calendar day produce the same key and
     * the time of day is dropped.
     */
    private SimpleDateFormat dateKeyFormat;

    private ContentArray itemContent;
    private ViewBinder itemBindings;

    private String dateSource,
                   dateFormat;

    private String cellType = null;

    /**
     * Detail settings are template strings resolved against the tapped item when it is clicked.
     */
    private String detailAction,
                   detailContent,
                   detailTitle,
                   detailConfirm,
                   detailConfig,
                   detailParameter;

    /**
     * When true, a tap forwards the whole item array as content instead of resolving
     * detailContent.
     */
    private boolean forwardContent;

    private ThemeResources styler;

    /**
     * Caches the cell's subviews in the view tag so recycled cells skip the lookups.
     */
    private class EventRowHolder {

        private TextView indexView;
        private TextView titleView;
        private TextView subtitleView;
        private ImageView disclosureView;

        EventRowHolder(View v) {
            indexView = (TextView)v.findViewById(AppResources.IdRes.index);
            titleView = (TextView)v.findViewById(AppResources.IdRes.title);
            subtitleView = (TextView)v.findViewById(AppResources.IdRes.subtitle);
            disclosureView = (ImageView)v.findViewById(AppResources.IdRes.disclosureIndicator);
        }
    }

    public DateGroupedAdapter(Context context,
                               JSONObject layoutCfg,
                               ContentNode selectionContent,
                               ContentArray itemContent,
                               Date initialDate,
                               ScreenType screenType) {

        itemsByDate = new HashMap<>();
        visibleItems = null;
        dateKeyFormat = new SimpleDateFormat("yyyy-MM-dd");
        itemBindings = null;
        cellType = null;

        this.context = context;
        this.styler = ThemeManager.getTheme(context);
        this.itemContent = itemContent;

        // Find content items
        try {

            if (layoutCfg != null) {
                if (selectionContent != null) {
                    // With a selection node, items come from its array under itemcontentkey,
                    // default "items", replacing the array passed in; a missing array raises
                    // ContentNotFoundException, which skips the rest of the configuration.
                    String itemKey = layoutCfg.optString("itemcontentkey", "items");
                    this.itemContent = selectionContent.getArray(itemKey);
                }

                if (layoutCfg.has("itembindings")) {
                    itemBindings = new ViewBinder(layoutCfg.getJSONArray("itembindings"));
                    // The bindings are given the screen type as their state before any cell is
                    // bound.
                    itemBindings.setState(screenType);
                }

                if (layoutCfg.has("layout")) {
                    JSONObject layout = layoutCfg.optJSONObject("layout");
                    if (layout != null) {
                        cellType = layout.optString("cell");
                    }
                }

                detailAction = layoutCfg.optString("detailaction");
                detailParameter = layoutCfg.optString("detailparameter");
                detailConfirm = layoutCfg.optString("detailconfirm");
                // These three default to null rather than an empty string, so the Action builder
                // receives null when they are absent.
                detailConfig = layoutCfg.optString("detailconfig", null);
                detailContent = layoutCfg.optString("detailcontent", null);
                detailTitle = layoutCfg.optString("detailtitle", null);
                forwardContent = layoutCfg.optBoolean("forwardcontent");

                dateSource = layoutCfg.optString("datesource");
                // The same pattern is used here for grouping and in sortItems for ordering, so
                // both read item dates the same way.
                dateFormat = layoutCfg.optString("dateformat", "yyy-MM-dd HH:mm:ss ZZZ");

                // Sort all items into a Map, keyed by date
                if (this.itemContent != null && dateSource != null) {
                    // Parsed with the locale from LocalizationManager, so locale-dependent fields
                    // such as month names are read in that language.
                    SimpleDateFormat parser = new SimpleDateFormat(dateFormat, LocalizationManager.getInstance().getLocale());
                    for (int i=0; i<this.itemContent.size(); i++) {
                        ContentNode item = this.itemContent.getItem(i);
                        String itemDateString = item.getString(dateSource);
                        try {
                            // The timestamp is parsed fully, then re-formatted with the day
                            // pattern, so all items on one day share one key.
                            String key = dateKeyFormat.format(parser.parse(itemDateString));
                            if (itemsByDate.get(key) != null) {
                                itemsByDate.get(key).add(item);
                            } else {
                                ArrayList<ContentNode> initial = new ArrayList<>();
                                initial.add(item);
                                itemsByDate.put(key, initial);
                            }

                        } catch (ParseException e) {
                            // An unparsable date leaves the item out of every bucket; only the
                            // source field and the pattern are logged.
                            Log.e(logTag, "Failed to parse date key: " + dateSource + " format: " + dateFormat);
                        }
                    }

                    // Grouping must finish before this call, since showDate reads itemsByDate.
                    showDate(initialDate);
                }
            }
        } catch (ContentNotFoundException cnfEx) {
            Log.e(logTag, "Could not get content", cnfEx);
        } catch (JSONException e) {
            Log.e(logTag, "Could not parse configuration");
        }
    }

    public int getCount() {
        return visibleItems != null ? visibleItems.size() : 0;
    }

    public Object getItem(int position) {
        return visibleItems != null ? visibleItems.get(position) : null;
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        boolean enabled = false;
        // A row is enabled only when a detail action is configured and that action, resolved
        // against the row's item, is one the dispatcher can handle; otherwise the row is disabled.
        if (detailAction != null && detailAction.length() > 0) {
            String action = BindingResolver.resolveString(context, detailAction, (ContentNode)getItem(position));
            enabled = ActionDispatcherFactory.getActionHandler(context).canHandleKey(context, action);
        }
        return enabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        if (v == null) {
            // Cells are built only when no recycled view is given; the holder is attached once
            // here and travels with the view.
            v = UIBuilderFactory.getActionHandler(context).createView(context,
                    parent, cellType, AppResources.LayoutIds.celldefault, null, null, null);
            v.setTag(new EventRowHolder(v));
        }

        // Apply bindings
        ContentNode item = (ContentNode)getItem(position);
        if (item != null) {

            // Without itembindings a recycled cell keeps the content it already shows.
            if (itemBindings != null) {
                itemBindings.applyBindings(context, v, item);
            }

        } else {
            // Parsing failed for this item
            Log.e(logTag, "Failed to parse item: " + getItem(position));
        }

        // Set background fill alternating stripes
        int[] attrs = new int[] { android.R.attr.listPreferredItemHeight };
        TypedArray ta = context.obtainStyledAttributes(attrs);
        // The theme's preferred list item height, or -1 when the theme lacks it, is handed to the
        // background styler.
        int itemHeight = ta.getDimensionPixelSize(0, -1);
        ta.recycle();

        String backgroundToUse;
        // Stripes alternate by position: row 0 uses tableBackground, row 1 tableBackgroundAlt, row
        // 2 tableBackground again.
        if (position%2 == 0) {
            backgroundToUse = "tableBackground";
        } else {
            backgroundToUse = "tableBackgroundAlt";
        }

        styler.applyBackground(context, v, backgroundToUse, itemHeight);

        EventRowHolder holder = (EventRowHolder)v.getTag();
        if (holder.disclosureView != null) {
            // The disclosure indicator follows isEnabled, so only actionable rows show it; cells
            // without an indicator view are left as they are.
            holder.disclosureView.setVisibility(isEnabled(position) ? View.VISIBLE : View.GONE);
        }

        return v;
    }

    public void onItemClick(AdapterView<?> parent, View v, int position, long id)  {

        // Each detail setting below is resolved against this tapped node.
        ContentNode selection = (ContentNode)parent.getItemAtPosition(position);
        Action.Builder builder = new Action.Builder()
                .setAction(context, detailAction, selection)
                .setParameter(context, detailParameter, selection)
                .setConfirm(context, detailConfirm, selection)
                .setConfiguration(context, detailConfig, selection);

        if (forwardContent) {
            builder.setContent(itemContent);
        } else {
            builder.setContent(context, detailContent, selection);
        }

        // See if item provides a title.
        String itemTitle = itemBindings != null ? itemBindings.resolveValue(context, "title", selection) : null;
        if (TextUtils.isEmpty(itemTitle)) {
            builder.setTitle(context, detailTitle, selection);
        } else {
            builder.setTitle(itemTitle);
        }

        builder.setSelection(selection)
                .buildAndPerform(context);
    }


    /**
     * True when at least one item's date parsed to the given day.
     */
    public boolean hasItemsOn(Date date) {
        String key = dateKeyFormat.format(date);
        return itemsByDate.get(key) != null;
    }

    public void showDate(Date date) {
        String key = dateKeyFormat.format(date);
        visibleItems = itemsByDate.get(key);
        // Sorting works in place on the stored bucket, so the group in itemsByDate keeps the
        // sorted order too.
        sortItems(visibleItems);
        notifyDataSetChanged();
    }


    private void sortItems(List<ContentNode> items) {
        // Both the field and the pattern are needed to compare items; without them the bucket
        // keeps its insertion order.
        if (dateFormat == null || dateSource == null) {
            Log.e(logTag, "Can not sort events without valid configuration");
            return;
        }

        if (items == null || items.size() == 0) {
            return;
        }

        final SimpleDateFormat dateParser = new SimpleDateFormat(dateFormat, LocalizationManager.getInstance().getLocale());
        // Here the date field is resolved through a binding lookup, while grouping read it
        // directly from the node.
        final JSONObject source = BindingResolver.createLookupSource(dateSource);

        Collections.sort(items, new Comparator<ContentNode>() {
            public int compare(ContentNode a, ContentNode b) {
                String av = BindingResolver.resolveString(context, source, a);
                String bv = BindingResolver.resolveString(context, source, b);
                int diff = 0;

                // Handle items where date not specified.
                if (av == null && bv != null) {
                    diff = 1;
                } else if (av != null && bv == null) {
                    diff = -1;
                } else if (av == null && bv == null) {
                    diff = 0;
                } else {
                    Date adate = null, bdate = null;
                    try { adate = dateParser.parse(av); } catch (Exception x) {}
                    try { bdate = dateParser.parse(bv); } catch (ParseException e) {}

                    // Once both have text, items whose text fails to parse sort before parsed
                    // ones, and two parsed dates compare chronologically.
                    if (bdate == null && adate != null) {
                        diff = 1;
                    } else if (bdate != null && adate == null) {
                        diff = -1;
                    } else if (bdate == null && adate == null) {
                        diff = 0;
                    } else {
                        diff = adate.compareTo(bdate);
                    }
                }
                return diff;
            }
        });
    }

}
