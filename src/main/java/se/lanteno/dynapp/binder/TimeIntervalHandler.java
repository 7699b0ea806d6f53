/*
 * Turns a resolved count of seconds into an elapsed-time string with Android's
 * DateUtils.formatElapsedTime. getSources reports only the keys read by the "value" source.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;

/**
 * Source type "timeinterval": "value" (a source or "$key") is a number of seconds, written as
 * elapsed time "MM:SS" or "H:MM:SS".
 */
public class TimeIntervalHandler implements ValueSource {

    private static final String TAG = TimeIntervalHandler.class.getSimpleName();

    @Override
    public String getType() {
        return "timeinterval";
    }

    @Override
    public Object resolve(Context context, BindingResolver resolver, JSONObject json, ContentNode content, String key) {
        String seconds = BindingResolver.resolveString(context, json.optString(key, null), content);
        try {
            // The cast cuts the fraction toward zero: "90.9" parses to 90.9, becomes 90 and is
            // written "01:30". A null resolution makes parseDouble throw NullPointerException,
            // which the same catch turns into a null result.
            return DateUtils.formatElapsedTime((long) Double.parseDouble(seconds));
        } catch (NumberFormatException | NullPointerException e) {
            Log.w(TAG, "Not a number of seconds: " + seconds);
            return null;
        }
    }

    @Override
    public Set<String> getSources(BindingResolver resolver, JSONObject json, ContentNode content, String key) {
        return resolver.resolveKeys(json.optString(key, null), content, "value");
    }
}
