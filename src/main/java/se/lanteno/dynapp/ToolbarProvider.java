package se.lanteno.dynapp;

import android.support.v7.widget.Toolbar;

/**
 * An interface that allows activities access a toolbar.
 */
public interface ToolbarProvider {

    /**
     * Retrieve a reference to the toolbar.
     * @return the current toolbar from the provider.
     */
    Toolbar getToolbar();

    /**
     * Asks the provider to update its toolbar; implementations decide what that involves.
     */
    void refreshToolbar();
}
