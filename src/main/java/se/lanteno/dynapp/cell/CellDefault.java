/*
 * A table cell whose only own behaviour is to name the default cell layout for its TitledCell
 * base; all three constructors pass straight to TitledCell.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;

import se.lanteno.dynapp.AppResources;

/**
 * CellDefault shows the default cell layout.
 * 
 */
public class CellDefault extends TitledCell {

    public CellDefault(Context context) {
        super(context);
    }

    public CellDefault(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CellDefault(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int getLayout() {
        // The base class asks for this resource id, so changing it swaps the whole cell layout.
        return AppResources.LayoutIds.celldefault_layout;
    }

}
