/*
 * Maps the last path segment of a location URI to START or STOP, ignoring case, and returns
 * UNKNOWN for null or unrecognised text.
 */
package se.lanteno.dynapp.component.location;

public enum LocationCommand {
    START,
    STOP,
    UNKNOWN;

    public static LocationCommand fromString(String part) {
        if (part == null)
            return UNKNOWN;

        LocationCommand command;
        try {
            command = LocationCommand.valueOf(part.toUpperCase());
        }
        catch (IllegalArgumentException e) {
            command = UNKNOWN;
        }
        return command;
    }
}
