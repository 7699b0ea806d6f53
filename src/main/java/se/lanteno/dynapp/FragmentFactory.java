package se.lanteno.dynapp;

import android.support.v4.app.DialogFragment;

/**
 * Provides an interface to create fragments from an action
 */
public interface FragmentFactory {
    /**
     * Returns the dialog to show for the given action.
     */
    DialogFragment createFragment(Action action);

}
