package se.lanteno.dynapp.cell.dynamic;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

/**
 * Builds cells from signed JSON layout data items, and each layout object by its "type".
 */
public interface CellHost {

    /**
     * True when a layout data item for the key is in the local store.
     */
    boolean hasCell(String key);

    View createCell(Context context, String key, ViewGroup parent) throws CellException, DynamicException;

    /**
     * The index is handed to the factories; bindings use it as their event index.
     */
    View createCell(Context context, String key, ViewGroup parent, int index) throws CellException, DynamicException;

    View createView(Context context, JSONObject json, ViewGroup parent, ViewGroup.LayoutParams params, int index) throws CellException;
}
