package se.lanteno.dynapp.binder;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;

/**
 * Source type "timesince": "value" (a source or "$key") is a past time, read with the
 * SimpleDateFormat pattern "in" or else as seconds since 1970, written relative to now
 * ("5 minutes ago"). A time in the future counts as now.
 */
public class TimeSinceHandler implements ValueSource {

    private static final String TAG = TimeSinceHandler.class.getSimpleName();

    @Override
    public String getType() {
        return "timesince";
    }

    @Override
    public Object resolve(Context context, BindingResolver resolver, JSONObject json, ContentNode content, String key) {
        String time = BindingResolver.resolveString(context, json.optString(key, null), content);
        if (time == null || time.length() == 0) {
            return null;
        }
        long millis;
        try {
            if (json.has("in")) {
                DateFormat in = DateFormatCache.getFormat(json.optString("in"));
                synchronized (in) {
                    millis = in.parse(time).getTime();
                }
            } else {
                millis = (long) (Double.parseDouble(time) * 1000);
            }
        } catch (ParseException | IllegalArgumentException e) {
            Log.w(TAG, "Not a time: " + time);
            return null;
        }
        long now = System.currentTimeMillis();
        return DateUtils.getRelativeTimeSpanString(clamp(millis, now), now, DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /** Keeps the time on this side of now. */
    protected long clamp(long millis, long now) {
        return Math.min(millis, now);
    }

    @Override
    public Set<String> getSources(BindingResolver resolver, JSONObject json, ContentNode content, String key) {
        return resolver.resolveKeys(json.optString(key, null), content, "value");
    }
}
