/*
 * Builds a MapCellView and styles it with a MapCell made from the JSON spec and the context's
 * theme. The map itself loads only after the returned view is attached to a window.
 */
package se.lanteno.dynapp.cell.dynamic.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.cell.dynamic.CellHost;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;

public class MapCellFactory implements ViewFactory {

    @Override
    public View createView(CellHost host, Context context, JSONObject view, ViewGroup parent, ViewGroup.LayoutParams params, int viewId) {
        MapCellView mapView = new MapCellView(context);
        // apply registers the MapCell as the view's listener, which has to happen before
        // attachment makes the map ready.
        new MapCell(context, view).apply(mapView, params, ThemeManager.getTheme(context));
        return mapView;
    }
}
