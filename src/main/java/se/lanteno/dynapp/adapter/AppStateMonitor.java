package se.lanteno.dynapp.adapter;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Singleton class used to detect if application state changes to foreground or background.
 */
public class AppStateMonitor {
    private static final String TAG = AppStateMonitor.class.getSimpleName();

    private static AppStateMonitor instance;

    /**
     * Handler of a pending transition to background, null if none is scheduled.
     */
    private Handler handler;

    /**
     * Uses double checked locking.
     */
    public static AppStateMonitor getInstance() {
        // Created lazily; the second check stops two threads from each creating an instance.
        if(instance == null) {
            synchronized(AppStateMonitor.class) {
                if(instance == null) {
                    instance = new AppStateMonitor();
                }
            }
        }
        return instance;
    }

    private AppStateMonitor() {}

    /**
     * Cancels a pending transition to background, or posts a foreground event if none is pending.
     */
    public void onAppResumed(EventBus eventBus) {
        // A pending handler means the pause lasted under one second, so no background event was
        // sent and no foreground event is needed.
        if(this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
            this.handler = null;
        } else {
            // Sticky so components created later can read the current state.
            eventBus.post(new Event(EventScope.APPLICATION, "event:application/state", "foreground", true));
            Log.d(TAG, "Entered foreground");
        }
    }

    /**
     * Posts a background event after a delay, unless the app is resumed before that.
     */
    public void onAppPaused(final EventBus eventBus) {
        this.handler = new Handler(Looper.getMainLooper());
        // The one-second delay keeps brief pauses from being reported as background.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                eventBus.post(new Event(EventScope.APPLICATION, "event:application/state", "background", true));
                // Cleared so the next resume posts a foreground event.
                handler = null;
                Log.d(TAG, "Entered background");
            }
        }, 1000);
    }
}
