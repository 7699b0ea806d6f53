/*
 * Supplies env_locale_language and env_locale_country from the LocalizationManager locale, looked
 * up on every call, so a Swedish-Sweden locale gives "sv" and "SE"; other keys give null.
 */
package se.lanteno.dynapp.environment;

import java.util.Locale;
import java.util.Set;

import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.helpers.SetUtils;

public class LocaleEnvironmentProvider implements EnvironmentProvider {

    private final Set<String> keys = SetUtils.setOf(new String[]{"env_locale_language", "env_locale_country"});

    @Override
    public String getValue(String key) {

        Locale locale = LocalizationManager.getInstance().getLocale();

        return "env_locale_language".equals(key)
                ? locale.getLanguage()
                : "env_locale_country".equals(key)
                        ? locale.getCountry()
                        : null;
    }

    @Override
    public Set<String> getKeys() {
        return keys;
    }
}
