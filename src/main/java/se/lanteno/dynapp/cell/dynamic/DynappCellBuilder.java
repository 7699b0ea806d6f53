/*
 * Turns a cell key into a view. createCell loads the stored layout through LayoutLoader, copies it
 * and resolves it with a lazily built LayoutResolver. createView then dispatches on the "type"
 * string to a registered ViewFactory, which is handed this host so it can build nested objects.
 * The loader and the resolver are the shared state: onThemeUpdated replaces the loader and clears
 * the resolver, so the next createCell rebuilds templates and constants from the store.
 */
package se.lanteno.dynapp.cell.dynamic;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.ThemeUpdateListener;
import se.lanteno.dynapp.cell.dynamic.animation.LottieCellFactory;
import se.lanteno.dynapp.cell.dynamic.carousel.CarouselCellFactory;
import se.lanteno.dynapp.cell.dynamic.collection.CollectionCellFactory;
import se.lanteno.dynapp.cell.dynamic.collection.GridCellFactory;
import se.lanteno.dynapp.cell.dynamic.collection.DropDownFactory;
import se.lanteno.dynapp.cell.dynamic.layout.FrameCellFactory;
import se.lanteno.dynapp.cell.dynamic.layout.FrameFactory;
import se.lanteno.dynapp.cell.dynamic.layout.LinearCellFactory;
import se.lanteno.dynapp.cell.dynamic.layout.MenuFactory;
import se.lanteno.dynapp.cell.dynamic.layout.ParallaxFactory;
import se.lanteno.dynapp.cell.dynamic.layout.ScrollFactory;
import se.lanteno.dynapp.cell.dynamic.layout.ToggleFactory;
import se.lanteno.dynapp.cell.dynamic.view.CheckBoxCellFactory;
import se.lanteno.dynapp.cell.dynamic.view.EditTextCellFactory;
import se.lanteno.dynapp.cell.dynamic.view.ImageCellFactory;
import se.lanteno.dynapp.cell.dynamic.view.IndicatorCellFactory;
import se.lanteno.dynapp.cell.dynamic.view.RadioButtonFactory;
import se.lanteno.dynapp.cell.dynamic.view.SignatureCellFactory;
import se.lanteno.dynapp.cell.dynamic.view.SliderFactory;
import se.lanteno.dynapp.cell.dynamic.view.TextCellFactory;
import se.lanteno.dynapp.cell.dynamic.view.TextInputFactory;
import se.lanteno.dynapp.cell.dynamic.view.TintedViewFactory;
import se.lanteno.dynapp.helpers.ViewUtils;

/**
 * The cell host: loads a cell's signed layout data item, resolves it (overrides, imports, class
 * templates from "layout-classes.json", constants from "layout-constants.json") and builds each layout object
 * with the ViewFactory registered for its "type". Layouts are read through a store whose reads
 * join the sync group "dynamic-cells", so a synced change drops the loaded layouts.
 */
public class DynappCellBuilder implements CellHost, ThemeUpdateListener {
    private static final String TAG = DynappCellBuilder.class.getSimpleName();

    private static final String GROUP = "dynamic-cells";
    private static final String CLASSES = "layout-classes.json";
    private static final String CONSTANTS = "layout-constants.json";

    /**
     * Keyed by the exact "type" string, case included; registering a type again replaces its
     * earlier factory.
     */
    private final Map<String, ViewFactory> factories = new HashMap<String, ViewFactory>();
    private final DynappDataStore store;
    /**
     * Not final, because onThemeUpdated swaps in a fresh loader so that previously parsed layouts
     * are dropped.
     */
    private LayoutLoader loader;
    /**
     * Built on first use by getResolver; null means it must be rebuilt from the current loader and
     * stored files.
     */
    private LayoutResolver resolver;

    public DynappCellBuilder(Context context) {
        store = new DynappDataStore(context, GROUP);
        loader = new LayoutLoader(store);
        // Joining the GROUP sync makes onThemeUpdated run when a layout read through this store
        // changes.
        DynappDataStore.syncItem(context.getApplicationContext(), this, GROUP);

        registerFactory("linear", new LinearCellFactory());
        registerFactory("frame", new FrameCellFactory());
        registerFactory("basicframe", new FrameFactory());
        registerFactory("scroll", new ScrollFactory());
        registerFactory("parallax", new ParallaxFactory());
        registerFactory("toggle", new ToggleFactory());
        registerFactory("menu", new MenuFactory());
        registerFactory("lottie", new LottieCellFactory());
        registerFactory("carousel", new CarouselCellFactory());
        registerFactory("collection", new CollectionCellFactory());
        registerFactory("grid", new GridCellFactory());
        registerFactory("dropdown", new DropDownFactory());
        registerFactory("text", new TextCellFactory());
        registerFactory("textinput", new TextInputFactory());
        registerFactory("edittext", new EditTextCellFactory());
        registerFactory("image", new ImageCellFactory());
        registerFactory("indicator", new IndicatorCellFactory());
        registerFactory("checkbox", new CheckBoxCellFactory());
        registerFactory("radiobutton", new RadioButtonFactory());
        // The layout type "switch" is built by TintedViewFactory; it is unrelated to the "switch"
        // source type handled by SwitchHandler.
        registerFactory("switch", new TintedViewFactory());
        registerFactory("slider", new SliderFactory());
        registerFactory("signature", new SignatureCellFactory());
    }

    public void registerFactory(String type, ViewFactory factory) {
        factories.put(type, factory);
    }

    @Override
    public boolean hasCell(String key) {
        // A null or empty key gives false without touching the store.
        return !TextUtils.isEmpty(key) && store.existsLocally(key);
    }

    @Override
    public View createCell(Context context, String key, ViewGroup parent) throws CellException, DynamicException {
        // Index 0 is used as the event index for a cell built on its own.
        return createCell(context, key, parent, 0);
    }

    @Override
    public View createCell(Context context, String key, ViewGroup parent, int index) throws CellException, DynamicException {
        JSONObject layout;
        try {
            // A copy, since resolving changes the object and the loader keeps the parsed layout.
            layout = new JSONObject(loader.loadLayout(key).toString());
        } catch (LayoutException e) {
            Log.w(TAG, "No layout for cell " + key, e);
            // A missing layout becomes a DynamicException, so callers can tell an absent cell
            // apart from a CellException for a layout that exists but cannot be read.
            throw new DynamicException("No layout for cell " + key);
        } catch (JSONException e) {
            throw new CellException("Could not read layout " + key, e);
        }
        // The resolver is told whether the device is a tablet, so resolution can depend on the
        // form factor.
        JSONObject resolved = getResolver().resolve(layout, ViewUtils.isTablet(context));
        // The root of a cell fills the parent's width and wraps its height.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return createView(context, resolved, parent, params, index);
    }

    @Override
    public View createView(Context context, JSONObject json, ViewGroup parent, ViewGroup.LayoutParams params, int index) throws CellException {
        // A missing "type" gives the empty string, which has no factory, so a CellException is
        // thrown.
        String type = json.optString("type");
        ViewFactory factory = factories.get(type);
        if (factory == null) {
            throw new CellException("No factory for type: " + type);
        }
        return factory.createView(this, context, json, parent, params, index);
    }

    /**
     * A layout read through this host's store changed in a sync: layouts, templates and constants
     * are read again on the next cell.
     */
    @Override
    public void onThemeUpdated(String group) {
        // The resolver holds the old loader, so both are replaced together; the next getResolver
        // call rereads templates and constants.
        loader = new LayoutLoader(store);
        resolver = null;
    }

    private LayoutResolver getResolver() {
        if (resolver == null) {
            Map<String, ClassTemplate> templates = new HashMap<String, ClassTemplate>();
            JSONObject classes = readOptional(CLASSES);
            Iterator<String> names = classes.keys();
            while (names.hasNext()) {
                String name = names.next();
                // Each top-level key of layout-classes.json is a class name; a value that is not
                // an object reaches ClassTemplate as null.
                templates.put(name, new ClassTemplate(classes.optJSONObject(name)));
            }
            Map<String, Double> constants = new HashMap<String, Double>();
            JSONObject values = readOptional(CONSTANTS);
            Iterator<String> keys = values.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                // optDouble yields NaN for a value that is not a number, so a constant such as
                // "wide" is stored as NaN rather than skipped.
                constants.put(name, values.optDouble(name));
            }
            // The resolver shares the current loader, so its imports use the same parsed layouts
            // as createCell.
            resolver = new LayoutResolver(loader, templates, constants);
        }
        return resolver;
    }

    /**
     * A missing, unreadable or unparsable file yields an empty object, so the resolver is built
     * without templates or constants instead of failing. Because the resolver is cached, that
     * empty result stays in use until the next sync update.
     */
    private JSONObject readOptional(String key) {
        if (store.existsLocally(key)) {
            try {
                return new JSONObject(store.readVerifiedString(key));
            } catch (IOException e) {
                Log.e(TAG, "Could not read " + key, e);
            } catch (JSONException e) {
                Log.e(TAG, "Could not parse " + key, e);
            }
        }
        return new JSONObject();
    }
}
