/*
 * Pairs the three pieces a container type needs: the cell style read from JSON, the ViewGroup that
 * style applies to, and the provider of child layout parameters for that group.
 */
package se.lanteno.dynapp.cell.dynamic.layout;

import android.content.Context;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.cell.dynamic.CellException;

public interface CellFactory {
    /**
     * Receives the cell built by createCell, so an implementation may require its own cell
     * subtype.
     */
    ViewGroup createGroup(Context context, SubviewsCell cell) throws CellException;
    SubviewsCell createCell(Context context, JSONObject json) throws CellException;
    LayoutParamsProvider createLayoutParamsProvider(Context context, JSONObject json);
}
