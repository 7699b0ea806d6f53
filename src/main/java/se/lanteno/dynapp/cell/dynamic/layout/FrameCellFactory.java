/*
 * Builds a FrameContainer from JSON. The container has one layer for "subviews" plus one layer for
 * each other key ending in "subviews". createView fills every layer through
 * CellBuilder.addSubviews, with this factory supplying FrameLayout parameters. It adds a progress
 * bar when the loading layer has no children. The cell and the container come from the same
 * MultiSubviewCell, so each array key has a matching layer.
 */
package se.lanteno.dynapp.cell.dynamic.layout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.cell.dynamic.CellException;
import se.lanteno.dynapp.cell.dynamic.CellHost;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;

public class FrameCellFactory implements CellFactory, ViewFactory {
    /**
     * Turns the shared gravity and margin attributes into FrameLayout parameters.
     */
    private static class FrameLayoutParamsProvider extends LayoutAttributes {
        FrameLayoutParamsProvider(Context context, JSONObject attributes) {
            super(context, attributes);
        }

        @Override
        public ViewGroup.MarginLayoutParams createLayoutParams(Context context) {
            return createFrameLayoutParams(context);
        }

        public FrameLayout.LayoutParams createFrameLayoutParams(Context context) {
            // Gravity comes from the entry's "position" attribute, with TOP|LEFT when it is empty.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0, getGravity());

            applyMargins(params);

            return params;
        }
    }

    @Override
    public ViewGroup createGroup(Context context, SubviewsCell cell) {
        // Throws unless the cell is a MultiSubviewCell, which createCell always returns, so these
        // two are meant to be used together.
        return createContainer(context, cell);
    }

    @Override
    public SubviewsCell createCell(Context context, JSONObject json) {
        return createMultiSubviewCell(context, json);
    }

    @Override
    public View createView(CellHost cellHost, Context context, JSONObject json, ViewGroup container, ViewGroup.LayoutParams defaultParams, int maxAvgPriceStringWidth) throws CellException {
        // Does not use CellBuilder.build, because the children are spread over several layers
        // instead of one group.
        MultiSubviewCell cell = createMultiSubviewCell(context, json);
        FrameContainer frame = createContainer(context, cell);
        cell.apply(frame, defaultParams, ThemeManager.getTheme(context));

        // Add main subviews
        CellBuilder.addSubviews(cellHost, this, cell.getSubviews(), frame.getSubviewsContainer(), maxAvgPriceStringWidth);

        // Add other subviews
        for (String key : cell.getSubviewNames()) {
            // Names include "loadingsubviews", which MultiSubviewCell adds, so the loading layer
            // is filled here too, even if its array is empty.
            final JSONArray array = cell.getSubviewArray(key);
            if (array != null) {
                // FrameContainer created one layer per name of the same cell, so this lookup finds
                // a layer.
                final FrameLayout layer = frame.getContainer(key);
                CellBuilder.addSubviews(cellHost, this, array, layer, maxAvgPriceStringWidth);
            }
        }

        // If we have no loading subviews we show a progress bar
        if (frame.getLoadingSubviewsContainer().getChildCount() == 0) {
            // The cell's theme object is passed as the config, so its optional "color" key picks
            // the progress bar tint.
            frame.showLoading(ThemeManager.getTheme(context), cell.getTheme());
        }

        return frame;
    }

    /**
     * Public so callers can build a container from a cell they already have; any other cell type
     * gets a RuntimeException.
     */
    public FrameContainer createContainer(Context context, SubviewsCell cell) {
        if (!(cell instanceof MultiSubviewCell)) {
            throw new RuntimeException("Trying to create a "
                    + FrameContainer.class.getSimpleName()
                    + " with invalid attributes: "
                    + cell.getClass().getSimpleName());
        }
        return new FrameContainer(context, (MultiSubviewCell) cell);
    }

    public MultiSubviewCell createMultiSubviewCell(Context context, JSONObject json) {
        return new MultiSubviewCell(context, json);
    }

    @Override
    public LayoutParamsProvider createLayoutParamsProvider(Context context, JSONObject json) {
        // Child params are built from the merged entry JSON produced by CellBuilder.createParams.
        return new FrameLayoutParamsProvider(context, json);
    }
}
