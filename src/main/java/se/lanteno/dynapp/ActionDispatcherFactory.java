package se.lanteno.dynapp;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

/**
 * Gives the one action registry of the app: the class that the app config names (it must
 * implement ActionHandler2 and have a public constructor taking a Context), else
 * DynappActionHandler.
 */
public class ActionDispatcherFactory {

    private static final String TAG = ActionDispatcherFactory.class.getSimpleName();
    private static ActionHandler2 handler = null;

    /**
     * The registry is made on the first call, with the application context, and kept for the life
     * of the process.
     */
    public static synchronized ActionHandler2 getActionHandler(Context context) {
        if (handler == null) {
            handler = createActionHandler(context.getApplicationContext());
        }
        return handler;
    }

    private static ActionHandler2 createActionHandler(Context context) {
        try {
            String className = AppConfig.getInstance(context).getActionHandler();
            if (!TextUtils.isEmpty(className)) {
                Object registry = Class.forName(className).getConstructor(Context.class).newInstance(context);
                if (registry instanceof ActionHandler2) {
                    return (ActionHandler2) registry;
                }
                Log.e(TAG, className + " is not an action handler");
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not create action handler", e);
        }
        return new DynappActionHandler(context);
    }
}
