/*
 * Maps an action name in any letter case to LISTEN or STOP. Null or unknown names give UNKNOWN
 * instead of throwing.
 */
package se.lanteno.dynapp.component.proximity;

public enum BeaconAction {
    LISTEN,
    STOP,
    UNKNOWN;

    public static BeaconAction fromString(String string) {
        if (string == null) {
            return UNKNOWN;
        }
        try {
            return valueOf(string.toUpperCase());
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }
}
