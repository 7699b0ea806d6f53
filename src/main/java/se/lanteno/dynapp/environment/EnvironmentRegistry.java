/*
 * Routes environment lookups to registered providers by key, and is itself a provider, so callers
 * can query one object. The providers map ties each key to the provider that declared it, and
 * getValue returns null for a key that no provider registered.
 */
package se.lanteno.dynapp.environment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EnvironmentRegistry implements EnvironmentProvider {

    private static EnvironmentRegistry instance;

    private final Map<String, EnvironmentProvider> providers;

    private EnvironmentRegistry() {
        providers = new HashMap<>();
    }

    public static EnvironmentRegistry getInstance() {
        if(instance == null) {
            synchronized (EnvironmentRegistry.class) {
                if (instance == null) {
                    instance = new EnvironmentRegistry();
                }
            }
        }
        return instance;
    }

    /**
     * Keys are read once at registration; if two providers declare the same key, the later one
     * wins.
     */
    public void register(EnvironmentProvider provider) {
        for(String key : provider.getKeys()) {
            providers.put(key, provider);
        }
    }

    @Override
    public String getValue(String key) {
        EnvironmentProvider provider = providers.get(key);
        return provider != null ? provider.getValue(key) : null;
    }

    @Override
    public Set<String> getKeys() {
        Set<String> keys = new HashSet<>();
        for(EnvironmentProvider provider : providers.values()) {
            keys.addAll(provider.getKeys());
        }
        return keys;
    }
}
