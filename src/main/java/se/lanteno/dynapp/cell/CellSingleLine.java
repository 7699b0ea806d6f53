/*
 * A TitledCell whose only own behaviour is returning the single-line layout resource; the
 * constructors just forward to TitledCell.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;

import se.lanteno.dynapp.AppResources;

/**
 * CellSingleLine is a View showing a single line of text.
 * 
 */
public class CellSingleLine extends TitledCell {
    public CellSingleLine(Context context) {
        super(context);
    }

    public CellSingleLine(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CellSingleLine(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int getLayout() {
        // Returning a different id here is how each TitledCell subtype picks its layout.
        return AppResources.LayoutIds.cellsingle_line_layout;
    }
}
