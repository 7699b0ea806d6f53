/*
 * Returns one PersistenceHandler per process, created on the first call and reused after that.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.util.Log;

public class PersistenceHandlerFactory {
    private static final String TAG = PersistenceHandlerFactory.class.getSimpleName();

    private static PersistenceHandler handler = null;

    public static PersistenceHandler getHandler(Context context) {
        if (handler == null) {
            handler = createHandler(context);
        }
        return handler;
    }

    private static PersistenceHandler createHandler(Context context) {
        try {
            AppConfig conf = AppConfig.getInstance(context);
            if (conf.getPersistEncrypted() != null && conf.getPersistEncrypted().length() > 0) {
                // AppConfig may name a handler class, which is loaded by reflection and needs a
                // public no-argument constructor. A class that cannot be loaded or built, or that
                // does not implement PersistenceHandler, falls through to DynappPersistEncrypt.
                Class<?> encryptCls = Class.forName(conf.getPersistEncrypted());
                Object encryptObject = encryptCls.newInstance();
                if (encryptObject instanceof PersistenceHandler) {
                    return (PersistenceHandler) encryptObject;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not create persistence handler", e);
        }
        return new DynappPersistEncrypt();
    }
}
