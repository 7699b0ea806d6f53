/*
 * Abstracts how a DynappDataStore is built from a Context.
 */
package se.lanteno.dynapp.factory;

import android.content.Context;

import se.lanteno.dynapp.DynappDataStore;

public interface ContextFactory {

    DynappDataStore create(Context source);
}
