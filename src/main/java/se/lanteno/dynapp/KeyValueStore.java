/*
 * String key-value storage with defaults, transaction brackets, commit and clear.
 */
package se.lanteno.dynapp;

public interface KeyValueStore {
	String getString(String key, String defaultValue);
	void putString(String key, String value);
	void commit();
	void beginTransaction();
	void endTransaction();
	void clear();
}
