/*
 * Builds a collection cell as a DetachAwareRecyclerView. A CollectionLayout is read from the style
 * config and applied with the context's theme, which sets the grid layout manager, spacing and
 * size tags before the view is returned.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.cell.dynamic.CellHost;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;

public class CollectionCellFactory implements ViewFactory {

    @Override
    public View createView(CellHost host, Context context, JSONObject styleConfig, ViewGroup parent, ViewGroup.LayoutParams params, int position) {
        DetachAwareRecyclerView recyclerView = new DetachAwareRecyclerView(context);

        // Create and apply layout
        CollectionLayout layout = new CollectionLayout(context, styleConfig);
        layout.apply(recyclerView, params, ThemeManager.getTheme(context));

        return recyclerView;
    }
}
