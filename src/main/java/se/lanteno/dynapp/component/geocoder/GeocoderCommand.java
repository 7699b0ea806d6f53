/*
 * Maps the last path segment of a geocoder URI to a command, ignoring case, and falls back to
 * UNKNOWN for null or unrecognised text.
 */
package se.lanteno.dynapp.component.geocoder;

public enum GeocoderCommand {
    LOOKUP,
    UNKNOWN;

    public static GeocoderCommand fromString(String part) {
        if (part == null)
            return UNKNOWN;

        GeocoderCommand command;
        try {
            command = GeocoderCommand.valueOf(part.toUpperCase());
        }
        catch (IllegalArgumentException e) {
            command = UNKNOWN;
        }
        return command;
    }
}
