/*
 * Builds a non-focusable AppCompat checkbox for a cell and styles it with CheckBoxCell and the
 * context's current theme. A SwitchBinding tied to the cell index is then attached to the checkbox
 * through AttachStateListener.
 */
package se.lanteno.dynapp.cell.dynamic.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.cell.dynamic.AttachStateListener;
import se.lanteno.dynapp.cell.dynamic.CellHost;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;
import se.lanteno.dynapp.binding.SwitchBinding;

public class CheckBoxCellFactory implements ViewFactory {

    @Override
    public View createView(CellHost cellHost, Context context, JSONObject properties, ViewGroup parent,
            ViewGroup.LayoutParams params, int index) {
        android.support.v7.widget.AppCompatCheckBox checkbox = new android.support.v7.widget.AppCompatCheckBox(context);
        checkbox.setFocusable(false);
        CheckBoxCell style = new CheckBoxCell(context, properties);
        ThemeResources resources = ThemeManager.getTheme(context);
        style.apply(checkbox, params, resources);
        SwitchBinding binding = new SwitchBinding(checkbox, index);
        // The factory keeps neither the binding nor the listener. The returned checkbox is the
        // only handle the caller gets.
        new AttachStateListener(binding).bind(checkbox);
        return checkbox;
    }
}
