/*
 * Supplies one process-wide LocalCache, created lazily on the first synchronized call to
 * getInstance. If the assets config names a class, that class is loaded by reflection and built
 * through its first public constructor, called with no arguments. Otherwise DefaultLocalCache is
 * used. Any failure while loading the config or the class is rethrown as a RuntimeException.
 */
package se.lanteno.dynapp.local;

import android.content.Context;
import android.text.TextUtils;

import se.lanteno.dynapp.AppConfig;

public class LocalCacheFactory {
    
    private static LocalCache instance = null;

    public static synchronized LocalCache getInstance(Context context) {
        if (instance == null) {
            instance = createLocalCache(context);
        }
        return instance;
    }

    private static LocalCache createLocalCache(Context context) {
        try {
            AppConfig config = AppConfig.loadFromAssets(context);
            if (!TextUtils.isEmpty(config.getLocalCache())) {
                return (LocalCache) Class.forName(config.getLocalCache()).getConstructors()[0].newInstance();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return new DefaultLocalCache();
    }

}
