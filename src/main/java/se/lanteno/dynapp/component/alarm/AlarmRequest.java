/*
 * Alarm request read from a URI parameter: its action, request id, delay in milliseconds, and
 * whether it repeats or also fires at once. Options are read once in the constructor, with
 * defaults of not repeating, not immediate and a 1000 ms delay.
 */
package se.lanteno.dynapp.component.alarm;

import android.net.Uri;
import android.text.TextUtils;

import se.lanteno.dynapp.component.InvalidRequestException;
import se.lanteno.dynapp.component.UriRequest;

public class AlarmRequest extends UriRequest {

    private final boolean reoccurring;
    private final boolean immediate;
    private final long delayMillis;

    protected AlarmRequest(Uri uri) {
        super(uri);
        reoccurring = getBooleanParam("reoccurring", false);
        immediate = getBooleanParam("immediate", false);
        delayMillis = getLongParam("delay", 1000L);
    }

    public static AlarmRequest parse(String parameter) throws InvalidRequestException {
        if (TextUtils.isEmpty(parameter)) {
            throw new InvalidRequestException("Request is empty");
        } else {
            return new AlarmRequest(Uri.parse(parameter));
        }
    }

    public long getDelayMillis() {
        return delayMillis;
    }

    public boolean isReoccurring() {
        return reoccurring;
    }

    public boolean isImmediate() {
        return immediate;
    }

    @Override
    public String toString() {
        return "Request{" + //
                "delay=" + delayMillis + //
                ", requestId=" + getRequestId() + //
                ", reoccurring=" + reoccurring + //
                "}";
    }

}
