/*
 * Contract for named values: getKeys lists the keys getValue answers.
 */
package se.lanteno.dynapp.environment;

import java.util.Set;

public interface EnvironmentProvider {

    String getValue(String key);

    Set<String> getKeys();

}
