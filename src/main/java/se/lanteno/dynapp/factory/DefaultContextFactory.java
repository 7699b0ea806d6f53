/*
 * Default ContextFactory that builds a new DynappDataStore from the given Context on every call.
 */
package se.lanteno.dynapp.factory;

import android.content.Context;

import se.lanteno.dynapp.DynappDataStore;

public class DefaultContextFactory implements ContextFactory {

    @Override
    public DynappDataStore create(Context source) {
        return new DynappDataStore(source);
    }
}
