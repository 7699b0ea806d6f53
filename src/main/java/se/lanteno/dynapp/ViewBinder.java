/*
 * Holds the ordered list of ViewAction bindings for one screen and applies them to views. Bindings
 * come from a JSON array, where entries lacking a view key are skipped, from a list, or from a
 * copy of another binder. applyBindings either hands the whole list to a ContentBindable view or
 * finds each bound view by tag and calls bindCellInternal. That method fills the view through a
 * provider binder, wires a click action, registers the binding and finally applies the visibility
 * rule. The binder also caches decoded bitmaps per source string for loadDrawable, and its state
 * is passed to click actions as fallback affinity.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.binder.BinderProvider;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.binder.KeyPathResolver;
import se.lanteno.dynapp.binder.OnClickBinder;
import se.lanteno.dynapp.binder.ViewBinderLoader;
import se.lanteno.dynapp.binder.attribute.AttributeBinder;
import se.lanteno.dynapp.binder.view.BinderRegistry;
import se.lanteno.dynapp.cell.ContentBindable;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.JsonContent;
import se.lanteno.dynapp.helpers.ContextUtils;
import se.lanteno.dynapp.helpers.JsonUtils;

/**
 * Handler for View bindings for a single screen. Each binder holds a list of bindings.
 */
public class ViewBinder {

    private final static String TAG = ViewBinder.class.getSimpleName();

    /**
     * Initialized here so the JSON and copy constructors can return early and still leave an
     * empty, usable list.
     */
    private List<ViewAction> bindings = new ArrayList<ViewAction>();
    private ScreenType state = ScreenType.UNKNOWN;
    /**
     * One shared instance; since getBindings exposes the live list, anything added through that
     * list is seen by every user of EMPTY.
     */
    public static final ViewBinder EMPTY = new ViewBinder(new ArrayList<ViewAction>());

    /**
     * Constructs a new ViewBinder instance.
     */
    public ViewBinder(List<ViewAction> bindings) {
        // Keeps the caller's list itself rather than a copy, so later changes through either
        // reference are shared.
        this.bindings = bindings;
    }

    /**
     * Construct a new ViewBinder instance.
     *
     * @param json
     * an array of ViewAction definitions
     */
    public ViewBinder(JSONArray json) {
        if (json == null) {
            Log.w(TAG, "Binder has no bindings");
            return;
        }

        // Entries that fail with a JSONException are logged and skipped, so one bad entry does not
        // drop the rest.
        for (int i = 0; i < json.length(); i++) {
            try {
                JSONObject item = json.getJSONObject(i);
                if (item.has("view")) {
                    bindings.add(new ViewAction(item));
                }
            } catch (JSONException e) {
                Log.e(TAG, "Unable to parse binding" + json.opt(i), e);
            }
        }
    }

    /**
     * Copy constructor. Construct a new ViewBinder instance as a copy of the provided one.
     *
     * @param binder
     *            to copy
     */
    public ViewBinder(ViewBinder binder) {
        if (binder == null || binder.getBindings() == null) {
            Log.w(TAG, "Binder has no bindings");
            return;
        }
        // Copies the list but not the bindings: both binders refer to the same ViewAction objects,
        // while adding or removing in one list leaves the other alone.
        List<ViewAction> orgBindings = binder.getBindings();
        for (ViewAction binding : orgBindings) {
            bindings.add(binding);
        }
    }

    /**
     * Extract fields from a JSONObject, typically used to pick out a subset of a limited dataset.
     *
     * @param context
     *            the context
     * @param objectToExtractFrom
     *            the object to extract fields from
     * @param fields
     *            the fields to extract, in JSON format
     * @return an new JSONObject containing the extracted values.
     */
    public static JSONObject extractFields(Context context, JSONObject objectToExtractFrom, JSONArray fields) {
        if (fields == null || objectToExtractFrom == null) {
            return null;
        }
        // Each field entry names a source template and an output field; the source is resolved
        // against the object, and empty results are left out.
        JSONObject values = new JSONObject();
        ContentNode node = new JsonContent(objectToExtractFrom);
        for (int i = 0; i < fields.length(); i++) {
            try {
                JSONObject field = fields.getJSONObject(i);
                String source = BindingResolver.resolveString(context, field.getString("source"), node);
                if (!TextUtils.isEmpty(source)) {
                    String fieldName = field.getString("field");
                    try {
                        // A resolved value starting with { or [ is stored as a parsed JSON object
                        // or array; otherwise, or when parsing throws, the raw string is stored.
                        // Example: "[1,2]" is stored as a two-element array.
                        if (source.startsWith("{")) {
                            JSONObject valueObject = JsonUtils.parseJsonObject(source);
                            values.put(fieldName, valueObject);
                        } else if (source.startsWith("[")) {
                            JSONArray valueArray = JsonUtils.parseJsonArray(source);
                            values.put(fieldName, valueArray);
                        }
                    } catch (JSONException e) {
                        Log.d(TAG, "JSON parsing failed for string: " + source);
                    }
                    if (!values.has(fieldName)) {
                        values.put(fieldName, source);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Could not parse value", e);
            }
        }
        return values;
    }

    private LruCache<String, Bitmap> bitmapCache;

    /**
     * Created on first use and sized in kilobytes at an eighth of the VM's maximum heap: 256 MB of
     * heap gives 262144 KB and a 32768 KB cache. sizeOf reports each bitmap's byte count in KB, so
     * the limit and the entry sizes use the same unit.
     */
    private LruCache<String, Bitmap> getBitmapCache() {
        if (bitmapCache == null) {
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = maxMemory / 8; // use 8th of available memory for cache
            bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmapSize(key, bitmap);
                }

                protected int bitmapSize(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };
        }
        return bitmapCache;
    }

    /**
     * Keeps the first bitmap stored for a source, so a later call with the same source does not
     * replace it. Null sources or bitmaps are not stored.
     */
    public void cacheBitmap(String source, Bitmap bitmap) {
        if (getCachedBitmap(source) != null) {
            return;
        }
        if (source == null || bitmap == null) {
            return;
        }
        getBitmapCache().put(source, bitmap);
    }

    public Bitmap getCachedBitmap(String source) {
        if (source != null) {
            return getBitmapCache().get(source);
        }
        return null;
    }

    public boolean hasBinding(String viewId) {
        for (ViewAction binding : bindings) {
            if (binding.getViewName().equals(viewId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing data context is replaced by an empty JSON object, so bindings still run and
     * resolve against nothing.
     */
    public void applyBindings(Context context, View view, ContentNode dataContext) {
        if (dataContext == null) {
            dataContext = new JsonContent(new JSONObject());
        }
        // A ContentBindable view takes over all binding itself; no per-view lookup, registration
        // or visibility rule runs here.
        if (view instanceof ContentBindable) {
            ((ContentBindable)view).bind(this, bindings, dataContext);
            return;
        }
        for (final ViewAction action : bindings) {
            // Views are found by a tag equal to the binding's view name; bindings with no matching
            // view in this tree are skipped.
            View v = view.findViewWithTag(action.getViewName());
            if (v != null) {
                bindCell(context, v, action, dataContext);
            }
        }
    }

    /**
     * Runs only when the binding has requireValues; otherwise visibility is left as is. The
     * expression is split on || or &&, and a single key shows the view when it resolves to a
     * non-empty value. Example: "a||b" shows it if either a or b is set and "a&&b" only if both
     * are; an expression mixing both operators is logged and shown.
     */
    private void applyVisibilityRule(Context context, ViewAction action, View v,
                                     ContentNode dataContext) {
        String requiredFields = action.getRequireValues();
        boolean requiredValuesAreSet = false;
        if (!TextUtils.isEmpty(requiredFields)) {
            String[] fieldKeys = requiredFields.split("(\\|\\||\\&\\&)");
            // Deal with just one item
            if (fieldKeys.length == 1) {
                String fieldValue = KeyPathResolver.resolveKeyPathValue(context, dataContext, fieldKeys[0]);
                if (!TextUtils.isEmpty(fieldValue)) {
                    requiredValuesAreSet = true;
                }
            } else {
                if (requiredFields.contains("||")) {
                    if (requiredFields.contains("&&")) {
                        Log.e(TAG, "Only one type of logical operator allowed for now");
                        requiredValuesAreSet = true;
                    } else {
                        // Check that atleast one of the fields is set.
                        for (String fieldKey: fieldKeys) {
                            String fieldValue = KeyPathResolver.resolveKeyPathValue(context, dataContext, fieldKey);
                            if (!TextUtils.isEmpty(fieldValue)) {
                                requiredValuesAreSet = true;
                                break;
                            }
                        }
                    }
                } else if (requiredFields.contains("&&")) {
                    if (requiredFields.contains("||")) {
                        Log.e(TAG, "Only one type of logical operator allowed for now");
                        requiredValuesAreSet = true;
                    } else {
                        // All fields must be set.
                        for (String fieldKey: fieldKeys) {
                            String fieldValue = KeyPathResolver.resolveKeyPathValue(context, dataContext, fieldKey);
                            if (TextUtils.isEmpty(fieldValue)) {
                                requiredValuesAreSet = false;
                                break;
                            } else {
                                requiredValuesAreSet = true;
                            }
                        }
                    }
                }
            }
            if (requiredValuesAreSet) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Bind a cell to a data source using the provided action as template.
     *
     * @param context
     *            local Android context.
     * @param v
     *            view to bind
     * @param action
     *            action tepmlate to apply while binding
     * @param context2
     *            data to bind against
     */
    public void bindCell(Context context, View v, ViewAction action, ContentNode context2) {
        bindCellInternal(context, v, action, context2, false);
    }

    /**
     * Bind a cell without tracking binding.
     */
    public void bindCellWithoutTracking(Context context, View v, ViewAction action, ContentNode context2) {
        bindCellInternal(context, v, action, context2, true);
    }

    /**
     * With a named value, only the view's attribute binder is used and no click handling happens.
     * Otherwise the provider's view binder runs when the source is non-empty and returns a binding
     * key. An action resolving to a key the handler accepts installs a click listener, and every
     * other case clears the listener so a reused view does not keep an old one.
     */
    private void bindCellInternal(final Context context, final View v,
            final ViewAction action, final ContentNode context2, boolean unregistered) {
        BinderProvider provider = ViewBinderLoader.getProvider(context);

        if (action.hasNamedValue()) {
            AttributeBinder ab = provider.adapterFor(v);
            if (ab != null) {
                ab.bind(v, action.getValueName(), action.getSource(), context2);
            }
        } else {
            se.lanteno.dynapp.binder.ViewBinder viewBinder = null;
            if (action.getSource().length() > 0) {
                viewBinder = provider.binderFor(v);
            }
            String bindingKey = null;
            if (viewBinder != null) {
                bindingKey = viewBinder.bind(context, this, v, action, context2);
            }
            if (action.getAction() != null && action.getAction().length() > 0) {
                String ah = BindingResolver.resolveString(context, action.getAction(), context2);
                ActionHandler2 ab = ActionDispatcherFactory.getActionHandler(context);
                if (ab.canHandleKey(context, ah)) {
                    OnClickBinder.setListener(v, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The Action is rebuilt from the template at click time, with this
                            // binder's current state as fallback affinity.
                            new Action.Builder()
                                    .applyTemplate(context, action, context2)
                                    // Set fallback affinity, for allowing e.g. `state-local` actions.
                                    .setFallbackAffinity(state)
                                    .build(context).perform(context);
                        }
                    });
                    v.setClickable(true);
                    // Marks the view as bound even when no value binder produced a key, so the
                    // step below shows it.
                    if (bindingKey == null) {
                        bindingKey = "clickAction";
                    }
                } else {
                    OnClickBinder.setListener(v, null);
                }
            } else {
                OnClickBinder.setListener(v, null);
            }
            // A non-empty binding key forces the view visible.
            if (bindingKey != null && bindingKey.length() > 0) {
                v.setVisibility(View.VISIBLE);
            }
        }
        // bindCellWithoutTracking passes true here to skip BinderRegistry registration.
        if (!unregistered) {
            BinderRegistry.getInstance().bind(v, context2, this, action);
        }
        // Runs last so a requireValues rule can hide a view that the steps above made visible.
        applyVisibilityRule(context, action, v, context2);

    }

    /**
     * Resolves the source of the first binding whose view name matches; returns an empty string
     * when nothing matches or either argument is null.
     */
    public String resolveValue(Context context, String viewId, ContentNode context2) {
        if (viewId != null && context2 != null) {
            for (ViewAction action : bindings) {
                if (viewId.equals(action.getViewName())) {
                    return BindingResolver.resolveString(context, action.getSource(),
                            context2);
                }
            }
        }
        return "";
    }

    /**
     * Removes only the first binding with this view name; null or empty ids do nothing.
     */
    public void removeBinding(String viewId) {
        if (viewId == null || viewId.length() < 1) {
            return;
        }
        for (int j = 0; j < bindings.size(); j++) {
            ViewAction binding = bindings.get(j);
            if (viewId.equals(binding.getViewName())) {
                bindings.remove(binding);
                break;
            }
        }
    }

    /**
     * Returns an actionable list of bindings.
     * <p>
     * Manipulation are made to the returned list, object changes are made to the bindings
     * themselves.
     * </p>
     *
     * @return the bindings
     */
    public List<ViewAction> getBindings() {
        return bindings;
    }

    /**
     * @param context
     *            local context.
     * @param imageIndicator
     *            the image indicator that specifies which image to load, for example a file URL.
     * @return an new Drawable instance of the specified image or <code>null</code> if the
     *         imageIndicator didn't resolve to an image.
     * @throws IOException
     *             if the image could not be loaded at all.
     */
    public Drawable loadDrawable(Context context, String imageIndicator) throws IOException {
        final Bitmap bitmap;
        Bitmap cachedImage = getCachedBitmap(imageIndicator);
        if (cachedImage != null) {
            bitmap = cachedImage;
        } else if (!TextUtils.isEmpty(imageIndicator)) {
            InputStream is = null;
            try {
                // Assume imageIndicator to be a file:// URL
                if (ContextUtils.isFileUrl(imageIndicator)) {
                    String path = imageIndicator.substring("file://".length());
                    bitmap = BitmapFactory.decodeFile(path);
                    cacheBitmap(imageIndicator, bitmap);
                } else {
                    // Assume imageIndicator to be a file path/id
                    DynappDataStore store = new DynappDataStore(context);
                    if (store.existsLocally(imageIndicator)) {
                        is = store.openStream(imageIndicator);
                        bitmap = BitmapFactory.decodeStream(is, null,
                                ViewUtils.createBitmapOptions(store, imageIndicator, false));
                        cacheBitmap(imageIndicator, bitmap);
                    } else if (imageIndicator.length() > 5
                            && !imageIndicator.substring(imageIndicator.length() - 5,
                            imageIndicator.length() - 1).contains(".")) {
                        // Assume imageIndicator to be Base64 encoded image data (possibly with
                        // meta data)
                        try {
                            // Reached only when the indicator is longer than five characters and
                            // the four characters before its last one hold no dot, which rules out
                            // names like photo.png, where that slice is "o.pn". Invalid Base64 is
                            // logged and gives null instead of an exception.
                            final byte[] decoded = Base64.decode(imageIndicator, Base64.NO_WRAP);
                            bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
                        } catch (Exception e) {
                            Log.d(TAG, "Invalid image data", e);
                            return null;
                        }
                    } else {
                        return null;
                    }
                }
            } finally {
                IoUtils.closeQuietly(is);
            }
        } else {
            return null;
        }
        // A bitmap that failed to decode gives null rather than an empty drawable.
        return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap)
                : null;
    }

    /**
     * The state is read when a bound view is clicked, so changing it also affects listeners
     * already installed.
     */
    public void setState(ScreenType state) {
        this.state = state;
    }

    public ScreenType getState() {
        return state;
    }
}
