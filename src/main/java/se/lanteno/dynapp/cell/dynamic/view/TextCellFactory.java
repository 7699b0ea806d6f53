/*
 * Creates the view for a text cell: a ScaleTextView when "zoomenabled" is true, otherwise a plain
 * AppCompatTextView. It then styles the view with a TextCell built from the same properties and
 * the context's theme. The TextCell is created first because its zoom flag decides which view
 * class to build.
 */
package se.lanteno.dynapp.cell.dynamic.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.cell.dynamic.CellHost;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;
import se.lanteno.dynapp.view.ScaleTextView;

public class TextCellFactory implements ViewFactory {
    @Override
    public View createView(CellHost cellHost, Context context, JSONObject properties,
            ViewGroup parent, ViewGroup.LayoutParams params, int index) {
        TextCell textCell = new TextCell(context, properties);
        AppCompatTextView textView;
        if (textCell.isZoomEnabled()) {
            textView = new ScaleTextView(context);
        } else {
            textView = new AppCompatTextView(context);
        }
        // Both view classes are AppCompatTextViews, so TextCell's TextView check in apply passes
        // for either choice.
        textCell.apply(textView, params, ThemeManager.getTheme(context));
        return textView;
    }
}
