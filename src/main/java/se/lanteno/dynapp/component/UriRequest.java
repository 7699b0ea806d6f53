/*
 * Base for requests encoded as a URI: the last path segment names the action, and query parameters
 * carry the options. The request id is read once at construction. The typed getters read
 * parameters on demand, and each falls back to a default or null when a value is missing or cannot
 * be parsed, logging any parse failure.
 */
package se.lanteno.dynapp.component;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public abstract class UriRequest {

    private static final String TAG = UriRequest.class.getSimpleName();

    private final String requestId;
    /**
     * Subclasses read their own fields through the getters below, which all read this URI.
     */
    protected final Uri uri;

    protected UriRequest(Uri uri) {
        this.uri = uri;
        this.requestId = parseRequestId(uri);
    }

    /**
     * A null URI, or a missing or empty "requestid" parameter, gives the id "0", so requests
     * without an id all share that one.
     */
    private static String parseRequestId(Uri uri) {
        String id;
        if (uri == null) {
            id = "0";
        } else {
            id = uri.getQueryParameter("requestid");
            if (TextUtils.isEmpty(id)) {
                id = "0";
            }
        }
        return id;
    }

    /**
     * Returns null rather than a default when the parameter is missing or not an integer, so
     * callers can tell absence apart.
     */
    protected Integer getIntegerParam(String key) {
        Integer result = null;
        String value = uri.getQueryParameter(key);
        if (!TextUtils.isEmpty(value)) {
            try {
                // Values outside the int range also throw here, so "3000000000" gives null.
                result = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Invalid accuracy", e);
            }
        }
        return result;
    }

    /**
     * For example, getIntParam("n", 5) returns 5 for "n=abc" or for no "n" at all, and 12 for
     * "n=12".
     */
    protected int getIntParam(String key, int defaultValue) {
        int result = defaultValue;
        String value = uri.getQueryParameter(key);
        if (!TextUtils.isEmpty(value)) {
            try {
                result = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Invalid accuracy", e);
            }
        }
        return result;
    }

    protected long getLongParam(String key, long defaultValue) {
        long result = defaultValue;
        String value = uri.getQueryParameter(key);
        if (!TextUtils.isEmpty(value)) {
            try {
                result = Long.parseLong(value);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Invalid accuracy", e);
            }
        }
        return result;
    }

    /**
     * Boolean.parseBoolean accepts only "true" in any letter case. Any other nonempty value yields
     * false rather than the default, so with a default of true, "yes" still reads as false.
     */
    protected boolean getBooleanParam(String key, boolean defaultValue) {
        boolean result = defaultValue;
        String value = uri.getQueryParameter(key);
        if (!TextUtils.isEmpty(value)) {
            try {
                result = Boolean.parseBoolean(value);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Invalid accuracy", e);
            }
        }
        return result;
    }
    
    /**
     * Works like getIntegerParam but for doubles: null when the value is missing or unparseable.
     */
    protected Double getBoxedDoubleParam(String key) {
        Double result = null;
        String value = uri.getQueryParameter(key);
        if (!TextUtils.isEmpty(value)) {
            try {
                result = Double.parseDouble(value);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Invalid accuracy", e);
            }
        }
        return result;
    }
    
    protected double getDoubleParam(String key, double defaultValue) {
        double result = defaultValue;
        String value = uri.getQueryParameter(key);
        if (!TextUtils.isEmpty(value)) {
            try {
                result = Double.parseDouble(value);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Invalid accuracy", e);
            }
        }
        return result;
    }

    /**
     * For a URI whose path ends in "/set", this returns "set".
     */
    public String getAction() {
        return uri.getLastPathSegment();
    }

    public String getRequestId() {
        return requestId;
    }

}
