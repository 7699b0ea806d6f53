/*
 * Turns weather content into table rows for the forecast list; none of the rows can be clicked.
 * The constructor reads the cell layout, item bindings, section resolver and boundary marker
 * settings from the screen config. It takes the forecast array from the weather node and passes
 * the built rows to the base class. getView first lets the base class draw its own rows. Otherwise
 * it inflates or reuses a forecast cell, binds the item to it, and gives it an alternating themed
 * background sized to the theme's preferred list row height.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.AppResources.LayoutIds;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ViewAction;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.cell.TempUnitsAware;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentNotFoundException;

/**
 * Adapter showing the weather forecast rows.
 */
public class WeatherForecastAdapter extends BaseTableAdapter {

    private static final String LOG_TAG = WeatherForecastAdapter.class.getSimpleName();
    private Context context;
    private ThemeResources styles;
    private LayoutInflater inflater;
    /**
     * Default cell name, used unless the config has a "layout" object.
     */
    private String cellLayout = "cell-weatherforecast";
    private ViewBinder bindings = null;
    private int rowHeight;
    /**
     * Default units, used when the weather node has no "tempUnits".
     */
    private String tempUnits = "celsius";

    /**
     * Creates a forecast adapter.
     */
    public WeatherForecastAdapter(Context context, JSONObject config,
                                  ContentNode weather, ContentArray itemsContent, ScreenType originAffinity) {
        this.context = context;
        this.setContentType(originAffinity);
        styles = ThemeManager.getTheme(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        SectionResolver sectionResolver = null;
        JSONObject markerConfig = null;
        JSONArray wrappingConfig = null;
        if (config != null) {
            if (config.has("layout")) {
                JSONObject layout = config.optJSONObject("layout");
                if (layout != null) {
                    // When "layout" is an object, its "cell" entry replaces the default name.
                    cellLayout = layout.optString("cell");
                }
            }

            try {
                // If "itembindings" is missing or is not an array, the exception leaves bindings
                // null, and an empty binder is made further down.
                bindings = new ViewBinder(config.getJSONArray("itembindings"));
                bindings.setState(getContentType());
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Could not parse bindings");
            }
            sectionResolver = new SectionResolver(context, config);
            markerConfig = config.optJSONObject("boundarymarker");
            wrappingConfig = config.optJSONArray("boundarymarkers");
        }

        // The passed-in items are used unless the weather node has a "forecast" array, which then
        // takes their place.
        ContentArray forecastArray = itemsContent;
        if (weather != null) {
            tempUnits = weather.getStringOrDefault("tempUnits", tempUnits);

            try {
                forecastArray = weather.getArray("forecast");
            } catch (ContentNotFoundException e) {
                Log.w("No forecasts in content", e);
            }
        }
        // Makes sure getView never works with a null binder, even when there is no config.
        if (bindings == null) {
            bindings = new ViewBinder(new ArrayList<ViewAction>());
        }

        bindings.setState(originAffinity);

        // With no config, a null resolver and null marker settings are passed on to the base
        // class.
        List<Object> itemList = buildRows(sectionResolver, forecastArray, markerConfig, wrappingConfig);
        setItems(itemList);

        // Get row height from theme
        final TypedArray styledAttributes = context.obtainStyledAttributes(new int[]{
                android.R.attr.listPreferredItemHeight
        });
        // Gives -1 when the theme does not define the attribute.
        rowHeight = styledAttributes.getDimensionPixelSize(0, -1);
        // A TypedArray must be recycled once it has been read.
        styledAttributes.recycle();
    }

    @Override
    public boolean isEnabled(int i) {
        // Every position is disabled, so no row can be selected or clicked.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = getRowView(position, convertView, parent, inflater, styles, context);

        // A null from the base class means this position is an ordinary forecast item that this
        // adapter must draw.
        if (result == null) {
            View view;
            if (convertView == null) {
                view = UIBuilderFactory.getActionHandler(context).createView(
                        context, parent, cellLayout, LayoutIds.cellweatherforecast, null, null, null);

                // Units are set only on newly created cells; a reused cell keeps the units it got
                // when it was made, which are the same for the whole adapter.
                if (view instanceof TempUnitsAware) {
                    ((TempUnitsAware) view).setTempUnits(tempUnits);
                }
            } else {
                view = convertView;
            }

            bindings.applyBindings(context, view, (ContentNode) getItem(position));

            // Even positions get "tableBackground" and odd ones "tableBackgroundAlt"; for example,
            // positions 0, 1 and 2 get plain, alternate and plain.
            String style = position % 2 == 0 ? "tableBackground" : "tableBackgroundAlt";
            styles.applyBackground(context, view, style, rowHeight);

            result = view;
        }

        return result;
    }
}
