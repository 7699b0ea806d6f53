/*
 * Holds one process-wide ComponentManager, created on first request. The class comes from the app
 * configuration's component provider name when that is set; otherwise the base manager is used.
 */
package se.lanteno.dynapp.component;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Constructor;

import se.lanteno.dynapp.AppConfig;

public class ComponentManagerProvider {

    private static ComponentManager instance = null;

    public static ComponentManager get(Context context) {
        if (instance == null) {
            instance = createManager(context);
        }
        return instance;
    }

    private static ComponentManager createManager(Context context) {
        try {
            AppConfig appConfig = AppConfig.getInstance(context);
            String componentProvider = appConfig.getComponentProvider();
            if (!TextUtils.isEmpty(componentProvider)) {
                Class<?> providerClass = Class.forName(componentProvider);
                // The first public constructor is invoked with no arguments, so the configured
                // class must be a ComponentManager with a public constructor that takes none.
                Constructor<?> constructor = providerClass.getConstructors()[0];
                Object manager = constructor.newInstance();
                return (ComponentManager) manager;
            }
        } catch (Exception e) {
            // Any failure here, such as an unknown class name or a wrong type, surfaces as an
            // unchecked exception rather than falling back to the base manager.
            throw new RuntimeException(e);
        }
        
        return new ComponentManager();
    }
}
