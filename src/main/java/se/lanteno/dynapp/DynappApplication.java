package se.lanteno.dynapp;

import android.app.Activity;
import android.app.Application;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;

import com.karumi.dexter.Dexter;

import se.lanteno.dynapp.adapter.AppStateMonitor;
import se.lanteno.dynapp.adapter.DefaultEventBus;
import se.lanteno.dynapp.adapter.EventBus;
import se.lanteno.dynapp.adapter.EventBusProvider;
import se.lanteno.dynapp.content.modifications.ContentModificationStore;
import se.lanteno.dynapp.notification.NotificationChannels;
import timber.log.Timber;

/**
 * The application: readies the singletons every process needs (localization, environment,
 * content modifications, notification channels, permissions, logging), owns the application event
 * bus and the shared media player, and knows the activity in the foreground.
 */
public class DynappApplication extends Application implements EventBusProvider {
    private static final String TAG = DynappApplication.class.getSimpleName();

    private final EventBus eventBus = new DefaultEventBus();

    private FragmentActivity foregroundActivity;

    private MediaPlayer mediaPlayer;

    @Override
    public void onCreate() {
        super.onCreate();

        Timber.plant(new Timber.DebugTree());

        LocalizationManager.initialize(this);
        DynappEnvironment.initialize(this);
        ContentModificationStore.initialize(this);
        NotificationChannels.createNotificationChannels(this);
        SystemUiInsets.loadTopInset(this);
        Dexter.initialize(this);

        // The resumed activity is the foreground one; foreground and background events of the
        // application state go to the application bus.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) {
                if (activity instanceof AppCompatActivity) {
                    setForegroundActivity((AppCompatActivity) activity);
                }
                AppStateMonitor.getInstance().onAppResumed(eventBus);
            }
            @Override public void onActivityPaused(Activity activity) {
                if (activity instanceof AppCompatActivity) {
                    clearForegroundActivity((AppCompatActivity) activity);
                }
                AppStateMonitor.getInstance().onAppPaused(eventBus);
            }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    @Override
    public EventBus getEventBus() {
        return eventBus;
    }

    /**
     * @return the resumed activity, or null if none is in the foreground
     */
    public FragmentActivity getForegroundActivity() {
        return foregroundActivity;
    }

    public void setForegroundActivity(AppCompatActivity activity) {
        foregroundActivity = activity;
    }

    /**
     * Clears the foreground activity if it is the given one.
     */
    public void clearForegroundActivity(AppCompatActivity activity) {
        if (foregroundActivity == activity) {
            foregroundActivity = null;
        }
    }

    /**
     * Returns the one media player of the application, reset so that a new source can be set.
     */
    public synchronized MediaPlayer obtainMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            mediaPlayer.reset();
        }
        return mediaPlayer;
    }
}
