/*
 * Supplies the single FormFieldFactory that all forms in the process share. It loads it once from
 * the class named in the app config, and otherwise uses DynAppFormFieldProvider.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.util.Log;

import se.lanteno.dynapp.AppConfig;

public class FormFieldFactoryLoader {
    private static final String TAG = FormFieldFactoryLoader.class.getSimpleName();
    /**
     * Static cache, so the first successful lookup holds for the lifetime of the process.
     */
    private static FormFieldFactory factory = null;

    /**
     * The context is used only on the first call; later calls return the cached factory whatever
     * context they pass.
     */
    public static FormFieldFactory getProvider(Context context) {
        if (factory == null) {
            factory = createProvider(context);
        }

        return factory;
    }

    /**
     * Falls back to DynAppFormFieldProvider in three cases: no provider is configured, the named
     * class does not implement FormFieldFactory, or loading, reflection or instantiation throws.
     */
    private static FormFieldFactory createProvider(Context context) {
        try {
            AppConfig config = AppConfig.loadFromAssets(context);
            if (config.getFormFieldProvider() != null) {
                Class c = Class.forName(config.getFormFieldProvider());
                // Reflection needs a public no-argument constructor on the configured class.
                Object o = c.newInstance();
                if (o instanceof FormFieldFactory) {
                    return (FormFieldFactory)o;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not create FormFieldProvider", e);
        }

        return new DynAppFormFieldProvider();
    }
}
