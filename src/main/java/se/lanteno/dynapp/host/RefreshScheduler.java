/*
 * Requests a sync at a fixed interval while it runs. start() cancels any timer already running and
 * waits only for the part of the interval not yet used up since the last sync check. After that it
 * repeats at the full interval, and stop() ends it.
 */
package se.lanteno.dynapp.host;

import android.app.Activity;
import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

import se.lanteno.dynapp.SyncScheduler;
import se.lanteno.dynapp.helpers.ContextUtils;

public class RefreshScheduler {

    private final Activity activity;

    private int intervalMs;

    private Timer timer;

    public RefreshScheduler(Activity activity) {
        this.activity = activity;
        final boolean debug = ContextUtils.isDebuggable((Context) activity);
        // Debuggable builds poll every 10 s; other builds poll every 60 s.
        intervalMs = debug ? 10 * 1000 : 60 * 1000;
    }

    public void start() {
        if (this.timer != null) {
            this.timer.cancel();
        }

        this.timer = new Timer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the timer's own background thread, so the sync request is
                // posted to the activity's UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SyncScheduler.requestSyncNow(activity);
                    }
                });
            }
        };

        long timeSinceLastSyncCheckMs = SyncScheduler.getTimeSinceLastCheck(activity);
        long timeToWaitBeforeSyncCheckMs = 0;
        // Example: with a 60000 ms interval and the last check 45000 ms ago, the first run waits
        // 15000 ms. If 70000 ms have passed, the wait stays 0 and the first run is immediate.
        if (intervalMs > timeSinceLastSyncCheckMs) {
            timeToWaitBeforeSyncCheckMs = intervalMs - timeSinceLastSyncCheckMs;
        }

        this.timer.schedule(timerTask, timeToWaitBeforeSyncCheckMs, intervalMs);
    }

    public void stop() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }
}
