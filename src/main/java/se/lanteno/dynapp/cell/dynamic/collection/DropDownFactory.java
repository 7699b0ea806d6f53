/*
 * Builds a dropdown cell as a DetachAwareSpinner styled by the base GridLayout style. The spinner
 * gets a SpinnerBinding for the cell position through an AttachStateListener, so the binding is
 * tied to the spinner's attach state.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.binding.SpinnerBinding;
import se.lanteno.dynapp.cell.dynamic.AttachStateListener;
import se.lanteno.dynapp.cell.dynamic.CellHost;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;

public class DropDownFactory implements ViewFactory {

    @Override
    public View createView(CellHost host, Context context, JSONObject styleConfig, ViewGroup parent, ViewGroup.LayoutParams params, int position) {
        DetachAwareSpinner dropDown = new DetachAwareSpinner(context);

        // Create and apply layout
        GridLayout layout = new GridLayout(context, styleConfig);
        layout.apply(dropDown, params, ThemeManager.getTheme(context));

        new AttachStateListener(new SpinnerBinding(dropDown, position)).bind(dropDown);

        return dropDown;
    }
}
