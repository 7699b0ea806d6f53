/*
 * Wraps the system Vibrator so that every vibration call first checks that the device has a
 * vibrator and that the VIBRATE permission is granted, and does nothing otherwise. canVibrate
 * exposes the same two checks so callers can decide beforehand.
 */
package se.lanteno.dynapp.helpers;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class VibrationUtils {

    public static boolean canVibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        return vibrator.hasVibrator() && hasVibratePermission(context);
    }

    /**
     * Returns silently when either check fails; repeat is the index in pattern to loop from, and
     * -1 plays the pattern once.
     */
    public static void vibrateWithRepeat(Context context, long[] pattern, int repeat) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (!vibrator.hasVibrator()) {
            return;
        }
        if (!hasVibratePermission(context)) {
            return;
        }
        vibrator.vibrate(pattern, repeat);
    }

    /**
     * Returns false when vibration was skipped; the -1 repeat index makes the pattern play once.
     */
    public static boolean vibratePattern(Context context, long[] pattern) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (!vibrator.hasVibrator()) {
            return false;
        }
        if (!hasVibratePermission(context)) {
            return false;
        }
        vibrator.vibrate(pattern, -1);
        return true;
    }

    /**
     * VibrationEffect exists only from API level 26, and TargetApi only silences lint, so callers
     * must check Build.VERSION before calling this.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static boolean vibrateEffect(Context context, VibrationEffect effect) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (!vibrator.hasVibrator()) {
            return false;
        }
        if (!hasVibratePermission(context)) {
            return false;
        }
        vibrator.vibrate(effect);
        return true;
    }

    private static boolean hasVibratePermission(Context context) {
        // Checks whether either the calling process or this app itself holds the VIBRATE
        // permission.
        return context.checkCallingOrSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED;
    }
}
