package se.lanteno.dynapp;

import org.json.JSONObject;

/**
 * Contract for objects that must receive a named configuration.
 */
public interface ConfigurationReceiver {

    /**
     * Receives the configuration as a JSONObject.
     */
    void setConfiguration(JSONObject configuration);
}
