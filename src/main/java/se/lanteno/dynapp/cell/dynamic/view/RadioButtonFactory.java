/*
 * Creates a grouped radio button, styles it, binds its checked state to viewId and can start it
 * checked.
 */
package se.lanteno.dynapp.cell.dynamic.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.binding.CheckBoxGroupBinding;
import se.lanteno.dynapp.cell.dynamic.AttachStateListener;
import se.lanteno.dynapp.cell.dynamic.CellHost;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;

/**
 * Factory for RadioButtons.
 * 
 */
public class RadioButtonFactory implements ViewFactory {
    @Override
    public View createView(CellHost host, Context context, JSONObject view, ViewGroup parent, ViewGroup.LayoutParams params, int viewId) {
        GroupedView radioButton = new GroupedView(context);
        RadioButtonCell styler = new RadioButtonCell(context, view);
        styler.apply(radioButton, params, ThemeManager.getTheme(context));
        // Specs without a group key all share the group named default.
        radioButton.setGroup(view.optString("group", "default"));

        CheckBoxGroupBinding binding = new CheckBoxGroupBinding(radioButton, viewId);
        // The binding is started right away and also tied to the view's attach state.
        binding.start();
        new AttachStateListener(binding).bind(radioButton);

        // When default is true, the button is checked by toggling it from its initial state, after
        // styling, grouping and binding are set up.
        if (view.optBoolean("default", false)) {
            radioButton.toggle();
        }

        return radioButton;
    }
}
