package se.lanteno.dynapp;

/**
 * String store with explicit open, flush, close and clear steps.
 */
public interface KeyValueStore {
	String get(String key, String defaultValue);
	void put(String key, String value);
	void flush();
	void open();
	void close();
	void clear();
}
