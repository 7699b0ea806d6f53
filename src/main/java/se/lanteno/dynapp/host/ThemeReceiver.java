/*
 * Sends theme-change notifications within the app through LocalBroadcastManager. The class name
 * serves as the action both when sending and when filtering. notifyThemeChanged broadcasts, and
 * each registered receiver forwards the broadcast to its listener.
 */
package se.lanteno.dynapp.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Notifies registered listeners through a local broadcast that the theme was updated.
 */
public class ThemeReceiver extends BroadcastReceiver {

    private static final String TAG = ThemeReceiver.class.getSimpleName();

    private ThemeListener listener;
    /**
     * Guards register and unregister, so repeated calls neither register twice nor unregister a
     * receiver that is not registered.
     */
    private boolean registered;

    public static void notifyThemeChanged(Context context) {
        Intent intent = new Intent(ThemeReceiver.class.getName());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        Log.i(TAG, "Theme updated!");
    }

    /**
     * Returns a receiver that is already registered. The caller must call unregister with a
     * context to stop delivery.
     */
    public static ThemeReceiver createAndRegister(Context context, ThemeListener listener) {
        ThemeReceiver themeReceiver = new ThemeReceiver(listener);
        themeReceiver.register(context);
        return themeReceiver;
    }

    public ThemeReceiver(ThemeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With a null listener, received broadcasts are ignored.
        if (this.listener != null) {
            listener.onThemeChanged();
        }
    }

    public void register(Context context) {
        if (!registered) {
            registered = true;
            LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(ThemeReceiver.class.getName()));
        }
    }

    public void unregister(Context context) {
        if (registered) {
            registered = false;
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    }

    /*
     * Interface that is implemented to receive callbacks when the theme was updated.
     */
    public interface ThemeListener {
        void onThemeChanged();
    }

}
