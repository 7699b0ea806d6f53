/*
 * Builds a new CollectionView for a grid cell's JSON and styles it through GridCell with the
 * context's current theme before returning it.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.cell.dynamic.CellHost;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;

public class GridCellFactory implements ViewFactory {
    @Override
    public View createView(CellHost host, Context context, JSONObject json, ViewGroup parent, ViewGroup.LayoutParams layoutParams, int defaultStyle) {
        CollectionView gridView = new CollectionView(context);

        GridCell cell = new GridCell(context, json);
        cell.apply(gridView, layoutParams, ThemeManager.getTheme(context));

        return gridView;
    }
}
