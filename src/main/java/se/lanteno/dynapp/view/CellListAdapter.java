/*
 * Turns a JSON configuration and a content array into list rows: it picks a configured cell for
 * each item, binds item values into it, and turns clicks, long presses and selections into actions
 * or bus events. setConfig runs from the constructor and can be called again; it parses the
 * configuration, collects the cell keys that fix view type numbering, builds the rows and resets
 * caches. getItemViewType, getViewTypeCount and getView all depend on that state. Clicks and
 * incoming value pairs change selectedPositions, and each change is reported on the event bus.
 * bindContent builds select and search subscribers, start and stop subscribe and unsubscribe them,
 * and unbindContent drops them.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.BadgeType;
import se.lanteno.dynapp.BadgeUtils;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.adapter.ContentLifecycle;
import se.lanteno.dynapp.adapter.Event;
import se.lanteno.dynapp.adapter.EventBus;
import se.lanteno.dynapp.adapter.EventBusProvider;
import se.lanteno.dynapp.adapter.EventScope;
import se.lanteno.dynapp.adapter.FilterSubscriber;
import se.lanteno.dynapp.adapter.PropertySubscriber;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.cell.dynamic.CellException;
import se.lanteno.dynapp.cell.dynamic.CellHost;
import se.lanteno.dynapp.cell.dynamic.DynamicCells;
import se.lanteno.dynapp.cell.dynamic.DynamicException;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.helpers.CellConfigUtils;
import se.lanteno.dynapp.helpers.JsonUtils;

public class CellListAdapter extends BaseTableAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ContentLifecycle, ValuePairListener {

    private static final String LOG_TAG = CellListAdapter.class.getSimpleName();

    private final Context context;
    private final ThemeResources styler;
    private final ContentArray contentSource;
    private final LayoutInflater inflater;

    private JSONObject config;

    /**
     * Distinct cell keys from the cell, cellalternate and cellselected layouts, in first-seen
     * order. A key's index fixes its pair of view types, so the order must stay stable for one
     * configuration.
     */
    private List<String> cellKeys;
    private RowHeightHelper cellFactory;

    /**
     * Binding source resolved per item to a cell key for even positions. alternateCellConfig
     * serves odd positions and is the same object when no alternate cell is configured.
     */
    private JSONObject cellConfig = null;
    private JSONObject alternateCellConfig;
    /**
     * When non-null, the list is in selection mode: clicks toggle positions instead of performing
     * the detail action, and selected rows use this cell.
     */
    private JSONObject selectedCellConfig = null;
    /**
     * Adapter positions currently selected, in the order they were added. setConfig replaces this
     * with the caller's list only when a selected cell is configured.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<>();
    /**
     * Set when a configured layout yields no new cell key; it reserves two extra view types in
     * getViewTypeCount.
     */
    private boolean needsDefaultCell;
    /**
     * Keyed by view type. Records that a striped background was applied to views of that type, so
     * recycled views of it get the background again.
     */
    private HashMap<Integer, RowStyleState> rowStates;

    /**
     * Subscribers built in bindContent, keyed by the resolved bus topic they listen on. A later
     * entry with the same topic replaces an earlier one.
     */
    private Map<String, PropertySubscriber> selectTriggers = new HashMap<>();
    private Map<String, FilterSubscriber> searchTriggers = new HashMap<>();

    private JSONObject itemBindings;
    private JSONObject selectedItemBindings;
    /**
     * Parsed ViewBinder per resolved bindings key. setConfig empties it, and keys with no bindings
     * array are never stored.
     */
    private Map<String, ViewBinder> itemBindingsCache;
    private String detailAction;
    private String detailTitle;
    private String detailParameter;
    private String detailConfirm;
    private String detailConfig;
    private String detailContent;
    private String detailTarget;
    private String detailStatistics;
    /**
     * When true, a click hands the whole contentSource to the action instead of content resolved
     * from detailcontent.
     */
    private boolean forwardContent;
    private JSONObject longPressAction;
    private String detailAffinity;
    private JSONObject itemBadge;
    private String badgeCell;
    private String viewId;


    public CellListAdapter(Context context,
                           JSONObject config,
                           ContentArray contentSource,
                           ScreenType contentType,
                           ArrayList<Integer> selectedPositions,
                           ArrayList<Integer> expandedPositions) {
        super();

        setContentType(contentType);

        this.context = context;
        this.styler = ThemeManager.getTheme(context);
        this.contentSource = contentSource;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Must exist before setConfig below, which hands it the layout and the expanded positions.
        this.cellFactory = new RowHeightHelper(context);

        setConfig(config, contentSource, selectedPositions, expandedPositions);
    }


    /**
     * Only rows the base adapter reports as type 2 get a data-specific type: two slots per cell
     * key, at the key's index times two, plus one for odd positions. Example: with keys [a, b],
     * position 3 resolving to b gives 2 + 2 * 1 + 1 = 5, and position 4 resolving to a gives 2. A
     * key missing from cellKeys keeps only the parity offset.
     */
    @Override
    public int getItemViewType(int position) {
        int dataType = super.getItemViewType(position);
        if (dataType == 2) {
            // The data types begin after the position types
            final int dataIndex = cellKeys.indexOf(itemCellKey(position));
           if (dataIndex != -1) dataType += 2 * dataIndex; // Cell type preserves order of keys
            dataType += (position % 2 == 0) ? 0 : 1; // Alternates odd/even rows get unique dataTypes for recycling
        }

        return dataType;
    }


    /**
     * Uses the selected cell for selected positions when one is configured, otherwise the even or
     * odd cell by position parity. It then resolves that cell against the item, so different items
     * can map to different cell keys. The cast assumes the position holds a ContentNode.
     */
    private String itemCellKey(int position) {
        final JSONObject cell;
        if (selectedCellConfig != null && selectedPositions.contains(position)) {
            cell =  selectedCellConfig;
        } else {
            cell = (position % 2 == 0) ? cellConfig : alternateCellConfig;
        }

        // Item as context for bindings
        return BindingResolver.resolveString(context, cell, (ContentNode) getItem(position));
    }


    /**
     * Must cover every value getItemViewType can return: the base adapter's types, an even and an
     * odd slot per known cell key, and two more when needsDefaultCell is set. Example: three cell
     * keys plus a default cell add 2 * 3 + 2 = 8 to the base count.
     */
    @Override
    public int getViewTypeCount() {
        final int coreViewTypes = super.getViewTypeCount();
        final int knownDataViewTypes = 2 * cellKeys.size(); // 2 for each data type for recycling of odd/even cells
        return coreViewTypes + knownDataViewTypes + (needsDefaultCell ? 2 : 0); // A margin for default cell if some types are not pre-configured
    }


    /**
     * Resets the key list, the binding cache and the default flag first, so each call rebuilds
     * view type numbering from this configuration. A null config clears the rows.
     */
    public void setConfig(JSONObject config, ContentArray contentSource, ArrayList<Integer> selectedPositions, ArrayList<Integer> expandedPositions) {
        this.config = config;
        cellKeys = new ArrayList<>();
        itemBindingsCache = new HashMap<>();
        needsDefaultCell = false;

        if (config != null) {
            // Read before any selection events fire below, because both event methods post nothing
            // while viewId is null.
            viewId = config.optString("viewid", null);
            longPressAction = config.optJSONObject("longpressaction");
            setSearchKeys(config.optJSONArray("searchkeys"));

            setItems(buildRows(new SectionResolver(context, config), contentSource, config.optJSONObject("boundarymarker"), config.optJSONArray("boundarymarkers")));

            detailAction = config.optString("detailaction");
            detailTitle = config.optString("detailtitle");
            detailParameter = config.optString("detailparameter");
            detailConfirm = config.optString("detailconfirm");
            detailConfig = config.optString("detailconfig", null);
            detailContent = config.optString("detailcontent", null);
            detailAffinity =  config.optString("detailaffinity");
            detailTarget =  config.optString("detailtarget");
            detailStatistics =  config.optString("detailstatistics");
            forwardContent = config.optBoolean("forwardcontent", false);
            itemBadge = config.optJSONObject("itembadge");

            // Both parse a key name, itembindings by default, that itemBindingsFor resolves per
            // item and then looks up as a path inside config.
            itemBindings = BindingResolver.parseSource(config.optString("itembindingskey", "itembindings"));
            selectedItemBindings = BindingResolver.parseSource(config.optString("selecteditembindingskey", "itembindings"));

            if (config.has("layout")) {
                JSONObject layout = config.optJSONObject("layout");
                if (layout != null) {

                    badgeCell = layout.optString("badgecell");
                    final String configuredCell = layout.optString("cell");
                    if (!TextUtils.isEmpty(configuredCell)) {
                        cellConfig = BindingResolver.parseSource(configuredCell);
                    }
                    addCellKeys(CellConfigUtils.resolveItemLabels(context, contentSource, layout, "cell"));
                    // If the main cell yields no keys, items can resolve to keys outside cellKeys,
                    // so default view type slots are reserved.
                    if (cellKeys.size() == 0) {
                        needsDefaultCell = true;
                    }

                    final String alternateConfiguredCell = layout.optString("cellalternate");
                    if (TextUtils.isEmpty(alternateConfiguredCell)) {
                        // Without an alternate cell, odd rows share the even cell config but still
                        // get their own odd view type.
                        alternateCellConfig = cellConfig;
                    } else {
                        final int cellCount = cellKeys.size();
                        alternateCellConfig = BindingResolver.parseSource(alternateConfiguredCell);
                        addCellKeys(CellConfigUtils.resolveItemLabels(context, contentSource, layout, "cellalternate"));
                        // Comparing the count before and after tells whether the alternate cell
                        // added any new key; keys already present count as none.
                        if (cellCount == cellKeys.size()) {
                            needsDefaultCell = true;
                        }
                    }

                    final String selectedConfiguredCell = layout.optString("cellselected");
                    if (!TextUtils.isEmpty(selectedConfiguredCell)) {
                        // Adopts the caller's list as it is, so restored selections carry over; a
                        // null list starts empty.
                        this.selectedPositions = (selectedPositions == null ? new ArrayList<Integer>() : selectedPositions);
                        final int cellCount = cellKeys.size();
                        selectedCellConfig = BindingResolver.parseSource(selectedConfiguredCell);
                        addCellKeys(CellConfigUtils.resolveItemLabels(context, contentSource, layout, "cellselected"));
                        if (cellCount == cellKeys.size()) {
                            needsDefaultCell = true;
                        }
                        // Publishes the initial selection, including any restored positions, as
                        // soon as the selected cell is known.
                        fireSelectionEvents();
                    }

                    cellFactory.setConfig(layout, expandedPositions);
                }
            } else {
                // Without a layout no cell keys exist, so every data row relies on the default
                // cell slots.
                needsDefaultCell = true;
            }

        } else {
            setItems((List) null);
        }
        rowStates = new HashMap<>();
    }


    /**
     * Appends only keys not already present, so a key shared by several layouts keeps its first
     * index and its view types.
     */
    private void addCellKeys(List<String> keys) {
        if (keys != null) {
            for (String key : keys) {
                if (! cellKeys.contains(key)) {
                    cellKeys.add(key);
                }
            }
        }
    }


    /**
     * A row is clickable only if it holds a ContentNode, so section headers never are. There must
     * also be something to do: a detail action, a long-press action with an action name, or
     * selection mode. getView uses the same test to show the disclosure indicator.
     */
    @Override
    public boolean isEnabled(int position) {
        return getItem(position) instanceof ContentNode && (! TextUtils.isEmpty(detailAction)
                || (longPressAction != null && ! TextUtils.isEmpty(longPressAction.optString("action")))
                || selectedCellConfig != null);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter may produce the row itself; then no cell or binding work happens here.
        // Otherwise the row is assumed to hold a ContentNode.
        View rowView = this.getRowView(position, convertView, parent, inflater, styler, context);
        if (rowView != null) return rowView;

        ContentNode item = (ContentNode) getItem(position);

        // Only a fresh row builds its cell. A recycled convertView already holds the cell for this
        // view type and is only rebound below.
        if (convertView == null) {

            View resultView;
            FrameLayout parentView = null;
            String cellKey = itemCellKey(position);

            // With a badge, the cell goes inside a FrameLayout wrapper: the dynamic badgecell when
            // the cell host has it, otherwise the built-in wrapper. Errors creating the dynamic
            // wrapper are logged, and the built-in wrapper is used instead.
            if (itemBadge != null) {
                resultView = null;
                CellHost cellHost = DynamicCells.getCellHost(context);
                if (! TextUtils.isEmpty(badgeCell) && cellHost.hasCell(badgeCell)) {
                    try {
                        parentView = (FrameLayout) cellHost.createCell(context, badgeCell, parent);
                        resultView = parentView;
                    } catch (CellException e) {
                        Log.e(LOG_TAG, "Invalid badge configuration", e);
                    } catch (DynamicException e) {
                        Log.e(LOG_TAG, "No configuration for badge", e);
                    }
                }
                if (resultView == null) {
                    parentView = (FrameLayout) LayoutInflater.from(context).inflate(AppResources.LayoutIds.grid_badge_wrapper, parent, false);
                    BadgeUtils.setupMenuBadge(parentView, ThemeManager.getTheme(context));
                    resultView = parentView;
                }

                final View cellView = UIBuilderFactory.getActionHandler(context).createView(context, parentView, cellKey, AppResources.LayoutIds.celldefault, null, null, null);
                // The wrapper takes the cell's height and the cell fills the wrapper. Adding the
                // cell at index 0 draws it beneath the wrapper's other children, such as the
                // badge.
                ViewGroup.LayoutParams cellLp = cellView.getLayoutParams();
                parentView.getLayoutParams().height = cellLp.height;
                cellLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                parentView.addView(cellView, 0);
            } else {
                resultView = UIBuilderFactory.getActionHandler(context).createView(context, parent, cellKey, AppResources.LayoutIds.celldefault, null, null, null);
            }
            // Striped backgrounds apply only to cells the cell host does not provide. Grouped
            // items use their index among items, which skips section headers, so stripes do not
            // shift after a header. Example: with a header at position 0, the first item at
            // position 1 has index 0 and gets tableBackground.
            if (! DynamicCells.getCellHost(context).hasCell(cellKey)) {
                int rowIndex = position;
                if (item instanceof IndexedContentWrapper) {
                    rowIndex = ((IndexedContentWrapper) item).getIndex();
                    // Marks this view type as striped so recycled views of it are restriped.
                    // Position parity, which is part of the view type, and item index parity can
                    // differ once headers are present.
                    RowStyleState state = rowStates.get(getItemViewType(position));
                    if (state == null) {
                        state = new RowStyleState();
                        state.applied = true;
                        rowStates.put(getItemViewType(position), state);
                    }
                }
                final String key = (rowIndex % 2 == 0) ? "tableBackground" : "tableBackgroundAlt";
                styler.applyStateBackground(context, resultView, key);
            }

            // The returned wrapper, not the bare cell, becomes the row view that is bound and
            // later recycled.
            convertView = cellFactory.wrapRowView(resultView, parent, item);
        } else if (item instanceof IndexedContentWrapper) {
            RowStyleState state = rowStates.get(getItemViewType(position));
            if (state != null && state.applied) {
                final String key = (((IndexedContentWrapper) item).getIndex() % 2 == 0) ? "tableBackground" : "tableBackgroundAlt";
                styler.applyStateBackground(context, convertView, key);
            }
        }

        // Everything from here runs for fresh and recycled rows alike, so values left from a row's
        // previous item are replaced.
        cellFactory.bindExpandButton(convertView, item, position);

        if (itemBadge != null) {
            applyBadge(convertView, item);
        }

        // Bindings are chosen per position, so a selected row can use its own bindings set.
        itemBindingsFor(position, item).applyBindings(context, convertView, item);

        // Handle disclosure indicators
        final View disclosureIndicator = convertView.findViewById(AppResources.IdRes.disclosureIndicator);
        if (disclosureIndicator != null) {
            disclosureIndicator.setVisibility(isEnabled(position) ? View.VISIBLE: View.GONE);
        }

        return convertView;
    }


    /**
     * Type, value and override are each binding strings from itembadge, resolved against the item
     * before the badge views are filled.
     */
    private void applyBadge(View convertView, ContentNode item) {
        final JSONObject config = itemBadge;
        final BadgeType type = BadgeType.fromString(BindingResolver.resolveString(context, config.optString("type"), item));
        final String value = BindingResolver.resolveString(context, config.optString("value"), item);

        final String override = BindingResolver.resolveString(context, config.optString("override"), item);
        BadgeUtils.populateBadge(convertView, type, value, override);
    }


    /**
     * In selection mode a click toggles the position, redraws and reports the new selection.
     * Otherwise it builds and performs the detail action for the clicked item.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (selectedCellConfig != null) {
            if (selectedPositions.contains(position)) {
                // Removes by index. Passing position directly would also remove by index rather
                // than the element equal to position, so indexOf finds the element first.
                selectedPositions.remove(selectedPositions.indexOf(position));
            } else {
                selectedPositions.add(position);
            }
            // Redraws so selected rows switch to the selected cell and bindings.
            notifyDataSetChanged();
            fireSelectionEvents();
        } else {
            ContentNode selection = (ContentNode) parent.getItemAtPosition(position);

            Action.Builder builder = new Action.Builder();
            builder.setTitle(itemTitle(position, selection));
            if (forwardContent) {
                builder.setContent(contentSource);
            } else {
                builder.setContent(context, detailContent, selection);
            }
            // Each detail setting is passed together with the selected item so the builder can
            // resolve its bindings against it.
            Action action = builder
                    .setAction(context, detailAction, selection)
                    .setParameter(context, detailParameter, selection)
                    .setConfirm(context, detailConfirm, selection)
                    .setConfiguration(context, detailConfig, selection)
                    .setSelection(selection)
                    .setFallbackAffinity(getContentType())
                    .setAffinity(context, detailAffinity, selection)
                    .setTarget(context, detailTarget, selection)
                    .setStatistics(context, detailStatistics, selection)
                    .build(context);
            action.perform(context);
        }
    }


    /**
     * Posts the full selection, then each trigger's match result. Called after every selection
     * change and when setConfig finds a selected cell.
     */
    private void fireSelectionEvents() {
        fireSelectionEvent();
        fireSelectionTriggers();
    }


    private void fireSelectionEvent() {
        if (context instanceof EventBusProvider && viewId != null) {
            final String selectionTopic = "event:view/" + viewId + "/selection";
            // The topic is event:view/<viewid>/selection and the payload is the JSON array of
            // selected items.
            final Event event = new Event(EventScope.SCENE, selectionTopic, selectedItemsJson(), true);
            ((EventBusProvider) context).getEventBus().post(event);
        }
    }


    private void fireSelectionTriggers() {
        if (context instanceof EventBusProvider && viewId != null) {
            for (PropertySubscriber subscriber : selectTriggers.values()) {
                // Each trigger posts on a subtopic named after the subscriber's topic, carrying
                // the string form of matchesIndices for the current selection.
                final String triggerTopic = "event:view/" + viewId + "/selection/" + subscriber.getTopic();
                final String value = String.valueOf(subscriber.matchesIndices(contentSource, selectedPositions));
                final Event event = new Event(EventScope.SCENE, triggerTopic, value, true);
                ((EventBusProvider) context).getEventBus().post(event);
            }
        }
    }


    /**
     * Prefers a title binding from the row's bindings. When that resolves empty, it falls back to
     * detailtitle resolved against the item.
     */
    private String itemTitle(int position, ContentNode selection) {
        final String title = itemBindingsFor(position, selection).resolveValue(context, "title", selection);
        return TextUtils.isEmpty(title) ? BindingResolver.resolveString(context, detailTitle, selection) : title;
    }


    /**
     * Serializes selected items in selection order. Positions that are not ContentNode rows, and
     * items that fail to convert, are skipped with a debug log, so the array can be shorter than
     * the selection.
     */
    private String selectedItemsJson() {
        JSONArray array = new JSONArray();

        for (int index : selectedPositions) {
            if (getItem(index) instanceof ContentNode) {
                ContentNode item = (ContentNode) getItem(index);
                try {
                    array.put(item.toJson());
                } catch (JSONException e) {
                    Log.d(LOG_TAG, "Could not convert item to JSON.");
                } catch (UnsupportedOperationException e) {
                    Log.d(LOG_TAG, "Content does not support converting to JSON.");
                }
            }
        }
        return array.toString();
    }


    /**
     * Returns false when no long-press action is configured, leaving the long press unconsumed;
     * otherwise it returns whatever the action builder reports.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        boolean handled = false;
        if (longPressAction != null)
        {
            ContentNode selection = (ContentNode) parent.getItemAtPosition(position);
            handled = new Action.Builder()
                    .applyJson(context, longPressAction, selection)
                    .setFallbackAffinity(getContentType())
                    .buildAndPerform(context);
        }
        return handled;
    }


    /**
     * Uses the selected bindings key for selected rows, resolves it against the item, and returns
     * the ViewBinder for that key, creating and caching it from the array at that path in config.
     * An empty key or a missing array returns ViewBinder.EMPTY with a warning. That result is not
     * cached, so the lookup repeats for every such row.
     */
    private ViewBinder itemBindingsFor(int position, ContentNode content) {

        final String key;
        if (selectedPositions != null && selectedPositions.contains(position) && selectedItemBindings != null) {
            key = BindingResolver.resolveString(context, selectedItemBindings, content);
        } else {
            key = BindingResolver.resolveString(context, itemBindings, content);
        }

        if (TextUtils.isEmpty(key)) {
            Log.w(LOG_TAG, "No item bindings key for item " + content);
            return ViewBinder.EMPTY;
        }

        ViewBinder viewBinder = itemBindingsCache.get(key);
        if (viewBinder != null) {
            return viewBinder;
        }

        JSONArray array = JsonUtils.getJsonArrayByPath(config, key);

        if (array == null) {
            Log.w(LOG_TAG, "No item bindings for item " + content);
            return ViewBinder.EMPTY;
        } else {
            viewBinder = new ViewBinder(array);
            // The content type is set once when the binder is cached; setConfig clears the cache.
            viewBinder.setState(getContentType());
            itemBindingsCache.put(key, viewBinder);
            return viewBinder;
        }
    }


    /**
     * Returns the live list, not a copy, so changes made by the caller change the adapter's
     * selection.
     */
    public ArrayList<Integer> getSelectedPositions() {
        return selectedPositions;
    }


    /**
     * Expanded positions are kept by the row factory.
     */
    public ArrayList<Integer> getCellSelections() {
        return cellFactory.getExpandedPositions();
    }




// ====== ContentLifecycle ========================================================================

    @Override
    public void bindContent(ContentNode source) {
        // Nothing is built without a config. Each trigger entry is parsed on its own, so a bad
        // entry is logged and skipped while the others are kept; a non-array value skips the whole
        // list. Subscribing happens in start, called at the end.
        if (config != null) {

            // Select triggers
            if (config.has("selecttriggers")) {
                try {
                    final JSONArray selectTriggersConfig = config.getJSONArray("selecttriggers");
                    for (int i = 0; i < selectTriggersConfig.length(); ++i) {
                        try {
                            final JSONObject triggerConfig = selectTriggersConfig.getJSONObject(i);
                            // The subscription topic and every trigger field are binding strings
                            // resolved against the bound content.
                            final String topic =  BindingResolver.resolveString(context, triggerConfig.getString("topic"), source);
                            final PropertySubscriber subscriber = new PropertySubscriber.Builder()
                                    .setView(this)
                                    .setTopic( BindingResolver.resolveString(context, triggerConfig.getString("triggerid"), source))
                                    .setValue( BindingResolver.resolveString(context, triggerConfig.getString("key"), source))
                                    .setProperty( BindingResolver.resolveString(context, triggerConfig.getString("value"), source))
                                    .build();

                            // Keyed by topic, so when two triggers share a topic only the last is
                            // kept.
                            selectTriggers.put(topic, subscriber);
                        } catch (JSONException e) {
                            timber.log.Timber.e(e, "Could not create select trigger");
                        }
                    }
                } catch (JSONException e) {
                    timber.log.Timber.e(e, "Invalid selecttriggers configuration");
                }
            }

            // Search triggers
            if (config.has("searchtriggers")) {
                try {
                    final JSONArray searchTriggersConfig = config.getJSONArray("searchtriggers");
                    for (int i = 0; i < searchTriggersConfig.length(); ++i) {
                        try {
                            final String topic = searchTriggersConfig.getString(i);
                            final FilterSubscriber subscriber = FilterSubscriber.create(this, context, topic, source);
                            // Keyed by the topic the subscriber reports, not by the raw configured
                            // string.
                            searchTriggers.put(subscriber.getTopic(), subscriber);
                        } catch (JSONException e) {
                            timber.log.Timber.e(e, "Could not create search trigger");
                        }
                    }
                } catch (JSONException e) {
                    timber.log.Timber.e(e, "Invalid searchtriggers configuration");
                }
            }

            start();
        }
    }


    /**
     * Subscribes every trigger on its topic, then feeds it that topic's current sticky event so it
     * reflects state posted before it subscribed. Does nothing unless the context provides an
     * event bus.
     */
    @Override
    public void start() {
        if (context instanceof EventBusProvider) {
            EventBus eventBus = ((EventBusProvider) context).getEventBus();
            for (Map.Entry<String, PropertySubscriber> entry : selectTriggers.entrySet()) {
                PropertySubscriber subscriber = entry.getValue();
                String topic = entry.getKey();

                eventBus.subscribe(subscriber, topic);
                subscriber.onEvent(eventBus.getSticky(topic));
            }

            for (Map.Entry<String, FilterSubscriber> entry : searchTriggers.entrySet()) {
                FilterSubscriber subscriber = entry.getValue();
                String topic = entry.getKey();

                eventBus.subscribe(subscriber, topic);
                subscriber.onEvent(eventBus.getSticky(topic));
            }
        }
    }


    /**
     * Unsubscribes but keeps the subscribers, so a later start can subscribe them again.
     */
    @Override
    public void stop() {
        if (context instanceof EventBusProvider) {
            for (Map.Entry<String, PropertySubscriber> entry : selectTriggers.entrySet()) {
                ((EventBusProvider) context).getEventBus().unsubscribe(entry.getValue());
            }
            for (Map.Entry<String, FilterSubscriber> entry : searchTriggers.entrySet()) {
                ((EventBusProvider) context).getEventBus().unsubscribe(entry.getValue());
            }
        }
    }


    /**
     * Stops before clearing, because stop needs the subscribers in order to unsubscribe them; a
     * later bindContent rebuilds them.
     */
    @Override
    public void unbindContent() {
        stop();
        selectTriggers.clear();
        searchTriggers.clear();
    }


    /**
     * Toggles the group of items whose key property equals value: if all are already selected they
     * are deselected, otherwise all become selected. Example: selection [1] with matches [1, 4]
     * becomes [1, 4], and a second call makes it []. An empty value is ignored. No matches changes
     * nothing but still redraws and fires events.
     */
    @Override
    public void onValuePair(String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            ArrayList<Integer> positions = new ArrayList<>();
            // The positions collected here are indices into contentSource.
            for (int i = 0; i < contentSource.size(); i++) {
                if (value.equals(contentSource.getItem(i).optString(key))) {
                    positions.add(i);
                }
            }
            if (allSelected(positions)) {
                selectedPositions.removeAll(positions);
            } else {
                // Removing first keeps each position listed only once after addAll.
                selectedPositions.removeAll(positions);
                selectedPositions.addAll(positions);
            }
            notifyDataSetChanged();
            fireSelectionEvents();
        }
    }


    private boolean allSelected(ArrayList<Integer> positions) {
        return selectedPositions.containsAll(positions);
    }



    /**
     * Records whether a stripe background was applied for a view type. getView creates one only
     * for grouped items in cells the cell host does not provide.
     */
    private static class RowStyleState {

        private boolean applied;
    }

}
