package se.lanteno.dynapp.binder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import se.lanteno.dynapp.ViewAction;
import se.lanteno.dynapp.content.ContentNode;

/**
 * Binds the resolved source of a binding as the text of a TextView and returns it; a source
 * that resolves to null empties the text.
 */
public class TextViewBinder implements ViewBinder {

    @Override
    public String bind(Context context, se.lanteno.dynapp.ViewBinder viewBinder, View target, ViewAction viewAction, ContentNode content) {
        if (!(target instanceof TextView)) {
            throw new RuntimeException("Trying to bind using " + getClass().getSimpleName() + " on " + target);
        }
        String value = BindingResolver.resolveString(context, viewAction.getSource(), content);
        ((TextView) target).setText(value);
        return value;
    }

}
