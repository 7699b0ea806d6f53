/*
 * Plain three-value enum; its constants carry no data or behavior.
 */
package se.lanteno.dynapp.store;

public enum StoreOrigin {
    DYNAPP,
    USER,
    NONE
}
