/*
 * Binds text attributes to the EditText held inside an EditTextScrollView, so names such as
 * "editable" and "hint" reach the field instead of the wrapper.
 */
package se.lanteno.dynapp.binder.attribute;

import android.view.View;

import org.json.JSONObject;

import se.lanteno.dynapp.cell.dynamic.view.EditTextScrollView;
import se.lanteno.dynapp.content.ContentNode;

public class EditableWrapperBinder extends TextViewBinder {

    @Override
    public String bind(View view, String name, JSONObject node, ContentNode contentNode) {
        // Any other view is rejected with an exception instead of being bound.
        if (!(view instanceof EditTextScrollView)) {
            throw new RuntimeException("Trying to apply " + getClass().getSimpleName() + " to " + view);
        }
        EditTextScrollView editor = (EditTextScrollView) view;
        return super.bind(editor.getEditText(), name, node, contentNode);
    }

}
