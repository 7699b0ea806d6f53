package se.lanteno.dynapp.component.camera;

public enum MediaType {
    IMAGE,
    VIDEO,
    BARCODE;

    /**
     * Parses the media type from the given type.
     *
     * @param type The type.
     * @return The media type.
     */
    public static MediaType parse(String type) {
        if (type == null) {
            return IMAGE;
        }
        // Matching ignores case. A missing or unknown type falls back to IMAGE, so a bad type
        // still takes a photo.
        try {
            return MediaType.valueOf(type.toUpperCase());
        } catch (IllegalArgumentException e) {
            return IMAGE;
        }
    }
}
