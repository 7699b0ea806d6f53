/*
 * Contract for a named component that acts on a dispatched action and reports whether it handled
 * it.
 */
package se.lanteno.dynapp.component;

import android.content.Context;

import se.lanteno.dynapp.Action;

public interface Component {

    boolean handle(Context context, Action action);

}
