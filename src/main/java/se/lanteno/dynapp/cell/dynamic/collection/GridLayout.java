/*
 * Applies only the shared DynamicViewStyle behaviour to a view, adding no settings of its own.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;

import org.json.JSONObject;

import se.lanteno.dynapp.cell.dynamic.DynamicViewStyle;

public class GridLayout extends DynamicViewStyle {

    public GridLayout(Context context, JSONObject config) {
        super(context, config);
    }
}
