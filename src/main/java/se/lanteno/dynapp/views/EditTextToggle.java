/*
 * Toggles an EditText between editable and read-only, keeping its input type in a view tag while
 * disabled so that enabling it again restores that type.
 */
package se.lanteno.dynapp.views;

import android.text.InputType;
import android.widget.EditText;

import se.lanteno.dynapp.AppResources;

public class EditTextToggle {

    public static void toggleInputType(EditText editText, boolean enabled) {
        // Focusability serves as the current state; returning early stops a second disable from
        // saving TYPE_NULL over the stored type.
        if (editText.isFocusable() == enabled) {
            return;
        }

        if (enabled) {
            Integer inputType = (Integer) editText.getTag(AppResources.id.inputtype);
            if (inputType != null) {
                editText.setInputType(inputType);
            } else {
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
            }
            editText.setFocusableInTouchMode(true);
        } else {
            // Remember the input type so it can be restored when enabled again.
            editText.setTag(AppResources.id.inputtype,
                    editText.getInputType());
            editText.setInputType(InputType.TYPE_NULL);
            editText.setFocusable(false);
        }
    }

}
