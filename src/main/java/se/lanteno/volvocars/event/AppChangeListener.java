/*
 * Callback that AppStore calls after its set of app names changes.
 */
package se.lanteno.volvocars.event;

public interface AppChangeListener {
    public void onAppsChanged();
}
