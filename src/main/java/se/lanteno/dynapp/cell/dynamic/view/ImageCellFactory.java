/*
 * Creates an image-cell view. The ImageCell is built first, so its constructor can reject invalid
 * size settings with a CellException before any view exists. It then inflates either the
 * touch-image layout or the plain image layout, depending on the zoom flag, and styles the result
 * with the context's theme.
 */
package se.lanteno.dynapp.cell.dynamic.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.cell.dynamic.CellException;
import se.lanteno.dynapp.cell.dynamic.CellHost;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;

public class ImageCellFactory implements ViewFactory {

    @Override
    public View createView(CellHost cellHost, Context context, JSONObject properties, ViewGroup parent,
            ViewGroup.LayoutParams params, int index) throws CellException {
        ImageCell style = new ImageCell(context, properties);
        View imageView;
        if (style.isZoomEnabled()) {
            // Both layouts are inflated with a null parent, so the root's layout attributes from
            // the layout file are not applied as layout parameters.
            imageView = LayoutInflater.from(context)
                    .inflate(AppResources.LayoutIds.cell_touch_image, null);
        } else {
            imageView = LayoutInflater.from(context)
                    .inflate(AppResources.LayoutIds.cell_image, null);
        }
        style.apply(imageView, params, ThemeManager.getTheme(context));
        return imageView;
    }

}
