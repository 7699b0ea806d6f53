package se.lanteno.dynapp.backend;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

/**
 * Ends a backend request that has not finished within the backend's "timeout" (milliseconds,
 * 0 for none): the task is cancelled, so its own result is dropped, and its onTimeout runs
 * on the main thread instead.
 */
public class TimeoutScheduler {

    private final AsyncTask<?, ?, ?> task;
    private final Runnable onTimeout;

    public TimeoutScheduler(final BackendRequestTask task) {
        this.task = task;
        this.onTimeout = new Runnable() {
            @Override
            public void run() {
                task.onTimeout();
            }
        };
    }

    public TimeoutScheduler(final CachedRequestTask task) {
        this.task = task;
        this.onTimeout = new Runnable() {
            @Override
            public void run() {
                task.onTimeout();
            }
        };
    }

    public void scheduleTimeout(int timeout) {
        if (timeout > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Both this and onPostExecute run on the main thread, so a task that is not
                    // FINISHED here has not delivered its result; once cancelled it never will.
                    if (task.getStatus() != AsyncTask.Status.FINISHED) {
                        task.cancel(true);
                        onTimeout.run();
                    }
                }
            }, timeout);
        }
    }
}
