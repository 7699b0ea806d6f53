/*
 * Builds LinearLayout cells. CellBuilder.build creates a LinearCell style and a plain
 * LinearLayout, applies the style (which sets the orientation), and then adds the children. Each
 * child gets LinearLayout parameters with margins, gravity and an optional weight.
 */
package se.lanteno.dynapp.cell.dynamic.layout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.json.JSONObject;

import se.lanteno.dynapp.cell.dynamic.CellException;
import se.lanteno.dynapp.cell.dynamic.CellHost;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;

public class LinearCellFactory implements CellFactory, ViewFactory {
    @Override
    public SubviewsCell createCell(Context context, JSONObject json) {
        return createLinearCell(context, json);
    }

    @Override
    public View createView(CellHost cellHost, Context context, JSONObject json, ViewGroup container, ViewGroup.LayoutParams defaultParams, int maxAvgPriceStringWidth) throws CellException {
        // Passes this factory, so the children get parameters from LinearLayoutParamsProvider.
        return CellBuilder.build(cellHost, this, context, json, defaultParams, maxAvgPriceStringWidth);
    }

    @Override
    public ViewGroup createGroup(Context context, SubviewsCell cell) {
        // The cell is not needed here, because LinearCell.apply sets the orientation afterwards.
        return new LinearLayout(context);
    }

    /**
     * Adds the "weight" attribute to the shared gravity and margins.
     */
    private static class LinearLayoutParamsProvider extends LayoutAttributes {
        private final int weight;

        LinearLayoutParamsProvider(Context context, JSONObject attributes) {
            super(context, attributes);

            // Read as an int with a default of 0; a fractional number is cut to its integer part.
            weight = attributes.optInt("weight", 0);
        }

        @Override
        public ViewGroup.MarginLayoutParams createLayoutParams(Context context) {
            return createLinearLayoutParams(context);
        }

        public LinearLayout.LayoutParams createLinearLayoutParams(Context context) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);

            applyMargins(params);
            // Gravity is set per child; an absent "position" gives TOP|LEFT.
            params.gravity = getGravity();
            params.weight = weight;

            return params;
        }
    }

    public LinearCell createLinearCell(Context context, JSONObject attributes) {
        return new LinearCell(context, attributes);
    }

    @Override
    public LayoutParamsProvider createLayoutParamsProvider(Context context, JSONObject json) {
        return new LinearLayoutParamsProvider(context, json);
    }
}
