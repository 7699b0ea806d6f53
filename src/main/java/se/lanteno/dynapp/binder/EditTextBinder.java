/*
 * Applies the inherited text binding to the EditText wrapped inside an EditTextScrollView, so the
 * scroll container itself never receives the text. Any other target throws a RuntimeException
 * before binding starts.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.view.View;

import se.lanteno.dynapp.ViewAction;
import se.lanteno.dynapp.cell.dynamic.view.EditTextScrollView;
import se.lanteno.dynapp.content.ContentNode;

public class EditTextBinder extends TextViewBinder {

    @Override
    public String bind(Context context, se.lanteno.dynapp.ViewBinder drawableLoader, View target, ViewAction viewAction, ContentNode content) {
        if (target instanceof EditTextScrollView) {
            target = ((EditTextScrollView) target).getEditText();
        } else {
            throw new RuntimeException("Trying to apply " + getClass().getSimpleName() + " to " + target);
        }
        return super.bind(context, drawableLoader, target, viewAction, content);
    }

}
