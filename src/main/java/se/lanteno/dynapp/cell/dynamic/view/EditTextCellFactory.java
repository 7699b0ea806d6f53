/*
 * Creates an EditTextScrollView for a text-input cell. It clears the inner EditText's background
 * and styles the view through EditTextCell, which wraps a TextCell built from the same properties.
 * It then binds the inner EditText to the cell index with an EditTextBinding, whose attach
 * listener is bound to the outer scroll view rather than the EditText.
 */
package se.lanteno.dynapp.cell.dynamic.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.cell.dynamic.AttachStateListener;
import se.lanteno.dynapp.cell.dynamic.CellHost;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;
import se.lanteno.dynapp.binding.EditTextBinding;

public class EditTextCellFactory implements ViewFactory {
    @Override
    public View createView(CellHost cellHost, Context context, JSONObject properties,
            ViewGroup parent, ViewGroup.LayoutParams params, int index) {
        EditTextScrollView editTextView = new EditTextScrollView(context);
        ViewUtils.setBackgroundCompat(editTextView.getEditText(), null);
        EditTextCell styler = new EditTextCell(context, properties, new TextCell(context, properties));
        styler.apply(editTextView, params, ThemeManager.getTheme(context));
        // The view's tag is cast to String. A null tag passes through, but any non-String tag
        // throws ClassCastException.
        EditTextBinding binding = new EditTextBinding(editTextView.getEditText(), index, (String) editTextView.getTag());
        new AttachStateListener(binding).bind(editTextView);
        return editTextView;
    }

}
