package se.lanteno.dynapp;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps actions too large for an intent in memory. The intent carries the key that register
 * returns, and the started activity takes the action back with removeAction.
 */
public class ActionRegistry {

    private static final Map<String, Action> actions = new HashMap<>();

    /**
     * @return the key to hand over, e.g. as the intent extra "handoverAction"
     */
    public static synchronized String register(Action action) {
        String key = UUID.randomUUID().toString();
        actions.put(key, action);
        return key;
    }

    /**
     * @return the action registered under the key, or null (also for a null key); it is removed
     */
    public static synchronized Action removeAction(String key) {
        return key != null ? actions.remove(key) : null;
    }
}
