/*
 * Covers the activity's decor view with a full-screen splash image, then slides it out after a
 * delay. An optional sound starts as the slide begins, and the notification dialog opens when it
 * ends. The definition is read from the data store, either as an object with content, order, sound
 * and delay, or as a bare array of image keys. stopSound() releases the player that showSplash may
 * have created.
 */
package se.lanteno.dynapp.host;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.helpers.RingerUtils;
import se.lanteno.dynapp.statistics.StatisticsTracker;

public class SplashScreen {

    private static final String TAG = SplashScreen.class.getSimpleName();

    private final AppCompatActivity activity;
    /**
     * Set only when the definition names a locally stored sound and the ringer is in normal mode;
     * otherwise it stays null.
     */
    private MediaPlayer mediaPlayer;

    public SplashScreen(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns true once the image is added and its dismissal is scheduled. Returns false if the
     * definition, content or chosen image cannot be loaded; in that case no view is added.
     */
    public boolean showSplash(String definitionFilename) {
        final ImageView imageView = new ImageView(this.activity);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // This is a no-op onClickListener - we need it, otherwise the click events
                // will propagate.
            }
        });
        imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        String splashKeyFile = definitionFilename;

        DynappDataStore store = new DynappDataStore(activity);
        JSONArray array;
        // These defaults apply when the definition is a bare array: a 1 s delay and random order.
        int delay = 1000;
        String order = "random";

        try {
            JSONObject jsonObject = new JSONObject(store.readVerifiedString(splashKeyFile));
            order = jsonObject.optString("order", "random");

            String data = jsonObject.getString("content");
            // Bindings in the content string are resolved first, because the result is tried as a
            // data store key and then as literal array text.
            data = BindingResolver.resolveString(activity, data, null);
            try {
                array = new JSONArray(store.readVerifiedString(data));
            } catch (IOException e) {
                // Perhaps it wasn't referencing a data resource but instead plain data.
                array = new JSONArray(data);
            }
            String sound = jsonObject.optString("sound");
            // "delay" is in seconds and may be fractional; for example, 2.5 becomes 2500 ms.
            delay = (int)(jsonObject.optDouble("delay", 1) * 1000);

            if (sound != null && store.existsLocally(sound)) {
                // The player is prepared here rather than when the splash hides, so start() in the
                // animation listener can begin playback at once.
                if (RingerUtils.isRingerNormal(activity)) {
                    activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                    mediaPlayer = new MediaPlayer();
                    FileInputStream fis = new FileInputStream(store.getFile(sound));
                    try {
                        mediaPlayer.setDataSource(fis.getFD());
                        mediaPlayer.prepare();
                    } finally {
                        fis.close();
                    }
                }
            }
        } catch (JSONException e) {
            // Perhaps it wasn't a json dictionary but instead a raw array.
            try {
                // This fallback only succeeds when the first object parse failed, so order, delay
                // and sound keep their defaults.
                array = new JSONArray(store.readVerifiedString(splashKeyFile));
            } catch(Exception ee) {
                Log.e(TAG, "Could not load splash", ee);
                return false;
            }
        }
        catch(IOException e) {
            Log.e(TAG, "Could not load splash " + splashKeyFile, e);
            return false;
        }
        try {
            // "ordered" cycles through the images using a persisted index; any other value picks
            // one at random. An empty array makes the modulo or nextInt throw, which the catch
            // below turns into a false result.
            String value = "ordered".equals(order) ?
                    array.getString(nextIndex(array.length())) :
                    array.getString(new Random().nextInt(array.length()));
            Uri uri = store.getUri(value);
            imageView.setImageURI(uri);
            StatisticsTracker.getInstance(activity).track("show-splash", value);
            final ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
            rootView.addView(imageView);

            final int timeout = delay;
            // The timer thread only posts to the UI thread, because starting a view animation and
            // removing the view must happen there.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Animation fadeoutAnimation = AnimationUtils.loadAnimation(activity, AppResources.Anim.slide_out_left);
                            fadeoutAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override public void onAnimationStart(Animation animation) {
                                    if (mediaPlayer != null) {
                                        mediaPlayer.start();
                                    }
                                }
                                @Override public void onAnimationEnd(Animation animation) {
                                    // The image is removed only after the slide finishes, and only
                                    // then is the notification dialog shown.
                                    rootView.removeView(imageView);
                                    NotificationDialogHelper.showNotificationDialog(activity, new DynappDataStore(activity));
                                }
                                @Override public void onAnimationRepeat(Animation animation) { }
                            });
                            imageView.startAnimation(fadeoutAnimation);
                        }
                    });
                }
            }, timeout);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Could not load splash", e);
        }
        return false;
    }

    public void stopSound() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Returns the stored index and saves the next one, both wrapped to the list length. Example:
     * stored 3 with 3 images returns 0 and saves 1. The modulo on the return also covers a list
     * that has shrunk since the index was saved.
     */
    private int nextIndex(int listLength) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("splashpreferences", AppCompatActivity.MODE_PRIVATE);
        int currentIndex = sharedPreferences.getInt("index", 0);
        int nextIndex = (currentIndex + 1) % listLength;

        sharedPreferences.edit().putInt("index", nextIndex).commit();
        return currentIndex % listLength;
    }
}
