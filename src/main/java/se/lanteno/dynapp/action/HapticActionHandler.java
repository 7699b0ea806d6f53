/*
 * Handles haptic by picking a vibration for the parameter (success, warning, error, heavy, medium,
 * anything else a light tap) and playing it through VibrationUtils. Android O and later use
 * VibrationEffect with amplitudes, while older versions use plain timing patterns with longer
 * pulses; the result of the VibrationUtils call is returned.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.helpers.SetUtils;
import se.lanteno.dynapp.helpers.VibrationUtils;

public class HapticActionHandler extends BaseActionHandler {

    private static final Set<String> ACTIONS = SetUtils.setOf("haptic");

    /**
     * The key is advertised only when VibrationUtils says the device can vibrate.
     */
    @Override
    public boolean canHandleKey(Context context, String key) {
        return ACTIONS.contains(key) && VibrationUtils.canVibrate(context);
    }

    @Override
    protected boolean handleAction(Context context, Action action) {
        String val = action.getParameter();
        // VibrationEffect exists only from API 26, hence the split by SDK version.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            VibrationEffect pattern;

            if("success".equals(val)){
                // Timings alternate off and on in milliseconds: no delay, 10 on, 100 off, 10 on;
                // repeat index -1 plays once.
                pattern = VibrationEffect.createWaveform(new long[]{0, 10,100, 10}, -1);
            } else if("warning".equals(val)){
                pattern = VibrationEffect.createWaveform(new long[]{0, 15,100, 10}, -1);
            } else if("error".equals(val)){
                pattern = VibrationEffect.createWaveform(new long[]{0, 10,100, 10,100,20}, -1);
            } else if("heavy".equals(val)){
                // A single 15 ms pulse; amplitude runs 1 to 255, so heavy is full strength, medium
                // about half and the default about a quarter.
                pattern = VibrationEffect.createOneShot(15, 255);
            } else if("medium".equals(val)){
                pattern = VibrationEffect.createOneShot(15, 128);
            } else {
                pattern = VibrationEffect.createOneShot(15, 64);
            }

            return VibrationUtils.vibrateEffect(context, pattern);
        }else{
            long[] pattern;

            if("success".equals(val)){
                // Without amplitude, strength differs only by pulse length, e.g. heavy is 40 ms
                // against the 20 ms default.
                pattern = new long[]{0, 20,100, 20};
            } else if("warning".equals(val)){
                pattern = new long[]{0, 40,100, 20};
            } else if("error".equals(val)){
                pattern = new long[]{0, 20,100, 20,100,60};
            } else if("heavy".equals(val)){
                pattern = new long[]{0, 40};
            } else if("medium".equals(val)){
                pattern = new long[]{0, 30};
            } else {
                pattern = new long[]{0, 20};
            }

            return VibrationUtils.vibratePattern(context, pattern);
        }
    }

    @Override
    public Set<String> getActions() {
        return ACTIONS;
    }
}
