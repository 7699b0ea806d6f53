/*
 * Supplies the single key env_device_time, whose value is the device clock in milliseconds since
 * the epoch as a decimal string, read anew on each call; any other key gives null.
 */
package se.lanteno.dynapp.environment;

import java.util.Set;

import se.lanteno.dynapp.helpers.SetUtils;

public class DeviceTimeEnvironmentProvider implements EnvironmentProvider {

    private final Set<String> keys = SetUtils.setOf(new String[]{"env_device_time"});

    @Override
    public String getValue(String key) {

        long now = System.currentTimeMillis();

        return "env_device_time".equals(key)
                ? String.valueOf(now)
                : null;
    }

    @Override
    public Set<String> getKeys() {
        return keys;
    }
}
