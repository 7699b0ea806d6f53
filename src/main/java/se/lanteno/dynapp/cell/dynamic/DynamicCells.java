/*
 * Lazily creates and caches the single CellHost of the process, choosing its class from the app
 * settings on the first call only. Later calls return the same host, whatever context they pass.
 */
package se.lanteno.dynapp.cell.dynamic;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.MapsCellBuilder;

/**
 * Holds the app's one cell host. It is a MapsCellBuilder when the settings' "uibuilder" is the
 * maps UI builder, else a DynappCellBuilder.
 */
public class DynamicCells {
    private static final String TAG = DynamicCells.class.getSimpleName();
    private static final String MAPS_UI_BUILDER = "se.lanteno.dynapp.MapsUIBuilder";

    private static CellHost host;

    public static synchronized CellHost getCellHost(Context context) {
        if (host == null) {
            // The application context is kept, so the long-lived host does not hold on to an
            // activity.
            Context appContext = context.getApplicationContext();
            String uiBuilder = null;
            try {
                uiBuilder = AppConfig.getInstance(appContext).getUiBuilder();
            } catch (IOException e) {
                // Unreadable settings leave uiBuilder null, which falls back to DynappCellBuilder.
                Log.e(TAG, "Could not read settings", e);
            }
            if (MAPS_UI_BUILDER.equals(uiBuilder)) {
                host = new MapsCellBuilder(appContext);
            } else {
                host = new DynappCellBuilder(appContext);
            }
        }
        return host;
    }
}
