package se.lanteno.dynapp;

/**
 * Contract for a listener that gets called when it's status is changed.
 */
public interface StatusListener {
    /**
     * Receives the new status value and the intent key it relates to.
     */
    public void onStatusChanged(int status, String intentKey);
}
