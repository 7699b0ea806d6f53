/*
 * Builds a group view from JSON through a CellFactory. The factory creates the cell style and the
 * matching ViewGroup. The cell is applied to the group with the context's theme, and then each
 * subview entry is added. For each child, the factory builds layout parameters and the CellHost
 * builds the view. FrameCellFactory reuses addSubviews and createParams to fill its extra layers.
 */
package se.lanteno.dynapp.cell.dynamic.layout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.cell.dynamic.CellException;
import se.lanteno.dynapp.cell.dynamic.CellHost;
import se.lanteno.dynapp.helpers.JsonUtils;

public class CellBuilder {
    /**
     * The cell is applied to the group before any child is added; getSubviews returns an empty
     * array when the JSON has none.
     */
    public static View build(CellHost cellHost, CellFactory factory, Context context, JSONObject json, ViewGroup.LayoutParams defaultParams, int maxAvgPriceStringWidth) throws CellException {
        SubviewsCell cell = factory.createCell(context, json);
        ViewGroup group = factory.createGroup(context, cell);
        cell.apply(group, defaultParams, ThemeManager.getTheme(context));
        addSubviews(cellHost, factory, cell.getSubviews(), group, maxAvgPriceStringWidth);
        return group;
    }

    /**
     * Child params come from the container's factory, so they match the container's layout type. A
     * non-object entry throws a CellException and stops the loop, while children added earlier
     * stay in the container.
     */
    public static void addSubviews(CellHost cellHost, CellFactory creators, JSONArray subviews, ViewGroup container, int maxAvgPriceStringWidth) throws CellException {
        for (int i = 0; i < subviews.length(); i++) {
            try {
                JSONObject subviewConfig = subviews.getJSONObject(i);
                // Children inflate with the container's context, not the one passed to build.
                Context context = container.getContext();

                ViewGroup.LayoutParams params = createParams(context, creators, subviewConfig);
                // The same params object goes to the CellHost and to addView, so the child is laid
                // out with the params it was created with.
                container.addView(cellHost.createView(context, subviewConfig, container, params, maxAvgPriceStringWidth), params);
            } catch (JSONException e) {
                throw new CellException("Could not read subview configuration", e);
            }
        }
    }

    /**
     * Merges an optional "android" object with the entry before building params; without it, the
     * entry is used as is.
     */
    public static ViewGroup.LayoutParams createParams(Context context, CellFactory factory, JSONObject json) {
        JSONObject androidConfig = json.optJSONObject("android");
        // The "android" object is merged with the base config for params; which side wins a
        // duplicate key depends on JsonUtils.merge.
        JSONObject joinedConfig = androidConfig != null ? JsonUtils.merge(androidConfig, json) : json;
        return factory.createLayoutParamsProvider(context, joinedConfig).createLayoutParams(context);
    }
}
