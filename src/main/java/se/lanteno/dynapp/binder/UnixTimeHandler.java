/*
 * Formats a point in time as text. When the key is present, its resolved string is read as seconds
 * since 1970; otherwise the current clock is used. The pattern comes from DateFormatCache, so one
 * DateFormat instance is shared by every caller of the same pattern.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.util.Log;

import java.text.DateFormat;
import java.util.Date;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;

/**
 * Source type "unixtime": "value" (a source or "$key") is a time in seconds since 1970; it is
 * written with the SimpleDateFormat pattern "out". Without "value" the current time is used.
 */
public class UnixTimeHandler implements ValueSource {

    private static final String TAG = UnixTimeHandler.class.getSimpleName();

    @Override
    public String getType() {
        return "unixtime";
    }

    @Override
    public Object resolve(Context context, BindingResolver resolver, JSONObject json, ContentNode content, String key) {
        long millis = System.currentTimeMillis();
        // Only the presence of the key picks the fallback: a key that is present but resolves to
        // null or to non-numeric text gives null, never the current time.
        if (json.has(key)) {
            String seconds = BindingResolver.resolveString(context, json.optString(key), content);
            try {
                // Multiplying before the cast keeps fractions of a second: 1.5 becomes 1500 ms.
                millis = (long) (Double.parseDouble(seconds) * 1000);
            } catch (NumberFormatException | NullPointerException e) {
                Log.w(TAG, "Not a unix time: " + seconds);
                return null;
            }
        }
        DateFormat out;
        try {
            out = DateFormatCache.getFormat(json.optString("out", "yyyy-MM-dd HH:mm"));
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Not a date pattern: " + json.optString("out"));
            return null;
        }
        // The cached format is shared and DateFormat is not thread-safe, so formatting locks on
        // the instance.
        synchronized (out) {
            return out.format(new Date(millis));
        }
    }

    @Override
    public Set<String> getSources(BindingResolver resolver, JSONObject json, ContentNode content, String key) {
        return resolver.resolveKeys(json.optString(key, null), content, "value");
    }
}
