/*
 * Lazily creates and keeps one CacheStorage. It is either the class named as the backend cache
 * provider in the assets configuration, or DefaultCacheStore when none is named.
 */
package se.lanteno.dynapp.backend;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Constructor;

import se.lanteno.dynapp.AppConfig;

public class CacheStoreProvider {

    private static CacheStorage instance;

    public static CacheStorage get(Context context) {
        if (instance == null) {
            instance = createStore(context);
        }
        return instance;
    }

    private static CacheStorage createStore(Context context) {
        try {
            AppConfig config = AppConfig.loadFromAssets(context);
            String provider = config.getBackendCacheProvider();
            if (!TextUtils.isEmpty(provider)) {
                // Instantiates the named class through its first public constructor with no
                // arguments. Any failure, including a missing class, is rethrown as
                // RuntimeException.
                Constructor[] constructors = Class.forName(provider).getConstructors();
                return (CacheStorage) constructors[0].newInstance();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return new DefaultCacheStore();
    }
}
