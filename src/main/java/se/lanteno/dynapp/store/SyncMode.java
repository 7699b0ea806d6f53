/*
 * Sync policies a store can declare. Unknown configured values become ALWAYS.
 */
package se.lanteno.dynapp.store;

public enum SyncMode {
	ALWAYS, LOCALE;
}
