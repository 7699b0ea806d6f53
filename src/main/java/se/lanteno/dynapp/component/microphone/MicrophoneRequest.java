/*
 * Turns a request URI into the settings for one microphone action. These are the START or STOP
 * action, an optional max length in seconds, and the channels, sample rate and bit rate, all three
 * derived from a single quality parameter. All values are read once in the constructor and never
 * change afterwards. parse is the only way to build a request.
 */
package se.lanteno.dynapp.component.microphone;

import android.net.Uri;
import android.text.TextUtils;

import se.lanteno.dynapp.component.InvalidRequestException;
import se.lanteno.dynapp.component.UriRequest;
import se.lanteno.dynapp.helpers.AudioHelper;
import se.lanteno.dynapp.helpers.CellConfigUtils;

/**
 * All params are optional:
 *  quality - Recording quality, sets the channels, sample rate and bit rate
 *  maxlength - Max length for a recording in seconds, defaults to 0. 0 == no max.
 */

public class MicrophoneRequest extends UriRequest {

    private final int maxLength;
    private final MicrophoneAction action;
    private final int sampleRate;
    private final int bitRate;
    private final int channels;

    private MicrophoneRequest(Uri uri) {
        super(uri);
        this.action = MicrophoneAction.fromString(getAction());
        // A missing maxlength gives 0, which MicrophoneComponent treats as no time limit.
        this.maxLength = getIntParam("maxlength", 0);
        int quality = CellConfigUtils.parseQuality(uri.getQueryParameter("quality"));
        channels = AudioHelper.channelsForQuality(quality);
        sampleRate = AudioHelper.sampleRateForQuality(quality);
        // The bit rate depends on the quality and the sample rate chosen above, so sampleRate must
        // be assigned first.
        bitRate = AudioHelper.frameBytes(quality, sampleRate);
    }

    /**
     * Factory method.
     */
    public static MicrophoneRequest parse(String request) throws InvalidRequestException {
        // Null or empty input throws InvalidRequestException instead of producing a request with
        // defaults.
        if (TextUtils.isEmpty(request)) {
            throw new InvalidRequestException("Request is empty");
        }
        return new MicrophoneRequest(Uri.parse(request));
    }

    public MicrophoneAction getMicrophoneAction() {
        return action;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getBitRate() {
        return bitRate;
    }

    public int getChannels() {
        return channels;
    }
}
