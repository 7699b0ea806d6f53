/*
 * Maps an action name in any letter case to START or STOP. Null or unknown names give UNKNOWN
 * instead of throwing, so "stop" yields STOP.
 */
package se.lanteno.dynapp.component.microphone;

public enum MicrophoneAction {
    START,
    STOP,
    UNKNOWN;

    public static MicrophoneAction fromString(String string) {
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
