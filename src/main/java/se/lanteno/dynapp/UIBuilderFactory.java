/*
 * Lazily creates one shared ActionHandler by reflection from the class named in the app config's
 * UI builder setting. It falls back to DynappUIBuilder when that name is empty, the class cannot
 * be loaded or instantiated, or it does not implement ActionHandler.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.util.Log;

public class UIBuilderFactory {

    private static final String TAG = UIBuilderFactory.class.getSimpleName();
    private static ActionHandler handler = null;

    /**
     * Not synchronized; the first result, including the fallback, is kept for the life of the
     * process.
     */
    public static ActionHandler getActionHandler(Context context) {
        if (handler == null) {
            handler = createActionHandler(context);
        }
        return handler;
    }

    private static ActionHandler createActionHandler(Context context) {
        try {
            AppConfig config = AppConfig.getInstance(context);

            if (config.getUiBuilder() != null && config.getUiBuilder().length() > 0) {
                Class<?> clazz = Class.forName(config.getUiBuilder());

                Object handler = clazz.newInstance();

                if ((handler instanceof ActionHandler)) {
                    return (ActionHandler) handler;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not create action handler", e);
        }
        return new DynappUIBuilder();
    }
}
