/*
 * Callback telling an adapter that the collection's items or cells changed.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

public interface DataChangeListener {
    void onDataChanged();
}
