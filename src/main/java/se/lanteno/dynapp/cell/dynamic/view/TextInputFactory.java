/*
 * Creates an AppCompatEditText with its background cleared, styles it through TextInputCell, and
 * ties an EditTextBinding for viewId to its attach state.
 */
package se.lanteno.dynapp.cell.dynamic.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.binding.EditTextBinding;
import se.lanteno.dynapp.cell.dynamic.AttachStateListener;
import se.lanteno.dynapp.cell.dynamic.CellHost;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;

public class TextInputFactory implements ViewFactory {
    @Override
    public View createView(CellHost host, Context context, JSONObject view, ViewGroup parent, ViewGroup.LayoutParams params, int viewId) {
        AppCompatEditText textView = new AppCompatEditText(context);
        ViewUtils.setBackgroundCompat(textView, null);
        // TextInputCell checks that it receives an EditText, which this AppCompatEditText is.
        new TextInputCell(context, view).apply(textView, params, ThemeManager.getTheme(context));
        new AttachStateListener(new EditTextBinding(textView, viewId, null)).bind(textView);
        return textView;
    }
}
