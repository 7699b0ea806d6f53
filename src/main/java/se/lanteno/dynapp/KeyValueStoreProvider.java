/*
 * Creates a KeyValueStore for a context and file name.
 */
package se.lanteno.dynapp;

import android.content.Context;

public interface KeyValueStoreProvider {
	KeyValueStore create(Context context, String fileName);
}
