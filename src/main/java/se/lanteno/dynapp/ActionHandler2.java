package se.lanteno.dynapp;

import android.content.Context;

import java.util.Set;

/**
 * Performs actions by name. Each handler in action/ serves the names it lists, and
 * DynappActionHandler is the registry that routes an action to the handler of its name.
 */
public interface ActionHandler2 {

    /**
     * Returns the action names this handler serves.
     */
    Set<String> getActions();

    /**
     * Returns true if an action of this name can be performed here (on this device).
     */
    boolean canHandleKey(Context context, String key);

    /**
     * Performs the action and returns true if it was handled.
     */
    boolean canHandle(Context context, Action action);
}
