/*
 * Resolves the source to a name, asks the FrameContainer to show subviews for that name with
 * "subviews" appended (e.g. main becomes mainsubviews), and returns the name.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.view.View;

import se.lanteno.dynapp.ViewAction;
import se.lanteno.dynapp.cell.dynamic.layout.FrameContainer;
import se.lanteno.dynapp.content.ContentNode;

public class SubviewsBinder implements ViewBinder {
    @Override
    public String bind(Context context, se.lanteno.dynapp.ViewBinder drawableLoader, View target, ViewAction viewAction, ContentNode content) {
        String source = BindingResolver.resolveString(context, viewAction.getSource(), content);
        FrameContainer fc = (FrameContainer) target;
        fc.showSubviews(source + "subviews");
        return source;
    }
}
