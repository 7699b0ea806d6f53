package se.lanteno.dynapp;

/**
 * Where a screen is shown: the part of the layout (master, detail), the whole screen, a dialog,
 * inside another screen, or the drawer. Actions read it from the JSON "affinity" by name and write
 * it back by name.
 */
public enum ScreenType {
    UNKNOWN,
    DEFAULT,
    MASTER,
    DETAIL,
    FULLSCREEN,
    DIALOG,
    CONTAINED,
    DRAWER
}
