package se.lanteno.dynapp.cell.dynamic;

import android.content.Context;

import java.util.List;

import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.ThemeUpdateListener;

/**
 * Watches the cell layouts a screen uses and tells the screen when a sync changes one of them.
 * Each instance is its own sync group: the keys it is given join the group, and the group's
 * receiver lives from initialize to release.
 */
public class DynamicCell implements ThemeUpdateListener {

    private static int groups;

    private final Context context;
    private final CellListener listener;
    private final String group;

    public DynamicCell(Context context, CellListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        synchronized (DynamicCell.class) {
            group = "dynamic-cell-" + (++groups);
        }
        // The host exists first, so its receiver drops the changed layout before this one fires.
        DynamicCells.getCellHost(context);
    }

    public void initialize() {
        DynappDataStore.syncItem(context, this, group);
    }

    public void release() {
        DynappDataStore.syncKey(context, group);
    }

    /**
     * Adds a cell key to the watched layouts.
     */
    public void registerCellType(String key) {
        if (key != null && key.length() > 0) {
            DynappDataStore.syncKeyValue(context, group, key);
        }
    }

    public void setCells(List<String> keys) {
        for (String key : keys) {
            registerCellType(key);
        }
    }

    @Override
    public void onThemeUpdated(String group) {
        listener.onCellChanged();
    }

    /**
     * Told when a watched cell layout changed, so the screen builds its cells again.
     */
    public interface CellListener {
        void onCellChanged();
    }
}
