/*
 * Builds a View from a JSON description for a parent, using the given layout params and id, and
 * throws CellException on failure.
 */
package se.lanteno.dynapp.cell.dynamic;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

public interface ViewFactory {
    View createView(CellHost cellHost, Context context, JSONObject jsonObject, ViewGroup parent, ViewGroup.LayoutParams layoutParams, int id) throws CellException;
}
