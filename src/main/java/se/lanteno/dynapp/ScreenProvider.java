package se.lanteno.dynapp;

import android.support.v4.app.Fragment;

/**
 * Creates the screen for a "view-*" action. The UI builder registers one provider per screen name.
 */
public interface ScreenProvider {

    /**
     * Returns a new fragment showing the screen that the action describes.
     */
    Fragment createFragment(Action action);

    /**
     * Returns where the screen is shown when the action names no affinity.
     */
    ScreenType getScreenType();
}
