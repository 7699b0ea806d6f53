/*
 * Callback that receives a new width and height as doubles.
 */
package se.lanteno.dynapp.cell.dynamic;

public interface DimensionListener {
    void onSizeChanged(double width, double height);
}
