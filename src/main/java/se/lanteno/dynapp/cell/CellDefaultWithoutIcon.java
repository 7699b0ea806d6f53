/*
 * A TitledCell variant that differs from the default cell only in the layout resource it returns,
 * one without an icon view; the constructors add no setup of their own.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;

import se.lanteno.dynapp.AppResources;

/**
 * CellDefaultWithoutIcon shows the default cell layout without an icon.
 * 
 */
public class CellDefaultWithoutIcon extends TitledCell {

    public CellDefaultWithoutIcon(Context context) {
        super(context);
    }

    public CellDefaultWithoutIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CellDefaultWithoutIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int getLayout() {
        // This layout id is the only thing that separates this cell from CellDefault.
        return AppResources.LayoutIds.celldefaultwithouticon_layout;
    }
}
