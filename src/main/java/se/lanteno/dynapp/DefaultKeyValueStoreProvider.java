/*
 * Supplies a PreferencesStore as the key-value store for each requested name.
 */
package se.lanteno.dynapp;

import android.content.Context;

public class DefaultKeyValueStoreProvider implements KeyValueStoreProvider {

	@Override
	public KeyValueStore create(Context context, String name) {
		return new PreferencesStore(context, name);
	}

}
