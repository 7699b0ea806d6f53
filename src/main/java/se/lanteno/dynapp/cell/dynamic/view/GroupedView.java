/*
 * A radio button that carries a free-form group string. The string is null until setGroup is
 * called.
 */
package se.lanteno.dynapp.cell.dynamic.view;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;

public class GroupedView extends AppCompatRadioButton {

    private String group;

    public GroupedView(Context context) {
        super(context);
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getGroup() {
        return group;
    }
}
