/*
 * Adapts an already built view to ViewElement by setting the given layout params on it and adding
 * it to the target group.
 */
package se.lanteno.dynapp.view.layout;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

public class WrappedViewElement implements ViewElement {

    private View v;

    /**
     * Wraps a view in to the view element abstraction.
     */
    public WrappedViewElement(View v) {
        this.v = v;
    }

    @Override
    public void addToGroup(ViewGroup vg, LayoutParams layoutParams) {
        v.setLayoutParams(layoutParams);
        vg.addView(v);
    }

}
