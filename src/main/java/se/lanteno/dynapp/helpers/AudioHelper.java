/*
 * Turns one integer quality level into recording settings (channel count, sample rate and bit
 * depth) using fixed thresholds, and creates a temporary .m4a file in the app's external cache
 * directory.
 */
package se.lanteno.dynapp.helpers;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class AudioHelper {

    /**
     * Quality 40 or below gives mono; anything above gives stereo.
     */
    public static int channelsForQuality(int quality) {
        int channels = 2;
        if (quality <= 40) {
            channels = 1;
        }
        return channels;
    }

    /**
     * Thresholds step up at 20, 40, 60 and 80, so quality 70 falls in the 80 band and yields
     * 44100, and anything above 80 keeps 48000.
     */
    public static int sampleRateForQuality(int quality) {
        int sampleRate = 48000;
        if (quality <= 20) {
            sampleRate = 8000;
        } else if (quality <= 40) {
            sampleRate = 22050;
        } else if (quality <= 60) {
            sampleRate = 32000;
        } else if (quality <= 80) {
            sampleRate = 44100;
        }
        return sampleRate;
    }

    /**
     * The result is bit depth times channel count; for example, quality 50 with 2 channels gives
     * 16 * 2 = 32.
     */
    public static int frameBytes(int quality, int channels) {
        int depth = bitDepthForQuality(quality);
        return depth * channels;
    }

    public static int bitDepthForQuality(int quality) {
        int depth = 24;
        if (quality <= 40) {
            depth = 8;
        } else if (quality <= 60) {
            depth = 16;
        }
        return depth;
    }

    public static File createTempAudioFile(Context context) throws IOException {
        return File.createTempFile("tmp_media-", ".m4a", context.getExternalCacheDir());
    }
}
