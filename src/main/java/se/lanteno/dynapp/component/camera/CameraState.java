package se.lanteno.dynapp.component.camera;

public enum CameraState {
    START,
    UNKNOWN;

    /**
     * Parses the state from the given request action.
     *
     * @param action The action.
     * @return The state.
     */
    public static CameraState parse(String action) {
        if (action == null) {
            return UNKNOWN;
        }
        // Matching ignores case, so "start" yields START. Anything else, including null, yields
        // UNKNOWN.
        try {
            return CameraState.valueOf(action.toUpperCase());
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }
}
