/*
 * Exposes a cell's backing View and accepts a ValueListener for value updates.
 */
package se.lanteno.dynapp.cell.dynamic;

import android.view.View;

import se.lanteno.dynapp.binding.ValueListener;

public interface CellView {
    View getView();
    void setValueUpdatedListener(ValueListener listener);
}
