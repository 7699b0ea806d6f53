/*
 * Creates a SwitchCompat, tints it through TintedViewCell with the context's theme, and ties a
 * ToggleBinding for viewId to its attach state.
 */
package se.lanteno.dynapp.cell.dynamic.view;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.binding.ToggleBinding;
import se.lanteno.dynapp.cell.dynamic.AttachStateListener;
import se.lanteno.dynapp.cell.dynamic.CellHost;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;

public class TintedViewFactory implements ViewFactory {
    @Override
    public View createView(CellHost host, Context context, JSONObject view, ViewGroup parent, ViewGroup.LayoutParams params, int viewId) {
        SwitchCompat checkBox = new SwitchCompat(context);

        TintedViewCell styler = new TintedViewCell(context, view);
        // TintedViewCell casts the view to SwitchCompat, so this factory must pass it a switch.
        styler.apply(checkBox, params, ThemeManager.getTheme(context));

        ToggleBinding binding = new ToggleBinding(checkBox, viewId);
        new AttachStateListener(binding).bind(checkBox);

        return checkBox;
    }
}
