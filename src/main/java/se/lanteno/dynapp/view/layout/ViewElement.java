package se.lanteno.dynapp.view.layout;

import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

/**
 * An element that can add itself to a view group with the given layout
 * params.
 *
 */
public interface ViewElement {

    /**
     * The implementation applies the given params itself when it adds to the group.
     */
    void addToGroup(ViewGroup vg, LayoutParams layoutParams);

}
