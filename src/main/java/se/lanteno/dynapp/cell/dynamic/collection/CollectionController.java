/*
 * Holds the configuration, content source, loaded items and cell types behind a collection view,
 * and tells a DataChangeListener when any of them change. Configuration arrives either as a
 * "config-" key, which subscribes to DynappDataStore and loads the JSON on a background task, or
 * as inline JSON. Either way applyConfig resets cached bindings, reads the "layout" object, picks
 * the content source and starts loading through ContentLoader. Views ask the controller for cell
 * names resolved per item, ViewBinders chosen per item and click actions built from the config.
 * pause drops the subscription, the source and the cell loader; resume restores the subscription
 * and the source.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.JsonConfigLoadTask;
import se.lanteno.dynapp.ThemeUpdateListener;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.cell.dynamic.DynamicCell;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentProviderFactory;
import se.lanteno.dynapp.content.ContentSource;
import se.lanteno.dynapp.helpers.CellConfigUtils;
import se.lanteno.dynapp.helpers.JsonUtils;

public class CollectionController implements JsonConfigLoadTask.Callback, ThemeUpdateListener, DynamicCell.CellListener, ContentLoader.ContentCallback {
    private static final String tag = CollectionController.class.getSimpleName();

    /**
     * Created from the provider key in the config. releaseSource closes it and sets it to null.
     */
    private ContentSource source;
    private Object content;
    /**
     * Set only when the configuration is a "config-" key. resume needs it to subscribe again.
     */
    private String configKey;
    /**
     * Provider key of the open source. Null means there is no source, so the next updateSource
     * creates one.
     */
    private String contentKey;
    private JSONObject layout;
    private JSONObject config;
    private ContentLoader contentLoader;
    /**
     * Ordered resolved cell names. The index of a name is the RecyclerView view type, and names
     * are never removed.
     */
    private ArrayList<String> cellTypes = new ArrayList<>();
    /**
     * ViewBinders cached by bindings key. The cache is cleared for every newly applied config.
     */
    private Map<String, ViewBinder> itemBindings;
    private final Context context;
    /**
     * Keeps subscribe and unsubscribe calls paired across pause and resume.
     */
    private boolean subscribed;
    /**
     * Identifies this controller's store subscription. onThemeUpdated compares incoming ids
     * against it.
     */
    private String requestId = UUID.randomUUID().toString();
    private DataChangeListener listener;
    /**
     * Created lazily by loadCell and released on pause.
     */
    private DynamicCell cellLoader;

    public CollectionController(DataChangeListener listener, Context context, String config, Object content) {
        this.listener = listener;
        this.context = context;
        this.content = content;
        this.contentLoader = new ContentLoader();
        itemBindings = new HashMap<>();

        // Runs last because applyConfig uses itemBindings and contentLoader, which must already
        // exist.
        setConfig(config);
    }

    private void setConfig(String config) {

        if (config != null) {
            if (config.startsWith("config-")) {

                configKey = config;

                // The subscription is registered under requestId, then the config loads on the
                // thread pool. onResult applies it later, so until then config is the empty object
                // set below.
                DynappDataStore.syncItem(context, this, requestId);
                DynappDataStore.syncKeyValue(context, requestId, config);
                subscribed = true;

                new JsonConfigLoadTask(context, this).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, configKey);
            }
            else {
                try {
                    // Inline JSON is parsed and applied at once. Invalid JSON is logged, config
                    // stays empty and no content loads.
                    JSONObject configJson = new JSONObject(config);
                    applyConfig(configJson);
                }
                catch (JSONException e) {
                    Log.e(tag, "Configuration not a valid JSONObject", e);
                }
            }
        }

        if (this.config == null) {
            // Ensure config != null to support NPE prevention in other methods
            this.config = new JSONObject();
        }
    }

    private void applyConfig(JSONObject config) {
        this.config = config;
        // Cached binders may point at paths in the old config, so they are cleared. The source is
        // chosen before loadContent because loadContent passes it on.
        clearBindings();
        updateLayout();
        updateSource();
        loadContent();
    }

    private void clearBindings() {
        itemBindings.clear();
    }

    private void updateLayout() {
        if (config != null) {
            layout = config.optJSONObject("layout");
        }
    }

    private void updateSource() {
        // The source is replaced only when the provider key differs, so reloading a config with
        // the same key keeps the open source.
        if (contentKey == null || !contentKey.equals(CellConfigUtils.parseContentProvider(config))) {
            releaseSource();

            contentKey = CellConfigUtils.parseContentProvider(config);
            source = ContentProviderFactory.createProvider(context, contentKey);
            source.setListener(this);
        }
    }

    private void releaseSource() {
        if (source != null) {
            source.close();
            source = null;
        }
        // Clearing the key makes the next updateSource create a fresh source even if the key is
        // unchanged; resume relies on this after pause.
        contentKey = null;
    }

    private void releaseCellLoader() {
        if (cellLoader != null) {
            cellLoader.release();
            cellLoader = null;
        }
    }

    private void loadCell(String key) {
        // registerCellType is called for every created view, including cell names already
        // registered.
        if (cellLoader == null) {
            cellLoader = new DynamicCell(context, this);
            cellLoader.initialize();
        }
        cellLoader.registerCellType(key);
    }

    private ViewBinder getItemBinding(ContentNode item) {

        // "itembindingskey" holds a binding source, "itembindings" by default. It is resolved per
        // item to a path in config, and the array at that path defines the item's ViewBinder, so
        // items can use different binders.
        JSONObject itemBindingsKeyConfig = BindingResolver.parseSource(
                config.optString("itembindingskey", "itembindings"));

        String key = BindingResolver.resolveString(context, itemBindingsKeyConfig, item);
        ViewBinder itemBinding;

        if (TextUtils.isEmpty(key)) {
            Log.w(tag, "No item bindings key for item " + item);
            itemBinding = ViewBinder.EMPTY;
        }
        else {
            itemBinding = itemBindings.get(key);
            // Only binders whose array was found are cached. A missing path yields EMPTY and is
            // looked up again on the next bind.
            if (itemBinding == null) {
                JSONArray array = JsonUtils.getJsonArrayByPath(config, key);
                if (array == null) {
                    Log.w(tag, "No item bindings for item " + item);
                    itemBinding = ViewBinder.EMPTY;
                }
                else {
                    itemBinding = new ViewBinder(array);
                    itemBindings.put(key, itemBinding);
                }
            }
        }

        return itemBinding;
    }

    private void loadContent() {
        if (config != null) {
            // Content passed in through the constructor or setContent wins. Otherwise the config's
            // "content" string is used. Once content is set it is kept, so a later config's
            // "content" is not read.
            if (content == null) {
                content = config.optString("content", null);
            }
            contentLoader.load(context, content, source, config, this);
        }
    }

    private String resolveKey(ContentNode node, String key) {
        // Returns null when there is no layout.
        return layout != null ? BindingResolver.resolveString(context, layout.optString(key), node) : null;
    }

    @Override
    public void onThemeUpdated(String id) {
        // An update carrying this controller's requestId reloads the whole config; any other id
        // reloads only the content.
        if (!TextUtils.isEmpty(id) && id.equals(requestId)) {
            new JsonConfigLoadTask(context, this).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, configKey);
        }
        else {
            loadContent();
        }
    }

    @Override
    public void onResult(JSONObject config) {
        applyConfig(config);
    }

    @Override
    public void onCellChanged() {
        // A change in a loaded cell refreshes the whole collection.
        listener.onDataChanged();
    }

    public JSONObject getConfig() {
        return config;
    }

    public JSONObject getLayout() {
        return layout;
    }

    public ContentArray getList() {
        return contentLoader.getList();
    }

    public View createCellView(ContentNode node, String key, ViewGroup parent, int cellDefault) {
        // The cell name is resolved from the layout for this item, registered with the cell loader
        // and recorded as a view type before the view is built.
        String cell = resolveKey(node, key);
        loadCell(cell);
        if (!cellTypes.contains(cell)) {
            cellTypes.add(cell);
        }
        return UIBuilderFactory.getActionHandler(context)
                .createView(context, parent, cell, cellDefault, null, null, null);
    }

    public int indexOfCell(ContentNode node, String key) {
        String cell = resolveKey(node, key);
        if (!cellTypes.contains(cell)) {
            cellTypes.add(cell);
        }
        // A newly appended name gets index size - 1.
        return cellTypes.indexOf(cell);
    }

    public void bindCell(View view, ContentNode item) {

        ViewBinder itemBinding = getItemBinding(item);
        itemBinding.applyBindings(context, view, item);
    }

    public void resume() {

        // Subscribes again only when a keyed config was paused.
        if (!subscribed && configKey != null) {
            DynappDataStore.syncItem(context, this, requestId);
            DynappDataStore.syncKeyValue(context, requestId, configKey);
            subscribed = true;
        }
        updateSource();

    }

    public void pause() {
        if (subscribed) {
            // Ends the store subscription registered under requestId.
            DynappDataStore.syncKey(context, requestId);
            subscribed = false;
        }
        releaseSource();
        releaseCellLoader();
    }

    public Action getItemAction(int position) {

        ContentNode item = getList().getItem(position);
        Action action;

        try {
            // An "itemaction" object takes priority. If it is absent, getJSONObject throws and the
            // action is built from the flat "detail…" keys, each resolved against the item;
            // missing keys give empty strings.
            JSONObject actionsObject = this.config.getJSONObject("itemaction");
            action = new Action.Builder()
                    .applyJson(context, actionsObject, item, true)
                    .build(context);
        }
        catch (JSONException e) {
            action = new Action.Builder()
                    .setAction(context, this.config.optString("detailaction"), item)
                    .setParameter(context, this.config.optString("detailparameter"), item)
                    .setConfiguration(context, this.config.optString("detailconfig"), item)
                    .setContent(context, this.config.optString("detailcontent"), item)
                    .setAffinity(context, this.config.optString("detailaffinity"), item)
                    .setConfirm(context, this.config.optString("detailconfirm"), item)
                    .setTarget(context, this.config.optString("detailtarget"), item)
                    .setStatistics(context, this.config.optString("detailstatistics"), item)
                    .setTitle(context, this.config.optString("detailtitle"), item)
                    .setSelection(item)
                    .build(context);
        }

        return action;
    }

    public void setContent(Object content) {
        this.content = content;
        loadContent();
    }

    /**
     * ContentLoader finished, whether with results or without; the listener refreshes.
     */
    @Override
    public void onLoaded() {
        listener.onDataChanged();
    }
}
