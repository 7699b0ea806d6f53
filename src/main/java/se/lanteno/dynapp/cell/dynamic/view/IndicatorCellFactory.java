/*
 * Creates an IndicatorView, gives it the supplied layout parameters directly, then styles it with
 * an IndicatorCell and the context's theme. No binding to cell data is attached.
 */
package se.lanteno.dynapp.cell.dynamic.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.cell.dynamic.CellHost;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;

public class IndicatorCellFactory implements ViewFactory {

    @Override
    public View createView(CellHost cellHost, Context context, JSONObject properties, ViewGroup parent,
            ViewGroup.LayoutParams params, int index) {
        IndicatorView indicatorView = new IndicatorView(context);
        indicatorView.setLayoutParams(params);
        IndicatorCell style = new IndicatorCell(context, properties);
        style.apply(indicatorView, params, ThemeManager.getTheme(context));
        return indicatorView;
    }
}
