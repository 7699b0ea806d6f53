/*
 * Creates a SliderView, styles it with SliderCell using the context's theme, and ties a
 * ValueBinding for viewId to the slider's attach state.
 */
package se.lanteno.dynapp.cell.dynamic.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.binding.ValueBinding;
import se.lanteno.dynapp.cell.dynamic.AttachStateListener;
import se.lanteno.dynapp.cell.dynamic.CellHost;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;

public class SliderFactory implements ViewFactory {
    @Override
    public View createView(CellHost host, Context context, JSONObject view, ViewGroup parent, ViewGroup.LayoutParams params, int viewId) {
        SliderView slider = new SliderView(context);
        new SliderCell(context, view).apply(slider, params, ThemeManager.getTheme(context));
        new AttachStateListener(new ValueBinding(slider, viewId)).bind(slider);
        return slider;
    }
}
