package se.lanteno.dynapp;

/**
 * Told when the app's settings ({@link AppConfig}) change, e.g. after an app switch or clearConfig.
 */
public interface ConfigListener {

    void onConfigChanged();
}
